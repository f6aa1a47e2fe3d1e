/*
 * Routes each incoming IM message, including ones wrapped from FCM pushes, to notifications,
 * in-app popups and an alert sound or vibration. Two throttles keep state across calls for chat
 * messages. The first is an hourly window on old messages, kept in lastCheckTime and ringing. The
 * second is a 500 ms burst counter driven by task 101 on handler. ring then vibrates or plays a
 * sound depending on the ringer mode.
 */
package com.jalvifen.zenvafen3

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import com.zenvafen.timsdk.MessageCallback
import com.zenvafen.timsdk.SystemTimeAdjuster
import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import com.zenvafen.timsdk.entity.TVoipMessage
import com.zenvafen.timsdk.entity.VoipCmd
import com.zenvafen.timsdk.utils.SoundPlayer
import com.jalvifen.zenvafen3.broadcast.IMReceiveMsgBroadcast
import com.jalvifen.zenvafen3.business.NotificationHelper
import com.jalvifen.zenvafen3.debug.CrashManager
import com.jalvifen.zenvafen3.ui.VoipConverseActivity
import com.jalvifen.zenvafen3.utils.ActivityStackUtils
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler

/**
 * audioManager and handler are assigned from outside. handler must be set before any chat message
 * arrives, since it is dereferenced with !!.
 */
class TMessageListener(val application: ZenvaFenApplication) : MessageCallback {

    override fun onMessageReceived(tMsg: BaseTMessage) {
        val isFCMMsg = tMsg is NotificationHelper.FCMMessage
        val msg = if (isFCMMsg) (tMsg as NotificationHelper.FCMMessage).msg else tMsg
        if (msg is TVoipMessage) {
            when (msg.cmd) {
                VoipCmd.Voip_Call, VoipCmd.Voip_Call_Agree -> {
                }

                else -> {
                    val cmd = msg.cmd
                    val notificationMessage: TChatMessage = TChatMessage(msg.msgId, msg.from, msg.to, msg.type, msg.createTime)
                    if (isFCMMsg) {
                        // In the foreground the third argument is always false; in the background
                        // it is the application's isRingerSilent value.
                        NotificationHelper.notifyFcmMessage(
                            notificationMessage,
                            (tMsg as NotificationHelper.FCMMessage).fcmIntent,
                            if (ActivityStackUtils.isAppInForeground(application)) false else application.isRingerSilent,
                            cmd
                        )
                    } else {
                        NotificationHelper.notifyChatMessage(
                            notificationMessage,
                            false,
                            if (ActivityStackUtils.isAppInForeground(application)) false else application.isRingerSilent,
                            cmd
                        )
                    }
                }
            }
        } else if (msg is IMReceiveMsgBroadcast.SMSMessage && msg.msgId == "WatchCallNotifyMessage") {
            // Passing true makes ring vibrate rather than play a sound when the ringer mode is
            // normal.
            ring(true)
        } else {
            val daoKeys = DaoKeys.helper
            // System update and notice messages in the system session get an in-app popup. An FCM
            // copy carries no content, so it gets only the notification below.
            if (daoKeys.systemMsgSessionId == msg.sessionId
                && (msg.type === TMessageType.Sys_App_Has_New_Version || msg.type === TMessageType.Sys_Notice)
            ) {
                //非fcm新版本消息通过天聊弹窗提示
                if (!isFCMMsg) {
                    ZenvaFenApplication.showMessage(application, msg as TChatMessage)
                }
            }
            // While the VoIP conversation screen is in front, nothing further is notified or
            // sounded.
            if (ActivityStackUtils.getCurrentActivity() is VoipConverseActivity) {
                return
            }
            // Set once this call has already sounded an alert, so the notification below does not
            // sound a second one.
            var ringed = false
            if (msg is TChatMessage) {
                if (NotificationHelper.isChatMessageType(msg)) {
                    // A zero lastCheckTime means the window is unset: it is started at the
                    // synchronized clock and the ringing flag is cleared.
                    if (lastCheckTime == 0L) {
                        lastCheckTime = SystemTimeAdjuster.computeSynchronizedTime()
                        ringing = false
                    }
                    if (msg.createTime == null) {
                        return
                    }
                    // Suppose lastCheckTime is 10:00 and a message was created at 08:30: it is 90
                    // minutes old, which reaches windowMillis, so it alerts once and sets ringing.
                    // Further old messages then return early with no notification.
                    if (lastCheckTime - msg.createTime!!.time >= windowMillis) {
                        if (ringing) return
                        ringing = true
                        ring(ActivityStackUtils.isAppInForeground(application))
                        ringed = true
                    } else if (lastCheckTime - msg.createTime!!.time <= 0) {
                        if (ringing) {
                            lastCheckTime = 0
                        } else {
                            lastCheckTime = SystemTimeAdjuster.computeSynchronizedTime()
                        }
                    }
                    // Messages arriving in quick succession are counted; the third one rings at once
                    if (handler!!.hasMessages(101)) {
                        messageCount++
                    }
                    // Cancelling and rescheduling pushes the delayed alert back, so a short burst
                    // alerts once, 500 ms after its last message.
                    handler!!.removeMessages(101)
                    if (messageCount >= 3) {
                        messageCount = 0
                        ring(ActivityStackUtils.isAppInForeground(application))
                        ringed = true
                    } else {
                        handler!!.sendTaskDelayed(101, 500) {
                            messageCount = 0
                            ring(ActivityStackUtils.isAppInForeground(application))
                        }
                    }
                }
                // Messages in the autoIncrementId session, and SMS messages, always get a
                // notification.
                if (daoKeys.systemMsgSessionId == msg.sessionId) {
                    NotificationHelper.notifyChatMessage(
                        msg as TChatMessage?,
                        false,
                        if (ActivityStackUtils.isAppInForeground(application)) false else application.isRingerSilent
                    )
                } else if (msg is IMReceiveMsgBroadcast.SMSMessage) {
                    NotificationHelper.notifyChatMessage(
                        msg as TChatMessage?,
                        false,
                        if (ActivityStackUtils.isAppInForeground(application)) false else application.isRingerSilent
                    )
                } else {
                    //不是后台时，顶部弹窗和铃声弹窗只出其中一个
                    val showMessage = !ActivityStackUtils.isAppInForeground(application)
                    // Notify when the app is in the background, or when a chat message belongs to
                    // a session other than the one open by cloud id.
                    if ((NotificationHelper.isChatMessageType(msg) && TSessionManager.instance.currentSessionCloudId() != msg.getSessionCloudId()) || showMessage) {
                        // The notification sounds only in the background, only when no alert
                        // played in this call, and only when isRingerSilent is true. For chat
                        // messages it also requires that no delayed burst alert is pending.
                        var isRing = showMessage && !ringed && application.isRingerSilent
                        if (isRing && NotificationHelper.isChatMessageType(msg)) {
                            isRing = !handler!!.hasMessages(101)
                        }
                        if (isFCMMsg) {
                            NotificationHelper.notifyFcmMessage(msg as TChatMessage, (tMsg as NotificationHelper.FCMMessage).fcmIntent, isRing)
                        } else {
                            NotificationHelper.notifyChatMessage(msg as TChatMessage?, false, isRing)
                        }
                    }
                }
            }
        }
    }

