/*
 * Handles the reply to a device fetch. A reply with non-null data replaces bind.Dev, stamps its
 * update time, stores bind as the current device and notifies the current fragment. It then copies
 * the new device and extension into the matching entry of the stored deviceBinds list, saves that
 * list and refreshes the adapter. An invalid reply changes nothing.
 */
package com.jalvifen.zenvafen3.ui

import com.lorrerel.qutts.ApiCall
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device
import com.jalvifen.zenvafen3.entity.Device_Bind

internal class DeviceFetchCallback(
    private val bind: Device_Bind,
    private val activity: MainActivity,
    private val serialNumber: String
) : ZenvafenApi.ResultCallback<Device?>() {
    override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<Device?>?) {
        if (isValidResponse(response)) {
            bind.Dev = response!!.data
            bind.Dev.refreshUpdateTime()
            AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, bind)
            MainActivity.getCurrentFragment(activity)?.onDeviceChanged(bind)
            AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)
                ?.apply {
                    for (item in this) {
                        // Matching uses the serialNumber passed in, not bind.Serialnumber. Only
                        // the first match is updated, and with no match the list is saved
                        // unchanged.
                        if (item.Serialnumber == serialNumber) {
                            item.Dev_extend = bind.Dev_extend
                            item.Dev = bind.Dev
                            break
                        }
                    }
                }?.also { AppConfig.put(AppConfig.ConfigKey.deviceBinds, it) }
            MainActivity.refreshAdapter(activity, true)
        }
    }

    override fun handleFailure(call: ApiCall?, e: Throwable?) {
        super.handleFailure(call, e)
    }

    override fun isValidResponse(response: ZenvafenApi.ApiResponse<Device?>?): Boolean {
        // Tightens the base check so that a response without data is rejected; onSuccess relies on
        // this before dereferencing data.
        if (super.isValidResponse(response)) return response!!.data != null
        else return false
    }
}
