/*
 * Handles the server's answer to a request made when a switch's checked state changes. Unlike the
 * other switch request callbacks, a success with quiet set runs onConfirmed right away and shows
 * no dialog. Otherwise a confirmation dialog is handled by SwitchOnCheckedDialogCallback, and its
 * title view gets a Spanish-only layout tweak.
 */
package com.jalvifen.zenvafen3.ui

import android.view.ViewGroup
import android.widget.CompoundButton
import com.lorrerel.qutts.ApiCall
import com.kyleduo.switchbutton.SwitchButton
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.applyIfLocaleMatches
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.postponeRunnable
import com.jalvifen.zenvafen3.utils.setLeftMarginCompat
import com.jalvifen.zenvafen3.utils.setRightMarginCompat

internal class SwitchOnCheckedChangedRequestCallback(
    private val button: CompoundButton,
    private val activity: SettingsActivity,
    private val quiet: Boolean,
    private val onConfirmed: Runnable
) : ZenvafenApi.ResultCallback<Any>() {
    override fun onFailure(call: ApiCall?, e: Throwable?) {
        super.onFailure(call, e)
        button.postponeRunnable(1000)
        // On failure no dialog appears; the switch call runs through createActivityProxy on
        // ThreadPools, and button must be a SwitchButton.
        ThreadPools.execute(createActivityProxy(activity) { (button as SwitchButton).toggleNoEvent() })
    }

    override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<Any>?) {
        if (quiet) {
            onConfirmed.run()
        } else {
            // showSimpleTwoButtonsDialog returns the dialog, so its titleView can be adjusted once
            // it is built; the second button text is bind_sure rather than the
            // android_app_cannocel used by the other switch dialogs.
            activity.showSimpleTwoButtonsDialog(
                R.string.dialog_title_turn_on,
                R.string.qutui_app_msg15,
                R.string.android_app_close,
                R.string.bind_sure,
                SwitchOnCheckedDialogCallback(onConfirmed, button)
            ).getTitleView().applyIfLocaleMatches(Constant.Locale_ES) {
                // Spanish titles are longer, so drop the side margins
                (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                    // The as? cast skips the margin change when the title's layout params carry no
                    // margins.
                    it.setLeftMarginCompat(0)
                    it.setRightMarginCompat(0)
                }
            }
        }
    }
}
