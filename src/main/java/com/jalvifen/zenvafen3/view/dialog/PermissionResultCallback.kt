/*
 * Holds the dialog only weakly, so the pending permission callback does not keep it alive. grant()
 * prepares the video only if the dialog still exists.
 */
package com.jalvifen.zenvafen3.view.dialog

import android.net.Uri
import permissions.dispatcher.GrantableRequest
import java.lang.ref.WeakReference

internal class PermissionResultCallback(
    target: GreetingCardDialog,
    private val videoUri: Uri,
    private val audioUri: Uri,
) : GrantableRequest {
    private val targetRef = WeakReference(target)

    override fun grant() {
        val target = targetRef.get() ?: return
        target.prepareVideo(videoUri, audioUri)
    }

    override fun proceed() {
        val target = targetRef.get() ?: return
        target.requestStoragePermissions(videoUri, audioUri)
    }

    override fun cancel() {
    }
}
