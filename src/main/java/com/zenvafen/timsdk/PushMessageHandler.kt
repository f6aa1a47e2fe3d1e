/*
 * Turns pushes from the IM server into SDK data. A push is an MqttCustomMessage whose data holds
 * {"result_data": <message object>}: chat and group messages (Message_User, Message_Group) are
 * stored through IMDaoHelper, their session is refreshed and the message listeners hear about
 * them; VoIP signalling (Message_Voip) goes to VoipService and the call-state listeners; friend
 * relationship changes (Message_User_Friend) to the friend-state listeners; greeting cards to the
 * greeting card listeners. Any other command passes the app's push filters and then reaches the
 * app's CustomMessageListener. Message ids seen recently are remembered so a repeated push is
 * handled once.
 */
package com.zenvafen.timsdk

import android.app.NotificationManager
import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.FriendRelationshipStateData
import com.zenvafen.timsdk.entity.GreetingCard
import com.zenvafen.timsdk.entity.GroupCmd
import com.zenvafen.timsdk.entity.GsonEnum
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TGroupChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import com.zenvafen.timsdk.entity.TVoipMessage
import com.zenvafen.timsdk.entity.VoipCmd
import com.zenvafen.timsdk.utils.LruCache2
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

class PushMessageHandler private constructor() {

    /** Removes the notification shown for a message of the given session. */
    fun removeNotification(id: Int, sessionId: String) {
        val manager = TimSdk.appContext?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        manager?.cancel(sessionId, id)
    }

