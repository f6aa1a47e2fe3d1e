/*
 * Cancels the current login, then shows a simple tips dialog from the same two string resources as
 * LoginErrorActionFirst.
 */
package com.jalvifen.zenvafen3.ui

class LoginErrorActionSecond(private val activity: LoginActivity) : () -> Unit {

    override fun invoke() {
        LoginActivity.callCancelLogin(activity)
        activity.showSimpleDialogTips(
            2131821067, 2131821475)
    }
}
