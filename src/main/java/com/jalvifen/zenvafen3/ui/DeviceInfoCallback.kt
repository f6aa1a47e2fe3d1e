/*
 * Reply with one watch's device record (MainActivity.refreshCurrentDeviceInfo). The record replaces
 * Dev in the stored current binding and in the stored binding list, for every entry of that serial.
 */
package com.jalvifen.zenvafen3.ui

import com.lorrerel.qutts.ApiCall
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device
import com.jalvifen.zenvafen3.entity.Device_Bind

internal class DeviceInfoCallback(private val serialNumber: String) : ZenvafenApi.ResultCallback<Device?>() {

    override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<Device?>?) {
        if (!isValidResponse(response)) return
        val dev = response!!.data!!
        dev.refreshUpdateTime()
        AppConfig.getCurrentDeviceBind()?.takeIf { it.Serialnumber == serialNumber }?.let {
            it.Dev = dev
            AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, it)
        }
        AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)?.let { binds ->
            binds.filter { it.Serialnumber == serialNumber }.forEach { it.Dev = dev }
            AppConfig.put(AppConfig.ConfigKey.deviceBinds, binds)
        }
    }
}
