/*
 * Gates MainActivity features behind runtime permissions: phone calls, the offline flow, device
 * status checks, history sync, voice calls and BLE scan handling. Each request function runs the
 * feature at once if every permission in its array is held. Otherwise it calls
 * ActivityCompat.requestPermissions with a code from 20 to 26, and onRequestPermissionsResult
 * routes that code to the same feature or to a denied follow-up. The phone call path alone parks
 * its number in a file-level callback until code 20 returns.
 */
package com.jalvifen.zenvafen3.ui

import androidx.core.app.ActivityCompat
import permissions.dispatcher.PermissionUtils
private val callPhonePermissions: Array<String> = arrayOf("android.permission.CALL_PHONE")
/**
 * The camera/audio/storage sets come in two variants: one with BLUETOOTH, and one with
 * BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Each variant has its own request code, 21/22 for camera
 * and 25/26 for audio.
 */
private val cameraRecordStorageBluetoothPermissions: Array<String> = arrayOf("android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.BLUETOOTH")
private val cameraRecordStorageBluetoothScanPermissions: Array<String> = arrayOf("android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")
private val phoneStatePermissions: Array<String> = arrayOf("android.permission.READ_PHONE_STATE")
private val storagePermissions: Array<String> = arrayOf("android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE")
private val recordAudioStorageBluetoothPermissions: Array<String> = arrayOf("android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.BLUETOOTH")
private val recordAudioStorageBluetoothScanPermissions: Array<String> = arrayOf("android.permission.RECORD_AUDIO", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")

// Deferred phone call run once the call permission has been granted
private var pendingCallback: Runnable? = null

/**
 * With CALL_PHONE held, the call is placed immediately. Otherwise telNo waits in a
 * MainCallCallback until code 20 returns, and a newer call before then replaces it.
 */
fun MainActivity.callPhoneWithPermissionCheck(telNo: String) {
    if (PermissionUtils.hasSelfPermissions(this, *callPhonePermissions)) {
        this.callPhone(telNo)
    } else {
        pendingCallback = MainCallCallback(this, telNo)
        ActivityCompat.requestPermissions(this, callPhonePermissions, 20)
    }
}

/**
 * Codes 20 to 26 must match the codes passed to ActivityCompat.requestPermissions below. Most
 * denied branches act only when shouldShowRationale is false and do nothing when it is true.
 */
fun MainActivity.onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) {
    when (requestCode) {
        20 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                pendingCallback?.run()
            } else {
                val showsRationale = PermissionUtils.shouldShowRequestPermissionRationale(this, *callPhonePermissions)
                if (!showsRationale) {
                    requestCallPhonePermission()
                }
            }
            // Reset after every code 20 result, granted or not, so a stored number is dialled at
            // most once.
            pendingCallback = null
        }
        21 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                onCallPermissionsGranted()
            } else {
                // shouldShowRationale receives the whole five-entry array that code 21 requested,
                // not only the permissions that were denied.
                val showsRationale = PermissionUtils.shouldShowRequestPermissionRationale(this, *cameraRecordStorageBluetoothPermissions)
                if (!showsRationale) {
                    requestCameraPermissions()
                }
            }
        }
        22 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                onCallPermissionsGrantedS()
            } else {
                val showsRationale = PermissionUtils.shouldShowRequestPermissionRationale(this, *cameraRecordStorageBluetoothScanPermissions)
                if (!showsRationale) {
                    requestCameraPermissionsS()
                }
            }
        }
        // Codes 23 and 24 run a follow-up in both denied cases. The other codes do nothing when
        // shouldShowRationale is true.
        23 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                checkDeviceOnline()
            } else {
                val showsRationale = PermissionUtils.shouldShowRequestPermissionRationale(this, *phoneStatePermissions)
                if (!showsRationale) {
                    checkDeviceOnline()
                } else {
                    checkDeviceOnline()
                }
            }
        }
        24 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                syncHistory()
            } else {
                val showsRationale = PermissionUtils.shouldShowRequestPermissionRationale(this, *storagePermissions)
                if (!showsRationale) {
                    onStoragePermissionDenied()
                } else {
                    stopHistorySync()
                }
            }
        }
        25 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                startVoipCall()
            } else {
                val showsRationale = PermissionUtils.shouldShowRequestPermissionRationale(this, *recordAudioStorageBluetoothPermissions)
                if (!showsRationale) {
                    requestAudioPermissions()
                }
            }
        }
        26 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                onCallPermissionsGrantedS()
            } else {
                val showsRationale = PermissionUtils.shouldShowRequestPermissionRationale(this, *recordAudioStorageBluetoothScanPermissions)
                if (!showsRationale) {
                    requestAudioPermissionsS()
                }
            }
        }
    }
}

/**
 * This function and requestBluetoothScanPermission both lead to the offline flow, through
 * showOfflineDialog or showOfflineCheck. They differ only in which Bluetooth permission set they
 * require.
 */
fun MainActivity.requestBluetoothPermission() {
    if (PermissionUtils.hasSelfPermissions(this, *cameraRecordStorageBluetoothPermissions)) {
        onCallPermissionsGranted()
    } else {
        ActivityCompat.requestPermissions(this, cameraRecordStorageBluetoothPermissions, 21)
    }
}

fun MainActivity.requestBluetoothScanPermission() {
    if (PermissionUtils.hasSelfPermissions(this, *cameraRecordStorageBluetoothScanPermissions)) {
        onCallPermissionsGrantedS()
    } else {
        ActivityCompat.requestPermissions(this, cameraRecordStorageBluetoothScanPermissions, 22)
    }
}

fun MainActivity.requestPhoneStatePermission() {
    if (PermissionUtils.hasSelfPermissions(this, *phoneStatePermissions)) {
        checkDeviceOnline()
    } else {
        ActivityCompat.requestPermissions(this, phoneStatePermissions, 23)
    }
}

/**
 * With storage held, syncHistory runs now. Otherwise it runs from the code 24 branch once the
 * permission is granted.
 */
fun MainActivity.syncHistoryWithPermissionCheck() {
    if (PermissionUtils.hasSelfPermissions(this, *storagePermissions)) {
        syncHistory()
    } else {
        ActivityCompat.requestPermissions(this, storagePermissions, 24)
    }
}

/**
 * This function and requestRecordAudioBluetoothScanPermission require the two Bluetooth variants
 * of the audio set. Their granted actions are startVoipCall and cancelBleScan.
 */
fun MainActivity.requestRecordAudioStoragePermission() {
    if (PermissionUtils.hasSelfPermissions(this, *recordAudioStorageBluetoothPermissions)) {
        startVoipCall()
    } else {
        ActivityCompat.requestPermissions(this, recordAudioStorageBluetoothPermissions, 25)
    }
}

fun MainActivity.requestRecordAudioBluetoothScanPermission() {
    if (PermissionUtils.hasSelfPermissions(this, *recordAudioStorageBluetoothScanPermissions)) {
        onCallPermissionsGrantedS()
    } else {
        ActivityCompat.requestPermissions(this, recordAudioStorageBluetoothScanPermissions, 26)
    }
}
