/*
 * Runs a screen that backs up one watch and syncs its data to the same or another watch. `launch`
 * packs the devices, the snapshot and the flags into the intent. `loadViewAndDataAfterOnCreate`
 * reads them back, or restores them from the companion's shared state or from a `SyncBackupState`
 * persisted in `AppConfig`. It then either resumes that stored state or builds a new one, and
 * attaches one of three tips fragments through `attachFragment`, which records the fragment tag
 * and a state number and tries to persist the state. While the screen lives, a backup listener on
 * `IMReceiveMsgBroadcast` filters backup events by device serial. The back key is blocked while a
 * progress fragment is showing, and `needStore` decides whether the state is written on save and
 * on back.
 */
package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.Gravity
import androidx.annotation.Keep
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import com.lorrerel.java.memoryleakfixer.JavaReflectUtils
import com.google.gson.Gson
import com.zenvafen.timsdk.BackupManager
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.entity.BackUpRecord
import com.zenvafen.timsdk.adjustToSystemTime
import com.zenvafen.timsdk.utils.Base64Cipher
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.broadcast.IMReceiveMsgBroadcast
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.UiStyle
import com.jalvifen.zenvafen3.entity.Device
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.WatchBackupSnapshot
import com.jalvifen.zenvafen3.obb.AppResourceId.Gif
import com.jalvifen.zenvafen3.obb.AppResourceManifest
import com.jalvifen.zenvafen3.ui.fragments.BaseSyncFragment
import com.jalvifen.zenvafen3.ui.fragments.BaseTipsFragment
import com.jalvifen.zenvafen3.ui.fragments.SwitchWatchTypeFragment
import com.jalvifen.zenvafen3.ui.fragments.SyncNewWatchFragment
import com.jalvifen.zenvafen3.ui.fragments.SyncUploadWatchDataFragment
import com.jalvifen.zenvafen3.ui.fragments.TipsNetworkConnectFragment
import com.jalvifen.zenvafen3.ui.fragments.TransmittingWatchDataFragment
import com.jalvifen.zenvafen3.utils.ActivityStackUtils
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.commitSafely
import com.jalvifen.zenvafen3.utils.sendBroadcastSafely
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import java.util.Date

/**
 * The activity always needs a backup device and a non-negative backup type, whether they come from
 * the intent or from a restored state; otherwise it finishes before any layout is set.
 */
class SyncDataHandleActivity : BaseActivity() {
    /**
     * Companion members are static, so they survive activity recreation within one process; after
     * process death only the copy persisted in `AppConfig` remains.
     */
    companion object Launcher {
        // States
        private var inProgress: Boolean = false
        /**
         * In-memory state tried first when a recreated or extras-less activity restores itself; it
         * is filled from `AppConfig` when empty.
         */
        private var sharedState: SyncBackupState? = null

        fun getSyncState(): SyncBackupState? = sharedState
        fun setSyncState(state: SyncBackupState?) {
            sharedState = state
        }

        fun isInProgress(): Boolean = inProgress

        /**
         * @param activity          Current caller instance
         * @param backupDevice      The device to back up.
         * @param toSyncDevice      The target device to sync.
         * @param backupType        Backup type; a negative value closes the screen right after launch.
         * @param snapshot          The backup snapshot of the device.
         */
        fun launch(
            activity: Activity,
            backupDevice: Device,
            toSyncDevice: Device?,
            backupType: Int = 0,
            needResetAfterSync: Boolean = false,
            onlyBackup: Boolean = false,
            snapshot: WatchBackupSnapshot? = null,
            isSyncFromMissingWatch: Boolean = false,
        ) {
            val intent = Intent(activity, SyncDataHandleActivity::class.java)
            // When the caller was itself opened from pairing, its exclude-device extra is
            // forwarded so `finishSwitchDevice` asks before switching.
            if (activity.intent.getBooleanExtra(SyncDataActivity.fromPairDevKey, false)) {
                intent.putExtra(
                    Key_FromPairAndExcludeDev,
                    activity.intent.getStringExtra(SyncDataActivity.excludeDevKey)
                )
            }
            // The hard cast requires `Device` to be `Parcelable`; the two lines below use `as?`,
            // so a null target or snapshot is stored as a null extra.
            intent.putExtra(Key_BackupDevice, backupDevice as Parcelable)
            intent.putExtra(Key_ToSyncDevice, toSyncDevice as? Parcelable)
            intent.putExtra(Key_WatchBackupSnapshot, snapshot as? Parcelable)
            intent.putExtra(Key_NeedResetAfterSync, needResetAfterSync)
            intent.putExtra(Key_IsOnlyBackup, onlyBackup)
            intent.putExtra(Key_IsSyncFromMissingWatch, isSyncFromMissingWatch)
            // Read back with a default of -1, so an intent without this key makes the activity
            // finish at once.
            intent.putExtra(Key_BackupType, backupType)
            activity.startActivity(intent)
        }

        /* INTENT KEY */
        private const val Key_NeedResetAfterSync = "Key_NeedResetAfterSync"
        private const val Key_IsOnlyBackup = "Key_IsOnlyBackup"
        private const val Key_IsSyncFromMissingWatch = "Key_IsSyncFromMissingWatch"
        /**
         * Used only in the saved-instance `Bundle`, never in the launch intent.
         */
        private const val Key_IsDisableBackKey = "Key_IsDisableBackKey"
        private const val Key_FromPairAndExcludeDev = "Key_FromPairAndExcludeDev"
        private const val Key_BackupType = "Key_BackupType"
        private const val Key_BackupDevice = "Key_BackupDevice"
        private const val Key_ToSyncDevice = "Key_ToSyncDevice"
        private const val Key_WatchBackupSnapshot = "Key_WatchBackupSnapshot"
    }

