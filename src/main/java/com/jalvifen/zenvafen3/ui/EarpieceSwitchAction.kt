/*
 * Logs and then replays a voice message from its media URL, passing the message id and the
 * activity's player callback. It differs from SpeakerSwitchAction only in passing false as the
 * last playVoice flag.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.utils.MediaUtils
import com.jalvifen.zenvafen3.utils.DebugLog

internal class EarpieceSwitchAction(
    private val activity: IMChatActivity,
    private val oldPlayingVoiceMsgId: String,
    private val oldMediaUrl: String
) : () -> Unit {

    override fun invoke() {
        DebugLog.d(
            activity.tag,
            "onSensorChanged switch to earpiece, play $oldPlayingVoiceMsgId"
        )
        MediaUtils.playVoice(
            oldMediaUrl, IMChatActivity.getMediaPlayerCallback(activity),
            oldPlayingVoiceMsgId, true,
            true, false
        )
    }
}
