/*
 * Answers backup events from the SDK by passing them to the broadcast handlers and returning their
 * results. Requests, starts and completions are handled only while a current user is logged in. If
 * the user is null or not logged in, the && short-circuits, the handler is skipped and false is
 * returned.
 */
package com.jalvifen.zenvafen3

import com.zenvafen.timsdk.BackupManager
import com.zenvafen.timsdk.entity.BackUpRecord
import com.jalvifen.zenvafen3.broadcast.IMReceiveMsgBroadcast
import com.jalvifen.zenvafen3.config.AppConfig

class BackupPermissionChecker : BackupManager.BackupListener() {

    override fun onDeviceBackupRequest(backupDev: String, appUser: String, msgId: String): Boolean {
        return AppConfig.getCurrentUser()?.isLogined == true &&
                IMReceiveMsgBroadcast.dispatchBackupRemoved(backupDev, appUser, msgId)

    }

    override fun onBackupCompleted(backupDev: String, backupId: String, msgId: String, isDownloadRes: Boolean): Boolean {
        return AppConfig.getCurrentUser()?.isLogined == true &&
                IMReceiveMsgBroadcast.dispatchBackupDone(backupDev, backupId, msgId, isDownloadRes)

    }

    override fun onBackupUploadState(
        backupDev: String,
        uploadState: BackUpRecord.UploadState,
        msgId: String,
        isDownloadRes: Boolean
    ): Boolean {
        // Upload-state updates are not gated on login, so they reach the handler even after
        // logout.
        return IMReceiveMsgBroadcast.dispatchBackupUpload(backupDev, uploadState, msgId, isDownloadRes)
    }

    override fun onBackupStarted(backupDev: String, msgId: String, isDownloadRes: Boolean): Boolean {
        return AppConfig.getCurrentUser()?.isLogined == true &&
                IMReceiveMsgBroadcast.dispatchBackupDeleted(backupDev, msgId, isDownloadRes)

    }

}
