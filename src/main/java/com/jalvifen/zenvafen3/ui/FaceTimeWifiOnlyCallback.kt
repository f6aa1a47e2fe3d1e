/*
 * Handles the reply to a request that changes the CanFaceTimeOnlyWifi setting. A reply is valid
 * only when the base check passes and its data equals one exact literal. In that case wifiOnly is
 * stored in the device config, the device binding is saved under CURRENT_DEVICE_BIND, and a
 * success dialog is shown. Any other reply, or a failure, calls toggleNoEvent() on the switch and shows a
 * retry dialog. toggleView must be a SwitchButton, because both paths cast it and would throw
 * otherwise.
 */
package com.jalvifen.zenvafen3.ui

import android.widget.CompoundButton
import com.lorrerel.qutts.ApiCall
import com.kyleduo.switchbutton.SwitchButton
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.postponeRunnable

internal class FaceTimeWifiOnlyCallback(
    private val toggleView: CompoundButton,
    private val activity: SettingsActivity,
    private val deviceBind: Device_Bind,
    private val wifiOnly: Boolean
) : ZenvafenApi.ResultCallback<String>() {

    override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>?): Boolean {
        return super.isValidResponse(response) && response!!.data == "命令提交成功"
    }

    /**
     * The retry dialog is skipped for AccessDeviceFailException, so that error only calls toggleNoEvent() on
     * the switch and dismisses the loading indicator.
     */
    private fun revertSwitchAndShowError(button: CompoundButton?, activity: SettingsActivity, error: Throwable?) {
        (button as SwitchButton?)?.toggleNoEvent()
        activity.dismissLoading()
        if (error !is AccessDeviceFailException) {
            activity.showSimpleDialogTips(
                R.string.setting_failed,
                R.string.please_try_again_hint,
                R.string.sure
            )
        }
    }

    /**
     * postponeRunnable(1000) is called at once. The switch and dialog work is then posted through
     * Schedulers.mainExecutor, wrapped by createActivityProxy.
     */
    override fun handleFailure(apiCall: ApiCall?, error: Throwable?) {
        super.handleFailure(apiCall, error)
        toggleView.postponeRunnable(1000)
        Schedulers.mainExecutor.execute(
            activity.createActivityProxy(Runnable { revertSwitchAndShowError(toggleView, activity, error) })
        )
    }

    override fun onSuccess(apiCall: ApiCall?, response: ZenvafenApi.ApiResponse<String>) {
        toggleView.postponeRunnable(1000)
        activity.dismissLoading()
        if (isValidResponse(response)) {
            // If Dev or its SHX520Device_Config is null, the flag is not set, but the binding is
            // still saved and success is still shown.
            deviceBind.Dev?.SHX520Device_Config?.CanFaceTimeOnlyWifi = wifiOnly
            AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, deviceBind)
            activity.showSimpleDialogTips(
                R.string.hint,
                R.string.saved_successfully,
                R.string.sure
            )
        } else {
            (toggleView as SwitchButton?)?.toggleNoEvent()
            activity.showSimpleDialogTips(
                R.string.setting_failed,
                R.string.please_try_again_hint,
                R.string.sure
            )
        }
    }
}
