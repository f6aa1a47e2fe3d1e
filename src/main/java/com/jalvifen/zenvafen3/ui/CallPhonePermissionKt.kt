/*
 * CALL_PHONE permission gates dialling a support number. Without the permission, the number is
 * kept in a SupportCallCallback and a request goes out with code 32. The result runs that callback
 * only on grant, then clears the single shared slot.
 */
package com.jalvifen.zenvafen3.ui

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils
private val callPhonePermission = arrayOf(Manifest.permission.CALL_PHONE)

private var pendingCallAction: Runnable? = null

internal fun SupportActivity.dialWithPermission(telNo: String) {
    val permissions = callPhonePermission
    if (PermissionUtils.hasSelfPermissions(this, *permissions)) {
        dialNumber(telNo)
    } else {
        // A second request made before the result arrives replaces the stored number.
        pendingCallAction = SupportCallCallback(this, telNo)
        ActivityCompat.requestPermissions(this, permissions, 32)
    }
}

internal fun SupportActivity.handlePermissionResult(requestCode: Int, grantResults: IntArray) {
    if (requestCode != 32) return
    if (PermissionUtils.verifyPermissions(*grantResults)) {
        pendingCallAction?.run()
    }
    pendingCallAction = null
}
