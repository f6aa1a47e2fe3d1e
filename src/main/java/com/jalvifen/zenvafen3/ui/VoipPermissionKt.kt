/*
 * VoipConverseActivity gets four permission gates for calls, plus one for phone state. Each gate
 * either runs its follow-on step straight away or sends a request with its own code from 33 to 37.
 * No callback is stored, so handlePermissionResult re-dispatches by code to the same follow-on
 * step on grant. On denial it branches on the rationale check. The video and voice sets each come
 * in two forms: one with the older BLUETOOTH permission, and one with BLUETOOTH_SCAN and
 * BLUETOOTH_CONNECT, which are runtime permissions from Android 12 onward.
 */
package com.jalvifen.zenvafen3.ui

import android.Manifest
import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils

private val voipPermissions = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.RECORD_AUDIO,
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.BLUETOOTH
)

/**
 * This matches voipPermissions except that it uses the Android 12 Bluetooth pair in place of
 * BLUETOOTH.
 */
private val voipBluetoothPermissions = arrayOf(
    Manifest.permission.CAMERA,
    Manifest.permission.RECORD_AUDIO,
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.BLUETOOTH_SCAN,
    Manifest.permission.BLUETOOTH_CONNECT
)

private val audioPermissions = arrayOf(
    Manifest.permission.RECORD_AUDIO,
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.BLUETOOTH
)

/**
 * This matches audioPermissions except that it uses the Android 12 Bluetooth pair in place of
 * BLUETOOTH.
 */
private val audioBluetoothPermissions = arrayOf(
    Manifest.permission.RECORD_AUDIO,
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.BLUETOOTH_SCAN,
    Manifest.permission.BLUETOOTH_CONNECT
)

private val phoneStatePermission = arrayOf(Manifest.permission.READ_PHONE_STATE)

internal fun VoipConverseActivity.requestVoipCallPermissions() {
    val permissions = voipPermissions
    if (PermissionUtils.hasSelfPermissions(this, *permissions)) {
        startRinging()
    } else {
        ActivityCompat.requestPermissions(this, permissions, 33)
    }
}

internal fun VoipConverseActivity.requestVoipBluetoothPermissions() {
    val permissions = voipBluetoothPermissions
    if (PermissionUtils.hasSelfPermissions(this, *permissions)) {
        requestRingPermission()
    } else {
        ActivityCompat.requestPermissions(this, permissions, 34)
    }
}

internal fun VoipConverseActivity.requestAudioPermissions() {
    val permissions = audioPermissions
    if (PermissionUtils.hasSelfPermissions(this, *permissions)) {
        startRingingLegacy()
    } else {
        ActivityCompat.requestPermissions(this, permissions, 35)
    }
}

internal fun VoipConverseActivity.requestAudioBluetoothPermissions() {
    val permissions = audioBluetoothPermissions
    if (PermissionUtils.hasSelfPermissions(this, *permissions)) {
        requestRingPermissionV31()
    } else {
        ActivityCompat.requestPermissions(this, permissions, 36)
    }
}

/**
 * Every code has three outcomes. On grant, it repeats the step the request was guarding. If the
 * rationale check on the same array is false, it calls a request…/onRetryCall method. Otherwise it
 * calls a finish…/onPermissionRetry method. For example, code 35 denied with rationale true leads
 * to finishIfPermissionDeniedBase. The array passed to shouldShowRationale must stay the one sent
 * with that code.
 */
internal fun VoipConverseActivity.handlePermissionResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        33 -> {
            when {
                PermissionUtils.verifyPermissions(*grantResults) -> startRinging()
                !PermissionUtils.shouldShowRequestPermissionRationale(this, *voipPermissions) -> onNeverAskAgainVideoCallPermissions()
                else -> finishIfPermissionDenied()
            }
        }
        34 -> {
            when {
                PermissionUtils.verifyPermissions(*grantResults) -> requestRingPermission()
                !PermissionUtils.shouldShowRequestPermissionRationale(this, *voipBluetoothPermissions) -> onNeverAskAgainVideoCallPermissionsV31()
                else -> finishIfPermissionDeniedV31()
            }
        }
        35 -> {
            when {
                PermissionUtils.verifyPermissions(*grantResults) -> startRingingLegacy()
                !PermissionUtils.shouldShowRequestPermissionRationale(this, *audioPermissions) -> onNeverAskAgainVoiceCallPermissions()
                else -> finishIfPermissionDeniedBase()
            }
        }
        36 -> {
            when {
                PermissionUtils.verifyPermissions(*grantResults) -> requestRingPermissionV31()
                !PermissionUtils.shouldShowRequestPermissionRationale(this, *audioBluetoothPermissions) -> onNeverAskAgainVoiceCallPermissionsV31()
                else -> finishIfPermissionDeniedApi31()
            }
        }
        37 -> {
            when {
                PermissionUtils.verifyPermissions(*grantResults) -> restartCallFlow()
                !PermissionUtils.shouldShowRequestPermissionRationale(this, *phoneStatePermission) -> onRetryCall()
                else -> onPermissionRetry()
            }
        }
    }
}

/**
 * Code 37 pairs with the phoneStatePermission branch above. If this code changes, the branch must
 * change with it.
 */
internal fun VoipConverseActivity.requestPhoneStatePermission() {
    val permissions = phoneStatePermission
    if (PermissionUtils.hasSelfPermissions(this, *permissions)) {
        restartCallFlow()
    } else {
        ActivityCompat.requestPermissions(this, permissions, 37)
    }
}
