/*
 * Predicate run over listed SNS entities to find the one whose id equals the dashboard's
 * pub_SNS_Entity_Id. On a match it records the position in the update task and refreshes praises,
 * comments and comment count from the dashboard's entity. It returns whether it matched.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.entity.SNSDashBoard
import com.zenvafen.timsdk.entity.SNSEntity
import com.jalvifen.zenvafen3.ui.adapters.SNSBoardAdapter

internal class SNSListCommentPublishUpdater(
    private val snsDashBoard: SNSDashBoard,
    private val updateTask: SNSBoardAdapter.UpdateTaskInfo,
    private val activity: SNSListActivity,
    private val myFriendSet: Set<String>
) : (SNSEntity, Int) -> Boolean {

    override fun invoke(snsEntity: SNSEntity, position: Int): Boolean {
        val matched = snsEntity._id == snsDashBoard.Pub_SNS_Entity_Id
        if (matched) {
            updateTask.snsPosition = position
            val refreshEntity = snsDashBoard.snsEntity!!
            // Both calls run before the copy, so any changes they make to refreshEntity carry into
            // the listed entity.
            activity.filterSNSCommentAndPraise(refreshEntity, myFriendSet)
            activity.gradeCommentList(refreshEntity)
            snsEntity.Praise_List = refreshEntity.Praise_List
            snsEntity.Comment_List = refreshEntity.Comment_List
            snsEntity.commentCount = refreshEntity.commentCount
        }
        return matched
    }
}
