/*
 * Dialog callback for a pending sync backup state. Closing clears that state both in
 * SyncDataHandleActivity's launcher and in the persisted AppConfig entry. The right button hands
 * the state to the launcher and opens SyncDataHandleActivity, leaving the stored config entry
 * untouched.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

internal class SyncDialogCallback(
    private val state: SyncDataHandleActivity.SyncBackupState,
    private val activity: BaseActivity
) : ZenvafenStyleDialog.DialogCallback() {
    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
        super.onCloseClick(dialog)
        SyncDataHandleActivity.Launcher.setSyncState(null)
        AppConfig.put(AppConfig.ConfigKey.syncBackupState, null as SyncDataHandleActivity.SyncBackupState?)
    }

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)
        SyncDataHandleActivity.Launcher.setSyncState(state)
        activity.startActivity(Intent(activity, SyncDataHandleActivity::class.java))
    }
}
