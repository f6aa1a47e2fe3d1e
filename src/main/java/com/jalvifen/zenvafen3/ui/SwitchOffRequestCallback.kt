/*
 * Handles the server's answer to a request made while turning a settings switch off. A failure
 * returns with no dialog. A success always opens one confirmation dialog, handled by
 * SwitchOffDialogCallback.
 */
package com.jalvifen.zenvafen3.ui

import android.widget.CompoundButton
import com.lorrerel.qutts.ApiCall
import com.kyleduo.switchbutton.SwitchButton
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.postponeRunnable

internal class SwitchOffRequestCallback(
    private val button: CompoundButton,
    private val activity: SettingsActivity,
    private val quiet: Boolean,
    private val onConfirmed: Runnable
) : ZenvafenApi.ResultCallback<Any>() {
    override fun onFailure(call: ApiCall?, e: Throwable?) {
        super.onFailure(call, e)
        button.postponeRunnable(1000)
        // Failure handling matches the other switch request callbacks, and button must be a
        // SwitchButton.
        ThreadPools.execute(createActivityProxy(activity) { (button as SwitchButton).toggleNoEvent() })
    }

    override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<Any>?) {
        // Only the message depends on quiet (msg10 when true, msg9 when false); quiet is also
        // passed on so the left button restores the matching state.
        activity.showSimpleTwoButtonsDialog(
            R.string.android_app_tips,
            if (quiet) R.string.qutui_app_msg10 else R.string.qutui_app_msg9,
            R.string.android_app_close,
            R.string.android_app_cannocel,
            SwitchOffDialogCallback(onConfirmed, button, quiet)
        )
    }
}
