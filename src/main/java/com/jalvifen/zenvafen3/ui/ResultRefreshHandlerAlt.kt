/*
 * Behaves like ResultRefreshHandler: any result, whatever its code, dismisses the activity's
 * loading indicator.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.RequestCallback

internal class ResultRefreshHandlerAlt(private val activity: BaseActivity) : RequestCallback<Any?>() {
    override fun onResultOnUiThread(code: Int, result: Any?) {
        activity.dismissLoading()
    }
}
