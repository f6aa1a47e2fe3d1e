/*
 * Dialog callback that runs the default right-button handling and then logs out through AppConfig
 * when shouldLogout is true.
 */
package com.jalvifen.zenvafen3.ui.fragments

import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

/**
 * @param shouldLogout if true ,do logout operation.
 */
class SwitchDevTaskDialogListener internal constructor(private val shouldLogout: Boolean) :
    ZenvafenStyleDialog.DialogCallback() {
    /**
     * Closing the dialog counts as a right-button click, logout included.
     */
    override fun onCloseClick(dialog: ZenvafenStyleDialog?) = onRightClick(dialog)

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)
        if (shouldLogout) {
            AppConfig.logout(true)
        }
    }
}
