/*
 * Handles one page of dashboard boards. If the page's first board has the id criticalSNSId, that
 * board is dropped. Each remaining board starts a publisher lookup, and only boards visible to
 * friendSet are appended to snsDashBoardList. While that list holds fewer than 25 boards and the
 * page had data, the activity is asked for the next page. Once the list is full or the page is
 * empty, the activity receives the list and may reload from the server.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.SNSManager
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.entity.SNSDashBoard

class NewestSnsBoardsHandler(
    private val criticalSNSId: String?,
    private val snsDashBoardList: MutableList<SNSDashBoard>?,
    private val activity: SNSListActivity,
    private val friendSet: MutableSet<String>,
    private val willOnlineRefresh: Boolean) : (MutableList<SNSDashBoard>) -> Unit {

    override fun invoke(_snsDashboardList: MutableList<SNSDashBoard>) {
        val tmpBoards = ArrayList<SNSDashBoard>()
        if (_snsDashboardList.isNotEmpty() && _snsDashboardList[0]._id == criticalSNSId) {
            _snsDashboardList.removeAt(0)
        }

        for (snsBoard in _snsDashboardList) {
            // Every board starts a lookup, including boards that the visibility check below then
            // skips.
            IMDaoHelper.findSNS(snsBoard.Pub_SNS_Entity_Id, false, false, true, true, true, callback = SNSEntityAssigner(snsBoard))
            val snsEntity = snsBoard.snsEntity
            if (snsEntity != null && SNSManager.isSNSVisible(snsEntity, friendSet)) {
                tmpBoards.add(snsBoard)
            }
        }// end of for snsBoard

        if (tmpBoards.isNotEmpty()) {
            snsDashBoardList!!.addAll(tmpBoards)

            if (snsDashBoardList!!.size < 25) {
                // The next page starts from the last board of the raw page, not the last kept one.
                // For example, if 20 boards are kept so far, the next query begins after the final
                // board received, even if that board was filtered out.
                activity.loadSnsBoards(_snsDashboardList.last().Pub_Time!!.time, _snsDashboardList.last()._id, friendSet, snsDashBoardList, willOnlineRefresh)
            } else {
                activity.applySnsBoards(snsDashBoardList!!, true)

                if (willOnlineRefresh) {
                    activity.reloadFromServer()
                }
            }
        } else {
            // An empty page means there is nothing left to page through, so whatever has
            // accumulated is shown.
            if (_snsDashboardList.isEmpty()) {
                activity.applySnsBoards(snsDashBoardList!!, true)

                if (willOnlineRefresh) {
                    activity.reloadFromServer()
                }
            } else { // has SnsBoard data
                // Every board in this page was hidden, but the page was not empty, so paging
                // continues past it.
                activity.loadSnsBoards(_snsDashboardList.last().Pub_Time!!.time, _snsDashboardList.last()._id, friendSet, snsDashBoardList, willOnlineRefresh)
            }
        }
    }

}
