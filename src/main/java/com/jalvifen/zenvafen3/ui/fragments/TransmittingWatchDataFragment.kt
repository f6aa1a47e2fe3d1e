/*
 * Runs the screen shown while watch data is backed up, restored or moved to another watch. It adds
 * a progress bar, a progress label and a cancel button to the inherited layout, and listens to
 * backup broadcasts for one device key. Each step the broadcasts report is turned into progress,
 * title, tips and button state. Error code, backup id and direction are copied into the fragment
 * arguments and into the activity's syncState, so a recreated view can resume where it left off. A
 * main-looper handler arms a 20-second timeout after each event, and any matching event cancels
 * and re-arms it. The bottom button either retries through tryAgain or finishes the flow, which
 * may include clearing and unbinding the device.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.zenvafen.timsdk.BackupManager
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.entity.BackUpRecord
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.broadcast.IMReceiveMsgBroadcast
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ScreenMetrics
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.db.AppDatabase
import com.jalvifen.zenvafen3.entity.DeviceFactoryClearOptions
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.WatchBackupSnapshot
import com.jalvifen.zenvafen3.ui.SettingsActivity
import com.jalvifen.zenvafen3.ui.SyncDataHandleActivity
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.buildRequest
import com.jalvifen.zenvafen3.utils.createFragmentProxy
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setButtonDefaults
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.setHtmlText
import com.jalvifen.zenvafen3.utils.setLeftMarginCompat
import com.jalvifen.zenvafen3.utils.setRightMarginCompat
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.WatchGif

import pl.droidsonroids.gif.GifDrawable

/**
 * Every per-run field below is reset or reloaded from the arguments Bundle in onViewCreated, so
 * the arguments are the durable copy and the fields are the working copy.
 */
class TransmittingWatchDataFragment: BaseSyncFragment() {

    internal lateinit var syncDataHandleActivity: SyncDataHandleActivity
    /**
     * True for the backup direction and false for restore or move. It selects drawables and
     * strings, and it decides which broadcast events match through the z == !isBackup check.
     */
    internal var isBackup = false
    /**
     * Empty until a completion event or the arguments supply one. setBackupId keeps the field and
     * the arguments in step.
     */
    private var backupId = ""
    /**
     * Holds the inherited gifDrawable so that onPause, onResume and applyErrorCode can pause or
     * restart the animation. It is cleared in onDestroyView.
     */
    private var gifDrawable2: GifDrawable? = null
    /**
     * Set once the factory request in startDeviceUnbind succeeds, so a repeated unbind attempt
     * skips straight to the unbind request.
     */
    private var deviceCleared = false
    /**
     * Set by the completion event. After that, showTimeOutDialog returns without showing anything,
     * even if a timer fires late.
     */
    private var backupCompleted = false
    private lateinit var transmittingDevType: AppConfig.SupportDeviceType
    /**
     * Counts consecutive reminding timeouts. A value of 3 selects the exit-style dialog, and every
     * path that closes or bypasses the counting resets it to 1.
     */
    private var timeOutDialogCount = 1
    /**
     * Slot 1 holds the timeout dialog and slot 2 the break-sync dialog. Slot 0 is only ever
     * dismissed in this code.
     */
    internal val dialogs = arrayOfNulls<ZenvafenStyleDialog>(3)
    /**
     * 0 means the transfer is running normally. A positive value is a BackUpRecord failure step,
     * and it makes the bottom button call tryAgain instead of finishing.
     */
    private var errorCode = 0
    /**
     * True only when a fresh view, with no saved state, starts from arguments that already say
     * completed. In that case a short simulated progress run plays before the completion screen
     * appears.
     */
    private var completedOnRestore = false

    /**
     * Keeps its own reference to the tips view before the base class binds it. The layout code in
     * onViewCreated repositions this view.
     */
    override fun bindTipsView(tvTips: TextView) {
        tipsView = tvTips
        super.bindTipsView(tvTips)
    }

    /**
     * Removing the keys means the next onViewCreated falls back to its defaults: error 0, not
     * backup, and an empty backup id.
     */
    override fun onSyncReady() {
        arguments?.run {
            remove("Key_ErrorCode")
            this.remove("Key_IsBackup")
            this.remove("Key_BackupId")
        }
    }

    override fun disableButton() {
        // Records which caller disabled the button. This is the only addition to the base
        // behaviour.
        TimSdk.logCallerName("disableNextButton")
        super.disableButton()
    }

    /**
     * Acts only on a slot that holds a dialog whose fragment is not destroyed; a slot holding a
     * destroyed dialog keeps its reference. Closing the timeout slot also restarts the reminder
     * count.
     */
    private fun dismissDialog(i: Int) {
        if (dialogs[i]?.isFragmentDestroyed() == false) {
            dialogs[i]!!.dismissAllowingStateLoss()
            dialogs[i] = null
            if (i == 1) {
                timeOutDialogCount = 1
            }
        }
    }

    override fun onDestroyView() {
        gifDrawable2?.recycle()
        gifDrawable2 = null
        // Clearing the handler stops any pending timeout or simulated progress from running
        // against a view that no longer exists.
        handler.removeCallbacksAndMessages(null)
        dismissDialog(0)
        dismissDialog(2)
        // Removing the listener stops broadcasts from driving the dialogs and the GIF after the
        // view is gone.
        IMReceiveMsgBroadcast.removeListener(backupListener)
        tipsView?.text = null
        super.onDestroyView()
    }

