/*
 * Posts and tracks system notifications for incoming chat, SMS, greeting-card, watch lock-screen,
 * backup and voice/video call messages. notifyChatMessage drops messages for a logged-out user,
 * duplicates and most foreground cases. It then builds a tag and text for each message kind, wraps
 * a click intent and hands the notification to postNotification. postNotification rebuilds
 * notificationRecords, from activeNotifications on M and above or from a list persisted in
 * AppConfig below M, and cancels the oldest surplus so the package stays under a cap before it
 * notifies. The cancel helpers remove both the system notification and its record, and below M
 * they write the record list back.
 */
package com.jalvifen.zenvafen3.business

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioAttributes
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.PowerManager
import android.util.Log

import androidx.annotation.Keep
import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat

import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.ImUser
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TGroupChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import com.zenvafen.timsdk.entity.VoipCmd
import com.zenvafen.timsdk.utils.LruCache
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.broadcast.FcmReceiver
import com.jalvifen.zenvafen3.broadcast.IMReceiveMsgBroadcast
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.ui.VoipConverseActivity
import com.jalvifen.zenvafen3.ui.WelcomeActivity
import com.jalvifen.zenvafen3.utils.ActivityStackUtils
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.PhoneNumberFormatter
import com.jalvifen.zenvafen3.utils.getLanguageCompat

import java.util.Collections

/**
 * Holds no instance state; all behaviour and shared state live in the companion object.
 */
class NotificationHelper {
    /**
     * Wraps a message together with the push Intent it came from. notifyChatMessage unwraps msg
     * for its content and forwards the Intent's extras and action to WelcomeActivity on click. It
     * extends TChatMessage so it can travel through the same parameter type.
     */
    data class FCMMessage(val msg: TChatMessage, val fcmIntent: Intent): TChatMessage()
    @Keep
    private data class NotificationRecord(@Transient var notification: Notification? = null, val tag: String? = null, val id: Int = 0, val channel: String? = null, val whenTime: Long = notification?.`when` ?: 0L, val isForegroundServiceNotification: Boolean = false): Comparable<NotificationRecord>{
        /**
         * Stays false when there is no notification; it is not a constructor property, so it takes
         * no part in equals or copy.
         */
        var isClearable: Boolean = false
        init {
            notification?.let {
                // Infix `and` binds tighter than `==`, so each test is (flags and FLAG) == 0; the
                // notification is clearable only when neither the ongoing nor the no-clear bit is
                // set.
                isClearable = it.flags and Notification.FLAG_ONGOING_EVENT == 0 && it.flags and Notification.FLAG_NO_CLEAR == 0
            }

        }

