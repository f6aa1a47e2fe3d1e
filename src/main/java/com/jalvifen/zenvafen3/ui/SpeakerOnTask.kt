/*
 * A RunnableTask that ignores its data array and, when executed, turns the speaker on through
 * MediaUtils.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.utils.MediaUtils
import com.jalvifen.zenvafen3.utils.RunnableTask

class SpeakerOnTask internal constructor(data: Array<Any?>) : RunnableTask(data) {
    override fun execute() {
        MediaUtils.setSpeakerOn(true)
    }
}
