/*
 * Sets a recorded voice message's content to its audio duration, then hides the loading indicator
 * and sends the message on the main thread.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.utils.MediaUtils
import com.jalvifen.zenvafen3.utils.Schedulers

class HandleMessageAction(val msg: TChatMessage?, private val activity: IMChatActivity) : ()-> Unit {
    override fun invoke() {
        // msg must be non-null or !! throws. The duration is converted to Int and stored as text;
        // for example, a duration of 0 is stored as "1".
        msg!!.content = MediaUtils.getAudioDuration(msg.localFilePath).toInt().let {
                ///设置尝试最少长度为1
                if (it == 0) {
                    1
                } else {
                    it
                }
            }.toString()
        // The duration is read on the calling thread; only the UI calls are posted to the main
        // thread.
        Schedulers.Mainer.execute { sendMessage(activity, msg) }
    }

    private fun sendMessage(activity: IMChatActivity, msg: TChatMessage) {
        activity.dismissLoading()
        activity.sendMessageBridge(msg)
    }
}
