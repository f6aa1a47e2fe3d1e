/*
 * Removes local posts that are no longer in the online page. Each stored post whose id is missing
 * from newestOnlineSnsIdSet loses its comments, comment media, praises and media, along with its
 * dashboard and media table rows. Local media file clearing starts in forced mode, once for each
 * removed post.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.dao.DaoKeys.SnsDashBoardColumns.SnsDashBoardTable as SNSDashBoardTable
import com.zenvafen.timsdk.dao.DaoKeys.SnsMediaColumns.SnsMediaTable as SNSMediaTable
import com.zenvafen.timsdk.entity.SNSEntity

internal class SNSHistoryCleanupCallback(private val newestOnlineSnsIdSet: Set<String>) : Function1<MutableList<SNSEntity>, Unit> {
    override fun invoke(offlineResult: MutableList<SNSEntity>) {
        val newestOnlineSnsIdSet = newestOnlineSnsIdSet
        if (offlineResult.isNotEmpty()) {
            for (snsEntity in offlineResult) {
                //查询对应的SNS是否在线上SNS列表中
                if (!newestOnlineSnsIdSet.contains(snsEntity._id)) {
                    SNSMediaFileAutoClearService.startClearing(true)
                    val snsId = snsEntity._id
                    IMDaoHelper.deleteSNSAllCommentList(snsId, false)
                    IMDaoHelper.deleteSNSAllCommentMediaList(snsId, "", false)
                    IMDaoHelper.deleteSNSPraiseList(snsId, false)
                    IMDaoHelper.deleteSNSMediaList(snsId, false)
                    IMDatabaseHelper.delete(SNSDashBoardTable, null, "", SnsDashBoardWhereArgs(snsId))
                    IMDatabaseHelper.delete(SNSMediaTable, null, "", SnsMediaWhereArgs(snsId))
                }
            }
        }
    }
}
