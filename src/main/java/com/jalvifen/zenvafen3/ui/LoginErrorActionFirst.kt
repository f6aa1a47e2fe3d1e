/*
 * Cancels the login in progress, then shows a simple tips dialog built from two fixed string
 * resources.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.R

class LoginErrorActionFirst(private val activity: LoginActivity) : () -> Unit {

    override fun invoke() {
        LoginActivity.callCancelLogin(activity)
        activity.showSimpleDialogTips(R.string.dialog_title_failed, R.string.login_failed_message)
    }
}
