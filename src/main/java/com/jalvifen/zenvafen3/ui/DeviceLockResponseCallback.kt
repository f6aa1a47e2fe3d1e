/*
 * Handles the server's answer to a device-lock request. Any reply first dismisses both loading
 * indicators. A reply that passes the base check and carries the expected confirmation text closes
 * the prompt dialog and shows a success tip whose close runs DeviceLockDialogCallback. Anything
 * else goes to onError.
 */
package com.jalvifen.zenvafen3.ui

import com.lorrerel.qutts.ApiCall
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import kotlin.jvm.internal.Ref

internal class DeviceLockResponseCallback(
    private val activity: BaseActivity,
    private val loadingDialog: ZenvafenStyleDialog?,
    private val dialog: ZenvafenStyleDialog?,
    private val bindRef: Ref.ObjectRef<Device_Bind>,
    private val serialNumber: String,
    private val lockTime: Long
) : ZenvafenApi.ResultCallback<String>() {
    // The server confirms the lock command with this exact message
    override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>?): Boolean {
        return super.isValidResponse(response) && response!!.data == "命令提交成功"
    }

    override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<String>?) {
        activity.dismissLoading()
        loadingDialog?.hideLoading()
        if (isValidResponse(response)) {
            dialog?.dismissAllowingStateLoss()
            activity.showSimpleDialogTips(-1, R.string.reload_seccess,
                callback = DeviceLockDialogCallback(bindRef, activity, serialNumber, lockTime))
        } else {
            // The response is dropped here, so onError receives only the call.
            onError(call, null)
        }
    }
}
