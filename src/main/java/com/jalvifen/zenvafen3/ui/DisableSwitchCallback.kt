/*
 * Handles the result of a switch request. On success it runs onConfirm either at once, when
 * needsConfirm is false, or only after the user confirms a disable-smart-comm dialog. On error it
 * calls toggleNoEvent() on the switch. The flag works the opposite way to skipDialog in the enable callback:
 * true here means the dialog is shown. toggleView must be a SwitchButton for the casts on cancel
 * and error.
 */
package com.jalvifen.zenvafen3.ui

import android.widget.CompoundButton
import com.lorrerel.qutts.ApiCall
import com.kyleduo.switchbutton.SwitchButton
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.postponeRunnable
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

internal class DisableSwitchCallback(
    private val toggleView: CompoundButton,
    private val activity: SettingsActivity,
    private val needsConfirm: Boolean,
    private val onConfirm: Runnable
) : ZenvafenApi.ResultCallback<Any>() {

    override fun onSuccess(apiCall: ApiCall?, response: ZenvafenApi.ApiResponse<Any>) {
        if (needsConfirm) {
            activity.showSimpleTwoButtonsDialog(
                R.string.hint,
                R.string.is_to_disable_smart_comm,
                R.string.cancel,
                R.string.confirm,
                object : ZenvafenStyleDialog.DialogCallback() {
                    // Cancel sets the switch to unchecked without firing its listener and calls
                    // postponeRunnable(100), so onConfirm is never reached.
                    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                        super.onLeftClick(dialog)
                        (toggleView as SwitchButton).setCheckedNoEvent(false)
                        toggleView.postponeRunnable(100)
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
        // Error handling matches the enable callback: postponeRunnable(1000), then
        // revertSwitchStateOff is posted through Schedulers.mainExecutor, wrapped by
        // createActivityProxy.
        toggleView.postponeRunnable(1000)
        Schedulers.mainExecutor.execute(
            activity.createActivityProxy(Runnable { revertSwitchStateOff(toggleView) })
        )
    }

    private fun revertSwitchStateOff(button: CompoundButton) {
        (button as SwitchButton).toggleNoEvent()
    }
}
