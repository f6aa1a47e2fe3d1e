/*
 * Applies a fetched device to the stored device bindings and switches the app UI to that binding.
 * A successful response with data goes to applyDevice. A failed request falls back to the cached
 * Dev of the supplied bind, or shows a switch-failed tip when no bind was given. applyDevice
 * updates the matching entry of the stored bind list, makes deviceBindRef point at it and persists
 * it as the current binding. It then refreshes the adapter, fragment and friends, and schedules a
 * delayed page refresh.
 */
package com.jalvifen.zenvafen3.ui

import com.lorrerel.qutts.ApiCall
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.ui.fragments.MainFragment
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.createActivityProxy
import kotlin.jvm.internal.Ref

/** Result callback used when swapping the active device binding. */
class DeviceRefreshCallback(
    private val activity: MainActivity,
    private val deviceBindRef: Ref.ObjectRef<Device_Bind?>,
    private val serialNumber: String?,
    private val bind: Device_Bind?,
) : ZenvafenApi.ResultCallback<Device?>() {

    override fun handleFailure(call: ApiCall, e: Throwable?) {
        super.handleFailure(call, e)
        val mainExecutor = ThreadPools.mainExecutor
        // The failure path runs on the main executor, wrapped by createActivityProxy with the
        // activity.
        val failureTask = Runnable { onDeviceBindResult(bind, activity, this) }
        mainExecutor.execute(createActivityProxy(activity, failureTask))
    }

    override fun isValidResponse(response: ZenvafenApi.ApiResponse<Device?>?): Boolean {
        // Adds a non-null data check to the base rules, so a response never passes null data to
        // applyDevice.
        return super.isValidResponse(response) && response!!.data != null
    }

    override fun onSuccess(call: ApiCall, response: ZenvafenApi.ApiResponse<Device?>?) {
        activity.dismissLoading()
        // An invalid response only dismisses the loading indicator; no failure tip is shown on
        // this path.
        if (isValidResponse(response)) {
            applyDevice(response!!.data)
        }
    }

    private fun applyDevice(device: Device?) {
        device?.refreshUpdateTime()
        val list = AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)
        if (list != null) {
            val s = this.serialNumber
            val ref = this.deviceBindRef
            var i = 0
            val length = list.size
            while (true) {
                if (i >= length) {
                    break
                }
                val item = list[i]
                // Linear scan for the first stored binding whose Serialnumber equals serialNumber;
                // if none matches, deviceBindRef keeps its old element.
                if (item.Serialnumber != s) {
                    i++
                } else {
                    item.Dev = device
                    // Carries userAuthorizationP over from the old ref element (null if the ref is
                    // empty), and keeps its Dev_extend only when that is non-null.
                    item.userAuthorizationP = ref.element?.userAuthorizationP
                    ref.element?.Dev_extend?.let { item.Dev_extend = it }
                    // From here the ref points at the stored list entry, so later steps persist
                    // that same object.
                    ref.element = list[i]
                    break
                }
            }
            AppConfig.put(AppConfig.ConfigKey.deviceBinds, list)
        }
        val currentDeviceBind = AppConfig.getCurrentDeviceBind()
        // Throws if deviceBindRef is still empty at this point.
        if (currentDeviceBind != null && currentDeviceBind.Serialnumber == deviceBindRef.element!!.Serialnumber) {
            currentDeviceBind.Dev = device
        }
        AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, deviceBindRef.element)
        activity.refreshDeviceAdapter(true)
        MainActivity.setDeviceChanged(true)
        if (activity.isPanelOpen()) {
            activity.clickNavButton()
        }
        val fragmentForBind = activity.pickFragment(deviceBindRef.element)
        if (fragmentForBind != null) {
            activity.replaceFragment(fragmentForBind)
        }
        activity.refreshCurrentDeviceInfo()
        val currentFragment = activity.getCurrentFragment()
        val mainFragment = if (currentFragment is MainFragment) currentFragment else null
        mainFragment?.setShowEditChildInfoTips(true)
        // The refresh is deferred 150 ms and reads the ref's element when it runs, which must then
        // be non-null.
        ThreadPools.mainExecutor.handler.postDelayed({ refreshCurrentBind(activity, deviceBindRef) }, 150L)
    }

    companion object {
        private fun onDeviceBindResult(
            bind: Device_Bind?, activity: MainActivity, callback: DeviceRefreshCallback,
        ) {
            if (bind != null) {
                activity.dismissLoading()
                callback.applyDevice(bind.Dev)
                return
            }
            activity.dismissLoading()
            activity.showSimpleDialogTips(
                R.string.common_reminder,
                R.string.common_switch_failed
            )
        }

        private fun refreshCurrentBind(activity: MainActivity, currentDev: Ref.ObjectRef<Device_Bind?>) {
            val currentFragment = activity.getCurrentFragment()
            if (currentFragment != null) {
                currentFragment.onDeviceChanged(currentDev.element!!, true, true, true)
            }
        }
    }
}
