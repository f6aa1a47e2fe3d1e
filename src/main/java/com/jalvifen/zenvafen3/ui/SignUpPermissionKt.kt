/*
 * Registration in NextSignUpActivity is gated by read-storage permission. With the permission,
 * submitRegistration runs at once. Without it, all the form values are captured in a
 * SignUpCallback and a request goes out with code 28. handlePermissionResult runs that callback
 * only on grant, then clears it.
 */
package com.jalvifen.zenvafen3.ui

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils
private val readStoragePermission = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE)

/**
 * This is a single shared slot. A second sign-up attempt made before the result arrives replaces
 * the earlier form values.
 */
private var pendingSignUpAction: Runnable? = null

internal fun NextSignUpActivity.requestSignUp(
    account: String,
    email: String,
    nickName: String,
    password: String,
    phone: String,
    phoneCode: String,
    code: String,
    timestamp: Long
) {
    val permissions = readStoragePermission
    if (PermissionUtils.hasSelfPermissions(this, *permissions)) {
        submitRegistration(account, email, nickName, password, phone, phoneCode, code, timestamp)
        // The early return keeps the callback from being stored when no request is sent.
        return
    }

    pendingSignUpAction = SignUpCallback(
        this, account, email, nickName, password, phone, phoneCode, code, timestamp
    )
    ActivityCompat.requestPermissions(this, permissions, 28)
}

internal fun NextSignUpActivity.handlePermissionResult(requestCode: Int, grantResults: IntArray) {
    if (requestCode != 28) return
    if (PermissionUtils.verifyPermissions(*grantResults)) {
        pendingSignUpAction?.run()
    }
    // The slot is cleared even on denial, so a later grant cannot replay stale form data.
    pendingSignUpAction = null
}
