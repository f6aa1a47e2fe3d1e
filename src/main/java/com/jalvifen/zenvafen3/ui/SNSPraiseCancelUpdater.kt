/*
 * Uses the same matching as the praise updater. For the entry with the dashboard's published
 * entity id, it stores the position, filters and grades the dashboard's entity, then copies its
 * praise list back. It returns the match result.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.entity.SNSDashBoard
import com.zenvafen.timsdk.entity.SNSEntity
import com.jalvifen.zenvafen3.ui.adapters.SNSBoardAdapter
import kotlin.jvm.internal.Lambda

internal class SNSPraiseCancelUpdater(
    private val snsDashBoard: SNSDashBoard,
    private val updateTask: SNSBoardAdapter.UpdateTaskInfo,
    private val activity: SNSDashBoardActivity,
    private val myFriendSet: Set<String>,
    private val isComment: Boolean
) : Lambda<Boolean>(2), Function2<SNSEntity, Int, Boolean> {
    override fun invoke(snsEntity: SNSEntity, position: Int): Boolean {
        val matches = snsEntity._id == snsDashBoard.Pub_SNS_Entity_Id
        if (matches) {
            updateTask.snsPosition = position
            val topicSnsEntity = snsDashBoard.snsEntity!!
            activity.filterSNSCommentAndPraise(topicSnsEntity, myFriendSet)
            activity.gradeCommentList(topicSnsEntity)
            snsEntity.Praise_List = topicSnsEntity.Praise_List
            // With isComment false only praises change, and commentCount is left as it was either
            // way.
            if (isComment) {
                snsEntity.Comment_List = topicSnsEntity.Comment_List
            }
        }
        return matches
    }
}
