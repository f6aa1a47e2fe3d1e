/*
 * Syncs one page of a user's SNS history into local storage; the checkpoint is kept through
 * getEarliestSNSHistoryRecord. Before saving, each post is normalized: praises are reduced to the
 * newest one per user, the counts are recomputed, media without a time get the post's time, and
 * comments and praises are tagged with the post id. Dashboard rows are owned by boardUserId, while
 * the local queries and the publisher check use userId. The page's earliest post becomes the
 * checkpoint for the next page unless this is the last page, in which case older unsynced history
 * is cleared.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.SNSManager.Companion.EarliestSNSRecord as SNSPageState
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.entity.SNSDashBoard
import com.zenvafen.timsdk.entity.SNSEntity
import com.zenvafen.timsdk.entity.SNSPraiseEntity

class SNSHistoryResultHandler(
    private val pageIndex: Int,
    private val userId: String,
    private val pageSize: Int,
    private val boardUserId: String
) : ResultCallback.ResultHandler<List<SNSEntity>> {
    override fun handle(code: Int, result: List<SNSEntity>?): List<SNSEntity>? {
        if (code == ResponseCode.Result_OK) {
            if (result == null || result.isEmpty()) {
                //说明此页没有新数据，可以更新同步SNS的起始pub_time
                if (pageIndex == 1) {
                    //到达第一页，直接将状态清零
                    SNSManager.clearAllMyDashBoard(userId, clearAllMarkReaded = false)
                } else if (pageIndex > 1) {
                    //清理此页以前全部SNS历史记录
                    val snsPageState: SNSPageState? = SNSManager.pendingSNSRecord
                    if (snsPageState != null) {
                        val currentSnsPageSize = pageSize
                        val currentSnsPageIndex = pageIndex
                        SNSManager.pendingSNSRecord = null
                        // The extra publisher check stops a checkpoint left by another user's
                        // history from clearing this user's records.
                        if (snsPageState.pubUserId == userId && currentSnsPageIndex - snsPageState.pageIndex == 1 && currentSnsPageSize == snsPageState.pageSize) {
                            SNSManager.clearUnusedSNSBeforeOnlineEarliestSNS(snsPageState, true)
                        }
                    }
                }
            } else {
                val myDashBoardList = mutableListOf<SNSDashBoard>()
                val newestOnlineSnsIdSet = mutableSetOf<String>()
                //新一页的SNS数据更新
                var newestSNSTime: Long = 0L
                // 0 means unset, and the loop keeps the minimum and maximum pub time. For times
                // 300, 500 and 400, earliest ends as 300 and newest as 500.
                var earliestSnsTime: Long = 0L
                for (aResult in result!!) {
                    val snsId = aResult._id
                    newestOnlineSnsIdSet.add(snsId)
                    myDashBoardList.add(SNSDashBoard(snsId, boardUserId, aResult.UserId, snsId, aResult.Pub_Time))
                    //对点赞数据进行过滤，同一用户只留下最新一条
                    val giveMap = mutableMapOf<String, SNSPraiseEntity>()
                    // Keeps each user's latest praise. A missing stored time counts as
                    // Long.MIN_VALUE, so any timed praise replaces it; on equal times the first
                    // one seen stays. For example, user A's praises at 10 and 20 leave only the
                    // one at 20.
                    for (praiseEntity in aResult.Praise_List) {
                        val existPraise: SNSPraiseEntity? = giveMap.get(praiseEntity.UserId)
                        val existTime = if (existPraise != null && existPraise.Time != null) existPraise.Time!!.time else Long.MIN_VALUE
                        if (existPraise == null || (praiseEntity.Time?.time ?: Long.MIN_VALUE) > existTime) {
                            giveMap.put(praiseEntity.UserId, praiseEntity)
                        }
                    }
                    // mutableMapOf keeps insertion order, so the reduced list follows each user's
                    // first appearance.
                    val distinctPraiseList = giveMap.values.toList()
                    aResult.Praise_List = distinctPraiseList.toMutableList()
                    // Both counts come from the lists as they stand after the reduction, not from
                    // any server count.
                    aResult.praiseCount = aResult.Praise_List.size
                    aResult.commentCount = aResult.Comment_List.size
                    aResult.initSNS()
                    val pubTime = aResult.Pub_Time!!.time
                    if (earliestSnsTime == 0L || earliestSnsTime > pubTime) {
                        earliestSnsTime = pubTime
                    }
                    if (newestSNSTime == 0L || newestSNSTime < pubTime) {
                        newestSNSTime = pubTime
                    }
                    //填充SNS附件缺失的时间字段
                    for (mediaEntity in aResult.Media_List) {
                        // Attachments without a time inherit the post's pub time.
                        if (mediaEntity.Time == null) {
                            mediaEntity.Time = aResult.Pub_Time
                        }
                    }
                    // Comments and praises get the post id so their saved rows link back to it.
                    for (comment in aResult.Comment_List) {
                        comment.initComment(snsId)
                    }
                    for (praise in aResult.Praise_List) {
                        praise.snsId = snsId
                    }
                }
                var earliestSNSRecord: SNSPageState? = null
                // The checkpoint is cleared before it is recomputed, so on the last page none is
                // left behind.
                SNSManager.pendingSNSRecord = null
                val currentSnsPageIndex = pageIndex
                val currentSnsPageSize = pageSize
                //按照当前页SNS数据列表的发布时间顺序，找到发布时间最早的SNS
                for (myDashBoard in myDashBoardList) {
                    // The first post in page order with the earliest time becomes the checkpoint;
                    // later posts with the same time go into its otherSameTimeSNSIdSet.
                    if (myDashBoard.Pub_Time!!.time == earliestSnsTime) {
                        if (earliestSNSRecord == null) {
                            earliestSNSRecord = SNSPageState(
                                myDashBoard._id, myDashBoard.PubUserId, myDashBoard.Pub_Time!!.time,
                                currentSnsPageIndex, currentSnsPageSize
                            )
                        } else {
                            earliestSNSRecord.otherSameTimeSNSIdSet?.add(myDashBoard._id)
                        }
                    }
                }
                // A short page, e.g. 7 of 20, is the last one and triggers cleanup; a full page
                // stores the checkpoint for the next call.
                if (myDashBoardList.size < currentSnsPageSize) {
                    //到达最后一页
                    //集中清理中间未同步的历史SNS记录
                    if (earliestSNSRecord != null) {
                        SNSManager.clearUnusedSNSBeforeOnlineEarliestSNS(earliestSNSRecord, true)
                    }
                } else {
                    SNSManager.pendingSNSRecord = earliestSNSRecord
                }
                val snsHistoryCleanupCallback = SNSHistoryCleanupCallback(newestOnlineSnsIdSet)
                if (pageIndex == 1) {
                    // Only page 1 also checks local posts relative to the newest time against the
                    // online ids.
                    IMDaoHelper.querySNSList(userId, false, false, newestSNSTime, -1, "", false) { snsHistoryCleanupCallback((it ?: emptyList()).toMutableList()) }
                }
                IMDaoHelper.querySNSBetween(userId, earliestSnsTime, newestSNSTime, false) { snsHistoryCleanupCallback((it ?: emptyList()).toMutableList()) }
                IMDaoHelper.saveDataList(myDashBoardList, false)
                // The posts are saved first; SNSHistorySaveCallback writes their media, comments
                // and praises once this succeeds.
                IMDaoHelper.saveDataList(result, false) { SNSHistorySaveCallback(result)(it == true) }
                //释放本地的SNS图片、音频、视频文件
                SNSMediaFileAutoClearService.startClearing(false)
            }
        }
        return result
    }
}
