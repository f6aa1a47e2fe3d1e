/*
 * Result of MainActivity.switchDeviceTask: the user's bindings, reloaded. They are stored, and the
 * watch to show becomes the current binding: the one with the wanted serial when it is usable
 * (enabled or main), else (on a forced switch, or with no wanted serial) the first usable one.
 * switchDevTask then gets 0 (switched), 1 (no usable watch left) or -1 (request failed, retry).
 */
package com.jalvifen.zenvafen3.ui

import com.lorrerel.qutts.ApiCall
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device_Bind

internal class SwitchDeviceListCallback(
    private val serialNumber: String,
    private val isForceSwitchDev: Boolean,
    private val switchDevTask: (Int) -> Unit,
    private val activity: MainActivity
) : ZenvafenApi.ResultCallback<List<Device_Bind>>() {

    override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<List<Device_Bind>>?) {
        activity.dismissLoading()
        if (!isValidResponse(response)) {
            switchDevTask(-1)
            return
        }
        val binds = response!!.data!!
        binds.forEach { it.Dev?.refreshUpdateTime() }
        AppConfig.put(AppConfig.ConfigKey.deviceBinds, binds)
        val usable = binds.filter { it.IsEnable || it.IsMain }
        val target = usable.firstOrNull { it.Serialnumber == serialNumber }
            ?: if (isForceSwitchDev || serialNumber.isEmpty()) usable.firstOrNull() else null
        if (target == null) {
            if (usable.isEmpty()) AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, null)
            switchDevTask(1)
            return
        }
        AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, target)
        switchDevTask(0)
    }

    override fun handleFailure(call: ApiCall?, error: Throwable?) {
        super.handleFailure(call, error)
        activity.runOnUiThread {
            activity.dismissLoading()
            switchDevTask(-1)
        }
    }
}
