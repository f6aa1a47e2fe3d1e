/*
 * Logs the user out by calling AppConfig.logout(true) when the dialog's close control is clicked,
 * after the base close handling has run.
 */
package com.jalvifen.zenvafen3.ui

import com.gyf.immersionbar.ImmersionBar
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

internal class ResetConfigDialogCallback : ZenvafenStyleDialog.DialogCallback() {
    override fun onImmersionBarCreated(mImmersionBar: ImmersionBar) {
        mImmersionBar.transparentStatusBar()
    }

    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
        super.onCloseClick(dialog)
        AppConfig.logout(true)
    }
}
