/*
 * Cancels the current login, then shows a simple tips dialog from the same two string resources as
 * LoginErrorActionFirst.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.R

class LoginErrorActionSecond(private val activity: LoginActivity) : () -> Unit {

    override fun invoke() {
        LoginActivity.callCancelLogin(activity)
        activity.showSimpleDialogTips(
            R.string.dialog_title_failed, R.string.login_failed_message)
    }
}
