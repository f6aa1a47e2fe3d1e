/*
 * Holds the dialog only weakly, so the pending permission callback does not keep it alive. a()
 * prepares the video only if the dialog still exists.
 */
package com.jalvifen.zenvafen3.view.dialog

import android.net.Uri
import h5.a_2
import java.lang.ref.WeakReference

internal class PermissionResultCallback(
    target: GreetingCardDialog,
    private val videoUri: Uri,
    private val audioUri: Uri,
) : a_2 {
    private val targetRef = WeakReference(target)

    override fun a() {
        val target = targetRef.get() ?: return
        target.prepareVideo(videoUri, audioUri)
    }
}