    /**
     * Resolved from the intent or a restored state; a null value here after resolution closes the
     * screen.
     */
    internal var backupDevice: Device? = null // sync from device
    internal var toSyncDevice: Device? = null // sync to device
    private var watchBackupSnapshot: WatchBackupSnapshot? = null
    /**
     * -1 means not yet read; any negative value finishes the activity in
     * `loadViewAndDataAfterOnCreate`.
     */
    internal var backupType: Int = -1
    private var needResetAfterSync: Boolean = false
    private var onlyBackup: Boolean = false
    private var isSyncFromMissingWatch: Boolean = false
    /**
     * This instance's state; `setDisableBackKey` and `attachFragment` write into it and persist
     * it.
     */
    internal var syncState: SyncBackupState? = null

    @Keep
    class SyncBackupState {
        @Keep
        var user: String = ""

        @Keep
        var backupType: Int = -1

        @Keep
        var backupDevice: Device? = null

        @Keep
        var toSyncDevice: Device? = null

        @Keep
        var watchBackupSnapshot: WatchBackupSnapshot? = null

        @Keep
        var isDisableBackKey: Boolean = false

        @Keep
        var needResetAfterSync: Boolean = false

        @Keep
        var isOnlyBackUp: Boolean = false

        @Keep
        var isSyncFromMissingWatch: Boolean = false

        /**
         * JVM-transient, so Gson and Java serialization leave it out when the state is written.
         */
        @Transient
        var backUpRecord: BackUpRecord? = null

        /**
         * `storeSelf` writes nothing while this or `toSyncDeviceImei` is empty.
         */
        @Keep
        var backupDeviceImei: String = ""

        @Keep
        var toSyncDeviceImei: String = ""

        @Keep
        var backupRecordId: String = ""

        /**
         * Holds the simple class name of the last attached fragment, which is also the tag it was
         * added under.
         */
        var currentFragmentTag: String = ""
        /**
         * Needs both flags; for example, `isOnlyBackUp` true with `backupType` 1 gives false.
         */
        fun isBackupOnly(): Boolean {
            return isOnlyBackUp && backupType == 0
        }

        /**
         * `attachFragment` sets `state` 3 for the sync fragment and 0 for the upload fragment, so
         * with type 1, not only-backup, and snapshot id "abc" this is true after the sync fragment
         * was shown and false after the upload fragment. A null or empty snapshot id always gives
         * false.
         */
        fun isNeedSyncAfterBackup(): Boolean {
            return !isOnlyBackUp && (backupType == 0 ||
                    backupType == 1) &&
                    state >= 2 && !watchBackupSnapshot?._id.isNullOrEmpty()
        }

        /**
         * True only for a type-0 sync between two different watches; the same serial on both sides
         * counts as restoring a watch from its own backup instead.
         */
        fun isSyncAll(): Boolean {
            return backupType == 0 &&
                    backupDevice != null &&
                    toSyncDevice != null &&
                    toSyncDevice!!.SerialNumber != backupDevice!!.SerialNumber &&
                    !isOnlyBackUp
        }


