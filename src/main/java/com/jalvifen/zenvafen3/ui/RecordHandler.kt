/*
 * Drives the voice-recording UI of IMChatActivity from messages posted to this Handler, so every
 * branch runs on the given looper's thread. The `what` code selects the step: -4 starts recording
 * for a message, -3 and -2 hide or pulse the tips label, -1 tears the recording down and returns
 * the record state to idle, 0 stops a recording and sends or drops the voice file, and 1 shows the
 * remaining-seconds countdown. Branch 0 always posts -1 once a file path exists, and re-posts
 * itself after a delay while the path is still null.
 */
package com.jalvifen.zenvafen3.ui

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TGroupChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import com.zenvafen.timsdk.utils.MediaUtils
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.widgets.FrameAnimView
import com.jalvifen.zenvafen3.widgets.StatedButton
import java.io.File

class RecordHandler(private val activity: IMChatActivity, looper: Looper) : Handler(looper) {
    /**
     * Runs one fade step of the tips label; the step number and this handler are passed to
     * RecordTipsAnimator. Each step lasts 300 ms, with a 100 ms delay on step 0 and 200 ms on
     * later steps.
     */
    fun runVoiceTipsAnimation(state: Int) {
        with(activity.findViewById<TextView>(R.id.tv_voice_tips).animate()) {
            // even steps fade out, odd steps fade back in
            alpha(if (state % 2 == 0) 0.1F else 1F)
            duration = 300L
            startDelay = if (state == 0) 100L else 200L
            start()
            setListener(RecordTipsAnimator(state, this@RecordHandler, activity))
        }
    }

    override fun handleMessage(msg: Message) {
        when (msg.what) {
            -4 -> {
                // Starts only when no recording is already running and the activity still has
                // isVoiceRecording set, so a late -4 does nothing. A missing or non-BaseTMessage
                // obj is ignored, and arg1 == 1 becomes the boolean flag.
                if (IMChatActivity.getRecordState(activity) != IMChatActivity.RECORD_STATE_RECORDING && activity.isVoiceRecording) {
                    val message = msg.obj as? BaseTMessage

                    message?.let {
                        activity.startRecord(message, msg.arg1 == 1)
                    }
                }
            }
            -3 -> {
                // Alpha is reset to full before hiding, so the label is opaque when it is next
                // shown.
                activity.findViewById<TextView>(R.id.tv_voice_tips).alpha = 1.0F
                activity.findViewById<TextView>(R.id.tv_voice_tips).visibility = View.GONE
            }
            -2 -> {
                activity.findViewById<TextView>(R.id.tv_voice_tips).alpha = 1.0F
                // Restarts the fade chain at step 0 from full opacity.
                runVoiceTipsAnimation(0)
            }
            -1 -> {
                activity.setRecordLocked(false)
                activity.setVoiceButtonStateBridge(true)
                activity.findViewById<ConstraintLayout>(R.id.mRecordLayout).visibility = View.GONE
                // A failing release2 is only printed, so the resets below still run and the state
                // always returns to idle.
                try {
                    activity.getRecorder()?.release2()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                activity.setRecorder(null)
                activity.setRecordSeconds(0)
                IMChatActivity.setRecordStateBridge(activity,IMChatActivity.RECORD_STATE_IDLE)
                activity.getRecordAnimator()?.cancel()
                activity.getAnimationDrawable()?.stop()
                activity.findViewById<FrameAnimView>(R.id.mFrameAnimView).endAnim()
                MediaUtils.fileInfo
            }
            0 -> {
                // State becomes CANCELLED before stopping, so a repeated 0 skips this block; then
                // the recorder is marked stopped and the volume and sensor readouts are reset.
                if (IMChatActivity.getRecordState(activity) == IMChatActivity.RECORD_STATE_RECORDING) {
                    activity.mqttLogger.error(activity.tag, "停止录音!")
                    IMChatActivity.setRecordStateBridge(activity,IMChatActivity.RECORD_STATE_CANCELLED)
                    activity.showProgressBar()
                    try {
                        activity.getRecorder()?.markStopped()
                        activity.setRecordVolume(0.0)
                        activity.setSensorValue(-1.0)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
                if (IMChatActivity.getVoiceFilePath(activity) != null) {
                    activity.findViewById<ConstraintLayout>(R.id.mRecordLayout).visibility = View.GONE
                    val actualFile = File(IMChatActivity.getVoiceFilePath(activity))
                    var delVoiceFile = false
                    if (actualFile.exists()) {
                        // Only files over 1000 bytes are sent; for example, a 600-byte file is
                        // dropped and only its stored path is cleared.
                        if (actualFile.length() > 1000) { // 字节单位
                            val message: TChatMessage = if (activity.isGroupChat) TGroupChatMessage() else TChatMessage()
                            message.localFilePath = IMChatActivity.getVoiceFilePath(activity)!!
                            message.isRead = true
                            // The path is cleared before sending, so a later 0 finds no path and
                            // cannot send this file again.
                            activity.setVoiceFilePath(null)
                            message.type = TMessageType.Voice
                            TimSdk.sendVoiceMessage(true, callback = RecordSendCallback(message, activity))
                            //停止录音时发送消息
                        } else {
                            delVoiceFile = true
                        }
                    } else {
                        delVoiceFile = true
                    }
                    if (delVoiceFile) {
                        activity.setVoiceFilePath(null)
                        activity.dismissLoading()
                    }
                    // Both the send and the drop outcomes end in the -1 teardown and re-enable the
                    // voice button.
                    sendEmptyMessage(-1)
                    activity.findViewById<StatedButton>(R.id.btn_voice_input).isEnabled = true
                } else {
                    // obj holds the retry count, 0 on the first call. Trace: r=0 disables the
                    // button and re-posts with 1, r=1 re-posts with 2, and r=2 logs, gives up and
                    // tears down, so at most two retries are made, 250 ms apart.
                    val r = if (msg.obj is Int) msg.obj as Int else 0
                    if (r > 1) {
                        val msg = "连续多次没有获取到录音文件路径，取消录音!!!"
                        activity.mqttLogger.error(activity.tag, msg)
                        activity.dismissLoading()
                        sendEmptyMessage(-1)
                        activity.findViewById<StatedButton>(R.id.btn_voice_input).isEnabled = true
                    } else {
                        if (r == 0) {
                            activity.findViewById<StatedButton>(R.id.btn_voice_input).isEnabled = false
                            activity.findViewById<StatedButton>(R.id.btn_voice_input).isPressed = false
                        }
                        val msg = "获取录音文件失败 $r"
                        TimSdkLog.error(activity.tag, msg)
                        val newMsg = Message.obtain()
                        newMsg.what = 0
                        newMsg.obj = r + 1
                        sendMessageDelayed(newMsg, 250)
                    }
                }
            }
            1 -> {
                // Remaining = threshold minus elapsed seconds; for example, a threshold of 60 with
                // 52 seconds recorded gives 8, which is at most 10, so the record icon is replaced
                // by the number 8.
                val recordSeconds = IMChatActivity.getCountdownThreshold() - IMChatActivity.getRecordSeconds(activity)
                if (recordSeconds <= 10) {
                    activity.findViewById<ImageView>(R.id.iv_record).visibility = View.GONE
                    activity.findViewById<TextView>(R.id.tv_remain_record_time).visibility = View.VISIBLE
                    activity.findViewById<TextView>(R.id.tv_remain_record_time).text = recordSeconds.toString()
                }
            }
        }
    }
}
