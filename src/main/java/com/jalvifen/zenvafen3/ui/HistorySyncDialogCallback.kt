/*
 * Connects history-sync events from USCIMHistorySyncTool to the UI. Start shows the syncing state
 * on the given dialog. A permission request opens a two-button explanation dialog on the main
 * thread. Completion and error both dismiss the dialog, clear the sync tool stored for the
 * activity and then run toChat, in that order. The dialog, activity and toChat are fixed at
 * construction and shared by every callback.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.text.SpannableString
import android.view.Gravity
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppStyle.ColorValues
import com.jalvifen.zenvafen3.uscim.USCIMHistorySyncTool
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.setForegroundColorSpan
import com.jalvifen.zenvafen3.utils.setVerticalPadding
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

internal class HistorySyncDialogCallback(
    private val syncDialog: ZenvafenStyleDialog,
    private val mainActivity: MainActivity,
    private val toChat: () -> Unit
) : USCIMHistorySyncTool.SyncCallback {
    override fun onStart() {
        syncDialog.showLoading()
    }

    override fun onPermissionNeeded() {
        // Posted to the main executor so the permission dialog is always built on the main thread,
        // whatever thread the sync tool reports from.
        Schedulers.mainExecutor.execute { showSyncPermissionDialog(mainActivity) }
    }

    override fun onComplete() {
        // The visibility check skips a dialog that is not showing, and dismissAllowingStateLoss
        // does not throw if the activity has already saved its state.
        if (syncDialog.isVisible) syncDialog.dismissAllowingStateLoss()
        MainActivity.setHistorySyncTool(mainActivity, null)
        toChat.invoke()
    }

    override fun onError() {
        // Same teardown as onComplete, but run on the main executor.
        Schedulers.mainExecutor.execute { dismissAndInvoke(syncDialog, mainActivity, toChat) }
    }

    companion object {
        private fun showSyncPermissionDialog(mainActivity: MainActivity) {
            // Shows nothing when the activity is destroyed or thisActivity is null.
            if (InnerClassHelper.isActivityDestroyed(mainActivity.thisActivity)) return
            val activity = mainActivity.thisActivity ?: return
            val msg = activity.getString(R.string.sync_permission_desc)
            val dlg = activity.showSimpleTwoButtonsDialog(
                R.string.sync_permission_required,
                -1,
                R.string.why,
                R.string.next,
                object : ZenvafenStyleDialog.DialogCallback() {
                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                        super.onRightClick(dialog)
                        mainActivity.syncHistoryWithPermissionCheck()
                    }

                    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                        super.onLeftClick(dialog)
                        // Tells the stored sync tool, if one is still held, to stop waiting for
                        // the storage permission.
                        MainActivity.getHistorySyncTool(mainActivity)?.cancelStoragePermissionWait()
                    }

                    override fun onWhyClick(dialog: ZenvafenStyleDialog?) {
                        val act = mainActivity.thisActivity ?: return
                        // Opens UcsrtcSelectVideoActivity and does not dismiss the dialog.
                        act.startActivity(Intent(mainActivity.thisActivity!!, UcsrtcSelectVideoActivity::class.java))
                    }
                }
            )
            // Every @ in the resource becomes the storage path, e.g. "save to @" becomes "save to
            // /sdcard/ucsrtc".
            val msgStr = msg.replace("@", "/sdcard/ucsrtc")
            val sp = SpannableString(msgStr)
            // highlight the storage path inside the message
            if (sp.contains("/sdcard/ucsrtc")) {
                // Only the first occurrence of the path gets the highlight colour.
                val start = sp.indexOf("/sdcard/ucsrtc")
                sp.setForegroundColorSpan(start, start + "/sdcard/ucsrtc".length - 1, ColorValues.highlightColor)
            }
            dlg.message = sp
            // With scoped storage, the pop line is shown and the why button is restyled: padded by
            // the message margin, retitled and aligned to the start.
            if (USCIMHistorySyncTool.IS_SCOPED_STORAGE) {
                dlg.showPopLine()
                dlg.getWhyButton()?.apply {
                    setVerticalPadding(ZenvafenStyleDialog.messageMarginPx, ZenvafenStyleDialog.messageMarginPx)
                    setText(R.string.zenvafen_chat_convert)
                    setGravity(Gravity.START)
                }
            }
        }

        /**
         * Runs the teardown in the same order as onComplete: dismiss, clear the tool, then toChat.
         */
        private fun dismissAndInvoke(
            syncDialog: ZenvafenStyleDialog,
            mainActivity: MainActivity,
            toChat: () -> Unit
        ) {
            if (syncDialog.isVisible) syncDialog.dismissAllowingStateLoss()
            MainActivity.setHistorySyncTool(mainActivity, null)
            toChat.invoke()
        }
    }
}
