/*
 * When the error dialog is closed, returns to MainActivity and, 500 ms later, broadcasts the main
 * action asking it to force-select the device whose serial number this callback holds.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Context
import android.content.Intent
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.sendBroadcastSafely
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

internal class DeviceSwitchDialogCallback(
    private val activity: StepsActivity,
    private val bind: Device_Bind?
) :
    ZenvafenStyleDialog.DialogCallback() {
    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
        super.onCloseClick(dialog)
        val intent = Intent(activity.thisActivity, MainActivity::class.java)
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward and closes the
        // activities above it, instead of stacking a new one.
        intent.setFlags(
            Intent.FLAG_ACTIVITY_SINGLE_TOP
                    or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        // A null binding sends an empty serial number.
        val imei = bind?.Serialnumber ?: ""
        // The delayed broadcast is posted before startActivity but fires only 500 ms later.
        ThreadPools.mainExecutor.handler.postDelayed(
            Runnable {
                openMainWithDevice(
                    imei
                )
            }, 500
        )
        activity.startActivity(intent)
    }

    companion object {
        private fun openMainWithDevice(imei: String) {
            val context: Context = AppConfig.getAppContext()
            val intent = Intent(BaseActivity.actionKeys.getMainAction())
            intent.putExtra("willSelectedDevice", imei)
            intent.putExtra("isForceSwitchDev", true)
            context.sendBroadcastSafely(intent)
        }
    }
}
