/*
 * Requests storage, or storage plus camera, for IMChatActivity. It runs openStorageFeature or
 * openStorageCameraFeature at once if the permissions are already held, or from
 * onRequestPermissionsResult when code 7 or 8 comes back granted. A denied result shows the
 * matching denied message only when shouldShowRationale is false for the requested array;
 * otherwise nothing follows.
 */
package com.jalvifen.zenvafen3.ui

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private val storagePermissions: Array<String> = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
private val storageCameraPermissions: Array<String> = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.CAMERA")

/**
 * Codes 7 and 8 must stay equal to those used in requestStoragePermission and
 * requestStorageCameraPermission.
 */
fun IMChatActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        7 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                openStorageFeature()
            } else {
                val showsRationale = PermissionUtils.shouldShowRequestPermissionRationale(this, *storagePermissions)
                if (!showsRationale) {
                    showStorageDenied()
                }
            }
        }
        8 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                openStorageCameraFeature()
            } else {
                val showsRationale = PermissionUtils.shouldShowRequestPermissionRationale(this, *storageCameraPermissions)
                if (!showsRationale) {
                    showStorageCameraDenied()
                }
            }
        }
    }
}

fun IMChatActivity.requestStoragePermission() {
    if (PermissionUtils.hasSelfPermissions(this, *storagePermissions)) {
        openStorageFeature()
    } else {
        ActivityCompat.requestPermissions(this, storagePermissions, 7)
    }
}

fun IMChatActivity.requestStorageCameraPermission() {
    if (PermissionUtils.hasSelfPermissions(this, *storageCameraPermissions)) {
        openStorageCameraFeature()
    } else {
        ActivityCompat.requestPermissions(this, storageCameraPermissions, 8)
    }
}
