/*
 * Dialog callback that, on close or right click, dismisses the dialog and after delayMillis sends
 * the switch-device broadcast asking for a forced switch with an empty target device.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class ReconnectDialogListener(
    private val delayMillis: Long,
    private val activity: MainActivity,
) : ZenvafenStyleDialog.DialogCallback() {

    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
        onRightClick(dialog)
    }

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        dialog?.dismissAllowingStateLoss()
        ThreadPools.mainExecutor.handler.postDelayed(
            { sendForceSwitchBroadcast(activity) },
            delayMillis
        )
    }

    companion object {
        private fun sendForceSwitchBroadcast(activity: MainActivity) {
            // The action string comes from BaseActivity.actionKeys; the receiver gets no device
            // serial, only the force flag set to true.
            val intent = Intent(BaseActivity.actionKeys.getSwitchDeviceAction())
            intent.putExtra("willSelectedDevice", "")
            intent.putExtra("isForceSwitchDev", true)
            activity.sendBroadcast(intent)
        }
    }
}
