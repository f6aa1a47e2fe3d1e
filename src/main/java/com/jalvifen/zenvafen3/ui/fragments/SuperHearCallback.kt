/*
 * Reports the result of a send-beacon request to MainFragment. A failure is run through
 * Schedulers, wrapped by createFragmentProxy for the fragment, and then shows the failure dialog.
 * A valid success dismisses loading and shows the success dialog.
 */
package com.jalvifen.zenvafen3.ui.fragments

import com.lorrerel.qutts.ApiCall
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.createFragmentProxy

class SuperHearCallback(private val fragment: MainFragment) : ZenvafenApi.ResultCallback<String>() {
    override fun onFailure(call: ApiCall?, e: Throwable?) {
        super.onFailure(call, e)
        // The failure dialog is not shown directly here. It is handed to Schedulers as a
        // fragment-proxied Runnable, so it runs when that scheduler runs it.
        Schedulers.execute(createFragmentProxy(fragment, object : Runnable {
            public override fun run() {
                showFailureDialog(fragment)
            }
        }))
    }

    override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<String>?) {
        // Loading is dismissed before the response is checked, so it is cleared whichever branch
        // follows.
        fragment.baseActivity?.dismissLoading()
        if (isValidResponse(response)) {
            fragment.baseActivity?.showSimpleDialogTips(
                R.string.successInfo,
                R.string.sendBeaconSuccess,
                R.string.dialog_ok_text
            )
        } else {
            onFailure(call, null)
        }
    }

    companion object {
        /**
         * Used by the failure path: it clears loading and then shows the failure message with the
         * not-responding button text.
         */
        private fun showFailureDialog(fragment: MainFragment) {
            fragment.baseActivity?.dismissLoading()
            fragment.baseActivity?.showSimpleDialogTips(
                R.string.failureInfo,
                R.string.sendBeaconFailure,
                R.string.app_not_responding_button
            )
        }
    }
}