        /**
         * True for a plain type-0 sync where source, target and snapshot all carry the same serial
         * number, so the watch is restored from its own last backup.
         */
        fun isSyncFromSelfLastBackup(): Boolean {
            return !isSyncFromMissingWatch && !needResetAfterSync && !isOnlyBackUp && backupType == 0 &&
                    backupDevice?.SerialNumber == toSyncDevice?.SerialNumber && backupDevice?.SerialNumber == watchBackupSnapshot?.Serialnumber
        }

        /**
         * Starts at -1; `attachFragment` sets 0 or 3, and `isNeedSyncAfterBackup` tests for at
         * least 2.
         */
        var state: Int = -1
        /**
         * Every assignment is logged through `TimSdk.log` before it is stored.
         */
        var errorCode: Int = 0
            set(value) {
                TimSdk.log("setErrorCode($value)")
                field = value
            }

        var process: Int = 0

        /**
         * Logged like `errorCode` on each assignment.
         */
        var step: Int = -1
            set(value) {
                TimSdk.log("setStep($value)")
                field = value
            }


        /**
         * Server time in milliseconds of the first request to store; once non-zero it never
         * changes, even if `needStore` is cleared and set again.
         */
        var storeChangedTime: Long = 0L
        /**
         * When true, `setDisableBackKey` and `onSaveInstanceState` persist the state, and a
         * restored state with this flag makes `loadViewAndDataAfterOnCreate` resume instead of
         * starting over.
         */
        var needStore: Boolean = false
            set(value) {
                field = value
                // remember when storing was first requested
                if (value && storeChangedTime == 0L) {
                    storeChangedTime = Date().adjustToSystemTime().time
                }
            }


        /**
         * Persists only sync-all sessions with both IMEIs known, overwriting the single stored
         * entry; otherwise it does nothing.
         */
        fun storeSelf() {
            if (backupDeviceImei.isNotEmpty() && toSyncDeviceImei.isNotEmpty() && isSyncAll()) {
                AppConfig.put(AppConfig.ConfigKey.syncBackupState, this)
            }
        }

