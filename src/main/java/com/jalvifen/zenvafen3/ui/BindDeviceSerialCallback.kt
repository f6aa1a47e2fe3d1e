/*
 * Callback that binds the stored serial number through the activity, if the activity still exists
 * when permission is granted.
 */
package com.jalvifen.zenvafen3.ui

import java.lang.ref.WeakReference

internal class BindDeviceSerialCallback(target: BindDeviceActivity, private val serialNumber: String) : Runnable {
    private val activityRef = WeakReference(target)
    public override fun run() {
        activityRef.get()?.bindDevice(serialNumber) ?: return
    }
}
