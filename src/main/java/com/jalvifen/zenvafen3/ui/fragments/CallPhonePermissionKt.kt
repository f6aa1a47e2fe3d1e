/*
 * Asks for the phone-call permission for a tips fragment and dials when it is available. The
 * pending dial is kept in one shared top-level callback, which the result handler runs and then
 * clears.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.Manifest
import permissions.dispatcher.PermissionUtils
private val callPhonePermissions = arrayOf(Manifest.permission.CALL_PHONE)

private var pendingCallPhoneCallback: Runnable? = null

fun BaseTipsFragment.requestCallPhone(telNo: String) {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *callPhonePermissions)) {
        dialNumber(telNo)
    } else {
        pendingCallPhoneCallback = CallPhoneTipsCallback(this, telNo)
        requestPermissions(callPhonePermissions, 0)
    }
}

fun BaseTipsFragment.onCallPhonePermissionResult(
    requestCode: Int,
    grantResults: IntArray,
) {
    if (requestCode == 0) {
        if (PermissionUtils.verifyPermissions(*grantResults)) {
            pendingCallPhoneCallback?.run()
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *callPhonePermissions)) {
            onCallPhoneNeverAskAgain()
        } else {
            onCallPhoneDenied()
        }

        // The callback is cleared after every request code 0 result, so it runs at most once.
        pendingCallPhoneCallback = null
    }
}
