/*
 * This is a deferred callPhone call on MainActivity with a stored number. Because it holds the
 * activity only weakly, run does nothing after the activity is collected.
 */
package com.jalvifen.zenvafen3.ui

import java.lang.ref.WeakReference

internal class MainCallCallback(
    target: MainActivity,
    private val telNo: String
) : Runnable {

    private val activityRef = WeakReference(target)

    override fun run() {
        val activity = activityRef.get() ?: return
        activity.callPhone(telNo)
    }
}
