/*
 * Processes a restart request's result on the UI thread. On code 10000 it marks verification done,
 * applies error code 0, zeroes and stores the sync state, and queues a single delayed resetSync.
 * Any other code shows the network-problem dialog.
 */
package com.jalvifen.zenvafen3.ui.fragments

import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.ResponseCode
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.ui.VerifyOnWatchActivity

class TryAgainRestartCallback(
    private val fragment: TransmittingWatchDataFragment,
) : RequestCallback<Any>() {
    override fun onResultOnUiThread(code: Int, msg: Any?) {
        fragment.syncDataHandleActivity.dismissLoading()
        if (code == ResponseCode.Result_OK) {
            VerifyOnWatchActivity.setVerified(true)
            fragment.applyErrorCode(0, true)
            fragment.syncDataHandleActivity.syncState?.run {
                step = 0
                errorCode = 0
                storeSelf()
            }

            fragment.handler.run {
                removeCallbacksAndMessages(null)
                sendTaskDelayed(1, fragment.timeoutMillis, TryAgainRestartAction(fragment))
            }
        } else {
            // The dialog is kept in dialogs[0], replacing whatever reference was stored there.
            fragment.dialogs[0] =
                fragment.syncDataHandleActivity.showSimpleDialogTips(
                    R.string.verify_network_problem,
                    R.string.verify_network_problem_content
                )
        }
    }
}
