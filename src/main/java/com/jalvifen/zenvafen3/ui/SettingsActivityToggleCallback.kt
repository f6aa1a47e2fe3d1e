/*
 * Handles the result of a settings toggle request. On success it either runs onConfirm at once or
 * first asks the user in a two-button dialog. On error it calls toggleNoEvent() on the switch. turningOn picks
 * the message: onMessageRes when turning on and offMessageRes when turning off. A value of -1 for
 * that message means no dialog is shown. The left dialog button is cancel and the right one is
 * confirm. So onConfirm runs only after a successful request, and only after the user confirms
 * whenever a message is set.
 */
package com.jalvifen.zenvafen3.ui

import android.widget.CompoundButton
import androidx.annotation.StringRes
import com.lorrerel.qutts.ApiCall
import com.kyleduo.switchbutton.SwitchButton
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.clearRequestLock
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.postponeRunnable
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

internal class SettingsActivityToggleCallback(
    private val toggleView: CompoundButton?,
    private val activity: SettingsActivity,
    private val switchButton: SwitchButton?,
    private val turningOn: Boolean,
    @StringRes private val onMessageRes: Int,
    private val onConfirm: Runnable,
    @StringRes private val offMessageRes: Int
) : ZenvafenApi.ResultCallback<Any>() {

    /**
     * Calls toggleNoEvent() on the switch when one was given; a null switch makes this a no-op.
     */
    private fun revertSwitchChecked(button: SwitchButton?) {
        button?.toggleNoEvent()
    }

    override fun onSuccess(apiCall: ApiCall?, response: ZenvafenApi.ApiResponse<Any>) {
        // Example: turningOn false with offMessageRes -1 skips the dialog and calls onConfirm
        // straight away.
        if (!turningOn) {
            if (offMessageRes != -1) {
                activity.showSimpleTwoButtonsDialog(
                    R.string.hint,
                    offMessageRes,
                    R.string.cancel,
                    R.string.confirm,
                    object : ZenvafenStyleDialog.DialogCallback() {
                        override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                            super.onLeftClick(dialog)
                            // On cancel the switch is marked checked without firing its change
                            // listener, then postponeRunnable(200) is called on toggleView;
                            // onConfirm does not run.
                            switchButton?.setCheckedNoEvent(true)
                            toggleView?.postponeRunnable(200)
                        }

                        override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                            super.onRightClick(dialog)
                            onConfirm.run()
                        }
                    }
                )
            } else {
                onConfirm.run()
            }
        } else if (onMessageRes != -1) {
            activity.showSimpleTwoButtonsDialog(
                R.string.hint,
                onMessageRes,
                R.string.cancel,
                R.string.confirm,
                object : ZenvafenStyleDialog.DialogCallback() {
                    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                        super.onLeftClick(dialog)
                        // Cancel reverts the switch: checked is set to false with no event,
                        // followed by postponeRunnable(200).
                        switchButton?.setCheckedNoEvent(false)
                        toggleView?.postponeRunnable(200)
                    }

                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                        super.onRightClick(dialog)
                        onConfirm.run()
                    }
                }
            )
        } else {
            onConfirm.run()
        }
    }

    override fun onError(apiCall: ApiCall?, error: Throwable?) {
        super.onError(apiCall, error)
        // clearRequestLock runs on toggleView before the switch work. That work is posted through
        // Schedulers.mainExecutor, wrapped by createActivityProxy, so it runs later.
        toggleView?.clearRequestLock()
        Schedulers.mainExecutor.execute(
            activity.createActivityProxy(Runnable { revertSwitchChecked(switchButton) })
        )
    }
}