        /**
         * Devices are reduced to serial and name, while the snapshot is written out in full as
         * Gson JSON.
         */
        override fun toString(): String {
            val gson = Gson();
            return "SyncBackupState(user='$user', backupType=$backupType, backupDeviceImei = $backupDeviceImei, backupDevice=${
                backupDevice?.let { "{\"SerialNumber\":\"${it.SerialNumber}\",\"DeviceName\":\"${it.DeviceName}\"}" } ?: "null"}, toSyncDeviceImei = $toSyncDeviceImei, toSyncDevice=${
                toSyncDevice?.let { "{\"SerialNumber\":\"${it.SerialNumber}\",\"DeviceName\":\"${it.DeviceName}\"}" } ?: "null"
            }, watchBackupSnapshot=${watchBackupSnapshot?.let{gson.toJson(it)} ?: "null"}, isDisableBackKey=$isDisableBackKey, needResetAfterSync=$needResetAfterSync, isOnlyBackUp=$isOnlyBackUp, isSyncFromMissingWatch=$isSyncFromMissingWatch, backupRecordId='$backupRecordId', currentFragmentTag='$currentFragmentTag', storeChangedTime=$storeChangedTime, needStore=$needStore, state=$state, errorCode=$errorCode, process=$process, step=$step)"
        }

    }

    /**
     * Assigned in `attachBaseContext`; after recreation they are replaced with the instances the
     * `FragmentManager` restored.
     */
    lateinit var syncUploadWatchDataFragment: SyncUploadWatchDataFragment
    lateinit var syncNewWatchFragment: SyncNewWatchFragment
    lateinit var transmittingWatchDataFragment: TransmittingWatchDataFragment


    private var disableBackKey = false


    /**
     * An empty value means `finishSwitchDevice` switches without asking.
     */
    internal var fromPairAndExcludeDev: String = ""


    /**
     * `attachBaseContext` runs before `onCreate`, so the manifest and the three fragments exist
     * before the layout and any fragment lookup.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        val appResManager = AppResourceManifest
        if (!appResManager.isManifestSynced()) {
            appResManager.init(this)
        }

        // The cast assumes `createTips` returns the fragment passed as its last argument.
        syncUploadWatchDataFragment = BaseTipsFragment.createTips(
            R.string.tips_title_sync_upload, 0, R.string.sync_upload_tips,
            Gif.gif_connect_network_tt3.toInt(),
            Gravity.START or Gravity.TOP,
            R.string.tips_button_next,
            SyncUploadWatchDataFragment()
        ) as SyncUploadWatchDataFragment
        syncNewWatchFragment = BaseTipsFragment.createTips(
            R.string.tips_title_sync_new_watch, 0, R.string.sync_new_watch_tips,
            Gif.gif_connect_network_tt3.toInt(),
            Gravity.START or Gravity.TOP,
            R.string.tips_button_next,
            SyncNewWatchFragment()
        ) as SyncNewWatchFragment

        transmittingWatchDataFragment = BaseTipsFragment.createTips(
            R.string.tips_title_transmitting, 0, R.string.sync_transmitting_tips,
            Gif.watch_gif_tcloud_backuping.toInt(),
            Gravity.START or Gravity.TOP,
            R.string.dialog_button_close,
            TransmittingWatchDataFragment()
        ) as TransmittingWatchDataFragment
    }

    /**
     * Order matters: intent extras first, then restore when needed, then validation, then resume
     * or fresh start, then listener registration.
     */
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        intent.extras?.let {
            backupDevice = it.getParcelable(Key_BackupDevice)
            toSyncDevice = it.getParcelable(Key_ToSyncDevice)
            watchBackupSnapshot = it.getParcelable(Key_WatchBackupSnapshot)
            backupType = it.getInt(Key_BackupType, -1)
            needResetAfterSync = it.getBoolean(Key_NeedResetAfterSync, false)
            onlyBackup = it.getBoolean(Key_IsOnlyBackup, false)
            isSyncFromMissingWatch = it.getBoolean(Key_IsSyncFromMissingWatch, false)
            // No value (not opened from pairing) falls back to "", which turns off the switch
            // confirmation.
            fromPairAndExcludeDev = it.getString(Key_FromPairAndExcludeDev, "")

            // For a plain sync with a snapshot but no target, the target becomes the source when
            // the snapshot came from it: source serial "A" with snapshot serial "A" sets the
            // target to the source, while snapshot serial "B" leaves it null.
            if (!isSyncFromMissingWatch && !needResetAfterSync && !onlyBackup &&
                toSyncDevice == null && watchBackupSnapshot != null
            ) {
                // `!!` throws if these extras carry a snapshot but no backup device.
                if (backupDevice!!.SerialNumber == watchBackupSnapshot?.Serialnumber) {
                    toSyncDevice = backupDevice
                }
            }
        }

        // A missing backup device or a recreated activity loads the in-memory state first, then
        // the persisted one, caching the latter in `sharedState`.
        if (backupDevice == null || savedInstanceState != null) {
            syncState = sharedState
            if (syncState == null) {
                syncState = AppConfig.get(AppConfig.ConfigKey.syncBackupState, SyncBackupState::class.java)
                sharedState = syncState
            }

            val restoredState = syncState
            // With nothing to restore there is no session to show, so the screen closes.
            if (restoredState == null) {
                finish()
                return
            }
            restoredState.let {
                backupDevice = it.backupDevice
                toSyncDevice = it.toSyncDevice
                watchBackupSnapshot = it.watchBackupSnapshot
                backupType = it.backupType
                needResetAfterSync = it.needResetAfterSync
                onlyBackup = it.isOnlyBackUp
                isSyncFromMissingWatch = it.isSyncFromMissingWatch
                // Called while `syncState` is already set, so a state with `needStore` is written
                // back at once.
                setDisableBackKey(it.isDisableBackKey)
            }
        }

        // This is how a negative `backupType` passed to `launch` closes the screen right after it
        // opens.
        if (backupType < 0 || backupDevice == null) {
            finish()
            return
        }

        inProgress = true
        setContentView(R.layout.activity_sync_data_handle)
        immersionBar?.apply {
            navigationBarColorInt(UiStyle.Colors.navigationBar)
            statusBarDarkFont(true)
        }

        LogUtil.warn(
            "gyTest",
            "backupType ${backupType} backupDevice ${backupDevice?.SerialNumber} toSyncDevice ${toSyncDevice?.SerialNumber}" +
                    " watchBackupSnapshot ${watchBackupSnapshot?._id} needResetAfterSync $needResetAfterSync"
        )


        // Overrides the value restored at the earlier back-key step: on a fresh launch there is no
        // bundle, so the back key starts enabled.
        setDisableBackKey(savedInstanceState?.getBoolean(Key_IsDisableBackKey, false) ?: false)

        val nexAC = intent.getSerializableExtra("NextNewActivityClass");
        if (nexAC is Class<*>) {
            val nextActivityClass = nexAC
        }


        // Resume path: taken only when the restored state still had `needStore` set.
        if (syncState != null && syncState!!.needStore) {
            val state = syncState!!
            LogUtil.warn("gyTest", state.toString())
            // the state has to be restored: reset the fragments recreated by the system
            if (savedInstanceState != null) {
                val fragments = supportFragmentManager.fragments
                if (fragments.isNotEmpty()) {
                    fragments.forEach {
                        it?.let {
                            if (it is BaseSyncFragment) {
                                it.onSyncReady()
                            }
                            val saveViewState = JavaReflectUtils.getField(
                                Class.forName("androidx.fragment.app.Fragment"), "mSavedViewState"
                            )
                            saveViewState.set(it, null)
                            if (it is DialogFragment) {
                                it.dismissAllowingStateLoss()
                            }
                        }
                    }
                }
            }


            // Only type 0 reopens the sync progress, with the snapshot id; `!!` throws if the
            // stored state has no snapshot, and other types attach nothing new here.
            if (state.backupType == 0) {
                showSyncBackupProgress(
                    syncTime = false,
                    backupId = state.watchBackupSnapshot!!._id,
                )
            }
            inProgress = false
        } else {
            inProgress = false

            // update record
            val newState = SyncBackupState().apply {
                backupDevice = this@SyncDataHandleActivity.backupDevice
                toSyncDevice = this@SyncDataHandleActivity.toSyncDevice
                watchBackupSnapshot = this@SyncDataHandleActivity.watchBackupSnapshot
                backupType = this@SyncDataHandleActivity.backupType
                needResetAfterSync = this@SyncDataHandleActivity.needResetAfterSync
                isOnlyBackUp = this@SyncDataHandleActivity.onlyBackup
                isSyncFromMissingWatch = this@SyncDataHandleActivity.isSyncFromMissingWatch
                user = AppConfig.getCurrentUser().LoginName
            }
            sharedState = newState
            syncState = newState

            // First start picks the screen: type 2 shows progress with no id; a missing-watch sync
            // shows progress with the snapshot id or ""; otherwise no snapshot shows the upload
            // screen, and a snapshot shows progress with its id. Each branch then re-enables the
            // back key, which `showSyncBackupProgress` had just disabled.
            if (savedInstanceState == null) {
                if (backupType == 2) {
                    // `syncTime` false keeps this transaction off the back stack.
                    showSyncBackupProgress(syncTime = false)
                    this@SyncDataHandleActivity.setDisableBackKey(false)
                } else if (isSyncFromMissingWatch) {
                    showSyncBackupProgress(
                        syncTime = false,
                        backupId = this@SyncDataHandleActivity.watchBackupSnapshot?._id ?: ""
                    )

                    this@SyncDataHandleActivity.setDisableBackKey(false)
                } else {
                    val snapshot = this@SyncDataHandleActivity.watchBackupSnapshot
                    if (snapshot == null) {
                        showUploadFragment()
                        this@SyncDataHandleActivity.setDisableBackKey(false)
                    } else {
                        showSyncBackupProgress(syncTime = false, backupId = snapshot._id)
                        this@SyncDataHandleActivity.setDisableBackKey(false)
                    }
                }
            } else {
                // retrieve the fragments restored by the fragment manager
                val fragmentManager = supportFragmentManager
                // Looks fragments up by the same class-name tags `attachFragment` uses, so later
                // calls act on the instances on screen rather than on the new ones made in
                // `attachBaseContext`.
                var tempFragment = fragmentManager.findFragmentByTag(syncUploadWatchDataFragment.javaClass.simpleName)
                if (tempFragment != null) {
                    syncUploadWatchDataFragment = tempFragment as SyncUploadWatchDataFragment
                }

                tempFragment = fragmentManager.findFragmentByTag(syncNewWatchFragment.javaClass.simpleName)
                if (tempFragment != null) {
                    syncNewWatchFragment = tempFragment as SyncNewWatchFragment
                }

                tempFragment = fragmentManager.findFragmentByTag(transmittingWatchDataFragment.javaClass.simpleName)
                if (tempFragment != null) {
                    transmittingWatchDataFragment = tempFragment as TransmittingWatchDataFragment
                }
            }
        }
        // Registered only when setup reaches here; `onDestroy` unregisters it.
        IMReceiveMsgBroadcast.addListener(messageListener)
    }

    /**
     * Device ids arrive as "D_" plus a serial. Each callback returns true when the event's device
     * differs from the tracked one, and false when it matches or no serial is known: tracked
     * serial "123" with "D_123" gives false, with "D_456" true.
     */
    private val messageListener = object : BackupManager.BackupListener() {
        override fun onBackupStarted(backupDev: String, msgId: String, isWeb: Boolean): Boolean {
            // Type 2 tracks the target device instead of the source.
            if (getBackupTypeField() == 2) {
                return getToSyncDevice()?.SerialNumber?.let { backupDev != "D_${it}" } ?: false
            } else {
                var backupSerNo = getDeviceBackup()?.SerialNumber
                // A web-started backup of type 1, or a move from a lost watch, is matched against
                // the target device.
                if (isWeb && (getBackupTypeField() == 1 || isSyncFromMissingWatch)) backupSerNo = getToSyncDevice()?.SerialNumber
                return backupSerNo?.let { backupDev != "D_${it}" } ?: false
            }
        }

        // Always matched against the source device, whatever the backup type.
        override fun onDeviceBackupRequest(backupDev: String, appUser: String, msgId: String): Boolean {
            return getDeviceBackup()?.let { backupDev != "D_${it.SerialNumber}" } ?: false
        }

        // Same device choice as `onBackupStarted`.
        override fun onBackupCompleted(backupDev: String, backupId: String, msgId: String, isBackupFormWeb: Boolean): Boolean {
            if (getBackupTypeField() == 2) {
                return getToSyncDevice()?.SerialNumber?.let { backupDev != "D_${it}" } ?: false
            } else {
                var backupSerNo = getDeviceBackup()?.SerialNumber
                if (isBackupFormWeb && (getBackupTypeField() == 1 || isSyncFromMissingWatch)) backupSerNo = getToSyncDevice()?.SerialNumber
                return backupSerNo?.let { backupDev != "D_${it}" }?: false
            }
        }

    }

    /**
     * Keeps the activity flag and the state flag in step; the state is persisted only while
     * `needStore` is set.
     */
    fun setDisableBackKey(disableBackKey: Boolean) {
        this.disableBackKey = disableBackKey
        syncState?.let {
            it.isDisableBackKey = disableBackKey
            if (it.needStore) {
                it.storeSelf()
            }
        }
    }

    /**
     * Records the tag and, for two fragment types, the state number before the transaction; the
     * transmitting fragment leaves `state` unchanged.
     */
    private fun attachFragment(fragment: BaseSyncFragment, completeTransmitting: Boolean, showBgConnectCloud: Boolean) {
        val clsName = fragment.javaClass.simpleName
        syncState?.let {
            it.currentFragmentTag = clsName
            when (fragment) {
                is SyncNewWatchFragment -> it.state = 3
                is SyncUploadWatchDataFragment -> it.state = 0
            }
            it.storeSelf()
        }

        val fragmentManager: FragmentManager = supportFragmentManager
        val mFragmentTransition = fragmentManager.beginTransaction()
        // A fragment already under this tag is only shown again, never added twice; `replace`
        // removes whatever else is in the container, `add` stacks on top.
        if (fragmentManager.findFragmentByTag(clsName) == null) {
            if (completeTransmitting) {
                mFragmentTransition.replace(R.id.fc_layout, fragment, clsName)
            } else {
                mFragmentTransition.add(R.id.fc_layout, fragment, clsName)
            }
        }
        mFragmentTransition.show(fragment)

        if (showBgConnectCloud) {
            mFragmentTransition.addToBackStack(null)
        }
        mFragmentTransition.commitSafely(fragmentManager)
    }

    /**
     * Replaces the container's contents, stays off the back stack, and sets `state` to 0 through
     * `attachFragment`.
     */
    fun showUploadFragment() {
        attachFragment(syncUploadWatchDataFragment, true, false)
    }

    /**
     * Blocks the back key, then reconfigures the shared sync fragment and attaches it, replacing
     * the container; with the default `syncTime` true the transaction goes on the back stack.
     */
    fun showSyncBackupProgress(
        syncTime: Boolean = true,
        backupId: String = "",
        syncDate: Date? = null,
    ) {
        setDisableBackKey(true)
        syncNewWatchFragment.let {
            // Reuses an existing `Bundle`, so arguments set earlier are kept.
            val argumentsTemp = if (it.arguments == null) Bundle() else it.arguments!!

            // Stored as epoch milliseconds; a null `syncDate` gives 0.
            argumentsTemp.putLong("SyncTime", syncDate?.time ?: 0)
            it.arguments = argumentsTemp
            it.setTips(R.string.tips_title_sync_new_watch, 0, R.string.sync_new_watch_tips, Gif.gif_connect_network_tt3.toInt())
            it.setContentGravity(Gravity.START or Gravity.TOP).setButtonText(R.string.tips_button_next)
            it.setBackupId(backupId)
            attachFragment(it, true, syncTime)
        }
    }

    /**
     * Blocks the back key; `isBackupOnly` chooses `replace` over `add`, `isBackup` the direction
     * (a backup of the source watch, or a sync onto the target), and the syncing tips are applied
     * only when this is not a backup.
     */
    fun showTransmittingFragment(isBackupOnly: Boolean = false, isBackup: Boolean = false, state: Int = 0) {
        setDisableBackKey(true)
        this@SyncDataHandleActivity.transmittingWatchDataFragment.let {

            it.setIsBackup(isBackup)
            it.setProgressState(state)

            if (!isBackup) {
                it.setTips(R.string.tips_title_transmitting, 0, R.string.sync_transmitting_tips, Gif.watch_gif_tcloud_syncing.toInt())
                it.setButtonText(R.string.dialog_button_close)
            }

            attachFragment(it, isBackupOnly, false)
        }
    }

    /**
     * Left button runs `task`. Right button restarts pairing: it passes login details (password
     * through `Base64Cipher`) and `curDev` to a tips flow ending in `ScanningDevQRCodeActivity`,
     * then finishes the listed activities and this one.
     */
    fun confirmSwitchDevice(curDev: String, task: () -> Unit) {

        this.showSimpleTwoButtonsDialog(
            R.string.dialog_title_switch_watch,
            R.string.dialog_message_switch_watch, R.string.dialog_button_no,
            R.string.dialog_button_yes, object : ZenvafenStyleDialog.DialogCallback() {
                override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                    super.onLeftClick(dialog)
                    task.invoke()
                }

                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                    super.onRightClick(dialog)
                    val user = AppConfig.getCurrentUser()
                    val bundle = Bundle().apply {
                        putString("LoginName", user.loginName)
                        putString("Email", user.email)
                        putString(
                            "Password",
                            Base64Cipher.encryptToString(user.password, null)
                        )
                        putBoolean("HasLogin", true)
                        putBoolean("NeedUpdateDeviceBinds", true)
                        putString("PreviousPairedDev", curDev)
                    }
                    val cls = ScanningDevQRCodeActivity::class.java
                    val intent = TipsActivity.createIntent(
                        this@SyncDataHandleActivity.thisActivity,
                        cls,
                        bundle,
                        false,
                        SwitchWatchTypeFragment(),
                        BaseTipsFragment.createTips(
                            R.string.tips_title_connect_network, R.string.tips_subtitle_connect_network, R.string.tips_connect_network,
                            Gif.gif_connect_network_tt3.toInt(),
                            Gravity.START or Gravity.TOP,
                            R.string.tips_button_next,
                            TipsNetworkConnectFragment()
                        ),
                        BaseTipsFragment.createTips(
                            R.string.tips_title_find_qr_code, 0, R.string.tips_find_qr_code,
                            Gif.gif_find_qr_code_tt3.toInt(),
                            Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                            R.string.tips_button_next
                        ).setTipsFont(
                            UiStyle.Fonts.regular,
                            UiStyle.TextSizes.large.toInt()
                        ),
                    ).apply {
                        // Clear-top with single-top reuses an existing `TipsActivity` instance in
                        // the stack instead of stacking another.
                        this.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP
                        putExtra("PreviousPairedDev", curDev)
                    }
                    this@SyncDataHandleActivity.thisActivity.startActivity(intent)

                    ActivityStackUtils.finishActivityOfClass(ScanningDevQRCodeActivity::class.java);
                    ActivityStackUtils.finishActivityOfClass(VerifyOnWatchActivity::class.java);
                    ActivityStackUtils.finishActivityOfClass(BindDeviceActivity::class.java);

                    ActivityStackUtils.finishActivityOfClass(TipsActivity::class.java);
                    ActivityStackUtils.finishActivityOfClass(TCloudActivity::class.java);
                    ActivityStackUtils.finishActivityOfClass(SyncDataActivity::class.java);
                    ActivityStackUtils.finishActivityOfClass(MissingWatchActivity::class.java);

                    this@SyncDataHandleActivity.finish()
                }
            }
        )
    }

    // Selects the device bind, returns to the main page and asks it to switch to the device
    fun finishSwitchDevice(serialnumber: String) {

        // Stores the first bind with a matching serial as the current device (none found leaves it
        // unchanged), brings `MainActivity` forward, and sends the switch broadcast later.
        val task: () -> Unit = {
            val list = AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)
            var tempDev: Device_Bind? = null
            if (list != null) {
                for (next in list) {
                    if (next.Serialnumber == serialnumber) {
                        tempDev = next
                        break
                    }
                }
            }

            if (tempDev != null) {
                AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, tempDev)
            }

            val intent = Intent(this@SyncDataHandleActivity, MainActivity::class.java)
            intent.flags =
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            Schedulers.main.handler.postDelayed({
                with(AppConfig.getAppContext()) {
                    val pIntent = Intent(BaseActivity.actionSwitchDevice)
                        .putExtra(
                            "willSelectedDevice",
                            serialnumber
                        )
                        .putExtra("isForceSwitchDev", true)
                    sendBroadcastSafely(pIntent)
                }
            }, 500)
            this@SyncDataHandleActivity.startActivity(intent)
        }
        // Without an exclude value the switch runs at once. Otherwise the user must confirm: with
        // exclude "X", serial "" or "X" passes "X", while serial "Y" passes "Y".
        if (fromPairAndExcludeDev.isEmpty())
            task.invoke()
        else {
            val curDev = if (serialnumber.isEmpty() || serialnumber == fromPairAndExcludeDev) {
                fromPairAndExcludeDev
            } else {
                serialnumber
            }
            confirmSwitchDevice(curDev, task)
        }
    }

    /**
     * These getters are what `messageListener` reads to pick the device to compare.
     */
    fun getDeviceBackup(): Device? {
        return backupDevice
    }

    fun getBackupTypeField(): Int {
        return backupType
    }

    /**
     * While disabled, back does nothing. Otherwise `needStore` is cleared and persisted, so a
     * later restore of that copy starts over instead of resuming.
     */
    override fun onBackPressed() {
        if (disableBackKey) return

        if (syncState != null && syncState!!.needStore) {
            syncState!!.needStore = false
            syncState!!.storeSelf()
        }
        super.onBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Unregistered before `super` so no backup callback reaches a destroyed activity.
     */
    override fun onDestroy() {
        IMReceiveMsgBroadcast.removeListener(messageListener)
        super.onDestroy()
    }

    /**
     * The flag saved here is read back in `loadViewAndDataAfterOnCreate`; the state is persisted
     * so a recreated or restarted activity can resume from `AppConfig`.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(Key_IsDisableBackKey, disableBackKey)
        // store the state
        if (syncState != null && syncState!!.needStore) {
            syncState!!.storeSelf()
        }
    }

    fun getFromPairAndExcludeDev(): String {
        return fromPairAndExcludeDev
    }

    /**
     * Returns this instance's state, not the companion's `sharedState`.
     */
    fun getSyncState(): SyncBackupState? {
        return syncState
    }

    fun getNeedResetAfterSync2(): Boolean {
        return needResetAfterSync
    }

    fun getToSyncDevice(): Device? {
        return toSyncDevice
    }

    fun getWatchBackupSnapshot2(): WatchBackupSnapshot? {
        return watchBackupSnapshot
    }

    fun isOnlyBackup(): Boolean {
        return onlyBackup
    }

    fun isSyncFromMissingWatch2(): Boolean {
        return isSyncFromMissingWatch
    }


}
