/*
 * Runs once TimSdk has taken a finished voice recording: it hands the voice message to
 * HandleMessageAction, which reads the audio duration on the calling thread and then sends the
 * message from the chat screen on the main thread.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.entity.TChatMessage

class RecordSendCallback(
    private val message: TChatMessage,
    private val activity: IMChatActivity
) : () -> Unit {
    override fun invoke() {
        HandleMessageAction(message, activity).invoke()
    }
}
