/*
 * Handles IMContactListActivity permission results for codes 10 and 11. Each code has a deferred
 * callback in its own file-level variable, which runs when the result is granted. The variable is
 * then cleared whatever the outcome.
 */
package com.jalvifen.zenvafen3.ui

import permissions.dispatcher.PermissionUtils

private val cameraRecordStoragePermissions: Array<String> = arrayOf("android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
private val recordStoragePermissions: Array<String> = arrayOf("android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")

// Deferred actions run once the matching permissions have been granted
private var pendingCameraCallback: Runnable? = null

/**
 * Kept apart from pendingCameraCallback so that pending code 10 and code 11 requests do not
 * overwrite each other.
 */
private var pendingStorageCallback: Runnable? = null

/**
 * When a request is denied, it is retried only if shouldShowRationale is false for that code's
 * array. When it is true, nothing runs, but the callback is still dropped.
 */
fun IMContactListActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        10 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                pendingCameraCallback?.run()
            } else {
                val showsRationale = PermissionUtils.shouldShowRequestPermissionRationale(this, *cameraRecordStoragePermissions)
                if (!showsRationale) {
                    requestCameraPermissions()
                }
            }
            pendingCameraCallback = null
        }
        11 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                pendingStorageCallback?.run()
            } else {
                val showsRationale = PermissionUtils.shouldShowRequestPermissionRationale(this, *recordStoragePermissions)
                if (!showsRationale) {
                    requestAudioPermissions()
                }
            }
            pendingStorageCallback = null
        }
    }
}
