/*
 * Singleton action that turns the speaker on. It routes the MediaUtils call through
 * Schedulers.execute rather than making it directly in invoke.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.utils.MediaUtils
import com.jalvifen.zenvafen3.utils.Schedulers

internal object EnableSpeakerphoneAction : () -> Unit {
    override fun invoke() {
        Schedulers.execute {
            enableSpeakerphone()
        }
    }

    private fun enableSpeakerphone(){
        MediaUtils.setSpeakerOn(true)
    }
}
