/*
 * Holds the login activity weakly. On grant it calls setPhoneMode with the saved rememberMe flag,
 * or does nothing if the activity is gone.
 */
package com.jalvifen.zenvafen3.ui

import java.lang.ref.WeakReference

internal class LoginPermissionCallback(target: LoginActivity, private val rememberMe: Boolean) : Runnable {
    private val activityRef = WeakReference(target)
    public override fun run() {
        activityRef.get()?.setPhoneMode(rememberMe) ?: return
    }
}
