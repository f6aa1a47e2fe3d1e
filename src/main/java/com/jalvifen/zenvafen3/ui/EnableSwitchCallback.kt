/*
 * Handles the result of a switch request. On success it runs onConfirm either at once, when
 * skipDialog is true, or only after the user confirms an are-you-sure-disable dialog. On error it
 * calls toggleNoEvent() on the switch. toggleView must be a SwitchButton, because both the cancel and error
 * paths cast it.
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

internal class EnableSwitchCallback(
    private val toggleView: CompoundButton,
    private val activity: SettingsActivity,
    private val skipDialog: Boolean,
    private val onConfirm: Runnable
) : ZenvafenApi.ResultCallback<Any>() {

    override fun onSuccess(apiCall: ApiCall?, response: ZenvafenApi.ApiResponse<Any>) {
        if (skipDialog) {
            onConfirm.run()
        } else {
            activity.showSimpleTwoButtonsDialog(
                R.string.hint,
                R.string.are_you_sure_disable,
                R.string.cancel,
                R.string.confirm,
                object : ZenvafenStyleDialog.DialogCallback() {
                    // Cancel sets the switch back to checked without firing its listener and calls
                    // postponeRunnable(100); onConfirm is not run.
                    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                        super.onLeftClick(dialog)
                        (toggleView as SwitchButton).setCheckedNoEvent(true)
                        toggleView.postponeRunnable(100)
                    }

                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                        super.onRightClick(dialog)
                        onConfirm.run()
                    }
                }
            )
        }
    }

    override fun onError(apiCall: ApiCall?, error: Throwable?) {
        super.onError(apiCall, error)
        // The error path calls postponeRunnable(1000), then posts revertSwitchState through
        // Schedulers.mainExecutor, wrapped by createActivityProxy.
        toggleView.postponeRunnable(1000)
        Schedulers.mainExecutor.execute(
            activity.createActivityProxy(Runnable { revertSwitchState(toggleView) })
        )
    }

    private fun revertSwitchState(button: CompoundButton) {
        (button as SwitchButton).toggleNoEvent()
    }
}
