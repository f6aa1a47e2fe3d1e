/*
 * A RunnableTask that ignores its data array; when executed it turns the speaker on and then
 * resets MediaUtils playback, in that order.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.utils.MediaUtils
import com.jalvifen.zenvafen3.utils.RunnableTask

class SpeakerResetTask internal constructor(data: Array<Any?>) : RunnableTask(data) {
    override fun execute() {
        MediaUtils.setSpeakerOn(true)
        MediaUtils.releasePlayer()
    }
}
