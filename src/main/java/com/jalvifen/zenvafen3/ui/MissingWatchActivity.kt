/*
 * Shows a watch passed in the intent as a Device_Bind, with its display name, IMEI and avatar, and
 * lets the user move its data onto the currently bound watch. The screen setup reads the extra,
 * starts a backup-snapshot fetch for the watch's serial number, then fills the views, preferring
 * the child name and avatar stored in Dev_extend. The three fields are shared state: the fetch
 * fills backupSnapshot, and the sync dialog reads both backupSnapshot and watchName. Tapping the
 * done button checks sync compatibility, fetches snapshots again if none is held, and opens a
 * dialog that either syncs or restores through SyncDataHandleActivity. missingWatch must be set
 * before any fetch, because the fetch dereferences it with !!.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.request.transition.Transition
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.google.gson.Gson
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ColorValues
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.config.loadUrlWithCookies
import com.jalvifen.zenvafen3.entity.ChildInfo
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.Device_extend
import com.jalvifen.zenvafen3.entity.WatchBackupSnapshot
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.CachedFileTarget
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.getDeviceDisplayName
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.MySuperTextView
import com.jalvifen.zenvafen3.widgets.StatedButton
import java.io.File

class MissingWatchActivity : BaseActivity() {
    private var missingWatch: Device_Bind? = null
    /**
     * Stays null until a fetch succeeds; an empty server list stores a default-constructed
     * WatchBackupSnapshot instead, so a non-null value whose serialnumber is null or empty means
     * there is no usable backup.
     */
    private var backupSnapshot: WatchBackupSnapshot? = null
    /**
     * Set during screen setup to the device display name, the serial number or the Dev_extend
     * child name, and later inserted into the highlighted dialog text.
     */
    private var watchName: String = ""

    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.setText(R.string.missing_watch_title)
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        missingWatch = intent.getParcelableExtra("Key_MissingWatch")
        // Every later step dereferences missingWatch with !!, so the screen closes at once when
        // the extra is absent.
        if (missingWatch == null) {
            finish()
            return
        }

        // This fetch has no callback, so its only effect is to fill backupSnapshot early; a tap on
        // the done button can then open the dialog without waiting.
        fetchBackupSnapshots()
        setContentView(R.layout.activity_missing_watch)
        setupToolbar()

        // Device name, falling back to the serial number
        watchName = missingWatch!!.Dev?.getDeviceDisplayName() ?: missingWatch!!.Serialnumber

        // Icon and child name from Dev_extend
        var icon = ""
        val devExtends = missingWatch!!.Dev_extend
        if (devExtends != null) {
            // The entry whose Conntext holds ChildInfo JSON is matched by serial number and
            // Constant.DeviceExtendKey; when no entry matches, the fallback name stays and no icon
            // is shown.
            val devExtend = Device_extend.findDevice_extend(
                devExtends,
                missingWatch!!.Serialnumber,
                Constant.DeviceExtendKey
            )
            if (devExtend != null) {
                // If the JSON cannot be parsed, the error is only printed, icon stays empty and
                // the default head drawable is used below.
                try {
                    val childInfo = Gson().fromJson(devExtend.Conntext, ChildInfo::class.java)
                    icon = childInfo?.imgUrl ?: ""
                    val name = childInfo?.name
                    if (!name.isNullOrEmpty()) watchName = name
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        findViewById<TextView>(R.id.tv_name).text = watchName
        val imei = missingWatch!!.IMEI
        findViewById<TextView>(R.id.tv_imei).text = "IMEI: $imei"

        val tvIcon = findViewById<MySuperTextView>(R.id.tv_icon)
        // The layout width of tv_icon is used as both decode bounds, so the downloaded avatar is
        // scaled to fit the icon view.
        val iconSize = tvIcon.layoutParams.width

        if (icon.isNotEmpty()) {
            val url = Constant.DownloadFile_Base_URL + icon
            // The spinner animation is kept in the view's tag, so the same RotateAnimation object
            // is reused instead of a new one being built.
            var animation = findViewById<ImageView>(R.id.mIcon_progress).tag as? RotateAnimation
            if (animation == null) {
                animation = RotateAnimation(
                    0f, 359f,
                    Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
                ).apply {
                    duration = 2000
                    repeatCount = Animation.INFINITE
                    repeatMode = Animation.RESTART
                    interpolator = LinearInterpolator()
                }
                findViewById<ImageView>(R.id.mIcon_progress).tag = animation
            }
            findViewById<ImageView>(R.id.mIcon_progress).visibility = View.VISIBLE
            findViewById<ImageView>(R.id.mIcon_progress).startAnimation(animation)

            // downloadOnly makes Glide deliver the cached File rather than a drawable, and the
            // file is decoded by hand in onResourceReady.
            val requestBuilder = GlideProvider.with(context)
                .downloadOnly()
                .placeholder(R.drawable.head_child_default)
            requestBuilder.loadUrlWithCookies(url).into(
                object : CachedFileTarget(url) {
                    override fun onLoadFailed(errorDrawable: Drawable?) {
                        super.onLoadFailed(errorDrawable)
                        // Glide may report after the screen has been destroyed, so no view is
                        // touched in that case.
                        if (InnerClassHelper.isActivityDestroyed(this@MissingWatchActivity)) return
                        findViewById<ImageView>(R.id.mIcon_progress)?.post {
                            val activity = this@MissingWatchActivity
                            activity.findViewById<ImageView>(R.id.mIcon_progress).clearAnimation()
                            activity.findViewById<ImageView>(R.id.mIcon_progress).visibility = View.GONE
                        }
                    }

                    override fun onResourceReady(
                        resource: File,
                        transition: Transition<in File>?
                    ) {
                        if (InnerClassHelper.isActivityDestroyed(this@MissingWatchActivity)) return
                        val activity = this@MissingWatchActivity
                        activity.findViewById<ImageView>(R.id.mIcon_progress).visibility = View.GONE
                        activity.findViewById<ImageView>(R.id.mIcon_progress).clearAnimation()
                        activity.findViewById<MySuperTextView>(R.id.tv_icon).setTag(R.id.tag_second, icon)
                        // An empty file, or one whose MIME type is "Unknown", is not decoded,
                        // which leaves the tv_icon drawable unchanged.
                        if (resource.length() > 0) {
                            val mimeType = BitmapUtils.getFileMimeType(resource.getAbsolutePath())
                            if ("Unknown" != mimeType) {
                                val icon =
                                    BitmapUtils.decodeFileKeepAspect(
                                        resource.absolutePath,
                                        iconSize, iconSize, Bitmap.Config.RGB_565
                                    )
                                activity.findViewById<MySuperTextView>(R.id.tv_icon).setDrawable(BitmapDrawable(resources, icon))
                            }
                        }
                    }
                }
            )
        } else {
            findViewById<MySuperTextView>(R.id.tv_icon).setDrawable(ContextCompat.getDrawable(context, R.drawable.head_child_default))
            findViewById<ImageView>(R.id.mIcon_progress).clearAnimation()
            findViewById<ImageView>(R.id.mIcon_progress).visibility = View.GONE
        }

        // The handler goes on only when view.isPointInView() returns false and the watch is
        // compatible with the currently bound device; nothing happens if the watch has no
        // Dev.
        findViewById<StatedButton>(R.id.btn_done).setOnClickListener { view ->
            if (!view.tryLock()) {
                missingWatch?.let {
                    if (it.Dev != null && SyncDataActivity.checkSyncCompatibility(this, it.Dev!!, AppConfig.getCurrentDeviceBind().Dev)) {
                        // A null backupSnapshot means the early fetch has not finished or has
                        // failed, so a blocking fetch runs under a progress indicator before the
                        // dialog opens.
                        if (backupSnapshot == null) {
                            showProgressBarDefaults()
                            fetchBackupSnapshots { success ->
                                dismissLoading()
                                if (success) showSyncDialog()
                                else showSimpleDialogTipsDefaults(R.string.error_syncStatus, R.string.info_noValidBackup)
                            }
                        } else {
                            showSyncDialog()
                        }
                    }
                }
            }
        }
    }

    private fun fetchBackupSnapshots(callback: ((Boolean) -> Unit)? = null) {
        val request = ZenvafenApi.getApiService()
            .getWatchBackupSnapshots("""{"SerialNumber":"${missingWatch!!.Serialnumber}"}""")

        // createActivityProxy wraps the callback, and handleFailure posts the callback's result to
        // the main executor, so callers may touch views in it.
        RequestSender.send(request, createActivityProxy(this, object : ZenvafenApi.ResultCallback<List<WatchBackupSnapshot>>() {
            override fun onSuccess(call: ApiCall, response: ZenvafenApi.ApiResponse<List<WatchBackupSnapshot>>?) {
                if (isValidResponse(response)) {
                    val snapshots: List<WatchBackupSnapshot> = response!!.data
                    // Keep the newer of the first and last snapshot
                    when {
                        snapshots.isEmpty() -> backupSnapshot = WatchBackupSnapshot()
                        snapshots.size == 1 -> backupSnapshot = snapshots[0]
                        snapshots[0].CreateTime!!.time > snapshots[1].CreateTime!!.time ->
                            backupSnapshot = snapshots[0]
                        else ->
                            backupSnapshot = snapshots[snapshots.size - 1]
                    }
                    callback?.invoke(true)
                } else {
                    // An invalid response goes through handleFailure, so a waiting caller always
                    // receives false and can dismiss its loading state.
                    handleFailure(call, null)
                }
            }

            override fun handleFailure(call: ApiCall, e: Throwable?) {
                super.handleFailure(call, e)
                Schedulers.mainExecutor.execute { callback?.invoke(false) }
            }
        }))
    }

    private fun showSyncDialog() {
        // The highlighted template is used only when no backup exists; otherwise a plain string
        // without the name is shown.
        val msg: CharSequence = if (backupSnapshot?.Serialnumber.isNullOrEmpty()) {
            // Highlight device name
            val templateStr = getString(R.string.tips_sync_all_no_backup_before)
            // The span starts at the first '%' and covers watchName's length. For example, "Sync %
            // now" with the name "Kid" becomes "Sync Kid now", with the span covering indices 5 to
            // 8.
            val start = templateStr.indexOf('%')
            val ctmStr = templateStr.replace("%", watchName)
            var msgSpan = SpannableString(ctmStr)
            val colorSpan = ForegroundColorSpan(ColorValues.highlightColor)
            msgSpan.setSpan(colorSpan, start, start + watchName.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            msgSpan
        } else {
            getString(R.string.tips_sync_all_for_missing_watch)
        }

        val autoDialog = ZenvafenStyleDialog.createDialogWithText(this, getString(R.string.missing_watch_title2), msg)
        autoDialog.setButtonTexts(R.string.cancel, R.string.short_sync, R.string.what_sync_data)
        autoDialog.setDialogSize(ViewGroup.LayoutParams.MATCH_PARENT)
        val btns = autoDialog.getButtons()
        // When the second (sync) button is a StatedButton, it gets the themed sync drawables;
        // resetApplied is called after they are set.
        if (btns[1] is StatedButton) {
            val btn = btns[1] as StatedButton
            btn.setMode(2)
            btn.setLayerDownDrawable(ContextCompat.getDrawable(context, R.drawable.themed_bg_btn_sync_n))
            btn.setLayerUpDrawable(ContextCompat.getDrawable(context, R.drawable.themed_bg_btn_sync_p))
            btn.resetApplied()
        }
        autoDialog.setButtonsTopMargin(ZenvafenStyleDialog.getWhyMarginPx())
        autoDialog.setListener(object : ZenvafenStyleDialog.DialogCallback() {
            // The center button opens a confirmation step: its left button returns to this dialog,
            // and its right button starts the sync in restore mode.
            override fun onCenterClick(dialog: ZenvafenStyleDialog?) {
                super.onCenterClick(dialog)
                showSimpleTwoButtonsDialog(
                    R.string.short_sync, R.string.short_factoryreset,
                    R.string.yes, R.string.ok,
                    object : ZenvafenStyleDialog.DialogCallback() {
                        override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                            super.onLeftClick(dialog)
                            showSyncDialog()
                        }

                        override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                            super.onRightClick(dialog)
                            startSyncAction(true)
                        }
                    })
            }

            // The right button starts a plain sync, with isRestore false.
            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                super.onRightClick(dialog)
                startSyncAction()
            }
        })
        autoDialog.showWithTag()
    }


    /**
     * The snapshot is passed on only when its serialnumber is non-empty; otherwise null is passed,
     * so the default-constructed empty snapshot never reaches SyncDataHandleActivity.
     */
    private fun startSyncAction(isRestore: Boolean = false) {
        SyncDataHandleActivity.launch(
            this,
            missingWatch!!.Dev,
            AppConfig.getCurrentDeviceBind().Dev,
            0, isRestore, false,
            backupSnapshot?.Serialnumber?.takeIf { it.isNotEmpty() }?.let { backupSnapshot },
            true
        )
    }

    companion object
}
