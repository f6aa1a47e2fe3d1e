/*
 * Dialog callback that runs the default close handling, then logs the user out with
 * AppConfig.logout(true).
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class TooManyErrorsDialogListener : ZenvafenStyleDialog.DialogCallback() {
    // The dialog's one button closes it as the close button does.
    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        onCloseClick(dialog)
    }

    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
        super.onCloseClick(dialog)
        AppConfig.logout(true)
    }
}