        /**
         * Orders newest first: a record with whenTime 2000 against one with 1000 gives a
         * difference of 1000 > 0 and returns -1, so it sorts earlier. Taking the sign of the Long
         * difference avoids truncating it to an Int.
         */
        override fun compareTo(other: NotificationRecord): Int {
            val comparedValue = whenTime - other.whenTime
            return when {
                comparedValue == 0L -> {
                    0
                }
                comparedValue > 0L -> {
                    -1
                }
                else -> {
                    1
                }
            }
        }
    }
    /**
     * Process-wide state shared by every caller: the record map, the duplicate cache and
     * currentTag.
     */
    companion object{
        // 当前会话的tag，新消息tag与之相同且应用在前台时不弹通知
        var currentTag:String? = null
        /**
         * Upper bound on notifications the package keeps shown; postNotification subtracts the
         * non-clearable ones from it.
         */
        private val MAX_PACKAGE_NOTIFICATIONS = 24
        /**
         * Channel used for sounded messages on O and above; voipChannelId is picked instead only
         * for an incoming Voip_Call.
         */
        val messageChannelId = "Zenvafen_-1469684825_Message"
        /**
         * Channel used whenever isNeedSound is false.
         */
        val silentMessageChannelId = "Zenvafen3_-1469684825_Message_Silent"
        val upgradeChannelId = "Zenvafen3_-1469684825_Upgrade"
        val debugChannelId = "Zenvafen3_-1469684825_Debug"
        val voipChannelId = "Zenvafen_-1469684825_Voip"

        /**
         * Appends the raw resource id to an android.resource URI for the app package, so the sound
         * is loaded from the APK.
         */
        val defaultSoundUri: Uri = R.raw.message_ringtones.run {
            Uri.parse("android.resource://com.jalvifen.zenvafen3/" + this)
        }
        /**
         * Ringtone for calls, used by the voip channel and by sounded call notifications below O.
         */
        val voipSoundUri:Uri = R.raw.whatsapp_call.run {
            Uri.parse("android.resource://com.jalvifen.zenvafen3/" + this)
        }
        /**
         * Android vibration patterns alternate wait and buzz times in milliseconds, starting with
         * a wait: here a 10 ms wait, a 350 ms buzz, a 250 ms pause and a 350 ms buzz.
         */
        val chatVibrationPattern = longArrayOf(10, 350, 250, 350)
        /**
         * Used for the voip channel and for every call notification's setVibrate.
         */
        val voipVibrationPattern = longArrayOf(200, 200, 200, 300, 100, 400, 300, 200, 200, 300, 100, 400, 300, 200, 200, 300, 100, 400,
            300, 200, 200, 300, 100, 400, 300, 200, 200, 300, 100, 400, 300, 200, 200, 300, 100, 400, 300, 200,
            200, 300, 100, 400, 300, 200, 200, 300, 100, 400, 300, 200, 200, 300, 100, 400, 300, 200, 200, 300,
            100, 400, 300, 200, 200, 300, 100, 400, 300, 200, 200, 300, 100, 400, 300, 200, 200, 300, 100, 400,
            300, 200, 200, 300, 100, 400, 300, 200, 200, 300, 100, 400, 300, 200, 200, 300, 100, 400, 300, 200,
            200, 300, 100, 400, 300, 200, 200, 300, 100, 400, 300, 200, 200, 300, 100, 400, 300, 200, 200, 300,
            100, 400, 300, 200, 200, 300, 100, 400, 300, 200, 200, 300, 100, 400, 300, 200, 200, 300, 100, 400,
            300, 200, 200, 300, 100, 400, 300, 200, 200, 300, 100, 400, 300, 200, 200, 300, 100, 400, 300, 200,
            200, 300, 100, 400, 300, 200, 200, 300, 100, 400, 300, 200, 200, 300, 100, 400, 300, 200, 200, 300,
            100, 400, 300, 200, 200, 300, 100, 400, 300, 200, 200, 300, 100, 400, 300, 200, 200, 300, 100, 400,
            300, 200, 200, 300, 100, 400, 300, 200, 200, 300, 100, 400, 300, 200, 200, 300, 100, 400, 300, 200,
            200, 300, 100, 400, 300, 200, 200, 300, 100, 400, 300, 200, 200, 300, 100, 400, 300, 200, 200, 300,
            100, 400)

        // 用于查重
        val recentMessageCache =
            LruCache<Int, Byte>(100)

        /**
         * Keys are "tag@id"; foreground-service records use "null@id" because their tag is null.
         */
        private val notificationRecords =
            Collections.synchronizedMap(mutableMapOf<String, NotificationRecord>())

        /**
         * Clears the system tray, the in-memory records and, below M, the persisted list, so the
         * next postNotification counts from zero. Any exception is printed and swallowed.
         */
        fun cancelAllNotifications(){
            try {
                (AppConfig.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.cancelAll()
                notificationRecords.clear()
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    AppConfig.removeEntry(AppConfig.ConfigKey.displayedNotificationList)
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
        /**
         * "ZenvaFen_VOIP" with id 0 is the tag notifyChatMessage gives an incoming Voip_Call.
         */
        fun cancelVoipNotification(){
            cancelNotification("ZenvaFen_VOIP")
        }
        @JvmStatic
        fun removeForegroundServiceRecord(id: Int, channel: String?) {
            val iterator = notificationRecords.iterator()
            while (iterator.hasNext()) {
                val current = iterator.next().value
                if (current.id == id && current.isForegroundServiceNotification && current.channel == channel) {
                    iterator.remove()
                    break
                }
            }
        }
        /**
         * Matches the "GreetingCard_${msg.from}" tag only when userId equals the sender id used
         * there.
         */
        fun cancelGreetingCardNotification(userId:String){
            cancelNotification("GreetingCard_$userId")
        }
        /**
         * Matches "LockedScreen_${msg.from}" when msg.from is "D_" followed by dev.
         */
        fun cancelLockedScreenNotification(dev:String){
            cancelNotification("LockedScreen_D_$dev")
        }
        /**
         * id defaults to 0, the id postNotification receives from notifyChatMessage. Every record
         * with the same tag and id is removed, and the persisted list below M is rewritten only
         * when something was actually removed.
         */
        fun cancelNotification(conversationTargetId: String, id:Int = 0) {
            (AppConfig.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.apply {
                this.cancel(conversationTargetId, id)
            }

            var flag = false
            //若通知已经被移除，那么要更新一下这个通知列表
            synchronized(notificationRecords) {
                val iterator = notificationRecords.iterator()
                while(iterator.hasNext()){
                    val next = iterator.next()
                    if(conversationTargetId == next.value.tag && next.value.id == id){
                        iterator.remove()
                        flag = true
                    }
                }
            }
            if (flag && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                AppConfig.put(AppConfig.ConfigKey.displayedNotificationList, notificationRecords.values.toList())
            }
        }
        /**
         * O and above only; deletes two channels by literal id. A deleted channel's user settings
         * are gone, and creating the id again starts fresh.
         */
        @RequiresApi(Build.VERSION_CODES.O)
        fun deleteNotificationChannels() {
            (AppConfig.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.apply {
                listOf("Zenvafen3_-1469684825_Voip", "Zenvafen3_-1469684825_Message").forEach {
                    this.deleteNotificationChannel(it)
                }
            }
        }
        /**
         * Matches "SMS_${msg.from}_${smsBody}" when msg.from is "D_" + dev and the SMS body holds
         * the contact number.
         */
        fun cancelSmsNotification(dev:String, contactTelNo:String){
            cancelNotification("SMS_D_${dev}_${contactTelNo}")
        }

        /**
         * The default onConfigure sets badge, lights, vibration, DND bypass and public lock-screen
         * visibility. It chooses the description, pattern and sound by whether channelId equals
         * voipChannelId. A caller's lambda replaces this default entirely, and null applies an
         * empty block, leaving system defaults. Once a channel exists, Android keeps its sound and
         * vibration fixed for the app, so changing them needs a new channel id.
         */
        @RequiresApi(Build.VERSION_CODES.O)
        fun createNotificationChannel(channelId:String, channelName:String, importance:Int, onConfigure: ((NotificationChannel) -> Unit)? = {
            it.setShowBadge(true) //显示角标
            it.enableLights(true) //设置闪光
            it.enableVibration(true) //设置震动
            it.setBypassDnd(true) // 绕过免打扰模式
            it.lightColor = Color.RED //设置指示灯颜色
            //设置锁屏可见 VISIBILITY_PRIVATE=隐藏VISIBILITY_PUBLIC=可见
            it.lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            if (channelId == voipChannelId) {
                // Every channel other than voipChannelId falls into the "Chat" branch, including
                // the silent one if it is created through this default.
                it.description = "MessageTest"
                it.vibrationPattern = voipVibrationPattern
            } else {
                it.description = "Chat"
                it.vibrationPattern = chatVibrationPattern
            }
            val uri = when (channelId) {
                voipChannelId -> voipSoundUri
                else -> defaultSoundUri
            }
            //设置声音属性
            val audioAttributes = AudioAttributes.Builder().run {
                // Sonification content on the notification stream with audibility enforced, so the
                // channel sound plays as a notification sound.
                setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                setUsage(AudioAttributes.USAGE_NOTIFICATION)
                setFlags(AudioAttributes.FLAG_AUDIBILITY_ENFORCED)
                build()
            }
            it.setSound(uri, audioAttributes)
        } ){
            // Passing the lambda straight to apply runs it with the new channel as its argument
            // before registration.
            val channel = NotificationChannel(channelId, channelName, importance)
                .apply(onConfigure ?: {})
            (AppConfig.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager)?.apply {
                createNotificationChannel(channel)
            }
        }

        //记录前台服务通知
        @JvmStatic
        fun recordNotification(id: Int, notification: Notification){
            // "${null}" renders as "null", so the key becomes "null@<id>". On M and above the next
            // postNotification clears the map and rebuilds it from active notifications, which
            // drops this entry. Below M it is counted as non-clearable only if it is in the
            // persisted list.
            notificationRecords["${null}@${id}"] = NotificationRecord(notification, null, id, NotificationCompat.getChannelId(notification), isForegroundServiceNotification = true)
        }

        /**
         * Compares exact runtime classes, so a subclass of TChatMessage yields false. An
         * FCMMessage is judged by the message it wraps; for example, one wrapping a
         * TGroupChatMessage gives true.
         */
        fun isChatMessageType(msg:TChatMessage): Boolean =
            msg.javaClass.run {
                this == TChatMessage::class.java ||  this == TGroupChatMessage::class.java
            } || msg.javaClass.run fcmCheck@ {
                if(this == FCMMessage::class.java){
                    (msg as FCMMessage).msg.run {
                        isChatMessageType(this)
                    }
                }else false
            }

        /**
         * Trims older clearable notifications so that, after this one is shown, the package stays
         * within MAX_PACKAGE_NOTIFICATIONS minus the non-clearable ones. It then posts and records
         * the new one, and all failures are printed and swallowed.
         */
        fun postNotification(tag: String, id: Int, notification: Notification){
            val context = AppConfig.getAppContext()
            try {
                // Returns without posting when the notification service is unavailable.
                val nr:NotificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return

                // Counts ongoing or no-clear notifications, which cannot be trimmed and so shrink
                // the room left for others.
                var canNotClearCount = 0
                //Android M（6.0）之后可以通过NotificationManager.activeNotifications拿到通知列表
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The map is cleared and refilled under its own lock, so other synchronized
                    // users never see it half rebuilt; the system list is the source of truth
                    // here.
                    synchronized(notificationRecords) {
                        try {
                            notificationRecords.clear()
                            LogUtil.facade.info(NotificationHelper::class.java.simpleName,
                                "notify tag $tag id $id notification $notification")
                            nr.activeNotifications.forEachIndexed { index, it ->
                                if (it.isClearable) {
                                    LogUtil.facade.info(NotificationHelper::class.java.simpleName,
                                        "notify activeNotifications[$index] $it")
                                    // Entries whose group key contains "g:" followed by their own
                                    // tag stay out of the records, so the trimming below never
                                    // cancels them.
                                    if (!it.groupKey.contains("g:${it.tag}")) {
                                        notificationRecords["${it.tag}@${it.id}"] =
                                            NotificationRecord(
                                                it.notification, it.tag, it.id, NotificationCompat.getChannelId(
                                                    it.notification
                                                )
                                            )
                                    }
                                } else {
                                    canNotClearCount++
                                }
                            }
                        }catch (e:Exception){
                            e.printStackTrace()
                        }
                    }
                }else {
                    // Below M the system list is unavailable, so the last saved record list stands
                    // in for it. Saved records are restored without their Notification but keep
                    // whenTime for ordering. When nothing was saved, the in-memory map is left as
                    // it is.
                    val storageNotifications = AppConfig.getList(
                        AppConfig.ConfigKey.displayedNotificationList,
                        NotificationRecord::class.java
                    )
                    if (!storageNotifications.isNullOrEmpty()) {
                        synchronized(notificationRecords) {
                            notificationRecords.clear()
                            storageNotifications.forEach {
                                if (it.isForegroundServiceNotification || !it.isClearable) {
                                    canNotClearCount++
                                } else {
                                    notificationRecords["${it.tag}@${it.id}"] =
                                        NotificationRecord(null, it.tag, it.id, null, it.whenTime, false).apply { isClearable = true }
                                }
                            }
                        }
                    }
                }
                // For example, 3 non-clearable notifications leave room for 21. If 24 or more are
                // non-clearable, the full 24 is used instead of zero or less.
                val maxCount = if (MAX_PACKAGE_NOTIFICATIONS > canNotClearCount) {
                    (MAX_PACKAGE_NOTIFICATIONS - canNotClearCount)
                } else {
                    MAX_PACKAGE_NOTIFICATIONS
                }
                LogUtil.facade.info(NotificationHelper::class.java.simpleName,
                    "notify MAX_PACKAGE_NOTIFICATIONS $MAX_PACKAGE_NOTIFICATIONS canNotClearCount $canNotClearCount")
                // Trimming starts once the records already fill the room, so the new notification
                // has a slot after the oldest ones go.
                if (notificationRecords.size >= maxCount) {
                    var count = 0
                    synchronized(notificationRecords) {
                        // 按时间从新到旧排序，超出数量的旧通知被取消
                        val sortedList = notificationRecords.values.sorted()
                        // Walking from newest, every record at position maxCount or later is
                        // cancelled. With maxCount 21 and 21 records, only the oldest goes,
                        // leaving 20 plus the new one.
                        for (record in sortedList) {
                            count++
                            if (record.tag == tag && record.id == id) {
                                // Reaching the same tag and id being posted stops the walk: that
                                // notify replaces an existing entry rather than adding one, so
                                // older records past it are kept.
                                break
                            }
                            if (count >= maxCount) {
                                try {
                                    nr.cancel(record.tag, record.id)
                                    LogUtil.facade.info(NotificationHelper::class.java.simpleName,
                                        "notify cancel tag ${record.tag} id ${record.id} ${record.notification}")
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                notificationRecords.remove("${record.tag}@${record.id}")
                            }
                        }
                    }
                }
                // Posting with an existing tag and id replaces that notification, and the map
                // entry is overwritten with a fresh whenTime.
                nr.notify(tag, id, notification)
                val nInfo = NotificationRecord(notification, tag, id, NotificationCompat.getChannelId(notification))
                notificationRecords["${tag}@${id}"] = nInfo
                // Only below M is the list persisted, because there it cannot be read back from
                // the system.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    AppConfig.put(AppConfig.ConfigKey.displayedNotificationList, notificationRecords.values.toList())
                }
            }catch (e:Exception){
                e.printStackTrace()
            }
        }

        @SuppressLint("LongLogTag")
        fun notifyChatMessage(message:TChatMessage?, isFromFcm:Boolean = false, isNeedSound:Boolean = false, extra:Any? = null) {
            val msg = if (message is FCMMessage) {
                message.msg
            } else {
                message
            }
            if(!isFromFcm){
                Log.w("MyFirebaseMessagingService", "notifyChatMessage isNeedSound $isNeedSound 接收到来自平台的im消息："
                    + "${msg?.msgId} " + msg)
            }
            //用户未登录，不通知
            val user = AppConfig.getCurrentUser()
            // Nothing is shown without a logged-in user or a message.
            if (user == null || !user.isLogined || msg == null) {
                LogUtil.facade.info("MyFirebaseMessagingService", "notifyChatMessage return 1")
                return
            }
            // The cache maps the msgId hash to 0 for push and 1 for in-app delivery. A message
            // already seen from the other source returns early, so the same message does not
            // notify twice over both paths. A repeat from the same source passes and refreshes the
            // entry.
            if(msg.msgId?.isNotEmpty() == true) {
                val hashCode = msg.msgId.hashCode()
                synchronized(recentMessageCache) {
                    // 0: Fcm_Message; 1: Im_Message
                    recentMessageCache[hashCode]
                }?.let {
                    val cacheMsgType = it.toInt()
                    if ((isFromFcm && cacheMsgType == 1) || (cacheMsgType == 0 && !isFromFcm)) {
                        Log.w(
                            "MyFirebaseMessagingService",
                            "notifyChatMessage 禁止APP内部弹出重复通知 Msg_Id ${msg.msgId} isFromFCM $isFromFcm"
                        )
                        return
                    }
                }
                Log.w("MyFirebaseMessagingService", "notifyChatMessage  Msg_Id ${msg.msgId}")
                synchronized(recentMessageCache) {
                    recentMessageCache.put(hashCode, (if (isFromFcm) 0 else 1).toByte())
                }
            }
            val isSMSMessage = msg is IMReceiveMsgBroadcast.SMSMessage
            val isLockedScreenMsg = msg is IMReceiveMsgBroadcast.WatchLockedScreenMessage
            val isGreetingCardMsg = msg.type == TMessageType.GreetingCard
            val isVoipMessage =  msg.type == TMessageType.Voip_Video || msg.type == TMessageType.Voip_Voice
            val context = AppConfig.getAppContext()
            // Compared with msg.from below to tell whether the current user sent the message,
            // which decides whose table name forms the conversation id.
            val owner2Id = "U_${user.LoginName}"
            // The tag picks the tray slot: SMS, lock-screen and greeting-card tags follow fixed
            // patterns, and other messages use sessionId. When that is empty, it falls back to the
            // group's table name or the peer's. For calls, every incoming Voip_Call shares
            // "ZenvaFen_VOIP" so cancelVoipNotification can remove it; other call events get
            // "ZenvaFen_VOIP_" plus the conversation id.
            val newMessageTag = when{
                isSMSMessage -> "SMS_${msg.from}_${(msg as IMReceiveMsgBroadcast.SMSMessage).smsBody}"
                isLockedScreenMsg ->  "LockedScreen_${msg.from}"
                isGreetingCardMsg -> "GreetingCard_${msg.from}"
                else -> msg.sessionId
                }.takeUnless { it.isNullOrEmpty() } ?: msg.let{
                val conversationId = if(it is TGroupChatMessage) DaoKeys.helper.getTableName(it.groupid)
                else DaoKeys.helper.getTableName(if(owner2Id == it.from) it.to else it.from)
                if(isVoipMessage){
                    if(extra == VoipCmd.Voip_Call) "ZenvaFen_VOIP" else "ZenvaFen_VOIP_$conversationId"
                }else conversationId
            }
            val isReceiveBackupMessage = msg is IMReceiveMsgBroadcast.BackupMessage
            // While the app is in the foreground and the open conversation has this tag, nothing
            // is shown. Greeting cards and backup messages are not suppressed by this check.
            if(newMessageTag == currentTag && !isGreetingCardMsg && !isReceiveBackupMessage && ActivityStackUtils.isAppInForeground(context)){
                LogUtil.facade.info("MyFirebaseMessagingService", "notifyChatMessage return 2")
                return
            }
            // In the foreground, only greeting cards and SMS messages go on to post; everything
            // else, backup messages included, stops here.
            if(ActivityStackUtils.isAppInForeground(context) && !isGreetingCardMsg && !isSMSMessage){
                LogUtil.facade.info("MyFirebaseMessagingService", "notifyChatMessage return 3")
                return
            }
            val pm = AppConfig.getAppContext().getSystemService(Context.POWER_SERVICE) as PowerManager
            //获取WakeLock，点亮屏幕
            val wakeLock = pm.newWakeLock(
                PowerManager.SCREEN_DIM_WAKE_LOCK or
                        PowerManager.ACQUIRE_CAUSES_WAKEUP, "CALL_ACTIVITY#" + NotificationHelper.Companion::class.java.name
            )
            val keyguardManager = AppConfig.getAppContext().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
            // isKeyguardLocked needs Jelly Bean; older releases use inKeyguardRestrictedInputMode
            // instead.
            val flag = if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) keyguardManager.isKeyguardLocked else keyguardManager.inKeyguardRestrictedInputMode()
            // The screen is woken only while the device is locked; acquire with a timeout releases
            // the lock by itself after 5000 ms.
            if(flag){
                try {
                    //点亮屏幕
                    wakeLock.acquire(5*1000L)
                }catch (e:Exception){
                    e.printStackTrace()
                }
            }
            var notificationContent:String? = null
            // 通知标题，为空时不设置
            var fromNickName = ""
            var isVoipCallEnd = false
            // Call events decide the text. A caller cancel or end becomes a missed call, and a
            // callee rejection of any kind becomes a call-ended notice under a rejection title. An
            // incoming call names the caller in the text and leaves the title empty. Any other
            // extra returns without a notification. Each branch records the call start or end with
            // FcmReceiver.
            if(isVoipMessage) {
                val fromUserId = msg.from
                val toUser = TSessionManager.findImUser(fromUserId)
                fromNickName = ImUser.getDefaultNickName(fromUserId, toUser?.NickName)
                val isVideo = msg.type == TMessageType.Voip_Video
                val languageCode = context.getLanguageCompat().lowercase()
                // Chinese text closes with the full-width stop "。", and other languages use ".".
                val isChinese = languageCode == "zh"
                if(extra == VoipCmd.Voip_Call_Cancel){ // 主叫挂断
                    FcmReceiver.recordCallEnded(msg.from, msg.to)
                    notificationContent = context.getString(if(isVideo) R.string.missed_video_call else R.string.missed_voice_call) + if(isChinese) "。" else "."
                    isVoipCallEnd = true
                }else if(extra == VoipCmd.Voip_Call_End){
                    FcmReceiver.recordCallEnded(msg.from, msg.to)
                    notificationContent = context.getString(if(isVideo) R.string.missed_video_call else R.string.missed_voice_call) + if(isChinese) "。" else "."
                    isVoipCallEnd = true
                } else if(extra == VoipCmd.Voip_Call_Reject_OnlyWifi ||
                    extra == VoipCmd.Voip_Call_Reject_DeviceLock ||
                    extra == VoipCmd.Voip_Call_Reject_InFaceTime ||
                    extra == VoipCmd.Voip_Call_Reject_LowPower ||
                    extra == VoipCmd.Voip_Call_Reject_DND ||
                    extra == VoipCmd.Voip_Call_Reject){  // 被叫拒绝接听
                    FcmReceiver.recordCallEnded(msg.from, msg.to)
                    // The title comes from R.string.text_rejected_call for video and from
                    // R.string.text_wifi_call for voice.
                    fromNickName = context.getString(if(isVideo) R.string.text_rejected_call else R.string.text_wifi_call)
                    notificationContent = context.getString(R.string.call_ended) + if(isChinese) "。" else "."
                    isVoipCallEnd = true
                }else if(extra == VoipCmd.Voip_Call){ // 有来电
                    FcmReceiver.recordCallStarted(msg.from, msg.to)
                    val suffix = context.getString(if (isVideo) R.string.incoming_video_call else R.string.tips_voip_voice_call_from)
                    // Word order follows the language: "N <suffix>。" in Chinese, "<suffix> N."
                    // otherwise, where N is the caller's nickname.
                    notificationContent = if(isChinese){
                        "$fromNickName $suffix。"
                    }else{
                        "$suffix $fromNickName."
                    }
                    // 来电通知不设置标题
                    fromNickName = ""
                }else{
                    LogUtil.facade.info("MyFirebaseMessagingService", "notifyChatMessage return 4")
                    return
                }
            }else if(isGreetingCardMsg){
                val owner2Id = msg.from
                val fromUser = TSessionManager.findImUser(owner2Id)
                val nickName = ImUser.getDefaultNickName(owner2Id, fromUser?.NickName)
                notificationContent = context.getString(R.string.greeting_card_notification, nickName)
            }else if(isReceiveBackupMessage){
                notificationContent = msg.content
            }else if(isSMSMessage){
                val owner2Id = msg.from
                val fromUser = TSessionManager.findImUser(owner2Id)
                val nickName = ImUser.getDefaultNickName(owner2Id, fromUser?.NickName)
                val smsMsg = msg as IMReceiveMsgBroadcast.SMSMessage
                val telNo = smsMsg.smsBody
                // The device contact cache is keyed without the "D_" prefix that the SMS sender id
                // carries.
                val forwardedDeviceIdWithoutPrefix = if(smsMsg.from.startsWith("D_")) smsMsg.from.substring(2) else smsMsg.from
                val defaultTelNo = context.getString(R.string.gtw_telno_default)
                // Starts from the number formatted by the default mask and is replaced by the
                // first contact with the same number, if that contact has a non-empty name.
                var displayName =
                    PhoneNumberFormatter.MaskFormatter(defaultTelNo)
                    .apply(telNo)
                // 优先显示设备联系人中的名字
                DeviceBindUsersScheduler.getCachedContacts(forwardedDeviceIdWithoutPrefix)?.run {
                    for (contact in this) {
                        if(contact.telNo == telNo){
                            if(contact.name.isNotEmpty()){
                                displayName = contact.name
                            }
                            break
                        }
                    }
                }
                notificationContent = context.getString(R.string.new_message_sys, nickName, displayName)
            }else if(isLockedScreenMsg){//手表锁屏消息
                val owner2Id = msg.from
                val fromUser = TSessionManager.findImUser(owner2Id)
                val nickName = ImUser.getDefaultNickName(owner2Id, fromUser?.NickName)
                notificationContent = context.getString(R.string.display_lock_notification_sys, nickName)
            }else {
                notificationContent = context.getString(R.string.new_message)
            }

            // On O and above the channel decides sound and vibration, so a silent message goes to
            // silentMessageChannelId. Sounded ones use voipChannelId only for an incoming call and
            // messageChannelId otherwise. Below O the builder settings further down apply instead.
            val builder = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                NotificationCompat.Builder(context, if(isNeedSound) {
                    if (isVoipMessage && extra == VoipCmd.Voip_Call) {
                        voipChannelId
                    } else messageChannelId
                }else{
                    silentMessageChannelId
                })
            }else{
                NotificationCompat.Builder(context)
            }
            val pendingIntent:PendingIntent
            val currentTimeMillis = System.currentTimeMillis()
            // Click target is a broadcast restricted to the app's own package. The branch order
            // picks one extra set: lock screen, SMS, greeting card, system admin session, live
            // call, backup, ended call, and otherwise a normal conversation.
            val tobeSentIntent = Intent(
                IMReceiveMsgBroadcast.action).apply {
                    `package` = "com.jalvifen.zenvafen3"
                    if(isLockedScreenMsg){
                        this.putExtra("IsLockedScreenMsg", true)
                        this.putExtra("Msg", msg)
                    }else if(isSMSMessage){
                        this.putExtra("IsSMSMessage", true)
                        this.putExtra("Msg", msg)
                    }else if(isGreetingCardMsg){
                        this.putExtra("IsGreetingCardMsg", true)
                        this.putExtra("Msg", msg)
                    }else if(msg.sessionId == DaoKeys.helper.systemMsgSessionId){
                        this.putExtra("Key_ConversationId", DaoKeys.helper.systemMsgSessionId)
                        this.putExtra("IsFromFCM", isFromFcm)
                        this.putExtra("Key_IsSystemMsg", true)
                    }else if(isVoipMessage && !isVoipCallEnd){
                        this.putExtra(VoipConverseActivity.voipMsgKey, true)
                        this.putExtra(VoipConverseActivity.callIdKey, msg.from)
                        this.putExtra(VoipConverseActivity.callMsgIdKey, msg.msgId)
                        this.putExtra(VoipConverseActivity.callTypeKey, if(msg.type == TMessageType.Voip_Video) 1 else 0)
                    }else if(isReceiveBackupMessage){
                        this.putExtra("Key_BackupMessage", msg)
                    }else if(isVoipCallEnd){
                        // Ended calls carry no conversation, only the unhandled marker.
                        this.putExtra("IsUnHandledMsg", true)
                    }
                    else {
                        // Opens the conversation resolved from the message relative to the current
                        // user, with its title when a session exists.
                        val conversationId = msg.getSessionCloudId(owner2Id)
                        this.putExtra("Key_ConversationId", conversationId)
                        this.putExtra("Key_ConversationTitle", TSessionManager.getSession(conversationId)?.sessionTitle)
                        this.putExtra("Key_IsGroupChat", msg is TGroupChatMessage)
                        this.putExtra("IsFromFCM", isFromFcm)
                    }
            }
            // Ended-call notifications disappear after 300000 ms, that is five minutes;
            // NotificationCompat applies this on O and above.
            if (isVoipMessage && isVoipCallEnd) {
                builder.setTimeoutAfter(5 * 60 * 1000L)
            }

            // The broadcast is used directly only on R or lower and only for in-app messages; in
            // that branch isFromFcm is false, so the request code is the msgId hash.
            if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R
                && !isFromFcm) {
                pendingIntent = PendingIntent.getBroadcast(
                    context, if(!isFromFcm) msg.msgId.hashCode() else 99,
                    tobeSentIntent, if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
                        PendingIntent.FLAG_UPDATE_CURRENT
                    else
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            } else {
                // FCM消息或Android 12及以上，通过WelcomeActivity中转
                val trampolineIntent = Intent(context, WelcomeActivity::class.java).apply {
                    if(isFromFcm){
                        // Push messages restart WelcomeActivity with the push Intent's extras and
                        // action. Other messages carry the broadcast Intent as an extra for the
                        // activity to relay.
                        val fcmMessage = message as FCMMessage
                        this.putExtras(fcmMessage.fcmIntent)
                        this.action = fcmMessage.fcmIntent.action
                    }else {
                        this.putExtra("IsTrampolineBroadcastFromNotification", true)
                        this.putExtra("TrampolineBroadcast", tobeSentIntent)
                    }
                }
                // Push messages all use request code 99. With FLAG_UPDATE_CURRENT, a later push
                // whose Intent is equal in component and action updates the extras of the earlier
                // PendingIntent.
                pendingIntent = PendingIntent.getActivity(
                    context,
                    if(!isFromFcm) msg.msgId.hashCode() else 99,
                    trampolineIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                )
            }
            // Auto-cancel removes the notification when it is tapped, and the when time set here
            // becomes the record's whenTime used for trimming order.
            val notification = builder
                .setContentText(notificationContent)
                .setAutoCancel(true)
                .setWhen(currentTimeMillis)
                .setSmallIcon(R.mipmap.ic_launcher)
                .apply {
                    // Sound set on the builder matters below O; setDefaults(0) turns off default
                    // sound, vibration and lights for silent messages.
                    if(isNeedSound) {
                        // 音视频通知使用单独的铃声
                        this.setSound(
                            if(isVoipMessage) voipSoundUri else defaultSoundUri,
                            AudioManager.STREAM_NOTIFICATION
                        )
                    }else{
                        this.setDefaults(0) //DEFAULT_ALL 是 DEFAULT_SOUND | DEFAULT_VIBRATE | DEFAULT_LIGHTS
                    }
                }
                .setLargeIcon(BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)) //下拉显示的大图标
                .setVibrate(if(isVoipMessage) voipVibrationPattern else chatVibrationPattern)
                .setLights(Color.RED, 1000, 1000)
                .setContentIntent(pendingIntent)
                .apply {
                    // A backup message always gets the backup title; otherwise the title is set
                    // only when fromNickName is non-empty, so incoming-call notifications have
                    // none.
                    if(isReceiveBackupMessage){
                        setContentTitle(context.getString(R.string.app_backup))
                    }else {
                        if(fromNickName.isNotEmpty()) {
                            setContentTitle(fromNickName)
                        }
                    }
                }
                .build()
            // Every message uses id 0, so a newer message with the same tag replaces the earlier
            // notification.
            this.postNotification(
                newMessageTag,
                0,
                notification
            )
        }

        /**
         * Marks the message as push-delivered, which switches on duplicate tagging with 0 and
         * click routing through WelcomeActivity.
         */
        fun notifyFcmMessage(msg:TChatMessage, fcmIntent:Intent, isNeedSound:Boolean = false, extra:Any? = null){
            notifyChatMessage(FCMMessage(msg, fcmIntent), true, isNeedSound, extra)
        }
    }
}
