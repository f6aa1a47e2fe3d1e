/*
 * Collects the life of one device backup as its events arrive: the device's request, the app's
 * response or sync, the device's start, repeated upload-progress states and completion. Each event
 * method stores its own time and message id, so the methods can be called in any order, and a
 * repeated call overwrites the earlier values. Progress states pile up in a list, while
 * currentUploadState keeps the one received most recently. getLastUploadState condenses that list
 * by time, printBackUpRecord reads everything back as a timestamped text log, and UploadState can
 * be written to and read from a Parcel.
 */
package com.zenvafen.timsdk.entity

import android.os.Parcel
import android.os.Parcelable
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.adjustToSystemTime
import androidx.annotation.Keep
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

/**
 * One record per backup attempt. backupDev, recordId and createTime are fixed for the record's
 * lifetime and appear in the header line of every printed log.
 */
@Keep
class BackUpRecord constructor(val backupDev: String) {


    companion object {

        const val DeviceBackUp_Dev_Req = "DeviceBackUp_Dev_Req"
        const val DeviceBackUp_App_Res = "DeviceBackUp_App_Res"
        const val DeviceSync_App_Res = "DeviceSync_App_Req"
        const val DeviceBackUp_Dev_Start = "DeviceBackUp_Dev_Start"
        const val DeviceBackUp_Dev_UploadState = "DeviceBackUp_Dev_UploadState"
        const val DeviceBackUp_Dev_Complete = "DeviceBackUp_Dev_Complete"
        /**
         * Step codes carried in UploadState.Step, and printBackUpRecord picks a log message for
         * each code it has a branch for.
         */
        const val Step_Prepare_Backup = 0
        const val Step_Packing_Backup_Data = 1
        const val Step_Uploading_Backup_Data = 2
        const val Step_Downloading_Backup_Data = 3
        const val Step_Backup_Completed = 4
        const val Step_Backup_Pase_Cause_By_Lower_Power = 5
        const val Step_Backup_Stop_Cause_By_Lower_Storage_Space = 6

        const val Step_Backup_Stop_Cause_By_unknown = 7
        const val Step_Backup_Stop_Cause_By_upload_file = 8
        const val Step_Backup_Stop_Cause_By_file_too_large =9
        const val Step_Backup_Stop_Cause_By_download_file=10

    }

    private var backupStartTime: Date? = null
    private var backupCompletedTime: Date? = null
    private var devRequestBackupTime: Date? = null
    private var appResponseBackupTime: Date? = null
    private var appResponseSyncTime: Date? = null
    /**
     * Gates the whole progress and completion section of printBackUpRecord, so states received
     * before devStartBackup are stored but not printed.
     */
    private var hasStart = false
    var isSync = false
    private var isAllowBackup = false
    /**
     * Written by both appResponseSync and devBackupComplete, and whichever runs last wins. Empty
     * means no id yet, which keeps isBackupCompleted false.
     */
    var backupId = ""
        private set
    private var isComplete = false
    private var isAll = false

    /**
     * The state passed in last by arrival order, not the one with the latest time field.
     */
    private var currentUploadState: UploadState? = null

    /**
     * Every state received, duplicates included, in arrival order; nothing in this class removes
     * entries.
     */
    private var uploadSateList = mutableListOf<UploadState>()


    fun getBackupStartDate() = backupStartTime


    fun isBackupStarted() = hasStart

    /**
     * Needs both the completion event and a non-empty id; for example, devBackupComplete("", t, m)
     * still leaves this false.
     */
    fun isBackupCompleted(): Boolean {
        return isComplete && backupId.isNotEmpty()
    }

    fun isBackupAllowed() = isAllowBackup

    var appUser: String = ""
    var toSwitchDev: String = ""
    var MsgId_Dev_Req = ""
    var MsgId_App_Res = ""
    var MsgId_Dev_Start = ""
    var MsgId_Dev_Complete = ""
    var MsgId_Dev_Sync_App_Res = ""

    var syncBackUpDev = ""

    fun getCurrentUploadState(): UploadState? {
        return currentUploadState
    }

    // Walks the states in time order, keeping the newest one and the highest percentage seen along the way
    fun getLastUploadState(): UploadState? {
        if (uploadSateList.isNotEmpty()) {
            var last: UploadState? = null
            var percent: Int = 0
            uploadSateList.forEach {
                // The first element seeds both the running last state and the percentage.
                if (last == null) {
                    percent = it.Percentage
                } else if (last!!.time.time < it.time.time) {
                    if (percent < it.Percentage) {
                        percent = it.Percentage
                    }
                } else {
                    // Acts like continue: an older or equal-time state changes neither last nor
                    // percent.
                    return@forEach
                }
                last = it
            }
            // Example: states (t1, 20%), (t3, 50%), (t2, 70%) give t3's msgId, Step and time with
            // 50%, because t2 is older than t3 and is skipped. A new object is returned, and the
            // list is left unchanged.
            return UploadState(
                last!!.msgId,
                percent,
                last!!.Step,
                last!!.time
            )
        } else {
            // The list and currentUploadState are only filled together in
            // updateDeviceBackUpUploadState, so this branch returns null.
            return currentUploadState
        }
    }

