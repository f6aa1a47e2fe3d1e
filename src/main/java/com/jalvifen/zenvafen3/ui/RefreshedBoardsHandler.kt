/*
 * Handles one fetched page of dashboard boards. It loads each board's entity, keeps boards visible
 * to the friend set, and either shows them or, when too few are visible, stores them in the map
 * and asks for the next page.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.SNSManager
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.entity.SNSDashBoard
import java.util.LinkedHashMap
import kotlin.jvm.internal.Lambda
import kotlin.jvm.internal.Ref

internal class RefreshedBoardsHandler(
    private val activity: SNSDashBoardActivity,
    private val isFromLoadLastNew: Boolean,
    private val validateSNSMap: MutableMap<String, SNSDashBoard>?,
    private val myFriendSet: Ref.ObjectRef<Set<String>>
) : Lambda<Unit>(1), Function1<List<SNSDashBoard>, Unit> {
    override fun invoke(it: List<SNSDashBoard>) {
        val array = ArrayList<SNSDashBoard>()
        val friendSet = myFriendSet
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
                callback = SNSEntityAssigner(board)
            )
            // This is read right after the load call, so only entities the callback has already
            // set are checked, and boards without one are dropped.
            val snsEntity = board.snsEntity
            if (snsEntity != null && SNSManager.isSNSVisible(snsEntity, friendSet.element.toMutableSet())) {
                array.add(board)
            }
        }
        // An empty fetch refreshes the UI with that empty list itself.
        if (it.isEmpty()) {
            SNSDashBoardActivity.applyRefreshUi(activity, it, isFromLoadLastNew)
        } else if (array.size < SNSDashBoardActivity.getPageSize(activity)) {
            // Too few visible boards: keep the ones found and load the next page after the last board
            val lastBoard = it.last()
            // A null map becomes a LinkedHashMap that keeps insertion order, keyed by published
            // entity id so repeats overwrite. For example, page size 20 with 7 visible stores 7
            // and resumes after the last board's time and id.
            val currentMap = validateSNSMap ?: LinkedHashMap()
            for (filteredBoard in array) {
                currentMap[filteredBoard.Pub_SNS_Entity_Id] = filteredBoard
            }
            SNSDashBoardActivity.loadDashBoardPage(
                activity,
                isFromLoadLastNew,
                lastBoard.Pub_Time!!.time,
                lastBoard._id,
                myFriendSet.element,
                currentMap
            )
        } else {
            SNSDashBoardActivity.applyRefreshUi(activity, array, isFromLoadLastNew)
        }
    }
}
