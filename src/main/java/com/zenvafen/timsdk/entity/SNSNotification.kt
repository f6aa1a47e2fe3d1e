/*
 * Plain record of one social activity notice: who acted, on which post or comment, whether it was
 * added or removed, and whether it has been read.
 */
package com.zenvafen.timsdk.entity

class SNSNotification(
    var _id: Long = 0L,
    var operateUserId: String = "",     // 操作者 id
    var snsId: String = "",
    var snsPubUser: String = "",    // sns 发布者
    var target: Int = 0,             // SNS 以及 评论
    var commentId: String = "",
    var targetOwner: String = "",   // 目标所属的作者 UserId
    var snsCover: String = "",      // 封面
    var operate: Int = 0,          // Operate_Add/Operate_Del
    var time: Long = 0,
    var isRead: Boolean = false
) {

    /**
     * operate takes one of the Operate_ values, and target takes one of the TargetType_ values, 0
     * to 3; toString prints every field.
     */
    companion object {
        const val Operate_Send_Fail = -1
        const val Operate_Del = 0
        const val Operate_Add = 1

        // TargetType : SNS、评论
        const val TargetType_SNS = 0
        const val TargetType_SNS_Comment = 1

        // TargetType : SNS、评论点赞
        const val TargetType_SNS_Praise = 2
        const val TargetType_SNS_Comment_Praise = 3
    }

    override fun toString(): String {
        return "SNSNotification(_id=$_id, operateUserId='$operateUserId', snsId='$snsId', snsPubUser='$snsPubUser', target=$target, " +
                "commentId='$commentId', targetOwner='$targetOwner', snsCover='$snsCover', operate=$operate, time=$time, isRead=$isRead)"
    }
}
