/*
 * Handles the device-bind list fetched during a device switch and reports one outcome to
 * switchDevTask. It reports 0 when a binding was selected and saved as current, and 1 when none
 * qualifies. It reports -1 when the request fails, the response is invalid or the data is null.
 * The whole list is persisted, and the current binding is refreshed from it before the choice is
 * made. Failures are reported on the main executor via createActivityProxy.
 */
package com.jalvifen.zenvafen3.ui

import com.lorrerel.qutts.ApiCall
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.DeviceBindUsers
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.createActivityProxy

/** Callback for the loaded bind list — picks the device binding to switch to and reports the outcome to the switch task. */
class BindListCallback(
    private val serialNumber: String,
    private val useFallback: Boolean,
    private val switchDevTask: (Int) -> Unit,
    private val activity: MainActivity,
) : ZenvafenApi.ResultCallback<List<Device_Bind>>() {

    override fun handleFailure(call: ApiCall, e: Throwable?) {
        super.handleFailure(call, e)
        ThreadPools.mainExecutor.execute(
            createActivityProxy(activity, Runnable {
                switchDevTask(-1)
            }))
    }

    override fun onSuccess(call: ApiCall, response: ZenvafenApi.ApiResponse<List<Device_Bind>>?) {
        if (isValidResponse(response)) {
            val data = response!!.data
            var loadedFriendState = false
            if (data != null) {
                var alternative: Device_Bind? = null
                val currentDeviceBind = AppConfig.getCurrentDeviceBind()
                val Serialnumber = currentDeviceBind?.Serialnumber
                var target: Device_Bind? = null
                for (deviceBind in data) {
                    deviceBind.Dev?.refreshUpdateTime()
                    // Only enabled or main bindings can become the target or the fallback; others
                    // are skipped.
                    if (deviceBind.IsEnable || deviceBind.IsMain) {
                        if (Serialnumber == deviceBind.Serialnumber) {
                            AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, deviceBind)
                        }
                        // target is reset to null for each qualifying non-matching entry, so the
                        // loop stops at the first qualifying binding whose Serialnumber equals
                        // serialNumber.
                        target = if (serialNumber == deviceBind.Serialnumber) deviceBind else null
                    }
                    if (target != null) {
                        break
                    }
                    if (!deviceBind.IsEnable && !deviceBind.getIsMain()) {
                        continue
                    }
                    // alternative ends as the last qualifying binding before the match, or in the
                    // whole list; e.g. [A enabled, B disabled, C enabled and matching] leaves
                    // alternative A and target C.
                    alternative = deviceBind
                }
                AppConfig.put(AppConfig.ConfigKey.deviceBinds, data)
                val deviceBind2 = when {
                    target != null -> {
                        target
                    }
                    else -> {
                        // Without a match, the fallback is used only when useFallback is set;
                        // otherwise the result is 1.
                        if (useFallback) alternative else null
                    }
                }
                var targetSelected = false
                deviceBind2?.let {
                    AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, deviceBind2)
                    val bindUsers = DeviceBindUsers.findByImei(deviceBind2.Serialnumber)
                    if (bindUsers != null) {
                        val bindUserNames = bindUsers.bindUsers
                        if (bindUserNames != null) {
                            if (!deviceBind2.IsMain && !deviceBind2.IsEnable) {
                                DeviceBindUsers.removeByImei(deviceBind2.Serialnumber)
                            } else if (bindUserNames.isNotEmpty() && bindUserNames.indexOf(deviceBind2.LoginName) == -1) {
                                DeviceBindUsers.removeByImei(deviceBind2.Serialnumber)
                            }
                        }
                    }
                    switchDevTask(0)
                    targetSelected = true
                }
                if (!targetSelected) {
                    switchDevTask(1)
                }
                // Any non-null data counts as handled, even an empty list, which ends in result 1.
                loadedFriendState = true
            }
            if (!loadedFriendState) {
                handleFailure(call, null)
            }
        } else {
            handleFailure(call, null)
        }
    }
}