    override fun onPause() {
        // In the failed state applyErrorCode has already paused the GIF, so only the running state
        // needs pausing here.
        if (errorCode == 0) {
            gifDrawable2?.pause()
        }
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        // Resumes the animation only while no error is shown. On an error screen it makes sure the
        // GIF stays paused.
        if (errorCode == 0) {
            gifDrawable2?.run {
                if (!isPlaying) {
                    start()
                } else {
                    reset()
                }
            }
        } else {
            gifDrawable2?.pause()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // After the simulated completion, errorCode is 0, so saving it would lose the finished
        // state. Saving Step_Backup_Completed instead makes the recreated view, which has non-null
        // saved state, take the immediate-completion branch rather than replay the animation.
        if (completedOnRestore) {
            outState.putInt("Key_ErrorCode", BackUpRecord.Step_Backup_Completed)
            requireArguments().putInt("Key_ErrorCode", BackUpRecord.Step_Backup_Completed)
        } else {
            outState.putInt("Key_ErrorCode", errorCode)
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * Device key in the form "D_" + serial number. It must equal the key in broadcasts for events
     * to be handled, and substring(2) recovers the serial. A null serial gives "D_null", which
     * finishSync turns into an empty string.
     */
    private var backupDev = ""
    /**
     * All tasks posted here run on the main thread. Timeouts use task id 1, and
     * removeCallbacksAndMessages(null) also cancels the simulated progress runnable.
     */
    internal val handler = LifecycleTaskHandler(Looper.getMainLooper())
    /**
     * 20 000 ms of silence from the watch before a timeout dialog appears.
     */
    internal val timeoutMillis = 20L * 1000
    private lateinit var progressText: TextView
    private lateinit var progressBar: ProgressBar
    private lateinit var progressContainer: ViewGroup
    private lateinit var cancelButton: Button
    /**
     * Overlay drawn above the watch GIF. applyErrorCode swaps its background between the backup,
     * moving and error images.
     */
    private lateinit var watchScreenForeground: ImageView

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        deviceCleared = false
        backupCompleted = false
        timeOutDialogCount = 1
        // Restores the last error code that applyErrorCode or onSaveInstanceState left in the
        // arguments.
        errorCode = requireArguments().getInt("Key_ErrorCode", 0)
        // 进行中的步骤不算错误
        if (errorCode in 1..BackUpRecord.Step_Downloading_Backup_Data) {
            errorCode = 0
        }
        isBackup = requireArguments().getBoolean("Key_IsBackup", false)
        backupId = requireArguments().getString("Key_BackupId").orEmpty()
        // The host must be a SyncDataHandleActivity; the cast throws otherwise. The back key is
        // disabled for as long as this screen is in use.
        syncDataHandleActivity = InnerClassHelper.getActivityFromContext(appActivity) as SyncDataHandleActivity
        syncDataHandleActivity.setDisableBackKey(true)

        // Computed before the error code is applied, because the branches at the end of this
        // method and the listener registration depend on it.
        completedOnRestore = errorCode == BackUpRecord.Step_Backup_Completed && savedInstanceState == null

        super.onViewCreated(view, savedInstanceState)
        backButton?.visibility = View.INVISIBLE
        //DEV手表
        backupDev = if (isBackup) {
            // 备份流程原设备
            "D_" + syncDataHandleActivity.backupDevice?.SerialNumber
        } else {
            if (syncMode == 0 && !syncDataHandleActivity.isSyncFromMissingWatch2()) {
                //备份或者恢复流程原设备
                "D_" + syncDataHandleActivity.backupDevice?.SerialNumber
            } else {
                //换手机流程目标设备
                "D_" + syncDataHandleActivity.toSyncDevice?.SerialNumber
            }
        }

        // Inflated without a parent. It is inserted into the tips view's ConstraintLayout further
        // down.
        progressContainer = View.inflate(view.context, R.layout.watch_sync_progress, null) as ViewGroup
        progressBar = progressContainer.findViewById(R.id.mZenvafenProgressBar)
        progressText = progressContainer.findViewById(R.id.mZenvafenProgressText)
        // Lets the "NN%" text survive a configuration change along with the bar.
        progressText.freezesText = true
        if (isBackup) {
            // The backup direction gets its own progress drawable; restore and move keep the
            // layout default.
            progressBar.progressDrawable = ContextCompat.getDrawable(view.context, R.drawable.syncui_backup_progressdrawable)
        }
        gifDrawable2 = gifDrawable!!
        gifDrawable = null
        watchScreenForeground = ImageView(view.context)
        val watchGif = view.findViewById<WatchGif>(R.id.watch_gif)
        watchScreenForeground.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Index 1 places the overlay directly above the first child of the watch container.
        watchGif.addView(watchScreenForeground, 1)
        watchGif.secondForegroundView = watchScreenForeground
        cancelButton = AppCompatButton(
                ContextThemeWrapper(
                    view.context,
                    R.style.WatchPrimaryButton
                ), null,
                0
            ).apply {
                createStateDrawableFromRes(R.drawable.buttonsimple_bg_pressed, R.drawable.buttonsimple_bg)
                setButtonDefaults()
                setText(R.string.cancel)
            }

        //把cancelButton插入到bottomButton下面
        val linearLayout =  LinearLayout(bottomContainer!!.context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            ).also {
                it.gravity = Gravity.BOTTOM
            }
        }
        // bottomButton is still attached here. It has to be detached before being added to the new
        // LinearLayout, because a view with a parent cannot be added again.
        bottomContainer!!.removeAllViews()
        bottomContainer!!.addView(linearLayout)

        linearLayout.addView(bottomButton!!, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        linearLayout.addView(cancelButton, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        (cancelButton.layoutParams as ViewGroup.MarginLayoutParams).apply {
            topMargin = ScreenMetrics.Dimens.dpToPx(16f)
        }


        val tipsViewContainer = tipsView!!.getParentGroup()!!
        // Index 0 keeps the progress view ahead of the existing children of the tips container.
        tipsViewContainer.addView(progressContainer, 0, ViewGroup.LayoutParams.WRAP_CONTENT)

        (progressContainer.layoutParams as ConstraintLayout.LayoutParams).apply {
            // Pins the progress view under the view with id desc, stretched across the parent with
            // border margins. The tips view is then chained 36 dp below it.
            topToBottom = R.id.desc
            topMargin = ScreenMetrics.Dimens.dpToPx(8f)
            leftToLeft = 0
            startToStart = 0
            rightToRight = 0
            endToEnd = 0
            setRightMarginCompat(ScreenMetrics.Dimens.borderWidth)
            setLeftMarginCompat(ScreenMetrics.Dimens.borderWidth)
        }
        (tipsView!!.layoutParams as ConstraintLayout.LayoutParams).apply {
            topToBottom = progressContainer.id
            topMargin = ScreenMetrics.Dimens.dpToPx(36f)
            val sideMargin = ScreenMetrics.Dimens.borderWidth + ScreenMetrics.Dimens.dpToPx(8f)
            setRightMarginCompat(sideMargin)
            setLeftMarginCompat(sideMargin)
        }

        // The button stays disabled until either a completion or a failure enables it.
        disableButton()

        // In syncMode 2 with a known backup id there is nothing left to wait for, so the bar is
        // forced to full and the button is enabled.
        if (backupId.isNotEmpty() && syncMode == 2) {
            setProgress(100, true)
            enableButton()
        }

        handler.removeCallbacksAndMessages(null)
        // Only syncMode 2 arms the first timeout even when an error was restored. The other modes
        // arm it only for a running transfer. Both call showTimeOutDialog without reminding, so
        // the counter resets.
        if (syncMode != 2) {// Set the timeout task
            if (errorCode == 0) {
                handler.sendTaskDelayed(1, timeoutMillis) {
                    showTimeOutDialog()
                }
            }
        } else {
            handler.sendTaskDelayed(1, timeoutMillis) {
                showTimeOutDialog()
            }
        }

        bottomButton?.setOnClickListener {
            //防止意外的双击
            if (it.releaseLock(1000)) {
                return@setOnClickListener
            }
            //所有出错的按钮action一致
            if (errorCode > 0) {
                // tryAgain uses the same restart path whatever the failing step was.
                tryAgain()
                return@setOnClickListener
            }

            // The listener is removed first so that a late broadcast cannot redraw the screen
            // while the flow finishes.
            IMReceiveMsgBroadcast.removeListener(backupListener)
            //清除全部备份记录
            BackupManager.clearAllRecords()
            if (isBackup) {
                // Backup only: the pending state is cleared and the app returns to
                // SettingsActivity, reusing an existing instance through CLEAR_TOP and SINGLE_TOP.
                // Backup as part of a longer flow: syncState is reset and the activity starts the
                // next task with the same backup id.
                if (syncDataHandleActivity.isOnlyBackup()) {
                    AppConfig.put(AppConfig.ConfigKey.syncBackupState, null)
                    SyncDataHandleActivity.setSyncState(null)
                    val intent = Intent(syncDataHandleActivity, SettingsActivity::class.java)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    syncDataHandleActivity.startActivity(intent)
                    syncDataHandleActivity.finish()
                } else {
                    //重新启动一个任务
                    syncDataHandleActivity.syncState?.run {
                        process = 0
                        errorCode = 0
                        step = 0
                        backupRecordId = ""
                        backUpRecord = null
                    }
                    syncDataHandleActivity.showSyncBackupProgress(false, backupId)
                }
            } else {
                // On restore or move, when the activity asks for a reset, the device is cleared
                // and unbound before finishing. Otherwise the flow finishes at once.
                if (syncDataHandleActivity.getNeedResetAfterSync2()) {
                    startDeviceUnbind()
                } else {
                    AppConfig.put(AppConfig.ConfigKey.syncBackupState, null)
                    SyncDataHandleActivity.setSyncState(null)
                    finishSync()
                }
            }
        }

        cancelButton.setOnClickListener {
            if (it.releaseLock(1000)) {
                return@setOnClickListener
            }
            // A syncMode 0 restore onto a watch with a different serial asks for confirmation
            // first. It passes false so that choosing to continue does not re-arm the timer. Every
            // other case drops the pending state and closes the activity.
            if (syncMode == 0 && !isBackup && syncDataHandleActivity.toSyncDevice != null
                && syncDataHandleActivity.backupDevice?.SerialNumber != syncDataHandleActivity.toSyncDevice!!.SerialNumber) {
                showBreakSyncDialog(false)
            } else {
                AppConfig.put(AppConfig.ConfigKey.syncBackupState, null)
                SyncDataHandleActivity.setSyncState(null)
                syncDataHandleActivity.finish()
            }
        }
        // The simulated completion calls the listener directly, so registering for broadcasts is
        // skipped and any pending timeout is cancelled.
        if (!completedOnRestore) {
            IMReceiveMsgBroadcast.addListener(backupListener)
        } else {
            handler.removeCallbacksAndMessages(null)
        }
        // Must be set before applyErrorCode, whose running branch reads
        // transmittingDevType.product when not backing up.
        transmittingDevType = AppConfig.SupportDeviceType.getDeviceType(forceWatchType)
        //直接更新完成状态到UI
        applyErrorCode(if (completedOnRestore) 0 else errorCode, true)


        if (completedOnRestore) {
            // Steps c through 25, 50, 75 and 100, one step every 250 ms, so the bar is full about
            // 1 s after the first post. It then reports completion with this fragment's own key
            // and !isBackup, which passes the listener's filter.
            val fakeRr = object : Runnable {
                private var c = 0
                override fun run() {
                    c += 25
                    setProgress(c, true)
                    if (c < 100) {
                        handler.postDelayed(this, 250)
                    } else {
                        backupListener.onBackupCompleted(backupDev, backupId, "", !isBackup)
                    }
                }
            }
            handler.postDelayed(fakeRr, 250)
        } else if (errorCode == BackUpRecord.Step_Backup_Completed) {
            IMReceiveMsgBroadcast.removeListener(backupListener)
            applyErrorCode(0, true)
            setProgress(100, true)
            backupListener.onBackupCompleted(backupDev, backupId, "", !isBackup)
        } else {
            val state = syncDataHandleActivity.syncState
            // Otherwise, outside syncMode 2, progress saved in syncState is put back on the bar,
            // and the error screen is reapplied over it.
            if (state != null && state.needStore && syncMode != 2) {
                setProgress(state.process, true)
                applyErrorCode(errorCode, true)
            }
        }
    }


    /**
     * Each callback drops events whose device key differs or whose isSync does not equal !isBackup. It
     * then cancels pending timers and stops if SyncDataHandleActivity.isInProgress() is true. Screen
     * changes are posted to ThreadPools.mainExecutor.
     */
    private val backupListener = object : BackupManager.BackupListener() {

        override fun onBackupCompleted(backupDev: String, backupId: String, msgId: String, isSync: Boolean): Boolean {
            if (this@TransmittingWatchDataFragment.backupDev != backupDev || isSync != !this@TransmittingWatchDataFragment.isBackup) {
                LogUtil.i("gyTest", "$logTag onBackupCompleted backupDev $backupDev toSyncDev ${this@TransmittingWatchDataFragment.backupDev} isSync $isSync")
                return false
            }
            //收到BackupCompleted后后面的就没必要了
            this@TransmittingWatchDataFragment.backupCompleted = true
            handler.removeCallbacksAndMessages(null)
            if (SyncDataHandleActivity.isInProgress()) {
                return false
            }
            this@TransmittingWatchDataFragment.setBackupId(backupId)
            // Stores the completed step, 100 percent and the completion code in syncState. A
            // backup also records a snapshot whose serial is the key without its "D_" prefix.
            syncDataHandleActivity.syncState?.run {
                this.step = BackUpRecord.Step_Backup_Completed
                process = 100
                this.errorCode = BackUpRecord.Step_Backup_Completed
                state = if (isSync) 5 else 2
                if (this@TransmittingWatchDataFragment.isBackup) {
                    this.watchBackupSnapshot = WatchBackupSnapshot(backupId, backupDev.substring(2))
                }
                storeSelf()
            }

            ThreadPools.mainExecutor.execute {
                // A completion that arrives after a failure clears the error screen before the
                // finished state is drawn.
                if (this@TransmittingWatchDataFragment.errorCode > 0) {
                    applyErrorCode(0, true)
                }
                dismissDialog(1)
                dismissDialog(0)
                dismissDialog(2)
                setProgress(100)
                gifDrawable2?.pause()
                if (this@TransmittingWatchDataFragment.isBackup) {
                    setTitle(R.string.backup_complete)
                    setTips(if (syncDataHandleActivity.isOnlyBackup()) R.string.action_backup_completed_desp else R.string.gotohomepage)
                    // When the backup is one step of a longer flow, the bottom button is tapped
                    // automatically after 800 ms. That runs its startSync branch, since errorCode
                    // is now 0.
                    if (!syncDataHandleActivity.isOnlyBackup()) bottomButton?.let { button ->
                        button.postDelayed({
                            button.callOnClick()
                        }, 800)
                    }
                } else {
                    setTitle(R.string.action_moving_completed)
                    setTips(if (syncMode == 2) R.string.transfer_success_des else R.string.sysnc_success_des)
                }
                enableButton()
            }
            return false
        }

        // Marks the start of a transfer. It finds the matching backup record id if none is known
        // yet, clears any error or timeout dialog, and arms a reminding timeout.
        override fun onBackupStarted(backupDev: String, msgId: String, isSync: Boolean): Boolean {
            if (this@TransmittingWatchDataFragment.backupDev != backupDev || isSync != !this@TransmittingWatchDataFragment.isBackup) {
                return false
            }
            handler.removeCallbacksAndMessages(null)
            if (SyncDataHandleActivity.isInProgress()) {
                return false
            }
            syncDataHandleActivity.syncState?.run {
                if (backupRecordId.isNullOrEmpty()) {
                    // With a TimSdk user id all records are searched; otherwise only records under
                    // "U_" + user are searched. The first record with the same device key and the
                    // same isSync value supplies the id.
                    backupRecordId = if (!TimSdk.getUserId().isNullOrEmpty()) {
                        BackupManager.getAllBackupRecords()
                    } else {
                        BackupManager.loadRecordsFromPrefs("U_" + user)
                    }?.firstOrNull { it.backupDev == backupDev && it.isSync == isSync }?.recordId ?: ""
                }
                // syncState is only persisted once a record id has been found.
                if (backupRecordId.isNotEmpty()) {
                    storeSelf()
                }
            }
            ThreadPools.mainExecutor.execute {
                dismissDialog(1)
                dismissDialog(0)
                dismissDialog(2)
                applyErrorCode(0, true)
            }

            handler.sendTaskDelayed(1, timeoutMillis) {
                showTimeOutDialog(true)
            }
            return false
        }

        // Reports progress or failure. The step is written to syncState as both step and error
        // code, together with the percentage, and is persisted every time.
        override fun onBackupUploadState(backupDev: String, uploadState: BackUpRecord.UploadState, msgId: String, isSync: Boolean): Boolean {
            if (this@TransmittingWatchDataFragment.backupDev != backupDev || isSync != !this@TransmittingWatchDataFragment.isBackup) {
                LogUtil.i("gyTest", "$logTag onBackupUploadState backupDev $backupDev toSyncDev ${this@TransmittingWatchDataFragment.backupDev} isSync $isSync")
                return false
            }
            handler.removeCallbacksAndMessages(null)
            if (SyncDataHandleActivity.isInProgress()) {
                return false
            }
            syncDataHandleActivity.syncState?.run {
                step = uploadState.Step
                process = uploadState.Percentage
                errorCode = uploadState.Step
                if (backupRecordId.isNullOrEmpty()) {
                    backupRecordId = if (!TimSdk.getUserId().isNullOrEmpty()) {
                        BackupManager.getAllBackupRecords()
                    } else {
                        BackupManager.loadRecordsFromPrefs("U_" + user)
                    }?.firstOrNull { it.backupDev == backupDev && it.isSync == isSync }?.recordId ?: ""
                }
                storeSelf()
            }
            val uStep = uploadState.Step

            // These four steps count as normal progress. Any other step value is sent to
            // applyErrorCode and shown as a failure screen.
            if (uStep == BackUpRecord.Step_Prepare_Backup || uStep == BackUpRecord.Step_Packing_Backup_Data
                || uStep == BackUpRecord.Step_Uploading_Backup_Data || uStep == BackUpRecord.Step_Downloading_Backup_Data) {
                ThreadPools.mainExecutor.execute {
                    this@TransmittingWatchDataFragment.dismissDialog(1)
                    this@TransmittingWatchDataFragment.dismissDialog(0)
                    this@TransmittingWatchDataFragment.dismissDialog(2)
                    if (this@TransmittingWatchDataFragment.errorCode > 0) {
                        applyErrorCode(0, true)
                    }
                    // Only steps belonging to this direction move the bar: prepare, pack and
                    // upload for a backup, download for a restore. Because setProgress is not
                    // forced, a lower percentage never moves the bar back.
                    if (isBackup && (uploadState.Step == BackUpRecord.Step_Uploading_Backup_Data
                                || uploadState.Step == BackUpRecord.Step_Packing_Backup_Data
                                || uploadState.Step == BackUpRecord.Step_Prepare_Backup)) {
                        setProgress(uploadState.Percentage)
                    } else if (!isBackup && uploadState.Step == BackUpRecord.Step_Downloading_Backup_Data) {
                        setProgress(uploadState.Percentage)
                    }

                    // Every progress event restarts the 20 s silence window. The countdown
                    // therefore measures time since the last event, not since the start.
                    handler.removeCallbacksAndMessages(null)
                    handler.sendTaskDelayed(1, timeoutMillis) {
                        showTimeOutDialog(true)
                    }
                }
            } else {
                ThreadPools.mainExecutor.execute {
                    this@TransmittingWatchDataFragment.dismissDialog(1)
                    this@TransmittingWatchDataFragment.dismissDialog(2)
                    this@TransmittingWatchDataFragment.dismissDialog(0)
                    applyErrorCode(uploadState.Step, true)
                }
            }
            return true
        }

    }

    /**
     * Always records ec in the field and the arguments. Only a forced call redraws the screen, so
     * an unforced call changes the state that will be saved without touching the UI.
     */
    fun applyErrorCode(ec: Int, force: Boolean = false) {
        errorCode = ec
        requireArguments().putInt("Key_ErrorCode", ec)
        if (!force) {
            return
        }
        // On failure the GIF is paused, the error overlay and the cancel button are shown, and the
        // bottom button becomes a retry button. Failure codes not listed in the when keep the tips
        // that were already on screen.
        if (ec > 0) {
            gifDrawable2?.pause()
            watchScreenForeground.setBackgroundResource(R.drawable.error_backup_watch)
            cancelButton.visibility = View.VISIBLE
            enableButton()
            setTitle(if (isBackup) R.string.failed else R.string.action_syncing_failed)
            when (ec) {
                BackUpRecord.Step_Backup_Pase_Cause_By_Lower_Power -> {
                    setTips(if (isBackup) R.string.error_step_41_desc else R.string.error_moving_step_10_desc)
                }

                BackUpRecord.Step_Backup_Stop_Cause_By_file_too_large, BackUpRecord.Step_Backup_Stop_Cause_By_Lower_Storage_Space -> {
                    setTips(if (isBackup) R.string.error_step_40_desc else R.string.error_moving_step_9_desc
                    )
                }

                BackUpRecord.Step_Backup_Stop_Cause_By_upload_file, BackUpRecord.Step_Backup_Stop_Cause_By_download_file, BackUpRecord.Step_Backup_Stop_Cause_By_unknown -> {
                    setTips(if (isBackup) R.string.error_backup_file_desc else R.string.error_moving_step_4_desc)
                }
            }
            setButtonText(R.string.action_try_again)
        } else {
            // The running state disables the button, restores the inherited default button text,
            // restarts the GIF and hides the cancel button.
            disableButton()
            setTitle(if (isBackup) R.string.startingbackup else R.string.action_prepare_data)
            if (isBackup) {
                setTips(R.string.action_prepare_data_desp)
            } else {
                this@TransmittingWatchDataFragment.tipsView?.text = syncDataHandleActivity.getString(R.string.action_prepare_data_des, transmittingDevType.product)
            }
            setButtonText(buttonTextRes)

            gifDrawable2?.run {
                if (!isPlaying) {
                    start()
                } else {
                    reset()
                }
            }
            watchScreenForeground.setBackgroundResource(if (this@TransmittingWatchDataFragment.isBackup) R.drawable.backup_watch else R.drawable.moving_watch)
            cancelButton.visibility = View.GONE
        }
    }

    /**
     * Copied into the arguments so that a recreated view reads the same id in onViewCreated.
     */
    fun setBackupId(backupId: String) {
        this.backupId = backupId
        requireArguments().putString("Key_BackupId", backupId)
    }

    /**
     * Copied into the arguments so that a recreated view reads the same direction in
     * onViewCreated.
     */
    fun setIsBackup(isBackup: Boolean) {
        this.isBackup = isBackup
        requireArguments().putBoolean("Key_IsBackup", isBackup)
    }

    /**
     * A sync-all transfer moves data onto a watch, so it runs in the restore direction.
     */
    fun setSyncAll(isSyncAll: Boolean) {
        setIsBackup(!isSyncAll)
    }

    /**
     * Records the state as the error code that onViewCreated restores, without redrawing.
     */
    fun setProgressState(state: Int) {
        applyErrorCode(state)
    }

    private fun finishSync() {
        // syncMode 2 closes the activity, asking for confirmation first only when
        // fromPairAndExcludeDev is not empty. Other modes finish the device switch using the
        // serial taken from the key; "D_null" becomes an empty string.
        if (syncMode == 2) {
            if (syncDataHandleActivity.fromPairAndExcludeDev.isNullOrEmpty()) {
                syncDataHandleActivity.finish()
            } else {
                //提示是否取消备份老表盘
                syncDataHandleActivity.confirmSwitchDevice(syncDataHandleActivity.fromPairAndExcludeDev) {
                    syncDataHandleActivity.finish()
                }
            }
        } else {
            syncDataHandleActivity.finishSwitchDevice(backupDev.substring(2).takeIf { it != "null" }
                ?: "")
        }
    }

    fun setProgress(progress: Int, force: Boolean = false) {
        // Values outside 0..100 are always ignored, and an unforced call can only raise the bar.
        // With the bar at 30: setProgress(20) does nothing, setProgress(20, true) sets 20, and
        // setProgress(101, true) does nothing.
        if (progress in 0..100 && (force || progress > progressBar.progress)) {
            progressBar.progress = progress
            progressText.text = "${progress}%"
        }
    }

    /**
     * Works on the io executor. It sends the factory request, unless a previous attempt already
     * succeeded, then the unbind request. The final flag picks, on the main thread, between a
     * failure tip and finishing the sync.
     */
    private fun startDeviceUnbind() {
        syncDataHandleActivity.showProgressBar()
        ThreadPools.ioExecutor.execute {
            var suc = true
            val excludeDevs = mutableSetOf<String>()
            val userId = AppConfig.getCurrentUser().LoginName
            // syncMode 0 targets toSyncDevice2 and every other mode targets backupDevice2. The
            // serial read from it is used in both requests.
            val dev = if (syncMode == 0) syncDataHandleActivity.toSyncDevice else syncDataHandleActivity.backupDevice
            val devSn = dev!!.SerialNumber
            if (!deviceCleared) {
                val url = ZenvafenApi.factory520V2.api
                val args = url.buildRequest("Serialnumber" to devSn, "ClearOptions" to DeviceFactoryClearOptions())
                RequestSender.send(args, createFragmentProxy(this, object :
                    ZenvafenApi.ResultCallback<String>() {
                    override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>?): Boolean {
                        return response != null && response.code == 200
                    }

                    override fun handleFailure(call: ApiCall?, t: Throwable?) {
                        suc = false
                        super.handleFailure(call, t)
                    }

                    override fun onSuccess(call: ApiCall?, resp: ZenvafenApi.ApiResponse<String>?) {
                        if (isValidResponse(resp)) {
                            suc = true
                            // Remembered so that a later retry after an unbind failure does not
                            // send the factory request again. A failure to clear local data is
                            // only printed and does not affect the result.
                            deviceCleared = true
                            try {
                                AppDatabase.clearDeviceData(AppConfig.getAppContext(), devSn)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            handleFailure(call, null)
                        }
                    }
                }))
            }
            if (suc) {
                // Reset so that only an unbind reply whose data starts with '1' counts as success.
                suc = false
                ZenvafenApi.unbindDevice.api.let {
                    RequestSender.send(it.buildRequest("LoginName" to userId, "Serialnumber" to devSn),
                            createFragmentProxy(this, object : ZenvafenApi.ResultCallback<String>() {
                                override fun onSuccess(call: ApiCall?, resp: ZenvafenApi.ApiResponse<String>?) {
                                    if (isValidResponse(resp)) {
                                        if (resp!!.data[0] == '1') {
                                            suc = true
                                            excludeDevs.add(devSn)
                                            // bindRemoved records whether a bind was removed, so the stored
                                            // list is only written back when it changed. Breaking
                                            // right after remove keeps the for-each loop from
                                            // iterating over a list it has just modified.
                                            var bindRemoved = false
                                            AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)?.let { lst ->
                                                for (bind in lst) {
                                                    if (bind.Serialnumber == devSn) {
                                                        lst.remove(bind)
                                                        bindRemoved = true
                                                        break
                                                    }
                                                }
                                                if (bindRemoved) {
                                                    AppConfig.put(AppConfig.ConfigKey.deviceBinds, lst)
                                                }
                                            }
                                        }
                                    }
                                }
                            }))
                }
            }
            ThreadPools.mainExecutor.execute {
                syncDataHandleActivity.dismissLoading()
                // On success the pending backup state is cleared before finishing. On failure the
                // screen stays, so the user can tap again.
                if (!suc) {
                    syncDataHandleActivity.showSimpleDialogTips(R.string.Sync_Fail_desp,
                            R.string.understand)
                } else {
                    AppConfig.put(AppConfig.ConfigKey.syncBackupState, null)
                    SyncDataHandleActivity.setSyncState(null)
                    finishSync()
                }
            }
        }
    }

    /**
     * Offers to stop the transfer, showing the watch serial from the device key. Left closes the
     * switch, using backupDevice2's serial, then the current device's serial, then an empty
     * string. Right keeps going and, when needReset is set, starts a new reminding timeout.
     */
    private fun showBreakSyncDialog(needReset: Boolean = true) {
        dialogs[2] = syncDataHandleActivity.showSimpleTwoButtonsDialog(R.string.Lpaper_mf_exit,
                -1, R.string.cancel, R.string.action_try_again, object : ZenvafenStyleDialog.DialogCallback() {
            override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                super.onLeftClick(dialog)
                AppConfig.put(AppConfig.ConfigKey.syncBackupState, null)
                SyncDataHandleActivity.setSyncState(null)
                syncDataHandleActivity.finishSwitchDevice(syncDataHandleActivity.backupDevice?.SerialNumber
                        ?: AppConfig.getCurrentDeviceBind()?.Serialnumber ?: "")
            }

            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                super.onRightClick(dialog)
                dialogs[2] = null
                if (needReset) {
                    handler.removeCallbacksAndMessages(null)
                    handler.sendTaskDelayed(1, timeoutMillis) {
                        showTimeOutDialog(true)
                    }
                }
            }
        })?.also { dialog ->
            dialog.getMessageView()?.let {
                it.setHtmlText(syncDataHandleActivity.getString(R.string.Lpaper_mf_replace, backupDev.substring(2)))
            }
            dialog.showWithMode(1)
        }
    }


