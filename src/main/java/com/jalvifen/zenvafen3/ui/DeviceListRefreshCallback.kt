/*
 * Processes the reply that lists the user's device bindings for the steps screen. onResponse stops
 * the refresh spinner, filters the bindings into the devices this screen may show, saves the list
 * and the current binding in AppConfig, and prunes stale stored authorization. It then ends in one
 * of three outcomes: a no-permission tip, a dialog that sends the user back to the main screen, or
 * an updated device list. Any invalid reply or missing data goes through handleFailure, which
 * posts an error dialog on the main thread.
 */
package com.jalvifen.zenvafen3.ui

import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.qutts.ApiCall
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.DeviceBindUserAuthorizationSettings
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.DeviceBindUsers
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.isWatch4Device
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.MySwipeRefreshLayout

internal class DeviceListRefreshCallback(private val activity: StepsActivity) :
    ZenvafenApi.ResultCallback<List<Device_Bind>>() {

    /**
     * Also reached from onResponse with a null exception.
     */
    override fun handleFailure(call: ApiCall?, exception: Throwable?) {
        super.handleFailure(call, exception)
        ThreadPools.mainExecutor.execute(createActivityProxy(activity, Runnable {
            showLoadError(activity)
        }))
    }

    override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<List<Device_Bind>>?) {
        val mRefreshLayout = activity.findViewById<MySwipeRefreshLayout>(R.id.mRefreshLayout)
        // The spinner and progress helper are released before the reply is checked, so every
        // outcome leaves them stopped.
        mRefreshLayout.setRefreshing(false)
        val helper = activity.progressHelper
        helper?.unbind()
        if (isValidResponse(response)) {
            if (response!!.data != null) {
                val currentDeviceBind = AppConfig.getCurrentDeviceBind()
                val allowDevice =
                    ArrayList<Device_Bind>()
                var targetDeviceBind: Device_Bind? = null
                var permissions: DeviceBindUserAuthorizationSettings.UserAuthorization.Permissions?
                // true once any device grants full permission
                var hasFullPermission = false
                var currentDevice: Device_Bind? = null
                for (bind in response.data!!) {
                    val dev = bind.Dev
                    dev?.refreshUpdateTime()
                    // Once a binding grants full permission the flag stays true, and later
                    // bindings are not checked.
                    if (!hasFullPermission) {
                        permissions = bind.permissions
                        hasFullPermission =
                            bind.IsEnable && bind.IsMain || permissions != null && permissions.hasAll
                    }
                    // A binding is listed when it is enabled and main, or has all permissions, and
                    // it is either a watch or showAllDevices is set. currentDevice is the listed
                    // binding whose serial number matches the activity's.
                    if (bind.IsEnable && bind.IsMain || bind.permissions?.hasAll == true) {
                        val device = bind.Dev
                        val isWatch = device != null && isWatch4Device(device)
                        if (activity.showAllDevices || isWatch) {
                            allowDevice.add(bind)
                            if (bind.Serialnumber == activity.serialNumber) {
                                currentDevice = bind
                            }
                        }
                    }
                    // Any binding matching the stored current device qualifies;
                    // with duplicates, the last one wins.
                    if (bind.Serialnumber == currentDeviceBind?.Serialnumber) {
                        targetDeviceBind = bind
                    }
                }
                // The whole reply is stored, not just the filtered list.
                AppConfig.put(AppConfig.ConfigKey.deviceBinds, response.data)
                if (targetDeviceBind != null) {
                    AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, targetDeviceBind)
                    val auth = DeviceBindUsers.findByImei(
                        targetDeviceBind.Serialnumber
                    )
                    if (auth != null) {
                        val users = auth.bindUsers
                        if (users != null) {
                            if (targetDeviceBind.IsMain || targetDeviceBind.IsEnable) {
                                // A stored authorization is dropped when its non-empty user list
                                // lacks this binding's LoginName; an empty list is kept.
                                if (!users.isEmpty()) {
                                    val indexOf = users.indexOf(targetDeviceBind.LoginName)
                                    if (indexOf == -1) {
                                        DeviceBindUsers.removeByImei(
                                            targetDeviceBind.Serialnumber
                                        )
                                    }
                                }
                            } else {
                                DeviceBindUsers.removeByImei(targetDeviceBind.Serialnumber)
                            }
                        }
                    }
                }
                if (!hasFullPermission) {
                    activity.showNoPermissionTip()
                } else if (allowDevice.isEmpty() || currentDevice == null) {
                    val dialog = ZenvafenStyleDialog.createDialog(
                        activity.thisActivity, R.string.dialog_title_failed, R.string.dialog_message_no_watch_selected
                    )
                    dialog.mergeTitleIntoMessage()
                    dialog.setListener(
                        DeviceSwitchDialogCallback(
                            activity, currentDeviceBind
                        )
                    )
                    // The dialog is shown only while the activity is alive.
                    if (!InnerClassHelper.isActivityDestroyed(activity.thisActivity)) {
                        dialog.showWithTag("ZenvafenDialog_Unknown_Error")
                    }
                } else {
                    activity.deviceList.clear()
                    activity.deviceList.addAll(allowDevice)
                    // currentDevice is non-null here because the previous branch caught null.
                    activity.selectedDevice = currentDevice!!
                    val adapter =
                        activity.deviceAdapter
                    adapter?.setList(activity.deviceList)
                    // refreshDeviceState runs after selectedDevice and the adapter list have been
                    // updated.
                    activity.refreshDeviceState()
                }
                // Returning here keeps a handled reply from falling through to handleFailure.
                return
            }
        }
        handleFailure(call, null)
    }

    companion object {
        /**
         * Repeats the spinner and progress cleanup because handleFailure can run without
         * onResponse.
         */
        private fun showLoadError(activity: StepsActivity) {
            val mRefreshLayout = activity.findViewById<MySwipeRefreshLayout>(R.id.mRefreshLayout)
            mRefreshLayout.setRefreshing(false)
            val helper = activity.progressHelper
            helper?.unbind()
            activity.showMessageDialog(R.string.dialog_title_tips, R.string.dialog_message_network_error)
        }
    }
}