    /**
     * Stamped once per instance through adjustToSystemTime and shown in the header line of
     * printBackUpRecord.
     */
    var createTime = Date().adjustToSystemTime()
        private set
    /**
     * Random per instance, so two records for the same device stay distinguishable in logs.
     */
    var recordId = UUID.randomUUID().toString()
        private set

    /**
     * Overwrites any earlier response. isAll is stored only for the printed log.
     */
    fun appResponseBackup(isAllowBackup: Boolean, isAll: Boolean, appResponseBackupTime: Date, msgId: String) {
        this.isAllowBackup = isAllowBackup
        this.appResponseBackupTime = appResponseBackupTime
        this.isAll = isAll
        MsgId_App_Res = msgId
    }

    /**
     * Marks the record as a sync and replaces appUser and backupId values set by earlier calls.
     */
    fun appResponseSync(
        appUser: String,
        backupId: String,
        syncBackUpDev: String,
        appResponseSyncTime: Date,
        msgId: String
    ) {
        this.appUser = appUser
        this.backupId = backupId
        this.appResponseSyncTime = appResponseSyncTime
        this.syncBackUpDev = syncBackUpDev
        this.MsgId_Dev_Sync_App_Res = msgId
        isSync = true
    }

    fun devBackupComplete(backupId: String, backupCompletedTime: Date, msgId: String) {
        this.backupId = backupId
        this.backupCompletedTime = backupCompletedTime
        isComplete = true
        this.MsgId_Dev_Complete = msgId
    }

    /**
     * Shares the appUser field with appResponseSync, so the later of the two calls decides which
     * user is printed.
     */
    fun devRequestBackup(appUser: String, devRequestBackupTime: Date, msgId: String) {
        this.appUser = appUser
        this.devRequestBackupTime = devRequestBackupTime
        this.MsgId_Dev_Req = msgId
    }

    /**
     * The only place hasStart becomes true, which unlocks the progress and completion lines in
     * printBackUpRecord.
     */
    fun devStartBackup(backupStartTime: Date, msgId: String) {
        hasStart = true
        this.backupStartTime = backupStartTime
        this.MsgId_Dev_Start = msgId
    }

