/*
 * Storage permission gates the image picker in SNSDashBoardActivity, using request code 29. A
 * grant opens the picker. A denial calls onStorageNeverAskAgain only when the rationale check for
 * the same array is false.
 */
package com.jalvifen.zenvafen3.ui

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private val storagePermissions = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE
)

internal fun SNSDashBoardActivity.openImagePickerWithPermissionCheck() {
    val permissions = storagePermissions
    if (PermissionUtils.hasSelfPermissions(this, *permissions)) {
        openImagePicker()
    } else {
        ActivityCompat.requestPermissions(this, permissions, 29)
    }
}

internal fun SNSDashBoardActivity.handlePermissionResult(requestCode: Int, grantResults: IntArray) {
    if (requestCode != 29) return
    if (PermissionUtils.verifyPermissions(*grantResults)) {
        openImagePicker()
    } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *storagePermissions)) {
        requestStoragePermission()
    }
}
