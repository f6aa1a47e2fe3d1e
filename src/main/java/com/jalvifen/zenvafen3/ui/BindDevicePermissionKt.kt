/*
 * READ_PHONE_STATE permission gates binding a device by serial number. Without the permission, the
 * serial is kept in a BindDeviceSerialCallback and a request goes out with code 1. The result has
 * three outcomes: on grant it runs the stored binding, if the rationale check is false it calls
 * onPhoneStateNeverAskAgain, and otherwise it calls onPhoneStateDenied.
 */
package com.jalvifen.zenvafen3.ui

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils
private val readPhoneStatePermission = arrayOf(Manifest.permission.READ_PHONE_STATE)

private var pendingBindAction: Runnable? = null

internal fun BindDeviceActivity.bindDeviceWithPermission(serialNumber: String) {
    val permissions = readPhoneStatePermission
    if (PermissionUtils.hasSelfPermissions(this, *permissions)) {
        bindDevice(serialNumber)
    } else {
        pendingBindAction = BindDeviceSerialCallback(this, serialNumber)
        ActivityCompat.requestPermissions(this, permissions, 1)
    }
}

internal fun BindDeviceActivity.handlePermissionResult(requestCode: Int, grantResults: IntArray) {
    if (requestCode != 1) return
    if (PermissionUtils.verifyPermissions(*grantResults)) {
        pendingBindAction?.run()
    } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *readPhoneStatePermission)) {
        onPhoneStateNeverAskAgain()
    } else {
        onPhoneStateDenied()
    }
    // The slot is cleared after every code-1 result, so a later grant cannot bind a stale serial
    // number.
    pendingBindAction = null
}
