/*
 * Asks for fine and coarse location permission from a MainFragment, starting location updates at
 * once when PermissionUtils.hasSelfPermissions accepts both, and routes the later result to starting updates,
 * onLocationNeverAskAgain or resetLocationFlags.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.Manifest
import permissions.dispatcher.PermissionUtils
private const val REQUEST_PERMISSIONS = 27

private val LOCATION_PERMISSIONS = arrayOf(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION
)

fun MainFragment.requestLocationPermission() {
    val activity = requireActivity()
    if (PermissionUtils.hasSelfPermissions(activity, *LOCATION_PERMISSIONS)) {
        startLocationUpdates()
    } else {
        requestPermissions(LOCATION_PERMISSIONS, REQUEST_PERMISSIONS)
    }
}

fun MainFragment.handleLocationPermissionResult(
    requestCode: Int,
    grantResults: IntArray
) {
    // Only results for request code 27 are handled here.
    if (requestCode != REQUEST_PERMISSIONS) return

    if (PermissionUtils.verifyPermissions(*grantResults)) {
        startLocationUpdates()
    } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *LOCATION_PERMISSIONS)) {
        onLocationNeverAskAgain()
    } else {
        resetLocationFlags()
    }
}
