/*
 * Cancels the pending login, then shows a dialog saying authentication failed; it is run after
 * resetSdkAndRun when the login state is 3.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.R

internal class LoginFailureAction(
    private val activity: LoginActivity
) : () -> Unit {
    override fun invoke() {
        activity.callCancelLogin()
        activity.showSimpleDialog(
            R.string.appname_zenvafen,
            R.string.Authentication_failure_please_try_again_
        )
    }
}
