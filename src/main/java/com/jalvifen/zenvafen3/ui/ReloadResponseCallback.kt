/*
 * Handles the answer to a reload request. A reply counts as success only when it is non-null with
 * code 200; then the loading dialog is closed and a success tip is shown whose close leads to
 * ReloadDialogCallback. Any other reply is routed to onError. Failures other than
 * AccessDeviceFailException hide the loading state and show a failure tip.
 */
package com.jalvifen.zenvafen3.ui

import com.lorrerel.qutts.ApiCall
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

internal class ReloadResponseCallback(
    private val activity: BaseActivity,
    private val loadingDialog: ZenvafenStyleDialog?,
    private val serialNumber: String,
    private val lockTime: Long
) : ZenvafenApi.ResultCallback<String>() {
    override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<String>?) {
        activity.dismissLoading()
        loadingDialog?.hideLoading()
        if (!isValidResponse(response)) {
            onError(call, null)
            return
        }
        loadingDialog?.dismissAllowingStateLoss()
        activity.showSimpleDialogTips(-1, R.string.reload_seccess,
            callback = ReloadDialogCallback(activity, serialNumber, lockTime))
    }

    /**
     * This replaces the base validity check entirely, so only the code is tested and the data is
     * ignored.
     */
    override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>?): Boolean {
        return response != null && response.code == 200
    }

    override fun handleFailure(call: ApiCall?, error: Throwable?) {
        super.handleFailure(call, error)
        // For AccessDeviceFailException only the base handler runs, and no tip is shown here.
        if (error is AccessDeviceFailException) {
            return
        }
        val dialog: ZenvafenStyleDialog? = loadingDialog
        val baseActivity: BaseActivity = activity
        // Hiding the loading state and showing the failure tip run on the main executor, after
        // super has handled the failure.
        Schedulers.mainExecutor.execute(Runnable {
            if (dialog != null) {
                dialog.hideLoading()
            }
            baseActivity.dismissLoading()
            baseActivity.showSimpleDialogTips(-1, R.string.reload_failure)
        })
    }
}
