/*
 * Storage permission gates the image picker in IMChatBackgroundSettingsActivity. If the check
 * passes, the picker opens at once. Otherwise a request goes out with code 9, and the result
 * reopens the picker on grant.
 */
package com.jalvifen.zenvafen3.ui

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private val storagePermissions = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE
)

internal fun IMChatBackgroundSettingsActivity.requestStoragePermission() {
    val permissions = storagePermissions
    if (PermissionUtils.hasSelfPermissions(this, *permissions)) {
        openImagePicker()
    } else {
        ActivityCompat.requestPermissions(this, permissions, 9)
    }
}

internal fun IMChatBackgroundSettingsActivity.handlePermissionResult(requestCode: Int, grantResults: IntArray) {
    // A denial for code 9 is silently ignored, with no rationale or never-ask handling.
    if (requestCode != 9) return
    if (PermissionUtils.verifyPermissions(*grantResults)) {
        openImagePicker()
    }
}
