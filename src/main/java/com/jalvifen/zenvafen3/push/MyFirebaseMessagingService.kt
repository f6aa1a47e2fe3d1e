/*
 * Receives Firebase Cloud Messaging pushes and turns those tagged type "TIM" into chat activity
 * for the logged-in user. onMessageReceived pulls the time, DataStr and To fields plus an intent
 * built from the message, and hands them to handleFcmMessage. That method parses the JSON payload
 * and drops it unless it is addressed to "U_" plus the login name. It then builds a chat or group
 * message per cmd and passes it to ZenvaFenApplication for a notification. VoIP commands are
 * instead rewrapped as an MqttCustomMessage and fed to PushMessageHandler as if received over
 * MQTT.
 */
package com.jalvifen.zenvafen3.push

import android.annotation.SuppressLint
import android.content.Intent
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.zenvafen.timsdk.MqttCustomMessage
import com.zenvafen.timsdk.PushMessageHandler
import com.zenvafen.timsdk.SdkConstants
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.GroupCmd
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TGroupChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import com.zenvafen.timsdk.entity.VoipCmd
import com.jalvifen.zenvafen3.ZenvaFenApplication
import com.jalvifen.zenvafen3.broadcast.IMReceiveMsgBroadcast
import com.jalvifen.zenvafen3.business.NotificationHelper
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.ui.VoipConverseActivity
import com.jalvifen.zenvafen3.utils.ActivityStackUtils
import com.jalvifen.zenvafen3.utils.LogUtil
import java.util.Arrays

