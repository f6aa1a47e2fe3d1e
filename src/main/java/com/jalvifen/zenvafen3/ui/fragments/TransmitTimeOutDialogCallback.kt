/*
 * Handles the two buttons of the transmit timeout dialog. The left button either restarts sync, or
 * clears the stored backup state and the shared launcher and then finishes the host activity. The
 * right button waits timeoutMillis and then shows the same dialog again.
 */
package com.jalvifen.zenvafen3.ui.fragments

import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.ui.SyncDataHandleActivity
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class TransmitTimeOutDialogCallback(
    private val fragment: TransmittingWatchDataFragment,
) : ZenvafenStyleDialog.DialogCallback() {
    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
        super.onLeftClick(dialog)
        val syncMode = fragment.syncMode
        // Restart when the device to sync is not the one the backup was taken from
        val shouldReturn = syncMode == 0 &&
            !fragment.isBackup &&
            fragment.run {
                // With no target device the check is false, so the flow ends instead of
                // restarting; e.g. syncMode 0, not a backup, serials A versus B restarts, while
                // equal serials finish.
                val toSyncDevice = syncDataHandleActivity.toSyncDevice
                    ?: return@run false
                val backupDevice = syncDataHandleActivity.backupDevice
                backupDevice?.SerialNumber != toSyncDevice.SerialNumber
            }
        if (shouldReturn) {
            fragment.tryAgain()
        } else {
            AppConfig.put(AppConfig.ConfigKey.syncBackupState, null)
            SyncDataHandleActivity.setSyncState(null)
            fragment.syncDataHandleActivity.finish()
        }
    }

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)
        fragment.handler.run {
            // Clearing every pending message first leaves only this one retry scheduled.
            removeCallbacksAndMessages(null)
            sendTaskDelayed(1, fragment.timeoutMillis, TransmitTimeOutRetryAction(fragment))
        }
    }
}
