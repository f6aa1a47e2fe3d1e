/*
 * After a successful removal (resultCode 10000), drops the user from the group's member list and
 * its stored members. It then saves the group and dispatches a Group_Delete_Member system message
 * addressed to the current user.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.entity.GroupChat
import com.zenvafen.timsdk.entity.GroupMember
import com.zenvafen.timsdk.entity.GroupCmd

internal class RemoveGroupMemberCallback(private val group: GroupChat, private val userId: String) : ResultCallback.ResultHandler<Any> {

    override fun handle(resultCode: Int, result: Any?): Any? {
        if (resultCode == ResponseCode.Result_OK) {
            //local data
            group.Member?.let { memberList ->
                val iterator = (memberList as MutableList<GroupMember>).iterator()
                // Removing through the iterator avoids a ConcurrentModificationException. The
                // break stops at the first matching userId, so at most one entry is removed.
                while (iterator.hasNext()) {
                    if (iterator.next().UserId == userId) {
                        //db
                        IMDaoHelper.deleteGroupMember(group.sessionId, userId, false)

                        //memberList
                        iterator.remove()
                        break
                    }
                }
                group.Member = memberList
            }

            //db
            IMDaoHelper.saveData(group)

            //chat message
            val groupMsg = PushMessageHandler.createGroupSystemMessage(TimSdk.curUserId, userId, group._id, GroupCmd.Group_Delete_Member)
            // The group is saved and this message is sent even when member is null or no member
            // matched userId.
            val msg = MqttCustomMessage()
            msg.Msg_Id = groupMsg.msgId
            msg.cmd = "Message_Group"
            msg.time = TimSdk.dateFormatterHolder.get().format(groupMsg.createTime!!)
            msg.from = SdkConstants.serverTag
            msg.to = TimSdk.curUserId
            msg.type = if (TimSdk.isWatch) SdkConstants.itdPrefix else SdkConstants.ituPrefix
            msg.setRawDataWrapInResultData(PushMessageHandler.gson.toJson(groupMsg))
            PushMessageHandler.dispatchMessage(msg, true)
        }
        return result
    }
}
