/*
 * Logs and then replays a voice message from its media URL, with its message id and the activity's
 * player callback. It matches EarpieceSwitchAction except that the last playVoice flag is true.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.utils.MediaUtils
import com.jalvifen.zenvafen3.utils.DebugLog

internal class SpeakerSwitchAction(
    private val activity: IMChatActivity,
    private val oldPlayingVoiceMsgId: String,
    private val oldMediaUrl: String
) : () -> Unit {
    override fun invoke() {
        DebugLog.d(
            activity.tag,
            "onSensorChanged switch to speaker, play $oldPlayingVoiceMsgId"
        )
        MediaUtils.playVoice(
            oldMediaUrl, IMChatActivity.getMediaPlayerCallback(activity),
            oldPlayingVoiceMsgId, true,
            true, true
        )
    }
}