    fun printBackUpRecord(log: Boolean = true): StringBuffer {
        // A new formatter per call, kept local because SimpleDateFormat is not thread-safe. It
        // uses the default locale and time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS")
        val backupInfo =
            StringBuffer("The Device $backupDev [ recordId ${recordId}  createTime ${sdf.format(createTime)}] need to backup ...\n")

        if (appResponseSyncTime != null) {
            backupInfo.append("${sdf.format(appResponseSyncTime)}  App send sync request to" + " device(backup data from ${syncBackUpDev}), isSync ${isSync} msgId: ${MsgId_Dev_Sync_App_Res} backupId: ${backupId} " + " \n")
        }

        // When both the request and the response exist, comparing their millisecond times decides
        // which of the two lines comes first. When only one exists, just that line appears.
        if (appResponseBackupTime != null && devRequestBackupTime != null) {
            if (devRequestBackupTime!!.time <= appResponseBackupTime!!.time) {
                backupInfo.append("${sdf.format(devRequestBackupTime)}  Device send backup request to appUser: $appUser msgId: ${MsgId_Dev_Req}" + " \n")
                backupInfo.append("${sdf.format(appResponseBackupTime)} AppUser: $appUser send backup response to Device: isAllowBackup ${isAllowBackup} isAll: ${isAll} msgId: ${MsgId_App_Res}" + " \n")
            } else {
                backupInfo.append("${sdf.format(appResponseBackupTime)} AppUser: $appUser send backup response to Device: isAllowBackup ${isAllowBackup} isAll: ${isAll} msgId: ${MsgId_App_Res}" + " \n")
                backupInfo.append("${sdf.format(devRequestBackupTime)}  Device send backup request to appUser: $appUser msgId: ${MsgId_Dev_Req}" + " \n")
            }
        } else if (devRequestBackupTime != null) {
            backupInfo.append("${sdf.format(devRequestBackupTime)}  Device send backup request to appUser: $appUser msgId: ${MsgId_Dev_Req}" + " \n")
        } else if (appResponseBackupTime != null) {
            backupInfo.append("${sdf.format(appResponseBackupTime)} AppUser: $appUser send backup response to Device: isAllowBackup ${isAllowBackup} isAll: ${isAll} msgId: ${MsgId_App_Res}" + " \n")
        }


        if (hasStart) {

            backupInfo.append("${sdf.format(backupStartTime)}  Device start backup!!! msgId: ${MsgId_Dev_Start} isSync ${isSync}" + " \n")

            if (uploadSateList.isNotEmpty()) {
                // States print in arrival order, and a Step without a branch below adds no line.
                uploadSateList.forEach {
                    when (it.Step) {
                        BackUpRecord.Step_Prepare_Backup -> backupInfo.append("${sdf.format(it.time)}  Device start prepare backup ${it.Percentage}%  msgId:${it.msgId}" + " \n")
                        BackUpRecord.Step_Packing_Backup_Data -> backupInfo.append("${sdf.format(it.time)}  Device packing backup data ${it.Percentage}%  msgId:${it.msgId}" + "  \n")
                        BackUpRecord.Step_Uploading_Backup_Data -> backupInfo.append("${sdf.format(it.time)}  Device uploading backup data ${it.Percentage}%  msgId:${it.msgId}" + "  \n")
                        BackUpRecord.Step_Backup_Completed -> backupInfo.append("${sdf.format(it.time)}  Device backup completed ${it.Percentage}%  msgId:${it.msgId}" + " \n")

                        BackUpRecord.Step_Backup_Pase_Cause_By_Lower_Power ->backupInfo.append("${sdf.format(it.time)}  Device backup paused because lower power ${it.Percentage}%  msgId:${it.msgId} !!!" + "\n")

                        BackUpRecord.Step_Backup_Stop_Cause_By_Lower_Storage_Space -> backupInfo.append("${sdf.format(it.time)}  Device backup stopped because lower Storage Space ${it.Percentage}%  msgId:${it.msgId} !!!" + "\n")

                        BackUpRecord.Step_Backup_Stop_Cause_By_unknown -> backupInfo.append("${sdf.format(it.time)}  Device backup stopped because unknown reason ${it.Percentage}%  msgId:${it.msgId} !!!" + "\n")
                        BackUpRecord.Step_Backup_Stop_Cause_By_upload_file -> backupInfo.append("${sdf.format(it.time)}  Device backup stopped because upload file fail ${it.Percentage}%  msgId:${it.msgId} !!!" + "\n")
                        BackUpRecord.Step_Backup_Stop_Cause_By_file_too_large -> backupInfo.append("${sdf.format(it.time)}  Device backup stopped because file too large ${it.Percentage}%  msgId:${it.msgId} !!!" + "\n")
                        BackUpRecord.Step_Backup_Stop_Cause_By_download_file -> backupInfo.append("${sdf.format(it.time)}  Device backup stopped because down file fail ${it.Percentage}%  msgId:${it.msgId} !!!" + "\n")
                        else -> {}
                    }
                }

            }
            // The completion line needs a started record, the complete flag and a non-empty
            // backupId.
            if (isBackupCompleted()) {
                backupInfo.append("${sdf.format(backupCompletedTime)}  Device $backupDev has backup completed!!!" + " backupId: ${backupId} isSync ${isSync} msgId: ${MsgId_Dev_Complete}" + " \n")
            }


        }

        // With log set to false, the text is returned without being written, so the caller decides
        // where it goes.
        if (log)
            TimSdkLog.logger.log(msg = "BackUpRecord  ${backupInfo}")

        return backupInfo
    }

    /**
     * Appends rather than replaces, so each call grows the history read by getLastUploadState and
     * printBackUpRecord.
     */
    fun updateDeviceBackUpUploadState(uploadState: UploadState) {
        currentUploadState = uploadState
        uploadSateList.add(uploadState)
    }

    @Keep
    data class UploadState(
        val msgId: String,
        val Percentage: Int,
        val Step: Int,
        val time: Date
    ) : Parcelable {
        /**
         * Reads the fields in the exact order writeToParcel writes them: string, int, int, long.
         * Changing one side alone misreads every field after the change. The Date travels as epoch
         * milliseconds.
         */
        constructor(parcel: Parcel) : this(
            parcel.readString()!!,
            parcel.readInt(),
            parcel.readInt(),
            Date(parcel.readLong())
        ) {
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(msgId)
            parcel.writeInt(Percentage)
            parcel.writeInt(Step)
            parcel.writeLong(time.time)
        }

        override fun describeContents(): Int {
            return 0
        }

        /**
         * Named CREATOR because Parcelable looks up that static field to rebuild instances.
         * newArray returns an array of null slots for the framework to fill.
         */
        companion object CREATOR : Parcelable.Creator<UploadState> {
            override fun createFromParcel(parcel: Parcel): UploadState {
                return UploadState(parcel)
            }

            override fun newArray(size: Int): Array<UploadState?> {
                return arrayOfNulls(size)
            }
        }

    }
}
