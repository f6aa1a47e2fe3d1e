/*
 * This is a deferred dialNumber call for a stored number. Because it holds SupportActivity only
 * weakly, run does nothing after the activity is collected.
 */
package com.jalvifen.zenvafen3.ui

import java.lang.ref.WeakReference

internal class SupportCallCallback(
    target: SupportActivity,
    private val telNo: String
) : Runnable {

    private val activityRef = WeakReference(target)

    override fun run() {
        val activity = activityRef.get() ?: return
        activity.dialNumber(telNo)
    }
}