    /**
     * Closes every open dialog before showing a new one. Because closing a live timeout dialog
     * resets the counter, the reminder count only grows when the previous timeout dialog had
     * already gone.
     */
    internal fun showTimeOutDialog(needRemind: Boolean = false) {
        dismissDialog(1)
        dismissDialog(2)
        dismissDialog(0)
        if (backupCompleted) {
            timeOutDialogCount = 1
            return
        }
        TimSdk.logCallerName("showTransmitTimeOutDialog")
        // Builds the retry/help timeout dialog in slot 1. Its left button runs tryAgain.
        val r = {
            dialogs[1] = syncDataHandleActivity.showSimpleTwoButtonsDialog(R.string.FR_mf_timeout,
                R.string.Training_MLPaper_mf_timeout3, R.string.bluetooth_retry, R.string.help,
                object : ZenvafenStyleDialog.DialogCallback() {
                    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                        super.onLeftClick(dialog)
                        tryAgain()
                    }
                })?.also {
                it.showWithMode(1)
            }
        }
        if (needRemind) {
            // Starting from 1, the first two reminding timeouts raise the count to 2 and then 3
            // and show the retry dialog. The third finds 3, resets to 1 and shows the two-button
            // variant, whose right button leaves the flow.
            when (timeOutDialogCount) {
                3 -> {
                    timeOutDialogCount = 1
                    dialogs[1] = syncDataHandleActivity.showSimpleTwoButtonsDialog(
                        R.string.FR_mf_timeout,
                        R.string.Training_MLPaper_mf_timeout3, R.string.cancel, R.string.not_yet
                    )?.apply {
                        getButtons()[0].visibility = View.GONE
                        (getButtons()[2].layoutParams as ViewGroup.MarginLayoutParams).apply {
                            leftMargin = 0
                        }
                        setListener(object : ZenvafenStyleDialog.DialogCallback() {
                            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                super.onRightClick(dialog)
                                // As with the cancel button, a syncMode 0 restore onto a different
                                // serial goes through the break-sync dialog; here that dialog
                                // re-arms the timer if the user continues. Otherwise the pending
                                // state is cleared and the activity closes.
                                if (syncMode == 0
                                    && !isBackup
                                    && syncDataHandleActivity.toSyncDevice != null
                                    && syncDataHandleActivity.backupDevice?.SerialNumber != syncDataHandleActivity.toSyncDevice!!.SerialNumber) {
                                    //提示正在执行同步老表盘的备份任务，是否取消
                                    showBreakSyncDialog()
                                } else {
                                    AppConfig.put(AppConfig.ConfigKey.syncBackupState, null)
                                    SyncDataHandleActivity.setSyncState(null)
                                    syncDataHandleActivity.finish()
                                }
                            }
                        })
                    }
                }

                else -> {
                    ++timeOutDialogCount
                    LogUtil.i("gyTest", "timeOutDialogShownCount $timeOutDialogCount")
                    r()
                }
            }
        } else {
            // A timeout that does not remind always shows the retry dialog and does not count.
            timeOutDialogCount = 1
            r()
        }
    }

    /**
     * Restarts a failed transfer. It zeroes the bar and the stored record, drops every
     * BackupManager record, and fetches the device again by its key before choosing how to
     * restart.
     */
    internal fun tryAgain() {
        syncDataHandleActivity.showProgressBar()
        setProgress(0, true)
        syncDataHandleActivity.syncState?.run {
            process = 0
            backupRecordId = ""
            backUpRecord = null
            BackupManager.clearAllRecords()
            storeSelf()
        }
        fetchDeviceBySerial(backupDev) { _, suc ->
            if (suc) {
                if (isBackup) {
                    val loginName = AppConfig.getCurrentUser().loginName
                    // A backup asks BackupManager to allow backing up again. Success returns to
                    // the running screen. Only fail code -6 arms a reminding timeout; other codes
                    // just hide the loading indicator.
                    BackupManager.allowBackup(backupDev, loginName, true, syncMode == 0, createFragmentProxy(this,
                            object : BackupManager.FListener(this) {
                                override fun onSuccess(ret: String) {
                                    applyErrorCode(0, true)
                                }

                                override fun onFail(code: Int, msg: String) {
                                    syncDataHandleActivity.dismissLoading()
                                    LogUtil.i("gyTest", "allowBackup fail($code,$msg)")
                                    when (code) {
                                        -6 -> {
                                            //重试失败
                                            handler.sendTaskDelayed(1, timeoutMillis) {
                                                showTimeOutDialog(true)
                                            }
                                        }
                                    }
                                }
                            }))
                } else {
                    if (syncMode == 2) { //换手机
                        //老表盘
                        val devFrom = syncDataHandleActivity.backupDevice
                        //新表盘
                        val devTo = backupDev.substring(2)

                        val url = ZenvafenApi.copyAppData.api
                        // The source is backupDevice2's serial and the target is the key without
                        // its prefix. A valid reply whose data differs from the literal arms a
                        // reminding timeout; a matching reply arms nothing.
                        val args = url.buildRequest("From_SerialNumber" to devFrom?.SerialNumber, "Target_SerialNumber" to devTo, "Type" to "OnlyApp")
                        RequestSender.sendQuietly(args, createFragmentProxy(this, object : ZenvafenApi.ResultCallback<String>() {
                            override fun onSuccess(call: ApiCall?, resp: ZenvafenApi.ApiResponse<String>?) {
                                if (isValidResponse(resp)) {
                                    if (resp!!.data != "F3Y") {
                                        handler.sendTaskDelayed(1, timeoutMillis) {
                                            showTimeOutDialog(true)
                                        }
                                    }
                                } else {
                                    syncDataHandleActivity.dismissLoading()
                                    syncDataHandleActivity.showSimpleDialogTips(R.string.backup_failed,
                                            R.string.backup_failed_desp)
                                }

                            }
                        }))
                    } else {
                        // syncMode 0 passes the full key, prefix included; other modes pass
                        // backupDevice2's serial.
                        val realId = if (syncMode == 0) {
                            backupDev
                        } else {
                            syncDataHandleActivity.backupDevice!!.SerialNumber
                        }
                        // In syncMode 0 without a backup id no request is sent. The screen and
                        // syncState return to the running state, and the fragment waits for a
                        // broadcast under a new timeout.
                        if (syncMode == 0 && backupId.isNullOrEmpty()) {
                            applyErrorCode(0, true)
                            syncDataHandleActivity.dismissLoading()
                            syncDataHandleActivity.syncState?.run {
                                step = 0
                                errorCode = 0
                                storeSelf()
                            }
                            handler.removeCallbacksAndMessages(null)
                            handler.sendTaskDelayed(1, timeoutMillis) {
                                showTimeOutDialog(true)
                            }
                        } else {
                            // Uses the TimSdk user id when there is one, otherwise the login name.
                            val userId = if (TimSdk.getUserId().isNullOrEmpty()) {
                                AppConfig.getCurrentUser().loginName
                            } else {
                                TimSdk.getUserId()!!
                            }
                            // Success shows the running screen and restarts the timeout. Of the
                            // failures, only code -12 re-arms it; any other code just hides the
                            // loading indicator.
                            BackupManager.syncDevice(backupDev, userId, backupId, realId, createFragmentProxy(this,
                                    object : BackupManager.FListener(this) {
                                        override fun onSuccess(ret: String) {
                                            applyErrorCode(0, true)
                                            LogUtil.i("gyTest", "try again success $ret")
                                            handler.removeCallbacksAndMessages(null)
                                            handler.sendTaskDelayed(1, timeoutMillis) {
                                                showTimeOutDialog(true)
                                            }
                                        }

                                        override fun onFail(code: Int, msg: String) {
                                            syncDataHandleActivity.dismissLoading()
                                            when (code) {
                                                -12 -> { //重试失败
                                                    handler.removeCallbacksAndMessages(null)
                                                    handler.sendTaskDelayed(1, timeoutMillis) {
                                                        showTimeOutDialog(true)
                                                    }
                                                }
                                            }
                                        }
                                    }))
                        }
                    }
                }
            } else {
                // The device could not be fetched again, so loading stops and the support tip is
                // shown instead of a restart.
                syncDataHandleActivity.dismissLoading()
                syncDataHandleActivity.showSimpleDialogTips(R.string.fail_to_call_support,
                        R.string.fail_to_call_support_desp)
            }
        }
    }

}
