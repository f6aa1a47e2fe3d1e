/*
 * Handles the result of a try-again request on the UI thread. Code 10000 marks the watch as
 * verified, clears and stores the sync step and error code, and schedules one delayed resetSync.
 * Any other code shows a network-problem dialog.
 */
package com.jalvifen.zenvafen3.ui.fragments

import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.ResponseCode
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.ui.VerifyOnWatchActivity

class TryAgainResultCallback(private val fragment: TransmittingWatchDataFragment) :
    RequestCallback<Any>() {
    override fun onResultOnUiThread(code: Int, msg: Any?) {
        fragment.syncDataHandleActivity.dismissLoading()
        if (code == ResponseCode.Result_OK) {
            VerifyOnWatchActivity.setVerified(true)
            fragment.syncDataHandleActivity.syncState?.run {
                step = 0
                errorCode = 0
                storeSelf()
            }
            fragment.applyErrorCode(0, true)

            fragment.handler.run {
                // Dropping all pending handler messages keeps this delayed reset as the only one
                // queued.
                removeCallbacksAndMessages(null)
                sendTaskDelayed(1, fragment.timeoutMillis, TryAgainTimeoutAction(fragment))
            }
        } else {
            fragment.dialogs[0] = fragment.syncDataHandleActivity.showSimpleDialogTips(
                R.string.verify_network_problem,
                R.string.verify_network_problem_content
            )
        }
    }
}
