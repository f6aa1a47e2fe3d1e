/*
 * Permission gates for changing the user's head image. Each request function either goes straight
 * to the album, the default-head dialog or camera capture, or asks for its permission set under
 * request code 3, 4 or 5. handlePermissionResult maps that code back to the same action once the
 * permissions are granted.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.Manifest
import permissions.dispatcher.PermissionUtils
private val albumPermissions = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)

private val galleryPermissions = arrayOf(
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
)

private val cameraPermissions = arrayOf(
    Manifest.permission.WRITE_EXTERNAL_STORAGE,
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.CAMERA
)

fun EditUserHeadFragment.handlePermissionResult(
    requestCode: Int,
    grantResults: IntArray,
) {
    // These codes must match the request functions below: 3 is album, 4 is the default-head dialog
    // and 5 is camera; any other code is ignored.
    when (requestCode) {
        3 -> {
            // If PermissionUtils.verifyPermissions fails and shouldShowRequestPermissionRationale returns true, nothing further happens for that code.
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                openAlbum()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *albumPermissions)) {
                requestMediaPermissionsAgain()
            }
        }

        4 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                showMyDefaultHeadIcon()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *galleryPermissions)) {
                requestMediaPermissionsAgain()
            }
        }

        5 -> {
            if (PermissionUtils.verifyPermissions(*grantResults)) {
                openCameraCapture()
            } else if (!PermissionUtils.shouldShowRequestPermissionRationale(this, *cameraPermissions)) {
                requestMediaPermissions()
            }
        }
    }
}

fun EditUserHeadFragment.requestAlbumPermission() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *albumPermissions)) {
        openAlbum()
    } else {
        requestPermissions(
            albumPermissions,
            3
        )
    }
}

fun EditUserHeadFragment.requestGalleryPermission() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *galleryPermissions)) {
        showMyDefaultHeadIcon()
    } else {
        requestPermissions(
            galleryPermissions,
            4
        )
    }
}

/**
 * Camera capture needs the camera permission as well as the two storage permissions.
 */
fun EditUserHeadFragment.requestCameraPermission() {
    if (PermissionUtils.hasSelfPermissions(requireActivity(), *cameraPermissions)) {
        openCameraCapture()
    } else {
        requestPermissions(
            cameraPermissions,
            5
        )
    }
}
