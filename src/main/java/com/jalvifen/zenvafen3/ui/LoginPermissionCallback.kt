/*
 * Holds the login activity weakly. On grant it calls setPhoneMode with the saved rememberMe flag,
 * or does nothing if the activity is gone.
 */
package com.jalvifen.zenvafen3.ui

import h5.PermissionResultCallback
import java.lang.ref.WeakReference

internal class LoginPermissionCallback(target: LoginActivity, private val rememberMe: Boolean) : PermissionResultCallback {
    private val activityRef = WeakReference(target)
    public override fun onGranted() {
        activityRef.get()?.setPhoneMode(rememberMe) ?: return
    }
}
