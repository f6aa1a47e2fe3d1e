/*
 * Handles the server's answer to a request made while turning a settings switch on. A failure ends
 * the flow with no dialog. A success opens a two-button confirmation dialog, and that dialog's
 * callback either restores the switch or runs onConfirmed.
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

internal class SwitchOnRequestCallback(
    private val button: CompoundButton,
    private val activity: SettingsActivity,
    private val quiet: Boolean,
    private val onConfirmed: Runnable
) : ZenvafenApi.ResultCallback<Any>() {
    override fun onFailure(call: ApiCall?, e: Throwable?) {
        super.onFailure(call, e)
        button.postponeRunnable(1000)
        // Hands ThreadPools a call on the switch, wrapped by createActivityProxy for the activity;
        // the cast throws if button is not a SwitchButton.
        ThreadPools.execute(createActivityProxy(activity) { (button as SwitchButton).toggleNoEvent() })
    }

    override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<Any>?) {
        // quiet picks msg14 with DisableSwitchQuietDialogCallback; otherwise msg13 goes with
        // SwitchOnDialogCallback, and both use the same button texts.
        if (quiet) {
            activity.showSimpleTwoButtonsDialog(
                R.string.android_app_tips,
                R.string.qutui_app_msg14,
                R.string.android_app_close,
                R.string.android_app_cannocel,
                DisableSwitchQuietDialogCallback(onConfirmed, button)
            )
        } else {
            activity.showSimpleTwoButtonsDialog(
                R.string.android_app_tips,
                R.string.qutui_app_msg13,
                R.string.android_app_close,
                R.string.android_app_cannocel,
                SwitchOnDialogCallback(onConfirmed, button)
            )
        }
    }
}
