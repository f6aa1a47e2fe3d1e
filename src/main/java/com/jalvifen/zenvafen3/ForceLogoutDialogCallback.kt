/*
 * Logs the user out with the flag true when the right button is pressed; closing the dialog takes
 * exactly the same path.
 */
package com.jalvifen.zenvafen3

import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class ForceLogoutDialogCallback : ZenvafenStyleDialog.DialogCallback() {

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)
        AppConfig.logout(true)
    }

    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
        onRightClick(dialog)
    }
}
