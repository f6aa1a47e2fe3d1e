/*
 * Handles a login conflict reported by the IM SDK by logging the local user out with the flag
 * false. When an activity is on screen, it first marks the current user as not logged in, then
 * shows a conflict dialog. Either button of that dialog triggers a second logout through
 * ForceLogoutDialogCallback.
 */
package com.jalvifen.zenvafen3

import com.zenvafen.timsdk.LoginListener
import com.zenvafen.timsdk.entity.LoginData
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.utils.ActivityStackUtils
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class LoginConflictListener : LoginListener {

    override fun onLoginResult(loginData: LoginData) {
        val activity = ActivityStackUtils.getCurrentActivity()
        if (activity == null) {
            AppConfig.logout(false)
        } else {
            AppConfig.getCurrentUser()?.apply {
                isLogined = false
            }
            AppConfig.logout(false)
            val dialog = ZenvafenStyleDialog.createDialog(
                activity,
                -1,
                R.string.conflict_login
            )
            dialog.setListener(ForceLogoutDialogCallback())
            dialog.showWithTag()
        }
    }

}
