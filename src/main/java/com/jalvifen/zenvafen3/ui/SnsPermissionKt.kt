/*
 * Storage permission gates the image picker in EditSNSActivity, using request code 2. A grant
 * opens the picker. A denial calls onStorageNeverAskAgain only when the rationale check for the
 * same array is false.
 */
package com.jalvifen.zenvafen3.ui

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private val storagePermissions = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE
)

internal fun EditSNSActivity.openImagePickerWithPermissionCheck() {
    val permissions = storagePermissions
    if (PermissionUtils.hasSelfPermissions(this, *permissions)) {
        openImagePicker()
    } else {
        ActivityCompat.requestPermissions(this, permissions, 2)
    }
}

internal fun EditSNSActivity.handlePermissionResult(requestCode: Int, grantResults: IntArray) {
    if (requestCode != 2) return
    if (PermissionUtils.verifyPermissions(*grantResults)) {
        openImagePicker()
    } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *storagePermissions)) {
        requestStoragePermission()
    }
}
