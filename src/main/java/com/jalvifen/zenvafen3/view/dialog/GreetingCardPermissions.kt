/*
 * Storage-permission flow for GreetingCardDialog. requestStoragePermissions prepares the video at
 * once if PermissionUtils.hasSelfPermissions reports the permissions held. Otherwise it stores a pending callback and requests
 * them with code 6.
 */
package com.jalvifen.zenvafen3.view.dialog

import android.Manifest
import android.net.Uri
import permissions.dispatcher.GrantableRequest
import permissions.dispatcher.PermissionUtils

/**
 * A single file-level slot, so a second request made before the result replaces the first
 * callback.
 */
private var pendingPermissionCallback: GrantableRequest? = null
private val storagePermissions = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
)

fun GreetingCardDialog.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    if (requestCode != 6) {
        return
    }
    if (PermissionUtils.verifyPermissions(*grantResults)) {
        pendingPermissionCallback?.grant()
    }
    // Cleared whatever the result, so a later result cannot run a stale callback.
    pendingPermissionCallback = null
}

fun GreetingCardDialog.requestStoragePermissions(videoUri: Uri, audioUri: Uri) {
    val activity = requireActivity()
    if (PermissionUtils.hasSelfPermissions(activity, *storagePermissions)) {
        prepareVideo(videoUri, audioUri)
    } else {
        pendingPermissionCallback = PermissionResultCallback(this, videoUri, audioUri)
        requestPermissions(
            storagePermissions,
            6,
        )
    }
}
