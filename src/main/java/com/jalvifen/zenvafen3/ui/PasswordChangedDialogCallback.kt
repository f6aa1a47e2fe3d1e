/*
 * Handles the confirm button of the password-changed dialog: it dismisses the dialog, blanks the
 * stored user's saved password and forces a logout.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.entity.ZenvafenUser
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class PasswordChangedDialogCallback : ZenvafenStyleDialog.DialogCallback() {
    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        dialog?.dismissAllowingStateLoss()

        // Skipped if no user is stored; the logout below runs either way.
        AppConfig.get(AppConfig.ConfigKey.appUser, ZenvafenUser::class.java)?.let {
            it.password = ""
            AppConfig.put(AppConfig.ConfigKey.appUser, it)
        }

        AppConfig.logout(true)
    }
}
