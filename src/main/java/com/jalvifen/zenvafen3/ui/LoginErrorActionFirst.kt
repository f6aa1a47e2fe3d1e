/*
 * Cancels the login in progress, then shows a simple tips dialog built from two fixed string
 * resources.
 */
package com.jalvifen.zenvafen3.ui

class LoginErrorActionFirst(private val activity: LoginActivity) : () -> Unit {

    override fun invoke() {
        LoginActivity.callCancelLogin(activity)
        activity.showSimpleDialogTips(2131821067, 2131821475)
    }
}
