/*
 * Finishes group creation when resultCode is 10000. It reads the new group id from
 * callback.jsonData and stores a GroupChat whose memberList is the current user followed by
 * memberIds. It then adds a session and requests the full group info. Only if an id was found does
 * it dispatch a local Group_Create system message from the server tag to the current user.
 */
package com.zenvafen.timsdk

import com.google.gson.JsonObject
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.GroupChat
import com.zenvafen.timsdk.entity.GroupCmd

internal class CreateGroupCallback(private val callback: RequestCallback<Any>, private val groupName: String, private val memberIds: List<String>) : ResultCallback.ResultHandler<Any> {

    override fun handle(resultCode: Int, result: Any?): Any? {
        var groupId: String? = null
        if (resultCode == ResponseCode.Result_OK) {
            // The group id is read from callback.jsonData right after this call. A non-object
            // value or a missing groupt_id leaves groupId null, and everything below is skipped.
            TimSdk.clientListener?.write(callback, "jsonData")
            (callback.jsonData as? JsonObject)?.let {
                it.get("groupt_id")?.asString?.let { gId ->
                    groupId = gId
                    val group = GroupChat(gId, groupName, TimSdk.userId)
                    // Example: current user u and memberIds [a, b] give memberList "u|a|b".
                    val builder = StringBuffer(TimSdk.curUserId)
                    memberIds.forEach { userId ->
                        builder.append("|")
                                .append(userId)
                    }
                    group.memberList = builder.toString()

                    //db
                    IMDaoHelper.saveData(group, false)

                    //session
                    TSessionManager.addSession(group)

                    TimSdk.getChatGroupInfo(gId, GroupChatCallback().apply {
                        disableHandleResultOnUiThread = true
                    })
                }
            }
        }

        if (groupId != null) {
            //创建系统消息
            val memberIdsString = memberIds.toTypedArray().contentToString()
            // For members a and b, contentToString gives "[a, b]", and substring drops the
            // brackets to "a, b". groupId!! is needed because a var captured by the lambda cannot
            // be smart cast.
            val groupMsg = PushMessageHandler.createGroupSystemMessage(TimSdk.curUserId, if (memberIds.isNotEmpty()) memberIdsString.substring(1, memberIdsString.length - 1) else memberIdsString, groupId!!, GroupCmd.Group_Create)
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
