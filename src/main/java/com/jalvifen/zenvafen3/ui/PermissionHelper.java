/*
 * Checks whether the activity already holds one of two permission sets, then either continues the
 * activity's flow at once or asks the system and routes the answer back by request code. Code 18
 * covers audio and external storage and ends in dismiss(). Code 19 covers camera and audio and
 * leads to requestOverlayAndWriteSettings(), or to exitWithoutResult() on denial. The activity
 * must pass its own permission callback on to onRequestPermissionsResult, or the flow stops there.
 */
package com.jalvifen.zenvafen3.ui;

import android.Manifest;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

/**
 * Requests the runtime permissions needed by LunchModeStartActivityForResultCompatibleActivity
 * and forwards the results back to it.
 */

final class PermissionHelper {
    /**
     * Requested under code 18; all three must be granted before dismiss() runs.
     */
    private final static String[] audioPermissions = new String[] {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Requested under code 19; both must be granted before the overlay and write-settings step.
     */
    private final static String[] cameraAudioPermissions = new String[] {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
    };

    static void requestAudioPermission(@NonNull LunchModeStartActivityForResultCompatibleActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, audioPermissions)) {
            activity.dismiss();
        } else {
            ActivityCompat.requestPermissions(activity, audioPermissions, 18);
        }
    }

    static void requestCameraAudioPermission(@NonNull LunchModeStartActivityForResultCompatibleActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, cameraAudioPermissions)) {
            activity.requestOverlayAndWriteSettings();
        } else {
            ActivityCompat.requestPermissions(activity, cameraAudioPermissions, 19);
        }
    }

    /**
     * A result counts as granted only when every entry in grantResults is granted; the permission
     * names are not looked at. Request codes other than 18 and 19 are ignored.
     */
    static void onRequestPermissionsResult(@NonNull LunchModeStartActivityForResultCompatibleActivity activity, final int requestCode,
                                                    final int[] grantResults) {
        switch (requestCode) {
            case 18:
                // A denial under code 18 does nothing, so the activity stays as it is.
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.dismiss();
                }
                break;
            case 19:
                if (PermissionUtils.verifyPermissions(grantResults)) {
                    activity.requestOverlayAndWriteSettings();
                } else {
                    activity.exitWithoutResult();
                }
                break;
        }
    }
}
