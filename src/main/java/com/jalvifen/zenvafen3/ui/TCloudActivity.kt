/*
 * Shows a cloud backup and sync screen for the current watch binding, which must have full
 * permissions. The screen offers a list of sync options and fetches the newest backup snapshot in
 * the background. A RecyclerView adapter renders the options, keeps track of the one selected in
 * the shared selectedIndex, and enables the done button. The done button then sends the selected
 * row to one of three sync activities. The toolbar shows the child's avatar, loaded from the
 * binding's extension JSON, with a circular bordered placeholder.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.SpannableString
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.core.view.updatePadding
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.request.target.BitmapImageViewTarget
import com.bumptech.glide.request.transition.Transition
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.gson.Gson
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder.ColorValues
import com.jalvifen.zenvafen3.config.ToolbarDimens
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.config.loadUrlWithCookies
import com.jalvifen.zenvafen3.entity.ChildInfo
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.Device_extend
import com.jalvifen.zenvafen3.entity.WatchBackupSnapshot
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.CircleBorderTransform
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setForegroundColorSpan

import kotlin.jvm.internal.Ref.ObjectRef

/**
 * Cloud sync activity
 */
class TCloudActivity : BaseActivity() {
    /**
     * Read once from AppConfig on create; the later code dereferences it with !!, relying on the
     * early finish when permissions are missing.
     */
    private var deviceBind: Device_Bind? = null
    /**
     * Stays null until requestBackupList succeeds; an empty result stores a blank
     * WatchBackupSnapshot so the two cases can be told apart.
     */
    private var latestBackup: WatchBackupSnapshot? = null
    private var hasOtherPermissionDevice: Boolean = false  // Flag indicating whether there are other authorized devices
    /**
     * Adapter position of the chosen option, or -1 for none; the adapter, the done button state
     * and the click dispatch all read it.
     */
    private var selectedIndex = -1
    /**
     * One-way guard: once set it is never cleared, so the keyword lookup in the adapter's observer
     * runs only on the first data change.
     */
    private var childNameLoading = false
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_cloud)

        deviceBind = AppConfig.getCurrentDeviceBind()
        // A binding with no permissions object counts as lacking full permissions, because the
        // null-safe chain compares to true.
        if (deviceBind?.permissions?.hasAll != true) {
            finish()
            return
        }

        //Determine whether there are other authorized devices:
        AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)?.let {
            for (dtb in it) {
                // The current binding appears in the list too, so it is skipped by serial number
                // and cannot count as its own "other" device.
                if (dtb.Serialnumber == deviceBind!!.Serialnumber) continue
                if (dtb.permissions?.hasAll == true) {
                    hasOtherPermissionDevice = true
                    break
                }
            }
        }

        setupToolbar()

        // Each entry is a title and a content string, shown at item[0] and item[1]. Positions 0
        // and 1 are always present and the done handler treats them specially, so the order here
        // matters.
        val syncOptions = arrayListOf(
            arrayOf(
                getString(R.string.this_year_holidays_title),
                getString(R.string.create_event_routine, 1)
            ),
            arrayOf(
                getString(R.string.exit_routine_title),
                getString(R.string.exit_routine_content)
            )
        )

        // These three rows occupy positions 2 to 4, which the done handler maps to sync types 0 to
        // 2.
        if (hasOtherPermissionDevice) { // Extra options when another bound device has full permissions
            syncOptions.add(
                arrayOf(
                    getString(R.string.sync_data_app_list),
                    getString(R.string.sync_data_app_content)
                )
            )

            syncOptions.add(
                arrayOf(
                    getString(R.string.import_appicon_and_memo_title),
                    getString(R.string.import_appicon_and_memo_content)
                )
            )

            syncOptions.add(
                arrayOf(
                    getString(R.string.import_fitnessgoal_title),
                    getString(R.string.import_fitnessgoal_content)
                )
            )
        }

        val rv_sync_type_list = findViewById<RecyclerView>(R.id.rv_sync_type_list)
        rv_sync_type_list.layoutManager = LinearLayoutManager(this)
        rv_sync_type_list.adapter = SyncTypeAdapter(syncOptions, this)
        // This call fires the adapter's onChanged observer, which works out highlightKeyword
        // before the rows are bound.
        rv_sync_type_list.adapter?.notifyDataSetChanged()

        findViewById<Button>(R.id.btn_done).setOnClickListener { v ->
            if (v.releaseLock(1000)) {
                return@setOnClickListener
            }
            when (selectedIndex) {
                1 -> {
                    if (SyncDataActivity.checkSyncCompatibility(this, deviceBind!!.Dev, null)) {
                        // A null backup means the initial fetch has not returned or has failed, so
                        // it is requested again behind a loading indicator.
                        val bp = latestBackup
                        if (bp == null) {
                            showLoading()
                            requestBackupList {
                                dismissLoading()
                                // On failure the callback still runs with latestBackup null; the
                                // null-safe check then shows the retry tip. The Boolean result is
                                // ignored.
                                if (latestBackup?.Serialnumber.isNullOrEmpty()) {
                                    showSimpleDialogTipsDefaults(
                                        R.string.tips,
                                        R.string.pls_try_again_later
                                    )
                                    return@requestBackupList
                                }
                                SyncDataHandleActivity.launch(
                                    this,
                                    deviceBind!!.Dev,
                                    null,
                                    0,
                                    false,
                                    false,
                                    latestBackup,
                                )
                            }
                        } else if (bp.Serialnumber.isNullOrEmpty()) {
                            // An empty list leaves a fresh WatchBackupSnapshot here, so a missing
                            // serial number means there is no usable backup.
                            showSimpleDialogTipsDefaults(
                                R.string.tips,
                                R.string.pls_try_again_later
                            )
                        } else {
                            SyncDataHandleActivity.launch(
                                this,
                                deviceBind!!.Dev,
                                null,
                                0,
                                false,
                                false,
                                latestBackup,
                            )
                        }
                    }
                }

                0 -> {
                    // Option 0 starts the same handler activity as option 1, but with the sixth
                    // argument true and no backup snapshot.
                    if (SyncDataActivity.checkSyncCompatibility(this, deviceBind!!.Dev, null)) {
                        SyncDataHandleActivity.launch(
                            this,
                            deviceBind!!.Dev,
                            null,
                            0,
                            false,
                            true,
                            null,
                        )
                    }
                }

                else -> {
                    // Options at positions 2 and above go to SyncDataActivity. It excludes this
                    // device's serial number and receives a type offset by 2, so position 3 sends
                    // type 1.
                    startActivity(Intent(thisActivity, SyncDataActivity::class.java).apply {
                        putExtra(
                            SyncDataActivity.excludeDevKey,
                            deviceBind?.Serialnumber
                        )

                        // Type
                        putExtra(
                            SyncDataActivity.syncTypeKey,
                            selectedIndex - 2
                        )
                    })
                }
            }
        }

        requestBackupList()
    }

    /**
     * Captures the ImageView from the ref when it is constructed; onResourceReady only delegates
     * to the base target.
     */
    private class HeadIconTarget(
        ref: ObjectRef<ImageView?>,
    ) : BitmapImageViewTarget(ref.element) {
        override fun onResourceReady(resource: Bitmap, transition: Transition<in Bitmap>?) =
            super.onResourceReady(resource, transition)
    }

    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.setText(R.string.tab_title_Cloud)

        // The avatar view lives in the toolbar's right container; without it the whole avatar
        // setup is skipped.
        val ivHeaderIcon = rightContainer?.findViewById<ImageView>(R.id.ivHeaderIcon)
        var bitmap: BitmapDrawable?

        val ref = ObjectRef<ImageView?>()
        ref.element = ivHeaderIcon
        if (ref.element != null) {
            val lp = ref.element!!.layoutParams
            // The icon is forced square, and w also sets the placeholder size and the circle
            // radius (w / 2).
            val w = DisplayUtils.dpToPx(this, 24.34f)
            lp.width = w
            lp.height = w

            var imgUrl: String? = ""
            val pk = deviceBind

            // The avatar path comes from the ChildInfo JSON in the extension matching this serial
            // number and "ZENVAFEN3". A parse failure is printed and imgUrl keeps its initial
            // value.
            if (pk?.Dev_extend != null) {
                val extend = Device_extend.findDevice_extend(
                    pk.Dev_extend, pk.Serialnumber, "ZENVAFEN3"
                )
                if (extend != null) {
                    try {
                        imgUrl = Gson().fromJson(
                            extend.Conntext,
                            ChildInfo::class.java
                        )?.imgUrl ?: ""
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            val rs = resources

            // Circle-bordered default profile picture, built on every call but used only as
            // Glide's placeholder for the remote image.
            bitmap = BitmapDrawable(
                rs,
                CircleBorderTransform.transformBitmap(
                    (ContextCompat.getDrawable(
                        thisActivity,
                        R.drawable.icon_profile_male
                    ) as BitmapDrawable).bitmap,
                    null, w, w,
                    w / 2f,
                    ToolbarDimens.toPx(1.5f).toFloat(),
                    0xFFADC0CD.toInt()
                )
            )

            // With no URL, a bundled white profile icon is decoded and shown directly, and Glide
            // is not used.
            if (imgUrl.isNullOrEmpty()) {
                ref.element!!.setImageBitmap(
                    BitmapUtils.decodeResourceKeepAspect(
                        resources,
                        R.drawable.icon_profile_male_white,
                        0,
                        w
                    )
                )
            } else {
                // The stored path is relative: it is appended to the download base URL and fetched
                // with cookies. Each frame gets the same circle border as the placeholder.
                GlideProvider.withView(ref.element!!)
                    .asBitmap().placeholder(bitmap)
                    .transform(
                        CircleBorderTransform(
                            thisActivity, w / 2f, 1.5f,
                            0xFFADC0CD.toInt()
                        )
                    )
                    .loadUrlWithCookies(Constant.DownloadFile_Base_URL + imgUrl)
                    .into(
                        HeadIconTarget(ref)
                    )
            }
            ref.element!!.isVisible = true
        }
    }

    /**
     * Renders the title/content pairs and stores selection changes on the owning activity,
     * reaching into its private state.
     */
    private class SyncTypeAdapter(
        data: ArrayList<Array<String>>,
        val activity: TCloudActivity
    ) : BaseQuickAdapter<Array<String>, BaseViewHolder>(
        R.layout.recycler_view_item_sync_type,
        data
    ) {
        /**
         * Text that replaces '%' in content strings: the child's name from the extension JSON, or
         * else the device name, or else the serial number.
         */
        var highlightKeyword: String = ""

        init {
            registerAdapterDataObserver(
                object : RecyclerView.AdapterDataObserver() {
                    override fun onChanged() {
                        if (!activity.childNameLoading) {
                            activity.childNameLoading = true
                            highlightKeyword =
                                activity.deviceBind!!.Dev?.DeviceName
                                    ?: activity.deviceBind!!.Serialnumber
                            // The extension lookup uses the serial number, which is also the
                            // fallback when ChildInfo has no name.
                            val name = activity.deviceBind!!.Serialnumber
                            if (activity.deviceBind?.Dev_extend != null) {
                                val extend = Device_extend.findDevice_extend(
                                    activity.deviceBind?.Dev_extend!!, name, "ZENVAFEN3"
                                )
                                if (extend != null) {
                                    try {
                                        val info = Gson().fromJson(extend.Conntext, ChildInfo::class.java)
                                        highlightKeyword = info?.name ?: name
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    }
                }
            )

            // Tapping the selected row clears the selection (-1); tapping any other row selects
            // it. Every row is then rebound so the colours update.
            setOnItemClickListener { adapter, _, position ->
                if (activity.selectedIndex == position) {
                    activity.selectedIndex = -1
                } else {
                    activity.selectedIndex = position
                }
                notifyDataSetChanged()
                activity.updateDoneButton()
            }
        }

        override fun convert(helper: BaseViewHolder, item: Array<String>) {
            // The selected row uses white for its text and backgrounds; all other rows use
            // translucent black.
            val color =
                if (helper.layoutPosition == activity.selectedIndex) {
                    ColorValues.white
                } else {
                    ColorValues.translucentBlack
                }

            helper.setTextColor(R.id.tvTitle, color)
            helper.setTextColor(R.id.tvContent, color)

            helper.setText(R.id.tvTitle, item[0])
            // Only the first '%' position is highlighted, although replace substitutes every
            // occurrence. For example, "Sync % now" with keyword "Tom" gives idx 5 and span
            // arguments 5 and 7 over "Sync Tom now".
            val idx = item[1].indexOf('%')
            helper.setText(
                R.id.tvContent, if (idx == -1) {
                    item[1]
                } else {
                    SpannableString(item[1].replace("%", highlightKeyword)).run {
                        setForegroundColorSpan(
                            idx,
                            idx + highlightKeyword.length - 1,
                            if (helper.layoutPosition == activity.selectedIndex) {
                                ColorValues.surfaceColor
                            } else {
                                ColorValues.translucentBlack
                            }
                        )
                    }
                }
            )

            helper.setBackgroundColor(R.id.cbSelectItemBox, color)
            helper.setBackgroundColor(R.id.svContentScrollView, color)

            // Every row except the first gets the item height as top padding, which spaces the
            // rows apart.
            helper.itemView.updatePadding(
                top = if (helper.layoutPosition == 0) {
                    0
                } else {
                    ToolbarDimens.itemHeight
                }
            )

            helper.getView<TextView>(R.id.tvContent)
                .setLineSpacing(0f, 1.1f)
        }
    }

    /**
     * The done button state is changed only when it differs from the wanted one, so the background
     * drawable is not rebuilt on every tap.
     */
    private fun updateDoneButton() {
        if (selectedIndex == -1) {
            findViewById<Button>(R.id.btn_done)?.let { v ->
                if (v.isEnabled) {
                    v.isEnabled = false
                    v.setBackgroundResource(R.drawable.bg_view_disabled)
                }
            }
        } else {
            findViewById<Button>(R.id.btn_done)?.let { v ->
                if (!v.isEnabled) {
                    v.isEnabled = true
                    v.createStateDrawableFromRes(
                        R.drawable.bg_btn_enabled,
                        R.drawable.bg_btn_pressed,
                    )
                }
            }
        }
    }

    // region API Requests
    private fun requestBackupList(callback: ((Boolean) -> Unit)? = null) {
        // The serial number is sent as a hand-built JSON body. createActivityProxy wraps the
        // callback so that it is tied to this activity.
        RequestSender.enqueue(
            ZenvafenApi.getApiService().getWatchBackupSnapshots("{\"SerialNumber\":\"${deviceBind!!.Serialnumber}\"}"),
            createActivityProxy(
                this,
                object : ZenvafenApi.ResultCallback<List<WatchBackupSnapshot>>() {
                    override fun onSuccess(
                        call: ApiCall?,
                        response: ZenvafenApi.ApiResponse<List<WatchBackupSnapshot>>?
                    ) {
                        // An invalid response is sent to handleFailure, so the callback reports
                        // false through the same path as a network error.
                        if (isValidResponse(response)) {
                            response!!.data.let { ls ->
                                if (ls.isNotEmpty()) {
                                    // Picks the newest snapshot by comparing the first two
                                    // timestamps. If the first is newer, the list is taken as
                                    // newest-first and ls[0] is used; otherwise the last element
                                    // is used. For example, times 9,5,2 give ls[0] and times 2,5,9
                                    // give ls[2].
                                    if (ls.size == 1) {
                                        latestBackup = ls[0]
                                    } else if (ls[0].CreateTime!!.time > ls[1].CreateTime!!.time) {
                                        latestBackup = ls[0]
                                    } else {
                                        latestBackup = ls[ls.size - 1]
                                    }
                                } else {
                                    latestBackup = WatchBackupSnapshot()
                                }
                            }
                            callback?.invoke(true)
                        } else {
                            handleFailure(call, null)
                        }
                    }

                    override fun handleFailure(call: ApiCall?, e: Throwable?) {
                        super.handleFailure(call, e)
                        // The failure callback is posted to the main executor because the caller
                        // updates the UI (dismissLoading and dialogs).
                        Schedulers.mainExecutor.execute {
                            callback?.invoke(false)
                        }
                    }
                },
            )
        )
    }
    // endregion
}
