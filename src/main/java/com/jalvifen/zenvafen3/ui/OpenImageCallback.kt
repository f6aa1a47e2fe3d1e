/*
 * This is a deferred shareImage call for a file. It holds the activity only weakly, so run does
 * nothing once the activity has been collected.
 */
package com.jalvifen.zenvafen3.ui

import java.io.File
import java.lang.ref.WeakReference

internal class OpenImageCallback(
    target: IMShowImageActivity,
    private val file: File
) : Runnable {

    private val activityRef = WeakReference(target)

    override fun run() {
        val activity = activityRef.get() ?: return
        activity.shareImage(file)
    }
}
