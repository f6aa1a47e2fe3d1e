/*
 * Deletes every listed dashboard entry that belongs neither to the earliest SNS record nor to one
 * of its same-time ids. For each deleted entry it removes the comments, comment media, praises and
 * media, then the dashboard rows and the SNS row. The two ClearUnused Where classes supply the
 * delete conditions. The number of entries actually deleted is left in the shared count, which the
 * caller reads after this returns.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.entity.SNSDashBoard
import kotlin.jvm.internal.Ref

internal class ClearUnusedDashBoardHandler(private val count: Ref.IntRef, private val earliestSNSRecord: SNSManager.Companion.EarliestSNSRecord) :
    (MutableList<SNSDashBoard>) -> Unit {

    override fun invoke(it: MutableList<SNSDashBoard>) {
        // The count starts at the list size and drops by one for each kept entry, so 5 entries
        // with 2 kept leave 3, and an empty list leaves 0.
        count.element = it.size
        if (it.isNotEmpty()) {
            for (item in it) {
                if (earliestSNSRecord.snsId != item.Pub_SNS_Entity_Id && !earliestSNSRecord.otherSameTimeSNSIdSet.contains(item.Pub_SNS_Entity_Id)) {
                    // The flag is raised before any deletion and is not reset here.
                    SNSMediaFileAutoClearService.setPausedSafely(true)
                    val snsId = item.Pub_SNS_Entity_Id
                    IMDaoHelper.deleteSNSAllCommentList(snsId, false)
                    IMDaoHelper.deleteSNSAllCommentMediaList(snsId, "", false)
                    IMDaoHelper.deleteSNSPraiseList(snsId, false)
                    IMDaoHelper.deleteSNSMediaList(snsId, false)
                    // Dashboard rows are deleted before the SNS row, and both deletions use the
                    // same SNS entity id.
                    IMDatabaseHelper.deleteWhere(
                        DaoKeys.SnsDashBoardColumns.SnsDashBoardTable, null, "", ClearUnusedDashBoardWhere(
                            snsId
                        )
                    )
                    IMDatabaseHelper.deleteWhere(
                        DaoKeys.SnsColumns.SnsTable, null, "", ClearUnusedPrimaryWhere(
                            snsId
                        )
                    )
                } else {
                    // Entries of the earliest SNS are kept and not counted
                    count.element = count.element - 1
                }
            }
        }
    }
}
