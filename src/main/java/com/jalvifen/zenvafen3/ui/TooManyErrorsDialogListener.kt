/*
 * Dialog callback that runs the default close handling, then logs the user out with
 * AppConfig.logout(true).
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class TooManyErrorsDialogListener : ZenvafenStyleDialog.DialogCallback() {
    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
        super.onCloseClick(dialog)
        AppConfig.logout(true)
    }
}
