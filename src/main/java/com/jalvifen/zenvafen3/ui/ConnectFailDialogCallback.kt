/*
 * Callback for the connection-failure dialog. The right button dismisses the dialog and tries to
 * log in again through verifyAndLogin. The why button dismisses it and opens the login-failure
 * tips screen.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.ui.fragments.TipsLoginFailFragment
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class ConnectFailDialogCallback(private val activity: LoginActivity
) : ZenvafenStyleDialog.DialogCallback() {

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        dialog?.dismissAllowingStateLoss()
        activity.verifyAndLogin()
    }

    override fun onWhyClick(dialog: ZenvafenStyleDialog?) {
        dialog?.dismissAllowingStateLoss()
        TipsActivity.start(activity.thisActivity, null, null, TipsLoginFailFragment())
    }
}
