/*
 * Matches a list entry against the dashboard's published entity id. On a match it stores the
 * position and copies the friend-filtered, graded praise list, comment list and comment count from
 * the dashboard's entity onto the entry.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.entity.SNSDashBoard
import com.zenvafen.timsdk.entity.SNSEntity
import com.jalvifen.zenvafen3.ui.adapters.SNSBoardAdapter
import kotlin.jvm.internal.Lambda

internal class CommentPublishUpdater(
    private val snsDashBoard: SNSDashBoard,
    private val updateTask: SNSBoardAdapter.UpdateTaskInfo,
    private val activity: SNSDashBoardActivity,
    private val myFriendSet: Set<String>
) : Lambda<Boolean>(2), Function2<SNSEntity, Int, Boolean> {
    override fun invoke(snsEntity: SNSEntity, position: Int): Boolean {
        // A match needs the dashboard to already hold its entity, since the !! below throws on
        // null.
        val matches = snsEntity._id == snsDashBoard.Pub_SNS_Entity_Id
        if (matches) {
            updateTask.snsPosition = position
            val topicSnsEntity = snsDashBoard.snsEntity!!
            activity.filterSNSCommentAndPraise(topicSnsEntity, myFriendSet)
            activity.gradeCommentList(topicSnsEntity)
            snsEntity.Praise_List = topicSnsEntity.Praise_List
            snsEntity.Comment_List = topicSnsEntity.Comment_List
            snsEntity.commentCount = topicSnsEntity.commentCount
        }
        return matches
    }
}
