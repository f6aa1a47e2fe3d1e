/*
 * Turns pushes from the IM server into SDK data. A push is an MqttCustomMessage whose data holds
 * {"result_data": <message object>}: chat and group messages (Message_User, Message_Group) are
 * stored through IMDaoHelper, their session is refreshed and the message listeners hear about
 * them; VoIP signalling (Message_Voip) goes to VoipService and the call-state listeners; friend
 * relationship changes (Message_User_Friend) to the friend-state listeners; greeting cards to the
 * greeting card listeners; backup system messages (Message_System) to BackupManager, notices to the system session and the message listeners. Any other command passes the app's push filters and then reaches the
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
import com.zenvafen.timsdk.entity.SNSDashBoard
import com.zenvafen.timsdk.entity.SNSNotification
import com.zenvafen.timsdk.entity.SNSPushEntity
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TGroupChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import com.zenvafen.timsdk.entity.TVoipMessage
import com.zenvafen.timsdk.entity.VoipCmd
import com.zenvafen.timsdk.utils.LruCache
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
        val byteCache: LruCache<Int, Byte> = LruCache(300)

        private val handledMessageIds = LruCache<String, Byte>(300)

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

        /** A VoIP signal sent by [from] (the side acting) to [to]. */
        @JvmStatic
        fun createVoipMessage(from: String, to: String, callType: Int, cmd: VoipCmd): TVoipMessage {
            return TVoipMessage(
                UUID.randomUUID().toString(), from, to,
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
                TimSdk.dateFormatterHolder.get().parse(message.time) ?: Date()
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
                    "Message_SNS" -> handleSnsMessage(message)
                    else -> {
                        if (message.cmd == "Message_System" && handleSystemMessage(message)) return true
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

        /**
         * A system message whose type is a backup message (a watch's backup request or report) goes
         * to BackupManager; one of a system type (a notice...) is stored in the system session and
         * handed to the message listeners; any other is left to the app.
         */
        private fun handleSystemMessage(message: MqttCustomMessage): Boolean {
            val json = resultData(message)?.takeIf { it.isJsonObject }?.asJsonObject ?: return false
            val type = json.get("type")?.takeIf { it.isJsonPrimitive }?.asString ?: return false
            val systemType = TMessageType.Text.deserialize(type)?.takeIf { TMessageType.isSystemMsg(it) }
            if (!BackupManager.isBackupMessageType(type) && systemType == null) return false
            fun field(key: String) = json.get(key)?.takeIf { it.isJsonPrimitive }?.asString ?: ""
            val chat = TChatMessage(field("msgId").ifEmpty { message.Msg_Id ?: UUID.randomUUID().toString() },
                field("from"), field("to"), systemType ?: TMessageType.Text, serverTime(message), field("content"))
            if (systemType != null) {
                IMDaoHelper.saveSystemMessage(chat) { if (it == true) TimSdk.notifyTMessageReceived(chat) }
                return true
            }
            BackupManager.dispatchMessage(chat, type)
            return true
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
                        // The card's sender, id and times are transient (not in the content): they
                        // come from the message, as sendGreetingCard sets them on a sent card, and
                        // the card is kept for the cards list before the listeners refresh it.
                        card.FromId = chat.from
                        card.MsgId = chat.msgId
                        card.CreateTime = chat.createTime?.time ?: 0L
                        card.toUserId = chat.to
                        IMDaoHelper.save(card)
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
            // from is the side that acted: the caller calls and cancels, the called side agrees
            // and rejects, either side ends.
            val byMe = voip.from == TimSdk.curUserId
            val peer = if (byMe) voip.to else voip.from
            val callType = if (voip.type == TMessageType.Voip_Video) 1 else 0
            if (voip.cmd == VoipCmd.Voip_Call && !byMe) {
                VoipService.sendVoipState(peer, false, callType, false, false, voip.msgId)
            }
            val peerIsCaller = when (voip.cmd) {
                VoipCmd.Voip_Call, VoipCmd.Voip_Call_Cancel -> !byMe
                VoipCmd.Voip_Call_End -> VoipService.getCurrentCall()?.let { it.callId == peer && !it.isSender } ?: false
                else -> byMe
            }
            // The listeners hear whether the peer placed the call, and, as the last argument,
            // whether the signal was pushed to this side rather than being this side's own.
            TimSdk.globalVoipListener.onCallStateChanged(peer, peerIsCaller, callType, voip.cmd, 10000, !byMe)
            // An ended call, or one its caller cancelled, leaves VoipService, which records it.
            if ((voip.cmd == VoipCmd.Voip_Call_End || voip.cmd == VoipCmd.Voip_Call_Cancel) && VoipService.getCurrentCall()?.callId == peer) VoipService.sendVoipState(peer, false, callType, false, true)
            TimSdk.notifyTMessageReceived(voip)
            return true
        }

        /**
         * A post published or deleted, a comment added or deleted, a praise of the post or of a
         * comment given or taken back. The post (NewEntity) is stored with its media, comments and
         * praises; a change made by another user becomes a notification for this one.
         */
        private fun handleSnsMessage(message: MqttCustomMessage): Boolean {
            val json = resultData(message) ?: return false
            val push = gson.fromJson(json, SNSPushEntity::class.java) ?: return false
            val curUserId = TimSdk.curUserId ?: return false
            val sns = push.NewEntity
            val snsId = sns?._id?.takeIf { it.isNotEmpty() } ?: push.SNS_Entity_Id
            val (target, operate) = when (push.type) {
                SNSPushEntity.TYPE_SNS_DashBoard_New -> SNSNotification.TargetType_SNS to SNSNotification.Operate_Add
                SNSPushEntity.TYPE_SNS_DashBoard_Delete -> SNSNotification.TargetType_SNS to SNSNotification.Operate_Del
                SNSPushEntity.TYPE_SNS_Comment_New -> SNSNotification.TargetType_SNS_Comment to SNSNotification.Operate_Add
                SNSPushEntity.TYPE_SNS_Comment_Delete -> SNSNotification.TargetType_SNS_Comment to SNSNotification.Operate_Del
                SNSPushEntity.TYPE_SNS_Praise_New -> SNSNotification.TargetType_SNS_Praise to SNSNotification.Operate_Add
                SNSPushEntity.TYPE_SNS_SNS_Praise_Cancel -> SNSNotification.TargetType_SNS_Praise to SNSNotification.Operate_Del
                SNSPushEntity.TYPE_SNS_Comment_Praise_New -> SNSNotification.TargetType_SNS_Comment_Praise to SNSNotification.Operate_Add
                SNSPushEntity.TYPE_SNS_Comment_Praise_Cancel -> SNSNotification.TargetType_SNS_Comment_Praise to SNSNotification.Operate_Del
                else -> return false
            }
            var board: SNSDashBoard? = null
            if (sns != null && push.type != SNSPushEntity.TYPE_SNS_DashBoard_Delete) {
                SNSManager.normalizeSNS(sns)
                board = SNSDashBoard(sns._id, curUserId, sns.UserId, sns._id, sns.Pub_Time).also { it.snsEntity = sns }
                IMDaoHelper.saveData(board, false)
                IMDaoHelper.saveDataList(listOf(sns), false) { MyDashBoardSaveHandler(listOf(sns))(it == true) }
            }
            val listener = SNSManager.getSnsCallback()
            if (push.FromUserId.isNotEmpty() && push.FromUserId != curUserId) {
                val comment = sns?.Comment_List?.firstOrNull { it._id == push.NewId }
                val notification = SNSNotification(
                    operateUserId = push.FromUserId, snsId = snsId, snsPubUser = sns?.UserId ?: push.FromUserId,
                    target = target, commentId = if (target == SNSNotification.TargetType_SNS_Comment || target == SNSNotification.TargetType_SNS_Comment_Praise) push.NewId else "",
                    targetOwner = when {
                        target == SNSNotification.TargetType_SNS_Comment && !comment?.ToUserId.isNullOrEmpty() -> comment!!.ToUserId
                        target == SNSNotification.TargetType_SNS_Comment_Praise && comment != null -> comment.UserId
                        else -> sns?.UserId ?: push.FromUserId
                    },
                    snsCover = sns?.Media_List?.firstOrNull()?.fileId ?: "", operate = operate,
                    time = serverTime(message).time
                )
                if (listener?.shouldHandleNotification(notification) != false) {
                    IMDaoHelper.saveData(notification, false)
                    SNSManager.notifySNSNotificationCountChanged(false)
                }
            }
            if (listener == null) return true
            when (push.type) {
                SNSPushEntity.TYPE_SNS_DashBoard_Delete -> listener.onLikeChanged(push.FromUserId, snsId)
                SNSPushEntity.TYPE_SNS_DashBoard_New -> listener.onDashBoardUpdated(push.FromUserId, board ?: return true)
                SNSPushEntity.TYPE_SNS_Comment_New -> listener.onCommentAdded(push.FromUserId, board ?: return true, push.NewId)
                SNSPushEntity.TYPE_SNS_Comment_Delete -> listener.onCommentDeleted(push.FromUserId, board ?: return true, push.NewId)
                SNSPushEntity.TYPE_SNS_Praise_New, SNSPushEntity.TYPE_SNS_Comment_Praise_New ->
                    listener.onCommentUpdated(push.FromUserId, board ?: return true, target == SNSNotification.TargetType_SNS_Comment_Praise, push.NewId)
                else -> listener.onReplyUpdated(push.FromUserId, board ?: return true, target == SNSNotification.TargetType_SNS_Comment_Praise, push.NewId)
            }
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
