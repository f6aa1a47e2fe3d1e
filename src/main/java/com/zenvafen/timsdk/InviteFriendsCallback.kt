/*
 * Applies a successful invitation (resultCode 10000) locally. Each friend whose contactId is in
 * contactIds becomes a user-role GroupMember of the chat, and the member list and memberList are
 * rebuilt. The new members and the chat are saved and listeners are told of the change. A
 * Group_Invitation system message naming the invited ids is then dispatched to the current user.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.entity.Friend
import com.zenvafen.timsdk.entity.GroupChat
import com.zenvafen.timsdk.entity.GroupCmd
import com.zenvafen.timsdk.entity.GroupMember
import com.zenvafen.timsdk.entity.GroupMemberRole
import java.util.Date

internal class InviteFriendsCallback(private val chat: GroupChat, private val friends: List<Friend>, private val contactIds: Array<String>) : ResultCallback.ResultHandler<Any> {

    override fun handle(resultCode: Int, result: Any?): Any? {
        if (resultCode == ResponseCode.Result_OK) {
            val memberIds = arrayListOf<String>()
            chat.Member?.toMutableList()?.apply {
                val updateSet = arrayListOf<GroupMember>()
                for (friend in friends) {
                    // Friends not listed in contactIds are skipped, and listed ids with no
                    // matching friend are never added.
                    if (contactIds.contains(friend.contactId)) {
                        memberIds.add(friend.contactId)
                        friend.initFriendName()
                        // fr_Friend_RemarkName!! throws if the name is still null after
                        // initFriendName.
                        add(GroupMember(friend.contactId, friend.fr_Friend_RemarkName!!, GroupMemberRole.user, Date().adjustToSystemTime(), friend.fr_State, friend.uinfo).apply {
                            groupId = chat._id
                            updateSet.add(this)
                        })
                    }
                }

                chat.Member = this
                //add member to memberList
                chat.memberList = this.convertConnectedString("|") { it.UserId }

                //update db
                IMDaoHelper.saveDataList(updateSet, false) {}
            }

            //update db
            IMDaoHelper.saveData(chat)

            //chat message
            TimSdk.notifyChatGroupChanged(chat)
            // This runs even when chat.Member is null; memberIds then stays empty, so the message
            // names no one.
            val groupMsg = PushMessageHandler.createGroupSystemMessage(TimSdk.curUserId, memberIds.convertConnectedString("|"), chat._id, GroupCmd.Group_Invitation)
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
