/*
 * Right-button handler that launches a prepared list of intents from the main activity. Any launch
 * exception is printed rather than thrown.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.provider.Settings
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

internal class IntentListDialogCallback(
    private val intents: List<Intent>,
    private val activity: MainActivity
) : ZenvafenStyleDialog.DialogCallback() {
    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)
        try {
            // A battery-optimization request is started on its own. Any other list is started
            // together through startActivities. An empty list throws here and is caught below.
            if (intents[0].action == Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS) {
                activity.startActivity(intents[0])
            } else {
                activity.startActivities(intents.toTypedArray())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
