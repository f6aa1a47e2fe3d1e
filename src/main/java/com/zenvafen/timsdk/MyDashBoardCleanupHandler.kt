/*
 * Removes every dashboard entry whose pub_SNS_Entity_Id is missing from allSNSIdSet. Using the
 * entry's _id, it deletes the comments, comment media, praises and media, then the matching
 * dashboard rows and the SNS row. The set is only read, so an empty set makes every listed entry
 * go.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.entity.SNSDashBoard

class MyDashBoardCleanupHandler(private val allSNSIdSet: MutableSet<String>) :
    (MutableList<SNSDashBoard>) -> Unit {
    override fun invoke(it: MutableList<SNSDashBoard>) {
        for (item in it) {
            if (!allSNSIdSet.contains(item.Pub_SNS_Entity_Id)) {
                // The flag is raised before the deletions for each removed entry and is not
                // lowered here.
                SNSMediaFileAutoClearService.setPausedSafely(true)
                val snsId = item._id
                IMDaoHelper.deleteSNSAllCommentList(snsId, false)
                IMDaoHelper.deleteSNSAllCommentMediaList(snsId, "", false)
                IMDaoHelper.deleteSNSPraiseList(snsId, false)
                IMDaoHelper.deleteSNSMediaList(snsId, false)
                IMDatabaseHelper.deleteWhere(
                    DaoKeys.SnsDashBoardColumns.SnsDashBoardTable,
                    null,
                    "",
                    MyDashBoardWhere(snsId)
                )
                IMDatabaseHelper.deleteWhere(
                    DaoKeys.SnsColumns.SnsTable,
                    null,
                    "",
                    MyDashBoardDeleteTaskWhere(
                        table = DaoKeys.SnsColumns.SnsTable,
                        snsId = snsId
                    )
                )
            }
        }
    }
}
