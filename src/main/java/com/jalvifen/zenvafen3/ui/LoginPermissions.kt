/*
 * Routes LoginActivity's runtime permission requests for camera, phone state, audio and storage.
 * Each request function runs its follow-up at once when the permissions are already held.
 * Otherwise it asks the system with a fixed request code, and onRequestPermissionsResult matches
 * that code to choose a granted or a denied follow-up. Only the phone state path keeps a deferred
 * callback. That callback lives in a file-level variable shared by every LoginActivity instance,
 * is set before the request and is cleared when code 15 returns.
 */
package com.jalvifen.zenvafen3.ui

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils
private val cameraPermissions: Array<String> = arrayOf("android.permission.CAMERA")
private val phoneStatePermissions: Array<String> = arrayOf("android.permission.READ_PHONE_STATE")
private val recordAudioPermissions: Array<String> = arrayOf("android.permission.RECORD_AUDIO")
private val storagePermissions: Array<String> = arrayOf("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")

// Deferred action run once the phone state permission has been granted
private var pendingCallback: Runnable? = null

/**
 * If the camera permission is already held, the prompt is skipped and openPermissionSettings runs,
 * the same action a granted code 14 result takes.
 */
fun LoginActivity.requestCameraPermission() {
    if (PermissionUtils.hasSelfPermissions(this, *cameraPermissions)) {
        openPermissionSettings()
    } else {
        ActivityCompat.requestPermissions(this, cameraPermissions, 14)
    }
}

/**
 * Each branch must use the code passed by the matching request call. A code with no branch falls
 * through the when and nothing runs.
 */
fun LoginActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        14 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                openPermissionSettings()
                return
            }
            // A denied result is split on shouldShowRationale for the array that was requested, so
            // each denied outcome has its own follow-up.
            val showsRationale = PermissionUtils.shouldShowRequestPermissionRationale(this, *cameraPermissions)
            if (showsRationale) {
                showPermissionRationale()
            } else {
                requestPermissionsAgain()
            }
        }
        15 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                pendingCallback?.run()
            } else {
                val showsRationale = PermissionUtils.shouldShowRequestPermissionRationale(this, *phoneStatePermissions)
                if (!showsRationale) {
                    requestPhoneStatePermission()
                } else {
                    onLoginPressed()
                }
            }
            // Cleared on both outcomes, so a later code 15 result cannot rerun an old login
            // action.
            pendingCallback = null
        }
        16 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                onLoginAutoStart()
            } else {
                val showsRationale = PermissionUtils.shouldShowRequestPermissionRationale(this, *recordAudioPermissions)
                if (!showsRationale) {
                    startLogin()
                } else {
                    loginNow()
                }
            }
        }
        17 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                openSettingsPage()
                return
            }

            val showsRationale = PermissionUtils.shouldShowRequestPermissionRationale(this, *storagePermissions)
            if (!showsRationale) {
                requestStoragePermissions()
            } else {
                disableLoginButton()
            }
        }
    }
}

fun LoginActivity.requestPhoneStatePermission(rememberMe: Boolean) {
    if (PermissionUtils.hasSelfPermissions(this, *phoneStatePermissions)) {
        setPhoneMode(rememberMe)
    } else {
        // Stored before the request so a granted code 15 can finish with the same rememberMe
        // value. A second call before the result replaces the earlier callback.
        pendingCallback = LoginPermissionCallback(this, rememberMe)

        ActivityCompat.requestPermissions(this, phoneStatePermissions, 15)
    }
}

fun LoginActivity.requestRecordAudioPermission() {
    if (PermissionUtils.hasSelfPermissions(this, *recordAudioPermissions)) {
        onLoginAutoStart()
    } else {
        ActivityCompat.requestPermissions(this, recordAudioPermissions, 16)
    }
}

fun LoginActivity.requestStoragePermission() {
    if (PermissionUtils.hasSelfPermissions(this, *storagePermissions)) {
        openSettingsPage()
    } else {
        ActivityCompat.requestPermissions(this, storagePermissions, 17)
    }
}