    companion object {

        private val instance = PushMessageHandler()

        @JvmStatic
        fun getInstance(): PushMessageHandler = instance

        /**
         * Reads and writes Dates in the server's UTC format and the SDK's enums by their own
         * names (GsonEnum).
         */
        val gson: Gson = GsonBuilder()
            .registerTypeAdapter(Date::class.java, JsonSerializer<Date> { src, _, _ ->
                if (src == null) JsonNull.INSTANCE else JsonPrimitive(TimSdk.dateFormatterHolder.get()!!.format(src))
            })
            .registerTypeAdapter(Date::class.java, JsonDeserializer<Date> { json, _, _ ->
                val text = json.asString
                try {
                    TimSdk.dateFormatterHolder.get()!!.parse(text)
                } catch (e: Exception) {
                    text.toLongOrNull()?.let { Date(it) }
                }
            })
            .registerTypeHierarchyAdapter(GsonEnum::class.java, JsonSerializer<GsonEnum<*>> { src, _, _ ->
                JsonPrimitive(src.serialize())
            })
            .registerTypeHierarchyAdapter(GsonEnum::class.java, JsonDeserializer<GsonEnum<*>> { json, type, _ ->
                val constants = (type as? Class<*>)?.enumConstants
                (constants?.firstOrNull() as? GsonEnum<*>)?.deserialize(json.asString) as GsonEnum<*>?
            })
            .create()
            @JvmName("gsonValue") get

        @JvmStatic
        fun getGson(): Gson = gson

        /** Hash codes of the Msg_Ids handled lately. */
        @JvmField
        val byteCache: LruCache2<Int, Byte> = LruCache2(300)

        private val handledMessageIds = LruCache2<String, Byte>(300)

        /** The app's receiver of pushes the SDK does not handle itself. */
        private var messageListener: CustomMessageListener? = null

        @JvmStatic
        fun setMessageListener(listener: CustomMessageListener?) {
            messageListener = listener
        }

        /** true when a push filter registered with TimSdk.addPushListener consumes the message. */
        @JvmStatic
        fun getMessageFilter(message: MqttCustomMessage, serverTime: Date): Boolean {
            for (filter in TimSdk.pushListeners) {
                if (filter(message, serverTime)) return true
            }
            return false
        }

        @JvmStatic
        fun hasHandledMessage(msgId: String): Boolean = handledMessageIds.get(msgId) != null

        @JvmStatic
        fun createVoipMessage(callId: String, userId: String, callType: Int, cmd: VoipCmd): TVoipMessage {
            return TVoipMessage(
                UUID.randomUUID().toString(), userId, callId,
                if (callType == 1) TMessageType.Voip_Video else TMessageType.Voip_Voice,
                Date().adjustToSystemTime(), cmd
            )
        }

        /** A group notice (created, member added or removed...) as the group's system message. */
        @JvmStatic
        @JvmOverloads
        fun createGroupSystemMessage(from: String?, members: String, groupId: String, cmd: GroupCmd, text: String = ""): TGroupChatMessage {
            val message = TGroupChatMessage(
                UUID.randomUUID().toString(), from ?: "", groupId, TMessageType.GroupSystemNotification,
                Date().adjustToSystemTime(), members, groupId, text
            )
            message.cmd = cmd
            message.extraDbType = cmd.extraDbType
            return message
        }

        /** Handles a message made here as if it had been pushed. */
        @JvmStatic
        fun dispatchMessage(message: MqttCustomMessage, isLocal: Boolean) {
            TimSdk.executeTask(true) { handlePushMessage(message, isLocal) }
        }

        /** Handles a push that came another way (notification service, FCM). */
        @JvmStatic
        fun mockReceivePushMessage(message: MqttCustomMessage, async: Boolean, isLocal: Boolean) {
            if (async) dispatchMessage(message, isLocal) else handlePushMessage(message, isLocal)
        }

        private fun resultData(message: MqttCustomMessage): JsonElement? {
            val data = message.data
            if (data.isNullOrEmpty()) return null
            val json = JsonParser.parseString(data)
            return if (json.isJsonObject && json.asJsonObject.has("result_data")) json.asJsonObject.get("result_data") else json
        }

        private fun serverTime(message: MqttCustomMessage): Date {
            return try {
                (TimSdk.dateFormatterHolder.get() as SimpleDateFormat).parse(message.time) ?: Date()
            } catch (e: Exception) {
                Date()
            }
        }

        /** Handles one push; returns true when the SDK took it. */
        @JvmStatic
        @JvmOverloads
        fun handlePushMessage(message: MqttCustomMessage, isLocal: Boolean = false): Boolean {
            val msgId = message.Msg_Id ?: ""
            if (msgId.isNotEmpty() && !isLocal) {
                if (handledMessageIds.get(msgId) != null) return true
                handledMessageIds.put(msgId, 0)
            }
            return try {
                when (message.cmd) {
                    "Message_User" -> handleChatMessage(message, false)
                    "Message_Group" -> handleChatMessage(message, true)
                    "Message_Voip" -> handleVoipMessage(message)
                    "Message_User_Friend" -> handleFriendMessage(message)
                    else -> {
                        val time = serverTime(message)
                        if (getMessageFilter(message, time)) return true
                        val listener = messageListener ?: return false
                        listener.onCustomMessage(message, time)
                        true
                    }
                }
            } catch (e: Exception) {
                TimSdkLog.error(msg = "handlePushMessage ${message.cmd} $msgId", exception = e)
                false
            }
        }

        private fun handleChatMessage(message: MqttCustomMessage, isGroup: Boolean): Boolean {
            val json = resultData(message) ?: return false
            val chat: TChatMessage = if (isGroup) gson.fromJson(json, TGroupChatMessage::class.java) else gson.fromJson(json, TChatMessage::class.java)
            if (chat.msgId.isEmpty()) chat.msgId = message.Msg_Id ?: UUID.randomUUID().toString()
            if (chat.createTime == null) chat.createTime = serverTime(message)
            if (chat is TGroupChatMessage && chat.groupid.isEmpty()) chat.groupid = chat.to
            chat.checkIfNeedConvertRelativeField()
            val isMine = chat.from == TimSdk.curUserId
            chat.state = if (isMine) BaseTMessage.MSG_SENT else BaseTMessage.MSG_OK
            chat.isRead = isMine

            if (chat.type == TMessageType.GreetingCard && !isMine) {
                try {
                    val card = gson.fromJson(chat.content, GreetingCard::class.java)
                    if (card != null) {
                        for (listener in TimSdk.greetingCardListeners) listener.onGreetingCardReceived(card)
                    }
                } catch (e: Exception) {
                    TimSdkLog.error(msg = "GreetingCard content", exception = e)
                }
            }
            if (IMDaoHelper.isMessageExists(chat)) return true
            IMDaoHelper.saveData(chat, false)
            TSessionManager.onMessageArrived(chat)
            TimSdk.notifyTMessageReceived(chat)
            return true
        }

        private fun handleVoipMessage(message: MqttCustomMessage): Boolean {
            val json = resultData(message) ?: return false
            val voip = gson.fromJson(json, TVoipMessage::class.java)
            if (voip.msgId.isEmpty()) voip.msgId = message.Msg_Id ?: ""
            voip.checkIfNeedConvertRelativeField()
            val isCaller = voip.from == TimSdk.curUserId
            val peer = if (isCaller) voip.to else voip.from
            val callType = if (voip.type == TMessageType.Voip_Video) 1 else 0
            if (voip.cmd == VoipCmd.Voip_Call && !isCaller) {
                VoipService.sendVoipState(peer, false, callType, false, false, voip.msgId)
            }
            TimSdk.globalVoipListener.onCallStateChanged(peer, isCaller, callType, voip.cmd, 0)
            TimSdk.notifyTMessageReceived(voip)
            return true
        }

        private fun handleFriendMessage(message: MqttCustomMessage): Boolean {
            val json = resultData(message) ?: return false
            val state = gson.fromJson(json, FriendRelationshipStateData::class.java) ?: return false
            TimSdk.notifyFriendStateChanged(state)
            return true
        }
    }
}
