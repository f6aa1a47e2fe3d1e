/*
 * Predicate over list entries that finds the one whose id equals the dashboard's published entity
 * id. On a match it records the position, filters and grades the dashboard's entity, then copies
 * its praises, comments and comment count onto the entry.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.entity.SNSDashBoard
import com.zenvafen.timsdk.entity.SNSEntity
import com.jalvifen.zenvafen3.ui.adapters.SNSBoardAdapter
import kotlin.jvm.internal.Lambda

internal class CommentDeleteUpdater(
    private val snsDashBoard: SNSDashBoard,
    private val updateTask: SNSBoardAdapter.UpdateTaskInfo,
    private val activity: SNSDashBoardActivity,
    private val myFriendSet: Set<String>
) : Lambda<Boolean>(2), Function2<SNSEntity, Int, Boolean> {
    override fun invoke(snsEntity: SNSEntity, position: Int): Boolean {
        // Boards whose entity is not loaded never match, so the !! below is reached only with a
        // non-null entity.
        val matches = snsEntity._id == snsDashBoard.Pub_SNS_Entity_Id && snsDashBoard.snsEntity != null
        if (matches) {
            updateTask.snsPosition = position
            val topicSnsEntity = snsDashBoard.snsEntity!!
            // Filtering and grading run before the copy so the entry receives the processed lists.
            activity.filterSNSCommentAndPraise(topicSnsEntity, myFriendSet)
            activity.gradeCommentList(topicSnsEntity)
            snsEntity.Praise_List = topicSnsEntity.Praise_List
            snsEntity.Comment_List = topicSnsEntity.Comment_List
            snsEntity.commentCount = topicSnsEntity.commentCount
        }
        return matches
    }
}
