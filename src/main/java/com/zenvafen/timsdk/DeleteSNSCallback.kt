/*
 * When the request reports code 10000, this removes every local record of the SNS id. It first
 * deletes the dashboard rows and the SNS row through the two DeleteSNS Where classes, then the
 * comments, comment media, praises and media.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.IMDatabaseHelper

internal class DeleteSNSCallback(private val snsId: String) : ResultCallback.ResultHandler<Any> {

    override fun handle(resultCode: Int, result: Any?): Any? {
        if (resultCode == ResponseCode.Result_OK) {
            IMDatabaseHelper.deleteWhere(
                DaoKeys.SnsDashBoardColumns.SnsDashBoardTable,
                null,
                "",
                DeleteSNSDashBoardWhere(snsId)
            )
            IMDatabaseHelper.deleteWhere(
                DaoKeys.SnsColumns.SnsTable,
                null,
                "",
                DeleteSNSPrimaryWhere(snsId)
            )
            IMDaoHelper.deleteSNSAllCommentList(snsId, false)
            IMDaoHelper.deleteSNSAllCommentMediaList(snsId, "", false)
            IMDaoHelper.deleteSNSPraiseList(snsId, false)
            IMDaoHelper.deleteSNSMediaList(snsId, false)
        }
        // Any other code leaves the database untouched, and the result is passed on unchanged
        // either way.
        return result
    }
}
