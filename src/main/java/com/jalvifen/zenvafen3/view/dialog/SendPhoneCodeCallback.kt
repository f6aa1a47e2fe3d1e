/*
 * Handles the result of the phone verification-code request. Every outcome dismisses the loading
 * indicator and reports to onResultTask with type 0 and a success flag. Success and a rejected
 * response each open a one-button dialog whose callback shares the same send count, so the switch
 * tips follow once that count is 3.
 */
package com.jalvifen.zenvafen3.view.dialog

import com.lorrerel.qutts.ApiCall
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.ui.BaseActivity
import kotlin.jvm.internal.Ref

/**
 * Send phone code result callback.
 */
internal class SendPhoneCodeCallback(
    private val activity: BaseActivity,
    private val retryCount: Ref.IntRef,
    private val showSwitchTips: (Int) -> Unit,
    private val onResultTask: (Int, Boolean) -> Unit,
) : ZenvafenApi.ResultCallback<String>() {
    private fun dismissLoadingAndFail(context: BaseActivity, onResultTask: (Int, Boolean) -> Unit) {
        context.dismissLoading()
        onResultTask(0, false)
    }

    /**
     * On failure, dismissal is posted to the UI thread, while showSwitchTips is called directly
     * from the current thread.
     */
    override fun onFailure(call: ApiCall, throwable: Throwable) {
        super.onFailure(call, throwable)
        try {
            activity.runOnUiThread {
                dismissLoadingAndFail(activity, onResultTask)
            }

            // With a failed request, no dialog is shown first, so at a count of 3 the switch tips
            // appear at once.
            if (retryCount.element == 3) {
                showSwitchTips(0)
            }
        } catch (exception: Exception) {
            exception.printStackTrace()
        }
    }

    override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>?): Boolean {
        // Data must be non-empty before it is indexed. For example, "0" or "0abc" passes, while ""
        // or "1" fails.
        return super.isValidResponse(response) && response!!.data.isNotEmpty() && response.data[0] == '0'
    }

    override fun onSuccess(call: ApiCall, response: ZenvafenApi.ApiResponse<String>?) {
        activity.dismissLoading()
        if (isValidResponse(response)) {
            onResultTask(0, true)
            val dialog = ZenvafenStyleDialog.Helper.createDialog(
                activity,
                -1,
                R.string.auth_verify_code_sent,
            )
            dialog.setRightButtonText(R.string.dialog_default_confirm)
            // The dismiss callback receives the shared count reference, so it reads the value set
            // by the latest send.
            dialog.setListener(ResendCodeOnDismiss(retryCount, showSwitchTips))
            dialog.showWithTag()
        } else {
            onResultTask(0, false)
            val dialog = ZenvafenStyleDialog.Helper.createDialog(
                activity,
                R.string.dialog_default_title,
                R.string.auth_verify_code_send_failed,
            )
            dialog.setRightButtonText(R.string.dialog_default_confirm)
            dialog.setListener(ResendCodeOnDismissAlt(retryCount, showSwitchTips))
            dialog.showWithTag()
        }
    }
}
