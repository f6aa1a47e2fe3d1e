/*
 * Predicate run over listed SNS entities. It matches the entity whose id equals the dashboard's
 * pub_SNS_Entity_Id, but only while the dashboard carries a fresh entity. On a match it records
 * the position in the update task and copies praises, comments and comment count from the fresh
 * entity. It returns whether it matched.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.entity.SNSDashBoard
import com.zenvafen.timsdk.entity.SNSEntity
import com.jalvifen.zenvafen3.ui.adapters.SNSBoardAdapter

internal class SNSListCommentDeleteUpdater(
    private val snsDashBoard: SNSDashBoard,
    private val updateTask: SNSBoardAdapter.UpdateTaskInfo,
    private val activity: SNSListActivity,
    private val myFriendSet: Set<String>
) : (SNSEntity, Int) -> Boolean {

    override fun invoke(snsEntity: SNSEntity, position: Int): Boolean {
        val matched = snsEntity._id == snsDashBoard.Pub_SNS_Entity_Id && snsDashBoard.snsEntity != null
        if (matched) {
            updateTask.snsPosition = position
            // The non-null check in the match condition means this assertion cannot throw.
            val refreshEntity = snsDashBoard.snsEntity!!
            activity.filterSNSCommentAndPraise(refreshEntity, myFriendSet)
            activity.gradeCommentList(refreshEntity)
            snsEntity.Praise_List = refreshEntity.Praise_List
            snsEntity.Comment_List = refreshEntity.Comment_List
            snsEntity.commentCount = refreshEntity.commentCount
        }
        return matched
    }
}
