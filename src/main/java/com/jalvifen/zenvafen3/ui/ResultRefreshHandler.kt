/*
 * Dismisses the activity's loading indicator on the UI thread, ignoring the result code and value.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.RequestCallback

internal class ResultRefreshHandler(private val activity: BaseActivity) : RequestCallback<Any?>() {
    override fun onResultOnUiThread(code: Int, result: Any?) {
        activity.dismissLoading()
    }
}
