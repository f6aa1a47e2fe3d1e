/*
 * Handles the try-again API reply. A good reply marks verification done, clears and stores the
 * sync error state, and queues one delayed resetSync. Bad replies and failures both end in the
 * network-problem dialog.
 */
package com.jalvifen.zenvafen3.ui.fragments

import com.lorrerel.qutts.ApiCall
import com.google.gson.JsonObject
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.ui.VerifyOnWatchActivity
import com.jalvifen.zenvafen3.utils.Schedulers

class TryAgainApiCallback(private val fragment: TransmittingWatchDataFragment) :
    ZenvafenApi.ResultCallback<JsonObject>() {
    private fun showErrorDialog(fragment: TransmittingWatchDataFragment) {
        fragment.syncDataHandleActivity.dismissLoading()
        fragment.dialogs[0] = fragment.syncDataHandleActivity.showSimpleDialogTips(
            R.string.verify_network_problem,
            R.string.verify_network_problem_content
        )
    }

    /**
     * Requires both the base validity check and code 200, so a null response is never valid.
     */
    override fun isValidResponse(response: ZenvafenApi.ApiResponse<JsonObject>?): Boolean =
        super.isValidResponse(response) && response?.code == 200

    override fun handleFailure(call: ApiCall?, e: Throwable?) {
        super.handleFailure(call, e)
        // The dialog is shown through the main executor, so it is built there no matter which
        // thread reported the failure.
        Schedulers.mainExecutor.execute {
            showErrorDialog(fragment)
        }
    }

    override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<JsonObject>?) {
        fragment.syncDataHandleActivity.dismissLoading()
        if (isValidResponse(response)) {
            VerifyOnWatchActivity.setVerified(true)
            fragment.applyErrorCode(0, true)
            fragment.syncDataHandleActivity.syncState?.run {
                step = 0
                errorCode = 0
                storeSelf()
            }

            fragment.handler.run {
                removeCallbacksAndMessages(null)
                sendTaskDelayed(1, fragment.timeoutMillis, TryAgainSuccessAction(fragment))
            }
        } else {
            // Sending invalid replies through handleFailure gives them the same base handling and
            // error dialog as request failures.
            handleFailure(call, null)
        }
    }
}
