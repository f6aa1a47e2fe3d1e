/*
 * Runs when the lock-success dialog closes. It marks the bound device as locked in its config,
 * persists the binding list, and also flags the current binding when its serial number matches
 * before persisting it. Finally it asks the activity to check for the next locked watch.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import kotlin.jvm.internal.Ref

internal class DeviceLockDialogCallback(
    private val bindRef: Ref.ObjectRef<Device_Bind>,
    private val activity: BaseActivity,
    private val serialNumber: String,
    private val lockTime: Long
) : ZenvafenStyleDialog.DialogCallback() {
    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
        super.onCloseClick(dialog)
        // bindRef must hold a binding, since a null element throws here; a missing device config
        // only skips the flag.
        val cfg = bindRef.element!!.Dev.SHX520Device_Config
        cfg?.IsDeviceLock = true
        AppConfig.persist(AppConfig.ConfigKey.deviceBinds)

        val current = AppConfig.getCurrentDeviceBind() ?: run {
            activity.checkIfShowNextLockedScreenWatch(-1, serialNumber, lockTime)
            return
        }
        if (current.Serialnumber == serialNumber) {
            current.Dev.SHX520Device_Config?.IsDeviceLock = true
        }
        AppConfig.persist(AppConfig.ConfigKey.currentDeviceBind)
        activity.checkIfShowNextLockedScreenWatch(-1, serialNumber, lockTime)
    }
}
