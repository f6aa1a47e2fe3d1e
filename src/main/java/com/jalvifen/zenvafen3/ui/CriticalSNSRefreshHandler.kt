/*
 * Processes a page fetched from a starting board. It drops that board if it comes back first,
 * loads each board's entity and collects the friend-visible ones into validateSNSMap, which must
 * be non-null. The same map is passed to loadDashBoardPage, so it accumulates across pages.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.SNSManager
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.entity.SNSDashBoard
import java.util.ArrayList
import kotlin.jvm.internal.Lambda

internal class CriticalSNSRefreshHandler(
    private val criticalSNSId: String,
    private val validateSNSMap: MutableMap<String, SNSDashBoard>?,
    private val activity: SNSDashBoardActivity,
    private val isFromLoadLastNew: Boolean,
    private val friendSet: Set<String>
) : Lambda<Unit>(1), Function1<MutableList<SNSDashBoard>, Unit> {
    override fun invoke(it: MutableList<SNSDashBoard>) {
        // The first result may be the board the query started from
        if (it.isNotEmpty() && it[0]._id == criticalSNSId) {
            // If that was the only board, the list is now empty and no further page gets requested
            // below.
            it.removeAt(0)
        }
        val mySNSSet = friendSet
        val myMap = validateSNSMap
        for (board in it) {
            IMDaoHelper.findSNS(
                board.Pub_SNS_Entity_Id,
                false,
                false,
                true,
                true,
                true,
                0,
                false,
                callback = FriendSNSEntityAssigner(board)
            )
            val snsEntity = board.snsEntity
            if (snsEntity != null && SNSManager.isSNSVisible(snsEntity, mySNSSet.toMutableSet())) {
                // This is keyed by the entity's own _id, and the read follows the load directly,
                // so only entities the callback already set count.
                myMap!!.put(snsEntity._id, board)
            }
        }
        if (validateSNSMap!!.isNotEmpty()) {
            // The map is short of a page and more boards came back, so paging continues after the
            // last board. For example, page size 20 with 8 collected fetches again.
            if (validateSNSMap!!.size < SNSDashBoardActivity.getPageSize(activity) && it.isNotEmpty()) {
                val dashBoard = it.last()
                SNSDashBoardActivity.loadDashBoardPage(
                    activity, isFromLoadLastNew, dashBoard.Pub_Time!!.time, dashBoard._id,
                    friendSet, validateSNSMap
                )
            } else {
                // Sorts all collected boards with the activity's comparator and keeps the first
                // min(pageSize, size), so 25 collected with page size 20 gives 20. These are then
                // merged with the adapter's data.
                val tmpBoardList = validateSNSMap!!.values.sortedWith(activity.dashBoardComparator).subList(
                    0,
                    Math.min(
                        SNSDashBoardActivity.getPageSize(activity),
                        validateSNSMap!!.size
                    )
                ) as MutableList<SNSDashBoard>
                val boardsToShow = SNSDashBoardActivity.applyMergeBoards(
                    activity,
                    activity.mSNSBoardAdapter.data, tmpBoardList
                )
                SNSDashBoardActivity.applyRefreshUi(activity, boardsToShow, isFromLoadLastNew)
            }
        } else if (it.isEmpty()) {
            val myArray = ArrayList<SNSDashBoard>()
            SNSDashBoardActivity.applyRefreshUi(activity, myArray, isFromLoadLastNew, isFromLoadLastNew)
        } else {
            val dashBoard = it.last()
            SNSDashBoardActivity.loadDashBoardPage(
                activity, isFromLoadLastNew, dashBoard.Pub_Time!!.time, dashBoard._id,
                friendSet, validateSNSMap
            )
        }
    }
}
