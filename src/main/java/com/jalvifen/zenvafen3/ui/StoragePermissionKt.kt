/*
 * Storage permissions guard two actions on an IMShowImageActivity: saveImage, reached through
 * openImageFile, and shareImage, reached through openImageFileAlternate. If the check passes, the
 * action runs at once. If it fails, the action is kept in a file-level callback and a runtime
 * request goes out with code 12 or 13. handleStorageResult later runs the kept callback only when
 * the grant check passes, and it clears the slot either way.
 */
package com.jalvifen.zenvafen3.ui

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils
import java.io.File

private val storagePermissions = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)

private val storagePermissionsAlt = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)

/**
 * There is one slot per request code, shared across all activity instances. A second request made
 * before the first result arrives overwrites the earlier callback.
 */
private var pendingReadAction: Runnable? = null
private var pendingWriteAction: Runnable? = null

internal fun IMShowImageActivity.openImageFile(file: File) {
    val permissions = storagePermissions
    if (PermissionUtils.hasSelfPermissions(this, *permissions)) {
        saveImage(file)
    } else {
        pendingReadAction = OpenFileCallback(this, file)
        ActivityCompat.requestPermissions(this, permissions, 12)
    }
}

internal fun IMShowImageActivity.openImageFileAlternate(file: File) {
    val permissions = storagePermissionsAlt
    if (PermissionUtils.hasSelfPermissions(this, *permissions)) {
        shareImage(file)
    } else {
        pendingWriteAction = OpenImageCallback(this, file)
        ActivityCompat.requestPermissions(this, permissions, 13)
    }
}

/**
 * Request codes other than 12 and 13 fall through the when untouched.
 */
internal fun IMShowImageActivity.handleStorageResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        12 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                pendingReadAction?.run()
            }
            pendingReadAction = null
        }
        13 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                pendingWriteAction?.run()
            }
            pendingWriteAction = null
        }
    }
}
