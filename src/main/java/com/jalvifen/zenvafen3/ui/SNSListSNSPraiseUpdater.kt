/*
 * Predicate that finds the listed SNS entity matching the dashboard's pub_SNS_Entity_Id. It
 * records that position in the update task and refreshes the praise list from the dashboard's
 * entity after filtering and grading it. It returns whether it matched.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.entity.SNSDashBoard
import com.zenvafen.timsdk.entity.SNSEntity
import com.jalvifen.zenvafen3.ui.adapters.SNSBoardAdapter

internal class SNSListSNSPraiseUpdater(
    private val snsDashBoard: SNSDashBoard,
    private val updateTask: SNSBoardAdapter.UpdateTaskInfo,
    private val activity: SNSListActivity,
    private val myFriendSet: Set<String>,
    private val isComment: Boolean
) : (SNSEntity, Int) -> Boolean {

    override fun invoke(snsEntity: SNSEntity, position: Int): Boolean {
        val matched = snsEntity._id == snsDashBoard.Pub_SNS_Entity_Id
        if (matched) {
            updateTask.snsPosition = position
            val refreshEntity = snsDashBoard.snsEntity!!
            activity.filterSNSCommentAndPraise(refreshEntity, myFriendSet)
            activity.gradeCommentList(refreshEntity)
            snsEntity.Praise_List = refreshEntity.Praise_List
            // Comments are copied only when isComment is set, and commentCount is never copied
            // here.
            if (isComment) {
                snsEntity.Comment_List = refreshEntity.Comment_List
            }
        }
        return matched
    }
}
