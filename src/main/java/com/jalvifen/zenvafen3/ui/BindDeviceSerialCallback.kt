/*
 * Callback that binds the stored serial number through the activity, if the activity still exists
 * when permission is granted.
 */
package com.jalvifen.zenvafen3.ui

import h5.PermissionResultCallback
import java.lang.ref.WeakReference

internal class BindDeviceSerialCallback(target: BindDeviceActivity, private val serialNumber: String) : PermissionResultCallback {
    private val activityRef = WeakReference(target)
    public override fun onGranted() {
        activityRef.get()?.bindDevice(serialNumber) ?: return
    }
}
