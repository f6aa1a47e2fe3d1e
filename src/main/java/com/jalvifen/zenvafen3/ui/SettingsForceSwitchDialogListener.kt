/*
 * Settings dialog callback for a current watch that was taken away: the close button counts as the
 * right button, which clears the stored current binding, returns to MainActivity and, 500 ms later,
 * broadcasts a forced switch with no preferred watch. (The other ForceSwitchDialogListener, with
 * the isForceSwitchDev flag, is the one SwitchDevTask uses.)
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.sendBroadcastSafely
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class SettingsForceSwitchDialogListener(private val activity: SettingsActivity) :
    ZenvafenStyleDialog.DialogCallback() {
    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
        onRightClick(dialog)
    }

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)
        // 强制清空后应该切回到 MainActivity
        val intent = Intent(activity.thisActivity, MainActivity::class.java)
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        Schedulers.getMainExecutor().getHandler().postDelayed({ sendForceSwitchBroadcast() }, 500)
        activity.startActivity(intent)
        AppConfig.writeToPrefs(
            activity.thisActivity,
            AppConfig.ConfigKey.currentDeviceBind.key,
            null,
            null
        )
        activity.finish()
    }

    companion object {
        private fun sendForceSwitchBroadcast() {
            val broadcast = Intent(BaseActivity.getSwitchDeviceAction())
            broadcast.putExtra("willSelectedDevice", "")
            broadcast.putExtra("isForceSwitchDev", true)
            AppConfig.getAppContext().sendBroadcastSafely(broadcast)
        }
    }
}
