/*
 * Asks for the phone-call permission for a tips fragment and dials when it is available. The
 * pending dial is kept in one shared top-level callback, which the result handler runs and then
 * clears.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.Manifest
import h5.a_2
import h5.c_2

private val callPhonePermissions = arrayOf(Manifest.permission.CALL_PHONE)

private var pendingCallPhoneCallback: a_2? = null

fun BaseTipsFragment.requestCallPhone(telNo: String) {
    if (c_2.b(requireActivity(), *callPhonePermissions)) {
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
        if (c_2.f(*grantResults)) {
            pendingCallPhoneCallback?.a()
        } else if (!c_2.e(this, *callPhonePermissions)) {
            onCallPhoneNeverAskAgain()
        } else {
            onCallPhoneDenied()
        }

        // The callback is cleared after every request code 0 result, so it runs at most once.
        pendingCallPhoneCallback = null
    }
}
