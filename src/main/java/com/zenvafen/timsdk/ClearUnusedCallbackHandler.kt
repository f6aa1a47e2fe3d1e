/*
 * Deletes each listed SNS entity except the earliest SNS record and its same-time ids. For each
 * deleted entity it clears the comments, comment media, praises and media, then the dashboard rows
 * and the entity's own row. The two ClearUnusedCallback Where classes supply the delete
 * conditions. The number of entities deleted is left in the shared count, which the caller reads
 * once this returns.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.entity.SNSEntity
import kotlin.jvm.internal.Ref

internal class ClearUnusedCallbackHandler(private val count: Ref.IntRef, private val earliestSNSRecord: SNSManager.Companion.EarliestSNSRecord) :
    (MutableList<SNSEntity>) -> Unit {
    override fun invoke(it: MutableList<SNSEntity>) {
        // The count begins at the list size and each kept entity subtracts one, so 4 entities with
        // 1 kept leave 3, and an empty list leaves 0.
        count.element = it.size
        if (it.isNotEmpty()) {
            for (item in it) {
                if (earliestSNSRecord.snsId != item._id && !earliestSNSRecord.otherSameTimeSNSIdSet.contains(item._id)) {
                    SNSMediaFileAutoClearService.setPausedSafely(true)
                    val snsId = item._id
                    IMDaoHelper.deleteSNSAllCommentList(snsId, false)
                    IMDaoHelper.deleteSNSAllCommentMediaList(snsId, "", false)
                    IMDaoHelper.deleteSNSPraiseList(snsId, false)
                    IMDaoHelper.deleteSNSMediaList(snsId, false)
                    // Dashboard rows are deleted before the entity's own row, and both deletions
                    // are matched by the same _id.
                    IMDatabaseHelper.deleteWhere(
                        DaoKeys.SnsDashBoardColumns.SnsDashBoardTable, null, "", ClearUnusedCallbackDashBoardWhere(
                            snsId
                        )
                    )
                    IMDatabaseHelper.deleteWhere(
                        DaoKeys.SnsColumns.SnsTable, null, "", ClearUnusedCallbackPrimaryWhere(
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
