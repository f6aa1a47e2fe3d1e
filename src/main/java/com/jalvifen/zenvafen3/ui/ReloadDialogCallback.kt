/*
 * Closing the reload-success tip asks the activity to check for the next locked-screen watch,
 * passing 1 and true, whereas the lock flow passes -1 and no flag.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

internal class ReloadDialogCallback(
    private val activity: BaseActivity,
    private val serialNumber: String,
    private val lockTime: Long
) : ZenvafenStyleDialog.DialogCallback() {
    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
        super.onCloseClick(dialog)
        activity.checkIfShowNextLockedScreenWatch(1, serialNumber, lockTime, true)
    }
}
