/*
 * Lets the user start uploading a watch's backup data and moves to the transmitting screen once
 * the upload is under way. onAttach binds the host SyncDataHandleActivity and the backup device
 * type. onViewCreated builds the "D_" serial tag and registers the backup listener, and
 * onDestroyView unregisters it. The bottom button checks that the watch is online and asks
 * BackupManager to allow the backup. The request result and incoming backup messages both set the
 * shared sync state to 1 and call showTipsDialog. The handled flag keeps a late request result
 * from acting again once either path has run.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.zenvafen.timsdk.BackupManager
import com.zenvafen.timsdk.BackupManager.BackupListener
import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.ResponseCode
import com.zenvafen.timsdk.entity.BackUpRecord
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.broadcast.IMReceiveMsgBroadcast
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppConfig.SupportDeviceType
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.ui.SyncDataHandleActivity
import com.jalvifen.zenvafen3.ui.TipsActivity
import com.jalvifen.zenvafen3.ui.VerifyOnWatchActivity
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.clearRequestLock
import com.jalvifen.zenvafen3.utils.createFragmentProxy
import com.jalvifen.zenvafen3.utils.getChildNickName
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setTipText
import com.jalvifen.zenvafen3.utils.setTextWithLineBreakSign
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import java.util.LinkedHashMap

class SyncUploadWatchDataFragment : BaseSyncFragment() {
    /**
     * Insertion-ordered view cache keyed by id, emptied by clearViewCache, which onDestroyView
     * calls after the superclass has destroyed the view.
     */
    private val views: MutableMap<Int, View> = LinkedHashMap()
    override fun clearViewCache() {
        views.clear()
    }

    // IM sender id of the backup device: "D_" + serial number
    private var serialTag: String = ""
    private lateinit var syncDataHandleActivity: SyncDataHandleActivity
    private lateinit var backupDevType: SupportDeviceType
    /**
     * Set by the backup listener or by a successful allow request. After that, the request
     * callback returns early, so no second dialog or screen change follows.
     */
    private var handled: Boolean = false
    private var verified: Boolean = false

    /**
     * Dialog slots indexed by purpose. Slots 0 and 1 are dismissed when backup messages arrive,
     * and slot 1 holds the no-permission dialog while it is open.
     */
    private val dialogs: Array<ZenvafenStyleDialog?> = arrayOfNulls(7)

    /**
     * Returns true only when the slot held a dialog that was not yet destroyed. That dialog is
     * then dismissed without state checks and the slot is cleared. An empty slot or a destroyed
     * dialog leaves the array unchanged and gives false.
     */
    private fun dismissDialog(idx: Int): Boolean {
        val fragment = dialogs[idx]
        if (fragment != null && !fragment.isFragmentDestroyed) {
            dialogs[idx]?.dismissAllowingStateLoss()
            dialogs[idx] = null
            return true
        }
        return false
    }

    private val handler: LifecycleTaskHandler = LifecycleTaskHandler()
    /**
     * Registered in onViewCreated and unregistered in onDestroyView, so it only reacts while the
     * view exists.
     */
    private val backupListener: BackupListener = object : BackupListener() {

        override fun onBackupStarted(backupDev: String, msgId: String, b: Boolean): Boolean {
            // Messages from another device, messages with the flag b set, and messages arriving
            // while the activity ignores backup messages all return false with nothing changed.
            if (backupDev != serialTag || b || SyncDataHandleActivity.isInProgress())
                return false
            val state = syncDataHandleActivity.syncState
            // Only a state of 0 is raised to 1 and stored, so a later state is never moved back.
            if (state != null && state.state == 0) {
                state.state = 1
                state.storeSelf()
            }
            handled = true
            // Callbacks may arrive off the main thread, so UI work is posted to the main executor
            // and skipped if the fragment was destroyed in between.
            ThreadPools.mainExecutor.execute {
                if (isFragmentDestroyed) return@execute
                syncDataHandleActivity.dismissLoading()
                dismissDialog(0)
                dismissDialog(1)
                // the transmitting screen is already shown
                if (syncDataHandleActivity.supportFragmentManager.findFragmentByTag(
                        syncDataHandleActivity.transmittingWatchDataFragment.javaClass.simpleName) != null)
                    return@execute
                // Marks the upload as started with no error code, which sets sync state 1 and
                // opens the transmitting fragment.
                showTipsDialog(true, true)
            }
            return true
        }

        override fun onBackupCompleted(backupDev: String, backupId: String, msgId: String, b: Boolean): Boolean {
            return false
        }

        override fun onBackupUploadState(backupDev: String, uploadState: BackUpRecord.UploadState, msgId: String, b: Boolean): Boolean {
            if (backupDev != serialTag || b || SyncDataHandleActivity.isInProgress())
                return false
            handled = true
            val state = syncDataHandleActivity.syncState
            if (state != null && state.state == 0) {
                state.state = 1
                state.storeSelf()
            }
            ThreadPools.mainExecutor.execute {
                if (isFragmentDestroyed) return@execute
                syncDataHandleActivity.dismissLoading()
                dismissDialog(0)
                dismissDialog(1)
                // the transmitting screen is already shown
                if (syncDataHandleActivity.supportFragmentManager.findFragmentByTag(
                        syncDataHandleActivity.transmittingWatchDataFragment.javaClass.simpleName) != null)
                    return@execute
                // stop/pause steps are passed on as error code, running steps as 0, anything else as -1
                val errorCode = when (uploadState.Step) {
                    BackUpRecord.Step_Backup_Stop_Cause_By_unknown,
                    BackUpRecord.Step_Backup_Stop_Cause_By_download_file,
                    BackUpRecord.Step_Backup_Stop_Cause_By_file_too_large,
                    BackUpRecord.Step_Backup_Stop_Cause_By_Lower_Storage_Space,
                    BackUpRecord.Step_Backup_Pase_Cause_By_Lower_Power -> uploadState.Step
                    BackUpRecord.Step_Backup_Completed,
                    BackUpRecord.Step_Downloading_Backup_Data -> 0
                    else -> -1
                }
                showTipsDialog(true, true, errorCode)
            }
            return false
        }

        override fun onDeviceBackupRequest(backupDev: String, appUser: String, msgId: String): Boolean {
            return false
        }
    }

    private fun handleBackClick(view: View) {
        syncDataHandleActivity.onBackPressed()
    }

    private fun handleConnectClick(v: View) {
        // A true result from releaseLock for this view and 1000 drops the click, which guards
        // against repeated taps.
        if (v.releaseLock(1000))
            return

        // Back is blocked while the lookup and request run. This class unblocks it when the
        // device-not-found dialog is closed.
        syncDataHandleActivity.setDisableBackKey(true)
        syncDataHandleActivity.showProgressBarDefaults()
        val serial = syncDataHandleActivity.backupDevice!!.SerialNumber
        fetchDeviceBySerial(serial) { dev, watchOnline ->
            val state = syncDataHandleActivity.syncState
            // needStore is set and persisted before the request, so the sync state is stored
            // whatever the outcome.
            if (state != null && !state.needStore) {
                state.needStore = true
                state.storeSelf()
            }
            if (watchOnline) {
                val serialNumber = syncDataHandleActivity.backupDevice!!.SerialNumber
                val loginName = AppConfig.getCurrentUser().loginName
                // mode is true only when getSyncMode() returns 0.
                val mode = getSyncMode() == 0
                val resultCallback = object : RequestCallback<Any>() {
                    override fun onResultOnUiThread(resultCode: Int, result: Any?) {
                        disableButton()
                        syncDataHandleActivity.dismissLoading()
                        // A result code of 10000 counts as the watch accepting the backup. Any
                        // other code leads to the no-permission dialog unless handled is already
                        // set.
                        if (resultCode == ResponseCode.Result_OK) {
                            VerifyOnWatchActivity.setVerifiedOnWatch(true)
                            verified = true
                            // If a backup message already switched screens, the verified flags are
                            // recorded but nothing else changes.
                            if (handled) return
                            handled = true
                            val state = syncDataHandleActivity.syncState
                            if (state != null) {
                                state.state = 1
                                state.storeSelf()
                            }
                            showTipsDialog(true, true)
                        } else {
                            if (handled) return
                            syncDataHandleActivity.showSimpleTwoButtonsDialog(
                                    R.string.str_sync_no_permission_title,
                                    R.string.str_sync_no_permission_msg,
                                    R.string.str_ok, R.string.str_cancel,
                                    object : ZenvafenStyleDialog.DialogCallback() {
                                        override fun onLeftClick(fragment: ZenvafenStyleDialog?) {
                                            super.onLeftClick(fragment)
                                            // Confirming gives up: needStore is cleared and
                                            // stored, then the activity finishes.
                                            dialogs[1] = null
                                            val state = syncDataHandleActivity.syncState
                                            if (state != null && state.needStore) {
                                                state.needStore = false
                                                state.storeSelf()
                                            }
                                            syncDataHandleActivity.finish()
                                        }

                                        override fun onRightClick(fragment: ZenvafenStyleDialog?) {
                                            super.onRightClick(fragment)
                                            dialogs[1] = null
                                            // The other button retries: it clears the request lock
                                            // on the bottom button and clicks it, which runs
                                            // handleConnectClick again.
                                            bottomButton?.apply { this.clearRequestLock() }?.performClick()
                                        }
                                    }
                            )?.apply {
                                dialogs[1] = this
                                setButtonLayout(1)
                                mergeTitleIntoMessage()
                            }
                        }
                    }
                }
                BackupManager.allowBackup(serialNumber, loginName, true,
                        mode, createFragmentProxy(this@SyncUploadWatchDataFragment, resultCallback))
            } else {
                syncDataHandleActivity.dismissLoading()
                // The offline branch shows a not-found tip whose message is formatted with the
                // child's nickname.
                syncDataHandleActivity.showSimpleDialogTipsDefaults(R.string.str_sn_not_exist, -1,
                    listener = object : ZenvafenStyleDialog.DialogCallback() {
                        override fun onCloseClick(fragment: ZenvafenStyleDialog?) {
                            super.onCloseClick(fragment)
                            syncDataHandleActivity.setDisableBackKey(false)
                        }
                    }
                ) { dialog ->
                    dialog.getMessageView().also {
                        it.setTipText(
                            syncDataHandleActivity.getString(R.string.fmt_sn_not_exist,
                                syncDataHandleActivity.backupDevice!!.getChildNickName())
                        )
                    }
                    return@showSimpleDialogTipsDefaults false
                }
            }
        }
    }


    /**
     * Forces sync state 1 and needStore, and stores errorCode in the state before the activity
     * shows the transmitting fragment with the same values. The state is not stored here.
     */
    internal fun showTipsDialog(needUiUpdate: Boolean = false, success: Boolean = false, errorCode: Int = 0) {
        val fragment = syncDataHandleActivity.transmittingWatchDataFragment
            .setTitle(R.string.did_you_know).setTips(R.string.sync_did_you_know_tips)
        fragment.setForceWatchType(backupDevType.type)
        val state = syncDataHandleActivity.syncState
        if (state != null) {
            state.state = 1
            state.needStore = true
            state.errorCode = errorCode
        }
        syncDataHandleActivity.showTransmittingFragment(needUiUpdate, success, errorCode)
    }

    /**
     * Builds a two-line tip text. The second line is styled as a highlighted, non-underlined link
     * that opens TipsActivity, debounced like the connect button.
     */
    override fun applyTipsStyle(tvTips: TextView) {

        if (backupDevType === SupportDeviceType.ZenvaFen_4G_Watch_4) {
            (tvTips.layoutParams as ViewGroup.MarginLayoutParams).topMargin =
                AppContextHolder.Dimens.dpToPx(38f)
        }
        tipsView = tvTips
        val tips1 = hostActivity!!.getString(tipsRes,
            backupDevType.product)
        val tips2 = hostActivity!!.getString(R.string.sync_upload_keep_close)
        tvTips.isClickable = true
        val ss = SpannableString("""$tips1
$tips2""")
        // The span starts at the newline between the lines. For example, with tips1 "abc" and
        // tips2 "xyz" the text "abc\nxyz" has length 7, so the span covers 3 to 7.
        val start = tips1.length - 1 + 1
        val end = ss.length
        ss.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                if (widget.releaseLock(1000))
                    return
                TipsActivity.start(hostActivity!!, null, null, TipsConnectedIconNoFoundFragment())
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.isUnderlineText = false
            }
        }, start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        ss.setSpan(ForegroundColorSpan(AppContextHolder.Colors.highlightColor),
            start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        tvTips.movementMethod = LinkMovementMethod.getInstance()
        tvTips.highlightColor = Color.TRANSPARENT
        // For example, a multiplier of 1.0 and a dpToPx(1f) of 3 give (1.0 + 3) * 1.5 = 6 px.
        val lineSpacingInPx = ((tvTips.lineSpacingMultiplier + AppContextHolder.Dimens.dpToPx(1f)) * 1.5f).toInt()
        tvTips.setTextWithLineBreakSign(ss, lineSpacingInPx)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The device type is read here from the activity's backup device, so this fragment must be
        // attached to a SyncDataHandleActivity that already has a backup device.
        syncDataHandleActivity = InnerClassHelper.getActivityFromContext(context) as SyncDataHandleActivity
        backupDevType = SupportDeviceType.getDeviceType(syncDataHandleActivity.backupDevice!!.DeviceTypeID)
        setForceWatchType(backupDevType.type)
    }

    override fun onDestroyView() {
        IMReceiveMsgBroadcast.removeListener(backupListener)
        // Pending tasks are removed and the tip text is cleared before the superclass destroys the
        // view.
        handler.removeCallbacksAndMessages(null)
        tipsView?.text = null
        super.onDestroyView()
        clearViewCache()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        syncDataHandleActivity.isOnlyBackup()
        // Must be set before the listener is registered, because the listener compares each
        // message's device against this tag.
        serialTag = "D_${syncDataHandleActivity.backupDevice?.SerialNumber}"
        backButton?.setOnClickListener { handleBackClick(it) }
        IMReceiveMsgBroadcast.addListener(backupListener)

        bottomButton?.setOnClickListener { handleConnectClick(it) }
    }
}
