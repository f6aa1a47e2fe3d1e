/*
 * Syncs one page of the current user's own SNS feed from a server reply into local storage. When
 * the reply code is 10000, an empty page either resets all paging state (page 1) or ends paging. A
 * non-empty page stores its earliest post as a paging checkpoint in SNSManager, saves dashboard
 * rows and posts, and has the cleanup callback drop local posts in the page's time span that are
 * missing online. The checkpoint carries over between calls for pages 1, 2, and so on. The reply
 * list is always returned as given.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.SNSManager.Companion.EarliestSNSRecord as SNSPageState
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.entity.SNSDashBoard
import com.zenvafen.timsdk.entity.SNSEntity

class MyDashBoardResultHandler(
    private val pageIndex: Int,
    private val pageSize: Int,
    private val userId: String
) : ResultCallback.ResultHandler<List<SNSEntity>> {
    override fun handle(code: Int, result: List<SNSEntity>?): List<SNSEntity>? {
        // Only code 10000 starts a sync; for any other code the result passes through untouched.
        if (code == ResponseCode.Result_OK) {
            // An empty list means the page before this one held the last posts.
            if (result != null && result.isEmpty()) {
                //说明此页没有新数据，可以更新同步“我”SNS的起始pub_time
                if (pageIndex == 1) {
                    //到达第一页，直接将状态清零
                    SNSManager.earliestSNSRecord = null
                    SNSManager.clearAllMyDashBoard(clearAllMarkReaded = false)
                } else if (pageIndex > 1) {
                    //清理“我”此页以前全部SNS历史记录
                    val snsPageState: SNSPageState? = SNSManager.earliestSNSRecord
                    if (snsPageState != null) {
                        val currentSnsPageSize = pageSize
                        val currentSnsPageIndex = pageIndex
                        SNSManager.earliestSNSRecord = null
                        // Gap cleanup runs only when the checkpoint came from the page just before
                        // this one with the same size. For example, a checkpoint from page 3 with
                        // size 20 and a call for page 4 with size 20 gives 4 - 3 == 1, so cleanup
                        // runs; a call for page 5, or for size 10, only drops the checkpoint.
                        if (currentSnsPageIndex - snsPageState.pageIndex == 1 && currentSnsPageSize == snsPageState.pageSize) {
                            SNSManager.clearUnusedSNSBeforeOnlineEarliestSNS(snsPageState, false)
                        }
                    }
                }
            } else if (result != null) {
                //result首尾两条SNS的pub_time分别是本页的最新和最早SNSTime时间戳
                var newestSNSTime = result!!.get(0).Pub_Time!!.time
                var earliestSNSTime = result.get(result.size - 1).Pub_Time!!.time
                var newestSnsEntity: SNSEntity = result.get(0)
                // If the first post is later than the last, the list is newest-first and the last
                // post becomes the checkpoint. Otherwise the first post stays the checkpoint and
                // the two times are swapped. For [500, 300], the checkpoint is result[1]; for
                // [300, 500], the swap still leaves newest 500 and earliest 300.
                if (newestSNSTime > earliestSNSTime) {
                    //result的排序方向不确定，取首尾中发布时间较早的SNS作为本页的分页记录
                    newestSnsEntity = result.get(result.size - 1)
                } else {
                    val firstSNSTime = newestSNSTime
                    newestSNSTime = earliestSNSTime
                    earliestSNSTime = firstSNSTime
                }
                val newestSnsId = newestSnsEntity._id
                val newestSnsPubUserId = newestSnsEntity.UserId
                val newestSnsPubTime = newestSnsEntity.Pub_Time!!.time
                // The checkpoint records the earliest post's id, publisher, pub time, page index
                // and page size.
                SNSManager.earliestSNSRecord = SNSPageState(newestSnsId, newestSnsPubUserId, newestSnsPubTime, pageIndex, pageSize)
                val newestOnlineSnsIdSet = mutableSetOf<String>()
                val newestOnlineSnsUserIdSet = mutableSetOf<String>()
                val myDashBoardList = mutableListOf<SNSDashBoard>()
                val earliestSNSRecord = SNSManager.earliestSNSRecord!!
                val currentSnsPageSize = pageSize
                for (aResult in result) {
                    val snsId = aResult._id
                    // Other posts with exactly the checkpoint's pub time are recorded in its
                    // otherSameTimeSNSIdSet, so they are told apart from older posts when cleaning
                    // up.
                    if (snsId != earliestSNSRecord.snsId && aResult.Pub_Time!!.time == earliestSNSRecord.pubTime) {
                        earliestSNSRecord.otherSameTimeSNSIdSet.add(snsId)
                    }
                    newestOnlineSnsUserIdSet.add(aResult.UserId)
                    newestOnlineSnsIdSet.add(snsId)
                    myDashBoardList.add(SNSDashBoard(snsId, userId, aResult.UserId, snsId, aResult.Pub_Time))
                    SNSManager.normalizeSNS(aResult)
                }
                // Fewer rows than pageSize marks the last page, e.g. 7 posts with pageSize 20. The
                // checkpoint is then cleared and all older unsynced history is removed at once.
                if (myDashBoardList.size < currentSnsPageSize) {
                    //到达最后一页
                    //集中清理中间未同步的历史SNS记录
                    SNSManager.earliestSNSRecord = null
                    SNSManager.clearUnusedSNSBeforeOnlineEarliestSNS(earliestSNSRecord, false)
                }
                val myDashBoardCleanupCallback = MyDashBoardCleanupHandler(newestOnlineSnsIdSet)
                // Only on page 1 does an extra local query, anchored at the page's newest time,
                // also feed the cleanup callback.
                if (pageIndex == 1) {
                    IMDaoHelper.queryMyDashBoard(false, false, newestSNSTime, -1, "", false) { myDashBoardCleanupCallback((it ?: emptyList()).toMutableList()) }
                }
                // Local entries between this page's earliest and newest times go to the callback,
                // which deletes any whose id is not in newestOnlineSnsIdSet.
                IMDaoHelper.queryMyDashBoardBetween(userId, earliestSNSTime, newestSNSTime, false) { myDashBoardCleanupCallback((it ?: emptyList()).toMutableList()) }
                IMDaoHelper.saveDataList(myDashBoardList, false)
                val myDashBoardSaveCallback: Function1<Boolean, Unit> = MyDashBoardSaveHandler(result)
                // Child rows such as media and comments are written by the save callback only
                // after the posts themselves have been saved.
                IMDaoHelper.saveDataList(result, false) { myDashBoardSaveCallback(it == true) }
                //释放本地的SNS图片、音频、视频文件
                SNSMediaFileAutoClearService.startClearing(false)
            }
        }
        return result
    }
}
