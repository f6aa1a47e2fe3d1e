/*
 * Reacts to Bluetooth SCO audio state changes during voice recording. When SCO connects while
 * isVoiceRecording is set, recordState is not recordStateRecording and a -4 message is still
 * queued, that message is replaced by one that carries the chat message with arg1 set to 1. When
 * SCO disconnects, SCO audio is turned off if it was on.
 */
package com.jalvifen.zenvafen3.ui

import android.media.AudioManager
import android.os.Message
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.utils.HeadsetPlugReceiver
import com.jalvifen.zenvafen3.utils.DebugLog

class HeadsetStateListener(
    private val activity: IMChatActivity,
    private val chatMessage: TChatMessage
) : HeadsetPlugReceiver.ScoAudioListener {
    override fun onScoAudioStateChanged(state: Int, scoAudio: Boolean) {
        when (state) {
            AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                if (activity.recordState != IMChatActivity.recordStateRecording &&
                    activity.isVoiceRecording&&
                    activity.recordHandler.hasMessages(-4)
                ) {
                    // The old message is removed before the new one is sent, so only one -4
                    // message stays queued.
                    activity.recordHandler.removeMessages(-4)
                    // SCO audio is turned on only if it is not already on.
                    if (!scoAudio) {
                        HeadsetPlugReceiver.setBluetoothScoOn2(true)
                    }
                    val message = Message.obtain(activity.recordHandler, -4, chatMessage)
                    message.arg1 = 1
                    activity.recordHandler.sendMessage(message)
                    DebugLog.facade.i("gyTest","startRecord SCO_AUDIO_STATE_CONNECTED")
                }
            }
            AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                if (scoAudio) {
                    HeadsetPlugReceiver.setBluetoothScoOn2(false)
                }
            }
        }
    }
}
