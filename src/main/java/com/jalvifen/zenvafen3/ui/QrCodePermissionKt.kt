/*
 * Permission steps for ScanningDevQRCodeActivity: the vibrate check uses code 30 and the camera
 * check uses code 31. Each one runs its follow-on step at once when the check passes, and
 * otherwise sends a request. handlePermissionResult routes the two codes separately.
 */
package com.jalvifen.zenvafen3.ui

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils
private val vibratePermission = arrayOf(Manifest.permission.VIBRATE)
private val cameraPermission = arrayOf(Manifest.permission.CAMERA)

internal fun ScanningDevQRCodeActivity.requestVibratePermission() {
    val permissions = vibratePermission
    if (PermissionUtils.hasSelfPermissions(this, *permissions)) {
        startScanningAndResume()
    } else {
        ActivityCompat.requestPermissions(this, permissions, 30)
    }
}

internal fun ScanningDevQRCodeActivity.checkCameraPermission() {
    val permissions = cameraPermission
    if (PermissionUtils.hasSelfPermissions(this, *permissions)) {
        checkScanPermission()
    } else {
        ActivityCompat.requestPermissions(this, permissions, 31)
    }
}

internal fun ScanningDevQRCodeActivity.handlePermissionResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        // A vibrate denial does not stop scanning. It falls back to startScanning in place of
        // startScanningAndResume.
        30 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                startScanningAndResume()
            } else {
                startScanning()
            }
        }
        // A camera denial calls onCameraNeverAskAgain only when the rationale check is false.
        // Otherwise the denial is ignored.
        31 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                checkScanPermission()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *cameraPermission)) {
                requestCameraPermission()
            }
        }
    }
}