class MyFirebaseMessagingService : FirebaseMessagingService()
{
    companion object {
        private val tag = "MyFirebaseMessagingService"

        /**
         * One catch guards the whole try: a missing field, a failed parse or a null hit by !!
         * prints the stack trace and leaves msg unset, so the notification step does nothing.
         */
        fun handleFcmMessage(fcmIntent: Intent, dataStr: String?, toUser: String?, timeStr: String?) {
            LogUtil.info(tag, "handleFcmMessage toUser $toUser timeStr $timeStr dataStr $dataStr fcmIntent $fcmIntent")
            var msg: TChatMessage? = null
            // Declared outside the try because the notification step needs it to resolve the
            // message's session cloud id.
            var userIdWithPrefix = ""
            try {
                val json = JsonParser.parseString(dataStr).asJsonObject

                val currentUser = AppConfig.getCurrentUser()
                // Empty when there is no current user or it is not logged in, which ends the
                // method with no notification.
                val currentLoginUserId = currentUser?.let { if (it.isLogined) it.loginName else "" }.orEmpty()
                if (currentLoginUserId.isEmpty()) {
                    return
                }
                userIdWithPrefix = "U_$currentLoginUserId"
                // For login name 1001, the push is kept only when To is exactly "U_1001".
                if (userIdWithPrefix != toUser) {
                    LogUtil.info(tag, "过滤掉不属于自己的推送消息")
                    return
                }

                // Payload fields: cmd, Msg_Id, To and d { from, to, type, cmd }
                val cmd = json["cmd"].asString
                val Msg_Id = json["Msg_Id"].asString
                val d = json["d"].asJsonObject
                val createTime = TimSdk.getDateFormatterHolder().get()!!.parse(timeStr)
                val from = d["from"].asString
                // falls back to the top-level "To" field when d.to is missing
                val to = d["to"]?.asString ?: json["To"]?.asString
                val type = d["type"]?.asString
                // Each branch that builds a message assigns msg; an unrecognized cmd leaves it
                // null, so nothing is shown.
                when (cmd) {
                    "Message_User" -> {
                        // The type string is resolved through deserialize on a TMessageType
                        // constant; a null result or a null to throws and is absorbed by the
                        // catch.
                        msg = TChatMessage(Msg_Id, from, to!!, TMessageType.Voip_Video.deserialize(type!!)!!, createTime)
                    }
                    "Message_Group" -> {
                        val groupId = d["groupid"].asString
                        // An empty group id leaves msg null; otherwise the recipient is passed as
                        // an empty string and the group id is set on the message.
                        if (!groupId.isNullOrEmpty()) {
                            val groupMsgType = TMessageType.Voip_Video.deserialize(type!!)!!
                            val groupChatMsg = TGroupChatMessage(Msg_Id, from, "", groupMsgType, createTime)
                            groupChatMsg.groupid = groupId
                            msg = groupChatMsg
                        }
                    }
                    "Message_User_Friend" -> {
                        msg = TChatMessage(Msg_Id, from, to!!, TMessageType.Voip_Video.deserialize(type!!)!!, createTime)
                    }
                    "Message_Voip" -> {
                        // fcm转发消息给移动客户端，模拟发布mqtt消息
                        val isVideo = type == "Video"
                        val voipCmd = d["cmd"].asString
                        // VoipCmd.valueOf throws for a name that is not an enum constant, and the
                        // catch then ends the method.
                        val voipCmd2 = VoipCmd.valueOf(voipCmd)
                        // This branch never sets msg, so it raises no notification; the call is
                        // instead replayed as a server-sent MQTT message to the current user.
                        val baseVoipMsg = PushMessageHandler.createVoipMessage(from, to!!, if (isVideo) 1 else 0, voipCmd2)
                        baseVoipMsg.msgId = Msg_Id
                        baseVoipMsg.createTime = createTime
                        val mqttMsg = MqttCustomMessage()
                        mqttMsg.cmd = cmd
                        mqttMsg.time = timeStr
                        mqttMsg.Msg_Id = Msg_Id
                        mqttMsg.Language = TimSdk.getLanguageValue()
                        mqttMsg.from = SdkConstants.serverTag
                        mqttMsg.to = userIdWithPrefix
                        mqttMsg.type = SdkConstants.ituPrefix
                        // The VoIP message is serialized with PushMessageHandler's Gson and stored
                        // as the MQTT message's result data.
                        val rawData = PushMessageHandler.getGson().toJson(baseVoipMsg)
                        mqttMsg.setRawDataWrapInResultData(rawData)
                        PushMessageHandler.mockReceivePushMessage(mqttMsg, false, true)
                    }
                    "Message_System" -> {
                        msg = TChatMessage(Msg_Id, from, to!!, TMessageType.Voip_Video.deserialize(type!!)!!, createTime)
                        // Unlike the other branches, this one overrides the session id with the
                        // system-message id from DaoKeys.
                        msg.sessionId = DaoKeys.helper.systemMsgSessionId
                    }
                    "New_Device_SMS" -> {
                        // A new SMS on the watch: the number, when the push has it, is the SMS
                        // notification's body.
                        msg = IMReceiveMsgBroadcast.SMSMessage(Msg_Id, from, userIdWithPrefix, TMessageType.Text, createTime)
                            .apply { smsBody = d["TelNo"]?.asString ?: "" }
                    }
                    "Message_Group_Opt" -> {
                        // This branch reads the group id from the key groupt_id and needs both it
                        // and to to be non-empty before building a group system notification.
                        val groupId = d["groupt_id"].asString
                        if (!groupId.isNullOrEmpty() && !to.isNullOrEmpty()) {
                            val groupMsgType = TMessageType.GroupSystemNotification
                            val groupChatMsg = TGroupChatMessage(Msg_Id, from, to!!, groupMsgType, createTime)
                            groupChatMsg.groupid = groupId
                            val d_cmd = d["cmd"].asString
                            // d.cmd is mapped to a GroupCmd through deserialize and stored on the
                            // message.
                            val mqttGroupCmd: GroupCmd = GroupCmd.Group_Dissolution.deserialize(d_cmd)!!
                            groupChatMsg.cmd = mqttGroupCmd
                            msg = groupChatMsg
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            msg?.let {
                // Notifications are suppressed entirely when this AppConfig flag is true; it
                // defaults to false.
                val currentAppUserWithoutValidateDevice = AppConfig.get(AppConfig.ConfigKey.isCurrentAppUserWithoutValidateDevice, Boolean::class.java, false)
                if (currentAppUserWithoutValidateDevice) {
                    return
                }
                val activity = ActivityStackUtils.getCurrentActivity()
                // No notification is raised while a VoipConverseActivity is the current activity.
                if (activity is VoipConverseActivity) {
                    return
                }
                // A notification is posted only when the message's session cloud id, resolved
                // against the prefixed user id, differs from TSessionManager's current user id.
                if (TSessionManager.getCurrentUserId() != msg.getSessionCloudId(userIdWithPrefix)) {
                    val fcmMsg = NotificationHelper.FCMMessage(msg, fcmIntent)
                    ZenvaFenApplication.getInstance().cacheMessage(fcmMsg)
                }
            }
        }
    }

    /**
     * Only data payloads with type "TIM" reach handleFcmMessage; a notification payload, if
     * present, is only logged.
     */
    @SuppressLint("LongLogTag")
    override fun onMessageReceived(remoteMessage: RemoteMessage)
    {
        Log.d(tag, "onMessageReceived From: ${remoteMessage.from} originalPriority: ${remoteMessage.originalPriority} priority: ${remoteMessage.priority}")

        // Check if message contains a data payload.
        if (!remoteMessage.data.isNullOrEmpty())
        {
            Log.d(tag, "Message Data: ${Gson().toJson(remoteMessage.data)}")
            // /!!!DEBUG!!!
            if (LogUtil.isLoggable()) {
                remoteMessage.notification?.run {
                    Log.d(MyFirebaseMessagingService.tag, "Message Notification: title:$title  body:$body titleLocalizationArgs: ${Arrays.toString(titleLocalizationArgs)} channel:$channelId tag:$tag sound:$sound defaultSound:$defaultSound clickAction:$clickAction")
                }
            }
            // /!!!DEBUG!!!

            if (remoteMessage.data.containsKey("type") && remoteMessage.data["type"] == "TIM") {
                val timeStr = remoteMessage.data["time"]
                val dataStr = remoteMessage.data["DataStr"]
                val toUser = remoteMessage.data["To"]
                // The intent carries the message's extras and takes the notification's click
                // action as its action; it is later handed to NotificationHelper.FCMMessage.
                val fcmIntent = remoteMessage.toIntent().apply { this.action = remoteMessage.notification?.clickAction }

                handleFcmMessage(fcmIntent, dataStr, toUser, timeStr)
            }
        }

        // Check if message contains a notification payload.
        remoteMessage.notification?.run {
            Log.d(MyFirebaseMessagingService.tag, "Message Notification Body: $body")
        }
    }

    override fun onNewToken(token: String)
    {
        Log.d(tag, "Refreshed token: $token")

        // The token is saved in AppConfig under fcmToken before storeToken is called.
        AppConfig.put(AppConfig.ConfigKey.fcmToken, token)
        storeToken(token)
    }

    private fun storeToken(token: String)
    {
        // If you're running your own server, you should add logic here to
        // send the FCM registration token to your server.
    }
}
