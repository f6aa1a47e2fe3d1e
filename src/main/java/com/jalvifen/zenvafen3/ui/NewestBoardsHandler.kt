/*
 * Handles one page of newest dashboard boards. Each board gets its SNS entity from a local lookup
 * and is kept only when SNSManager reports it visible to the friend set. With fewer than 25 kept,
 * it asks the activity to load the next page after the last board and carries the kept boards
 * along. Otherwise it applies them, and a network load follows when willOnlineRefresh is set.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.SNSManager
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.entity.SNSDashBoard
import kotlin.jvm.internal.Ref

private class NewestBoardsHandler(
    private val willOnlineRefresh: Boolean,
    private val activity: SNSListActivity,
    private val myFriendSet: Ref.ObjectRef<Set<String>>
) : (List<SNSDashBoard>) -> Unit {

    override fun invoke(snsDashBoards: List<SNSDashBoard>) {
        val resultList = mutableListOf<SNSDashBoard>()
        snsDashBoards.forEach {
            // The lookup callback fills it.snsEntity, which is read right after; boards left
            // without an entity are dropped.
            IMDaoHelper.findSNS(
                it.Pub_SNS_Entity_Id, false, false, true, true, true
            ) { entity ->
                it.snsEntity = entity
            }
            val snsScope = it.snsEntity
            if (snsScope != null && SNSManager.isSNSVisible(snsScope, myFriendSet.element.toMutableSet())) {
                resultList.add(it)
            }
        }

        // With an empty batch nothing is applied; only the optional network load runs.
        if (snsDashBoards.isEmpty()) {
            if (willOnlineRefresh) {
                activity.loadNewestSNSFromNetwork()
            }
        } else if (resultList.size < 25) {
            // Too few visible boards: keep loading after the last one
            val lastDash = snsDashBoards.last()
            // The last board's pub_Time in milliseconds and its _id form the cursor for the next
            // page. For example, 10 visible out of 30 loaded continues after board 30, with those
            // 10 passed on in resultList.
            val snsId = lastDash.Pub_Time!!.time
            val queryId = lastDash._id
            activity.loadSnsBoards(
                snsId,
                queryId,
                myFriendSet.element,
                resultList,
                willOnlineRefresh
            )
        } else {
            // Reached once 25 or more boards are visible.
            activity.applySnsBoards(resultList, true)
            if (willOnlineRefresh) {
                activity.loadNewestSNSFromNetwork()
            }
        }
    }
}
