/*
 * The step of the data move where the backup is in the cloud and the new watch is asked to take
 * it: the bottom button sends BackupManager.syncDevice (new watch, user, backup id, backed-up
 * watch) and, once the watch accepts (result 10000), the host shows the transmitting screen for the
 * new watch's type. The backup id comes from SyncDataHandleActivity.showSyncBackupProgress through
 * setBackupId and is kept in the arguments so a recreated view reads the same id.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.View
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.zenvafen.timsdk.BackupManager
import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.ResponseCode
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.ui.SyncDataHandleActivity
import com.jalvifen.zenvafen3.utils.releaseLock

class SyncNewWatchFragment : BaseSyncFragment() {
    private lateinit var syncDataHandleActivity: SyncDataHandleActivity
    private var backupId: String = ""

    fun setBackupId(backupId: String) {
        this.backupId = backupId
        (arguments ?: Bundle().also { arguments = it }).putString("Key_BackupId", backupId)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        syncDataHandleActivity = InnerClassHelper.getActivityFromContext(context) as SyncDataHandleActivity
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        backupId = arguments?.getString("Key_BackupId") ?: backupId
        backButton?.setOnClickListener { syncDataHandleActivity.onBackPressed() }
        bottomButton?.setOnClickListener { handleSyncClick(it) }
    }

    private fun handleSyncClick(v: View) {
        if (v.releaseLock(1000))
            return
        val toSync = syncDataHandleActivity.getToSyncDevice() ?: return
        val backup = syncDataHandleActivity.getDeviceBackup() ?: return
        syncDataHandleActivity.showProgressBarDefaults()
        BackupManager.syncDevice(toSync.SerialNumber, AppConfig.getCurrentUser().LoginName, backupId,
            backup.SerialNumber, object : RequestCallback<Any>() {
                override fun onResultOnUiThread(errorCode: Int, o: Any?) {
                    if (isFragmentDestroyed) return
                    syncDataHandleActivity.dismissLoading()
                    if (errorCode == ResponseCode.Result_OK) {
                        syncDataHandleActivity.transmittingWatchDataFragment.setForceWatchType(toSync.DeviceTypeID)
                        syncDataHandleActivity.showTransmittingFragment(false, false, 0)
                    } else {
                        syncDataHandleActivity.showSimpleDialog(R.string.dialog_title_tips, R.string.sync_new_watch_failed)
                    }
                }
            })
    }
}
