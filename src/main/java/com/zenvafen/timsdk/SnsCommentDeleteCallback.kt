/*
 * Only when the result code is 10000, this removes the comment's own row, then the media and
 * praises stored under its snsId and _id. The result is passed back unchanged for any code.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.entity.SNSCommentEntity

internal class SnsCommentDeleteCallback(private val entity: SNSCommentEntity) :
    ResultCallback.ResultHandler<Any> {

    override fun handle(resultCode: Int, result: Any?): Any? {
        if (resultCode == ResponseCode.Result_OK) {
            IMDatabaseHelper.deleteRecord(DaoKeys.SnsCommentColumns.SnsCommentTable, entity)
            IMDaoHelper.deleteSNSAllCommentMediaList(entity.snsId, entity._id, false)
            IMDaoHelper.deleteSNSCommentPraiseList(entity.snsId, entity._id, false)
        }
        return result
    }

}
