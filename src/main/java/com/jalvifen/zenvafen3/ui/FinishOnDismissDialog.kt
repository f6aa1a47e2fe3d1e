/*
 * Handles the dialog's right-button click: it dismisses the dialog if one is given, logs out
 * through AppConfig.logout(true), then finishes the activity passed in.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class FinishOnDismissDialog(private val activity: LocationModeActivity) : ZenvafenStyleDialog.DialogCallback() {
    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)
        if (dialog != null) {
            dialog.dismissAllowingStateLoss()
        }
        AppConfig.logout(true)
        activity.finish()
    }
}
