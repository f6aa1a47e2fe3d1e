/*
 * Handles the dialog shown for result code '0' in the reset step. Closing the dialog and pressing
 * its right button run the same path. That path looks up the stored app user, and if its login
 * name matches the reset account, it blanks the saved password and logs out; otherwise it finishes
 * the activity.
 */
package com.jalvifen.zenvafen3.ui.fragments

import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.entity.ZenvafenUser
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class ClearAccountPasswordCallback(
    private val fragment: ResetPasswordStep3Fragment,
    private val phoneCode: String?,
    private val account: String?
) : ZenvafenStyleDialog.DialogCallback() {
    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
        onRightClick(dialog)
    }

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        var cleared = false
        val user = AppConfig.get(AppConfig.ConfigKey.appUser, ZenvafenUser::class.java)
        if (user != null) {
            // This is built the same way as the request's _id: the bare account for email, or
            // phone code plus account for phone.
            val loginName = if (phoneCode.isNullOrEmpty()) account else "$phoneCode$account"
            if (user.loginName == loginName) {
                user.password = ""
                AppConfig.put(AppConfig.ConfigKey.appUser, user)
                cleared = true
            }
        }
        // The dialog is dismissed, with state loss allowed, before either logout or finish runs.
        dialog?.dismissAllowingStateLoss()
        if (cleared) {
            AppConfig.logout(true)
        } else {
            fragment.appActivity?.finish()
        }
    }
}
