/*
 * Handles a device dialog: both the right button and the close control reset the device's stored
 * name and extended info, save the result and broadcast the change. Dismissing the dialog calls
 * updateTabState(true) on the activity.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import com.jalvifen.zenvafen3.business.DeviceBindUsersScheduler
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

internal class DeviceUnbindDialogCallback(
    private val activity: SettingsActivity,
    private val bind: Device_Bind
) : ZenvafenStyleDialog.DialogCallback() {
    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
        // Closing counts as confirming, so the same reset runs either way.
        onRightClick(dialog)
    }

    override fun onDismiss(dialog: ZenvafenStyleDialog) {
        super.onDismiss(dialog)
        activity.updateTabState(true)
    }

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)
        DeviceBindUsersScheduler.updateDeviceImContact(bind.Serialnumber, bind.Serialnumber, "")
        // Fall back to the serial number as the device name and drop the extended info
        bind.dev?.DeviceName = bind.Serialnumber
        bind.Dev_extend = null
        AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, bind)
        // The saved list gets the same reset for the entry whose serial number matches. If no
        // entry matches, the list is saved back unchanged, and if no list is stored this step is
        // skipped.
        AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)?.also { binds ->
            binds.firstOrNull { it.Serialnumber == bind.Serialnumber }?.also { deviceBind ->
                deviceBind.Dev?.DeviceName = bind.Serialnumber
                deviceBind.Dev_extend = null
            }
            AppConfig.put(AppConfig.ConfigKey.deviceBinds, binds)
        }
        // The broadcast carries an empty child info value and the device's serial number.
        activity.sendBroadcast(Intent(BaseActivity.action()).also {
            it.putExtra(EditChildInfoActivity.childInfoKey, "")
            it.putExtra(EditChildInfoActivity.serialNumberKey, bind.Serialnumber)
        })
    }

}