    override fun onMessageUpdated(message: BaseTMessage) {

    }

    /**
     * One hour: 60 × 60 × 1000 = 3,600,000 ms. A message at least this much older than
     * lastCheckTime counts as old.
     */
    private val windowMillis = 60 * 60 * 1000 //时间窗口
    var ringing = false //是否正在提示
    var lastCheckTime: Long = 0 //上次检查时间
    var messageCount = 0 //消息总数
    /**
     * When this is null, ring skips the ringer-mode checks and always plays the sound.
     */
    var audioManager: AudioManager? = null
    var handler: LifecycleTaskHandler? = null

    /**
     * isVibrate picks vibration over sound only in normal ringer mode. Vibrate mode always
     * vibrates, and silent mode matches no branch and does nothing.
     */
    private fun ring(isVibrate: Boolean) {
        // Handed to SoundPlayer.play to configure the player. When isRinging is true, volume,
        // attributes and volume keys all target the notification stream; otherwise they target the
        // voice call stream.
        val onMediaPlayerConfigHandler: (MediaPlayer, Boolean) -> Unit = { mediaPlayer: MediaPlayer, isRinging: Boolean ->
            val frameworkAudioManager = audioManager
            if (frameworkAudioManager != null) {
                if (isRinging) {
                    // Sets the stream to its own current volume with no flags, so the level is
                    // left unchanged.
                    frameworkAudioManager.setStreamVolume(
                        AudioManager.STREAM_NOTIFICATION,
                        frameworkAudioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION),
                        0
                    )
                } else {
                    frameworkAudioManager.setStreamVolume(
                        AudioManager.STREAM_VOICE_CALL,
                        frameworkAudioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL),
                        0
                    )
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (isRinging) {
                    mediaPlayer.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .build()
                    )
                } else {
                    mediaPlayer.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .build()
                    )
                }
            } else {
                mediaPlayer.setAudioStreamType(if (isRinging) AudioManager.STREAM_NOTIFICATION else AudioManager.STREAM_VOICE_CALL)
            }
            val currentActivity = ActivityStackUtils.getCurrentActivity()
            if (currentActivity != null) {
                // Points the on-screen activity's hardware volume keys at the same stream the
                // sound plays on.
                if (isRinging) {
                    currentActivity.setVolumeControlStream(AudioManager.STREAM_NOTIFICATION)
                } else {
                    currentActivity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL)
                }
            }
        }

        // Vibrate-only in vibrate mode; in normal mode vibrate or play the message sound
        audioManager?.apply {
            val ringerMode = this.ringerMode
            if (ringerMode == AudioManager.RINGER_MODE_VIBRATE) {
                // Vibration or playback failures are reported to CrashManager instead of being
                // thrown into message handling.
                try {
                    SoundPlayer.vibrate(
                        application,
                        false,
                        longArrayOf(100, 150)
                    )
                } catch (e: Exception) {
                    CrashManager.report(e)
                }
            } else if (ringerMode == AudioManager.RINGER_MODE_NORMAL) {
                try {
                    if (isVibrate) {
                        SoundPlayer.vibrate(
                            application,
                            false,
                            longArrayOf(100, 150)
                        )
                    } else {
                        SoundPlayer.play(
                            application,
                            "receive_msg.ogg",
                            false,
                            true,
                            onPrepared = onMediaPlayerConfigHandler
                        )
                    }
                } catch (e: Exception) {
                    CrashManager.report(e)
                }
            }
        } ?: run {
            // Without an AudioManager the ringer mode cannot be read, so the sound plays with
            // different flags and there is no vibration.
            SoundPlayer.play(application, "receive_msg.ogg", false, false, onPrepared = onMediaPlayerConfigHandler)
        }
    }


}
