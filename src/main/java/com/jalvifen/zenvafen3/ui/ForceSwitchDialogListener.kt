/*
 * Dialog callback that treats the close button as the right button; either one runs the base
 * right-click handling and then, only for a forced device switch, logs out.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

/** Dialog callback: on close/right click, forces logout when a forced device switch was requested. */
class ForceSwitchDialogListener(private val isForceSwitchDev: Boolean) : ZenvafenStyleDialog.DialogCallback() {
    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
        onRightClick(dialog)
    }

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)
        if (isForceSwitchDev) {
            AppConfig.logout(true)
        }
    }
}
