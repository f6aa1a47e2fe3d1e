/*
 * Acts only when invoked with true. For each SNS entity it clears the stored comments, comment
 * media and praises by _id. It passes the entity's media, comment and praise lists, plus each
 * comment's media and praise lists, to deleteAllEntityList.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.entity.SNSEntity

internal class MyDashBoardSaveHandler(private val result: List<SNSEntity>?) :
    (Boolean) -> Unit {
    override fun invoke(it: Boolean) {
        if (it) {
            // The result must be non-null whenever this is invoked with true, or the !! throws.
            for (item in result!!) {
                IMDaoHelper.saveDataList(item.Media_List, false)
                IMDaoHelper.deleteSNSAllCommentList(item._id, false)
                IMDaoHelper.deleteSNSAllCommentMediaList(item._id, "", false)
                IMDaoHelper.saveDataList(item.Comment_List, false)
                IMDaoHelper.deleteSNSPraiseList(item._id, false)
                IMDaoHelper.saveDataList(item.Praise_List, false)
                for (comment in item.Comment_List) {
                    // Comment media without a time take the comment's time
                    val defaultTimeForId = comment.Time
                    for (media in comment.Media_List) {
                        if (media.Time == null) {
                            media.Time = defaultTimeForId
                        }
                    }
                    // This runs after the time fill, so the media passed here already carry a
                    // time.
                    IMDaoHelper.saveDataList(comment.Media_List, false)
                    IMDaoHelper.saveDataList(comment.Praise_List, false)
                }
            }
        }
    }
}
