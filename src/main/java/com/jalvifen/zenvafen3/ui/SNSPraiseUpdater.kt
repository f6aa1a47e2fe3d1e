/*
 * For the entry whose id equals the dashboard's published entity id, records its position, filters
 * and grades the dashboard's entity, then copies the praise list onto the entry. It returns
 * whether that entry matched.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.entity.SNSDashBoard
import com.zenvafen.timsdk.entity.SNSEntity
import com.jalvifen.zenvafen3.ui.adapters.SNSBoardAdapter
import kotlin.jvm.internal.Lambda

internal class SNSPraiseUpdater(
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
            // Comments are copied only when isComment is set, and commentCount is never updated
            // here, so the entry keeps its previous count.
            if (isComment) {
                snsEntity.Comment_List = topicSnsEntity.Comment_List
            }
        }
        return matches
    }
}
