/*
 * Runs the main screen: a device-list panel that slides down over a fragment container, and the
 * calls, permission requests and device switches started from it. The list is first filled from
 * the cached `AppConfig` device binds. `onRefresh`, `handleDeviceSwitch` and the broadcast
 * receiver then reload it from the server, store the chosen binding as the current device and pass
 * it to `currentFragment` through `DeviceChangeListener`. `panelOpen` and `refreshOffsetY` are
 * shared by the toolbar button, `togglePanel`, `resetPanel` and the touch-forwarding container.
 * `onCreate` must find a logged-in user, and `loadViewAndDataAfterOnCreate` must build the
 * toolbar, views and both fragments before `pickFragment` is called. The notification and auto-run
 * prompts are throttled through timestamps stored in `AppConfig`.
 */
package com.jalvifen.zenvafen3.ui

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.RequiresApi
import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationManagerCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.java.memoryleakfixer.JavaReflectUtils
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.SystemTimeAdjuster
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.VoipCall
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.ImUser
import com.zenvafen.timsdk.utils.Base64Cipher
import com.zenvafen.timsdk.utils.SoundPlayer
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.ZenvaFenApplication
import com.jalvifen.zenvafen3.ads.AppAdsManager
import com.jalvifen.zenvafen3.business.DeviceBindUsersScheduler
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.DeviceBindUserAuthorizationSettings
import com.jalvifen.zenvafen3.config.MqttPushHandler
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device
import com.jalvifen.zenvafen3.entity.DeviceBindUsers
import com.jalvifen.zenvafen3.entity.Device_Bind
import kotlin.jvm.internal.Ref
import com.jalvifen.zenvafen3.iot.AutoLoginTimTask
import com.jalvifen.zenvafen3.obb.AppResourceId
import com.jalvifen.zenvafen3.ui.fragments.BaseFragment
import com.jalvifen.zenvafen3.ui.fragments.BaseTipsFragment
import com.jalvifen.zenvafen3.ui.fragments.BasicPermissionUserMainFragment
import com.jalvifen.zenvafen3.ui.fragments.MainFragment
import com.jalvifen.zenvafen3.ui.fragments.SwitchWatchTypeFragment
import com.jalvifen.zenvafen3.ui.fragments.TipsDeviceOfflineFragment
import com.jalvifen.zenvafen3.ui.fragments.TipsNetworkConnectFragment
import com.jalvifen.zenvafen3.uscim.USCIMHistorySyncTool
import com.jalvifen.zenvafen3.utils.AutoStartHelper
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.ScreenWakeManager
import com.jalvifen.zenvafen3.utils.ViewAdapterBinding
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.utils.setPaddingCompat
import com.jalvifen.zenvafen3.utils.setLeftMarginCompat
import com.jalvifen.zenvafen3.utils.setTypefaceFromPath
import com.jalvifen.zenvafen3.utils.setPressedTextColor
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.commitSafely
import com.jalvifen.zenvafen3.utils.startActivityWith
import com.jalvifen.zenvafen3.utils.dialPhone
import com.jalvifen.zenvafen3.utils.showPermissionDeniedDialog
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.view.dialog.BaseDialogFragment
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.MySwipeRefreshLayout
import com.jalvifen.zenvafen3.widgets.ZenvaFenVideoView
import com.jalvifen.zenvafen3.widgets.TouchEventHelpfulContainer

import java.io.File
import java.util.Locale

import me.everything.android.ui.overscroll.adapters.RecyclerViewOverScrollDecorAdapter

class MainActivity : BaseActivity(), DeviceBindUsersScheduler.RefreshListener, MqttPushHandler.DeviceStateListener, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Filled only by `findViewCached`, which stores successful lookups and never stores misses. An
     * entry stays for the life of the activity even if its view is later detached.
     */
    /**
     * Index 0 is the toolbar icon for the closed panel and index 1 the icon for the open panel.
     * Both are built in `initToolbar` and swapped by `onToolbarLeftButtonClick` and `resetPanel`.
     */
    private val navIcons = arrayOfNulls<Drawable>(2)
    /**
     * Starts true so the first `onResume` leaves `AutoLoginTimTask.lastConnectTime` alone, since
     * `onCreate` has just set it. Every later resume sets it again.
     */
    private var skipNextResume = true
    private var adapter: BaseQuickAdapter<Device_Bind, BaseViewHolder>? = null
    /**
     * The refresh layout's `translationY` while the panel is hidden. It is the negative screen
     * height set in `initViews`, and `togglePanel` animates between this value and 0.
     */
    private var refreshOffsetY: Float = 0f
    /**
     * Wraps the device list's over-scroll adapter. `refreshIfIdle`, `onRefresh` and its own swipe
     * listener reset or read its state.
     */
    private var scrollHelper: ViewAdapterBinding? = null
    /**
     * Set only by `replaceFragment`. It is null when the shown fragment does not implement
     * `DeviceChangeListener`, so every `onDeviceChanged` call on it is null-safe.
     */
    private var currentFragment: DeviceChangeListener? = null
    /**
     * Besides tracking the slide position, this flag decides whether touches on the helper
     * container are forwarded to the fragment container.
     */
    private var panelOpen = false
    internal var checkBitmap: Bitmap? = null
    /**
     * Once `checkNotificationSettings` gets past its visible-dialog check, this becomes true and
     * every later call returns at once, so the check runs at most once per activity instance.
     */
    private var notificationDialogShown = false
    /**
     * Set just before the system notification settings are opened.
     * `checkNotificationPromptOnResume` clears it, so only the first resume or launcher callback
     * after that acts on it.
     */
    private var pendingNotificationCheck = false
    /**
     * Read by `continueCall`: true sends the call through `checkDeviceOnline`, false goes straight
     * to `startVoipCall`.
     */
    private var needsOfflineCheck = false
    /**
     * Replaced with a new tool on every `chat` call. The sync and permission methods below act
     * only on the most recent one and do nothing while it is null.
     */
    private var historySyncTool: USCIMHistorySyncTool? = null
    /**
     * `mainFragment` and `basicPermissionFragment` are created once in
     * `loadViewAndDataAfterOnCreate`, and `pickFragment` always returns one of them.
     */
    private var mainFragment: MainFragment? = null
    private var basicPermissionFragment: BasicPermissionUserMainFragment? = null
    /**
     * Taken by reflection from the toolbar in `initToolbar`. It stays null if the field cannot be
     * read, and then `clickNavButton` does nothing.
     */

    /**
     * The cast to `T` is unchecked, so the caller must ask for the type the view really has. An id
     * with no view gives an uncached lookup result of null.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <T : View> v(id: Int): T = findViewCached(id) as T

    /**
     * Shows the auto-run prompt only when `AutoStartHelper` offers intents and battery
     * optimisation is not being ignored. The stored entry is "time:count": the first prompt stores
     * count 0, and each later prompt needs more than a day (86400000 ms) since the last one and a
     * count below 3. The prompt therefore appears at most four times (counts 0, 1, 2, 3), at least
     * a day apart.
     */
    private fun checkAutoRunPrompt() {
        val list = AutoStartHelper.getEnabledIntents()
        if (list.isNotEmpty() && !AutoStartHelper.isIgnoringBatteryOptimizations()) {
            val key = AppConfig.ConfigKey.lastCheckedAppAutoRunOnBackgroundAllowTimeConfig
            var value = ""
            val appAutoRunConfig = AppConfig.get(key, String::class.java, "") as String
            var show = false
            if (appAutoRunConfig.isEmpty()) {
                show = true
                value = "${SystemTimeAdjuster.computeSynchronizedTime()}:0"
            } else {
                // stored as "<last prompt time>:<prompt count>"
                val v = appAutoRunConfig.split(":")
                // Expects exactly the "time:count" form written below. A stored value without a
                // colon, or with non-numeric parts, throws here.
                val time = v[0].toLong()
                val count = v[1].toInt()
                val now = SystemTimeAdjuster.computeSynchronizedTime()
                // Example: stored "1000000:1" and now = 87400001 gives a difference of 86400001,
                // which is over a day, and count 1 is below 3, so "87400001:2" is stored and the
                // prompt shows.
                if (now - time > 86400000 && count < 3) {
                    value = "${SystemTimeAdjuster.computeSynchronizedTime()}:${count + 1}"
                    show = true
                }
            }

            // The value is left empty only when the prompt is throttled, so the stored timestamp
            // moves forward only on prompts that are actually shown.
            if (value.isNotEmpty()) {
                AppConfig.put(key, value)
            }

            if (show) {
                showSimpleTwoButtonsDialog(R.string.dialog_title_tips, R.string.dialog_message_permissions_needed, R.string.dialog_button_decline, R.string.dialog_button_go_to_settings, IntentListDialogCallback(list, this))
            }
            return
        }
        // Reached when there is nothing to prompt for. Clearing the entry makes the count start
        // again from 0 if the prompt becomes relevant later.
        AppConfig.removeEntry(AppConfig.ConfigKey.lastCheckedAppAutoRunOnBackgroundAllowTimeConfig)
    }

    /**
     * Called from every `onResume` and from the settings-launcher callback. The flag makes only
     * the first of those act after the settings screen was opened, and only enabled notifications
     * lead on to the auto-run prompt.
     */
    private fun checkNotificationPromptOnResume() {
        if (pendingNotificationCheck) {
            pendingNotificationCheck = false
            if(NotificationManagerCompat.from(getThisActivity()).areNotificationsEnabled()) {
                checkAutoRunPrompt()
            }
        }
    }
    
    /**
     * Scheduled 5 s after creation and called again from `onDialogFragmentDismissed`. While
     * another `BaseDialogFragment` is visible it returns without setting
     * `notificationDialogShown`, so the next dialog dismissal tries again.
     */
    private fun checkNotificationSettings() {
        if (notificationDialogShown) return

        var hasDialog = false
        for (f in supportFragmentManager.fragments) {
            if (f is BaseDialogFragment && !f.isFragmentDestroyed && f.isVisible && !f.isRemoving) {
                hasDialog = true
                break
            }
        }

        if (hasDialog) {
            return
        }

        // Set before the permission test, so after this point the method never does anything again
        // for this activity instance, whatever branch follows.
        notificationDialogShown = true

        // Uses the same "time:count" throttle as `checkAutoRunPrompt` but under its own config
        // key, so the two prompts are counted separately.
        if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
            val key = AppConfig.ConfigKey.lastCheckNotificationAllowTimeConfig
            var value = ""
            val notificationConfig = AppConfig.get(key, String::class.java, "") as String
            var show = false
            if (notificationConfig.isEmpty()) {
                show = true
                value = "${SystemTimeAdjuster.computeSynchronizedTime()}:0"
            } else {
                val v = notificationConfig.split(":")
                val time = v[0].toLong()
                val count = v[1].toInt()
                val now = SystemTimeAdjuster.computeSynchronizedTime()
                if (now - time > 86400000 && count < 3) {
                    value = "${SystemTimeAdjuster.computeSynchronizedTime()}:${count + 1}"
                    show = true
                }
            }

            if (value.isNotEmpty()) {
                AppConfig.put(key, value)
            }

            if (show) {
                // The right button opens the app's notification settings. The left button only
                // runs the base callback.
                showSimpleTwoButtonsDialog(R.string.dialog_title_tips, R.string.dialog_message_turn_on_notifications, R.string.dialog_button_no, R.string.dialog_button_yes, object : ZenvafenStyleDialog.DialogCallback() {
                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                        super.onRightClick(dialog)
                        val intent: Intent
                        // From API 26 the package goes in the standard `EXTRA_APP_PACKAGE` key.
                        // Older versions read the "app_package" and "app_uid" extras instead.
                        if (Build.VERSION.SDK_INT >= 26) {
                            intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                            intent.putExtra("android.provider.extra.APP_PACKAGE", "com.jalvifen.zenvafen3")
                        } else {
                            intent = Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                            intent.putExtra("app_package", "com.jalvifen.zenvafen3")
                            intent.putExtra("app_uid", this@MainActivity.applicationInfo.uid)
                        }
                        try {
                            // Set before launching so that the resume after returning from
                            // settings runs `checkNotificationPromptOnResume`. The launcher's
                            // lambda calls the same method, and the flag lets only one of the two
                            // proceed.
                            pendingNotificationCheck = true
                            com.ralvarex.activitylauncher.ActivityLauncher.init(this@MainActivity.getThisActivity()).startActivityForResult(intent) { _, _ -> this@MainActivity.checkNotificationPromptOnResume() }
                        } catch(e: Exception) {
                            e.printStackTrace()
                            // Used when the first launch throws: opens the app details screen
                            // instead. On return, if notifications are now enabled, the throttle
                            // entry is cleared and the auto-run prompt follows.
                            com.ralvarex.activitylauncher.ActivityLauncher.init(this@MainActivity.getThisActivity()).startActivityForResult(Intent("android.settings.APPLICATION_DETAILS_SETTINGS").putExtra("package", "com.jalvifen.zenvafen3")) {
                                    _, _ ->
                                if (NotificationManagerCompat.from(this@MainActivity.getThisActivity()).areNotificationsEnabled()) {
                                    AppConfig.removeEntry(AppConfig.ConfigKey.lastCheckNotificationAllowTimeConfig)
                                    this@MainActivity.checkAutoRunPrompt()
                                }
                            }
                        }
                    }
                })
            }
        }
        else {
            // Notifications are already on, so the throttle is reset for any future time they are
            // turned off, and the flow goes straight on to the auto-run prompt.
            AppConfig.removeEntry(AppConfig.ConfigKey.lastCheckNotificationAllowTimeConfig)
            checkAutoRunPrompt()
        }
    }

    /**
     * Builds the device-list panel: the refresh colours, the adapter with its click handling and
     * "add device" footer, the over-scroll helper, and the container that forwards touches to the
     * fragments while the panel is open.
     */
    private fun initViews() {
        v<MySwipeRefreshLayout>(R.id.mRefreshLayout).also { swipeRefreshLayout ->

            swipeRefreshLayout.setColorSchemeColors(Color.rgb(47, 223, 189))

            // The activity itself is the listener, so a pull-to-refresh runs `onRefresh`, which
            // reloads the binds from the server.
            swipeRefreshLayout.setOnRefreshListener(this)
        }

        v<RecyclerView>(R.id.rv_my_dev_list).also { recyclerView ->

            recyclerView.layoutManager = LinearLayoutManager(getThisActivity())

            // Example for the offset: a screen height of 2000 px gives `refreshOffsetY` = -2000,
            // so the panel starts fully above the screen and `togglePanel` slides it between -2000
            // and 0.
            adapter = initDeviceAdapter().also { adapter ->
                val footerHeight = DisplayUtils.dpToPx(this, 66f)
                refreshOffsetY = DisplayUtils.getScreenHeight(this, true) * -1.0f
                v<MySwipeRefreshLayout>(R.id.mRefreshLayout).translationY = refreshOffsetY
                recyclerView.adapter = adapter

                // The first list comes from the cached config, so something shows before any
                // network request finishes.
                adapter.setList(AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java))

                // Clicks are dropped whenever `releaseLock(1000)` returns true. Tapping another
                // device resets `MainFragment` and runs a forced switch. Tapping the current
                // device only reloads its detail.
                adapter.setOnItemClickListener { _, view, position ->
                    if (view.releaseLock(1000)) {
                        return@setOnItemClickListener
                    }
                    adapter.getItemOrNull(position)?.let { item ->
                        if (item.Serialnumber != AppConfig.getCurrentDeviceBind()?.Serialnumber) {
                            val fragment = currentFragment as? MainFragment
                            fragment?.resetState()
                            // With `forceSwitchConnectNewDevice` true, `handleDeviceSwitch` skips
                            // its scan of cached devices and shows the retry dialog instead of
                            // falling back to another device.
                            handleDeviceSwitch(item.Serialnumber, true, null, true)
                        } else {
                            // The serial number is placed directly into the JSON body through a
                            // string template.
                            RequestSender.send(ZenvafenApi.getDeviceDetail.api.withBody("{\"SerialNumber\":\"${item.Serialnumber}\"}"),
                                createActivityProxy(this, object : ZenvafenApi.ResultCallback<Device>() {
                                    fun dismissAndShowError(activity: MainActivity) {
                                        activity.dismissLoading()
                                        activity.showSimpleDialog(R.string.dialog_title_tips, R.string.dialog_message_network_error)
                                    }
                                    override fun onError(call: ApiCall?, e: Throwable?) {
                                        super.onError(call, e)
                                        // Errors are posted to the main executor through
                                        // `createActivityProxy` before the dialogs are touched.
                                        Schedulers.mainExecutor.execute(createActivityProxy(this@MainActivity, Runnable { dismissAndShowError(this@MainActivity) }))
                                    }
                                    override fun isValidResponse(response: ZenvafenApi.ApiResponse<Device>?): Boolean {
                                        // A response with null data counts as invalid, so
                                        // `onResult` below leaves the item unchanged.
                                        return super.isValidResponse(response) && response!!.data != null
                                    }
                                    // Loading is dismissed on every result. Only a valid one
                                    // replaces the item's `Dev`, stores the item as the current
                                    // binding, notifies the fragment and redraws the list.
                                    override fun onResult(call: ApiCall?, response: ZenvafenApi.ApiResponse<Device>?) {
                                        this@MainActivity.dismissLoading()
                                        if (isValidResponse(response)) {
                                            item.Dev = response!!.data
                                            item.Dev.refreshUpdateTime()
                                            AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, item)
                                            currentFragment?.onDeviceChanged(item)
                                            v<RecyclerView>(R.id.rv_my_dev_list).adapter?.notifyDataSetChanged()
                                        }
                                    }

                                }))
                        }
                    }
                }

                // This row is added as the adapter footer. Its children are unfocusable, so the
                // whole row takes the click.
                val footerLayout = LinearLayout(getThisActivity()).also { linearLayout ->
                    linearLayout.descendantFocusability = ViewGroup.FOCUS_BLOCK_DESCENDANTS
                    linearLayout.orientation = LinearLayout.HORIZONTAL
                    linearLayout.gravity = Gravity.CENTER_VERTICAL
                    linearLayout.setBackgroundResource(R.drawable.footer_background)
                    linearLayout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, footerHeight)
                    linearLayout.addView(ImageView(getThisActivity()).also { imageView ->
                        imageView.minimumHeight = 0
                        imageView.minimumWidth = 0
                        imageView.setPaddingCompat(0, 0, 0, 0)
                        imageView.layoutParams = DisplayUtils.dpToPx(getThisActivity(), 30.8f).let { size ->
                            LinearLayout.LayoutParams(size, size).also { layoutParams ->
                                layoutParams.setLeftMarginCompat(AppContextHolder.ToolbarDimens.paddingLarge)
                            }
                        }
                        imageView.createStateDrawableFromRes(R.drawable.footer_add_watch_normal, R.drawable.footer_add_watch_pressed)
                    })
                    linearLayout.addView(TextView(getThisActivity()).also { textView ->
                        textView.textSize = 18.22f
                        textView.setText(R.string.footer_add_watch)
                        textView.setTypefaceFromPath(AppContextHolder.TextStyles.regularFont)
                        textView.setPressedTextColor(AppContextHolder.ColorValues.textPrimaryColor, AppContextHolder.ColorValues.textSecondaryColor)
                        textView.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT).also { layoutParams ->
                            layoutParams.setLeftMarginCompat(DisplayUtils.dpToPx(getThisActivity(), 14f))
                        }
                    })
                    // Starts the pairing flow for the logged-in user with three tip fragments,
                    // marking the user as not without a validated device.
                    // `isCurrentAppUserWithoutValidateDevice` is set false here, whereas
                    // `showNoAllowedDevTips` sets it true.
                    linearLayout.setOnClickListener {
                        if (it.releaseLock(1000)) {
                            return@setOnClickListener
                        }
                        val bundle = Bundle()
                        AppConfig.getCurrentUser().let { appUser ->
                            bundle.putString("LoginName", appUser.loginName)
                            bundle.putString("Email", appUser.email)
                            bundle.putString("Password", Base64Cipher.decrypt(appUser.password, null))
                        }
                        bundle.putBoolean("HasLogin", true)
                        bundle.putBoolean("NeedUpdateDeviceBinds", true)
                        AppConfig.put(AppConfig.ConfigKey.isCurrentAppUserWithoutValidateDevice, false)
                        TipsActivity.start(this@MainActivity.getThisActivity(), ScanningDevQRCodeActivity::class.java, bundle,
                            SwitchWatchTypeFragment(),
                            BaseTipsFragment.newInstance(R.string.tips_title_connect_network, R.string.tips_subtitle_connect_network, R.string.tips_connect_network, AppResourceId.Gif.gif_connect_network_tt3.toInt(), Gravity.START or Gravity.TOP, R.string.tips_button_next, TipsNetworkConnectFragment()),
                            BaseTipsFragment.newInstance(R.string.tips_title_find_qr_code, 0, R.string.tips_find_qr_code, AppResourceId.Gif.gif_find_qr_code_tt3.toInt(), Gravity.TOP or Gravity.CENTER_HORIZONTAL, R.string.tips_button_next).setTipsFont(AppContextHolder.TextStyles.mediumFont, AppContextHolder.ToolbarDimens.cornerRadius))
                        // Closes the panel without animation, so it is hidden when the user comes
                        // back from pairing.
                        this@MainActivity.resetPanel()
                    }
                }
                adapter.addFooterView(footerLayout)
            }
        }
        // When the swipe listener reports state 1, the over-scroll is finished and the list's
        // translation is returned to 0.
        scrollHelper = ViewAdapterBinding(RecyclerViewOverScrollDecorAdapter(v<RecyclerView>(R.id.rv_my_dev_list))).also { helper ->
            helper.setSwipeStateListener { swipeLayout, state, _ ->
                if (state == 1) {
                    swipeLayout.finishOverScroll()
                    scrollHelper?.getView()?.translationY = 0f
                }
            }
        }
        // Returning false leaves the touch to the refresh layout. After an up or cancel,
        // `refreshIfIdle` runs 100 ms later, once the gesture has settled.
        v<MySwipeRefreshLayout>(R.id.mRefreshLayout).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View?, event: MotionEvent?): Boolean {
                when (event?.action) {
                    MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> v<MySwipeRefreshLayout>(R.id.mRefreshLayout).postDelayed({
                        refreshIfIdle()
                    }, 100L)
                }
                return false
            }

        })
        v<MySwipeRefreshLayout>(R.id.mRefreshLayout).isRefreshing = false
        // Forwards touches only while the panel is open. Otherwise it returns false and the
        // container handles them normally.
        v<TouchEventHelpfulContainer>(R.id.mTouchEventHelpfulContainer).setTouchEventHelper(object : TouchEventHelpfulContainer.TouchEventHelper() {
            override fun dispatchTouch(ev: MotionEvent?): Boolean {
                var result = false
                if (panelOpen && ev != null) {
                    // forward the touch to the fragment container below the device list
                    val delta = v<MySwipeRefreshLayout>(R.id.mRefreshLayout).measuredHeight - v<TouchEventHelpfulContainer>(R.id.mTouchEventHelpfulContainer).measuredHeight
                    try {
                        // The shifted location is set on a copy, so the original event passed to
                        // the container keeps its coordinates.
                        val event = MotionEvent.obtain(ev)
                        event.setLocation(ev.x, ev.y + delta)
                        result = v<FrameLayout>(R.id.mFragmentContainer).dispatchTouchEvent(event)
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                        // Only the "pointerIndex out of range" error from multi-touch dispatch is
                        // swallowed. Any other `IllegalArgumentException` is rethrown.
                        if (e.message?.contains("pointerIndex out of range") != true) {
                            throw e
                        }
                    }
                    return result
                }
                return false
            }
        })
    }

    private fun initDeviceAdapter(): BaseQuickAdapter<Device_Bind, BaseViewHolder> {
        return DeviceBindAdapter(this)
    }

    /**
     * With `notifyDataChanged` true, the list is replaced from the cached config, or emptied when
     * `setDataNull` is true. Otherwise the current items are only redrawn.
     */
    fun refreshDeviceAdapter(notifyDataChanged: Boolean = false, setDataNull: Boolean = false) {
        if (notifyDataChanged) {
            adapter?.apply {
                setList(if (setDataNull) null else AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java))
            }
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Resets the over-scroll helper only when no refresh is running and the helper reports state
     * 0, so a refresh in progress keeps its offset.
     */
    private fun refreshIfIdle() {
        if (!v<MySwipeRefreshLayout>(R.id.mRefreshLayout).isRefreshing) {
            if (scrollHelper?.getCurrentState() == 0) {
                scrollHelper?.reset()
            }
        }
    }

    /**
     * Companion fields are shared by every instance. `onDestroy` clears `showMainFragment` and the
     * three permission flags so a new instance starts from false.
     */
    companion object {
        /**
         * A single shared object. `replaceFragment` sets `hasAll` from the fragment type and
         * always sets `hasBase` and `hasGreetingCard` to true.
         */
        val permissions = DeviceBindUserAuthorizationSettings.UserAuthorization.Permissions()
            get() {
                return field
            }

        private var forceRefresh = false

        /**
         * Read once by `loadViewAndDataAfterOnCreate` to force `MainFragment`, then cleared there.
         */
        private var showMainFragment = false

        fun isForceRefresh(): Boolean {
            return forceRefresh
        }

        fun setForceRefresh(forceRefresh: Boolean) {
            MainActivity.forceRefresh = forceRefresh
        }

        fun setShowMainFragment(showMainFragment: Boolean) {
            MainActivity.showMainFragment = showMainFragment
        }

        const val TAG = "MainActivity"

        /** Set by LoginCompletedDialogListener: this screen follows a login. */
        private var fromLogin = false

        fun setFromLogin(fromLogin: Boolean) {
            MainActivity.fromLogin = fromLogin
        }

        /** Set when the current binding was switched or refreshed elsewhere. */
        private var deviceChanged = false

        fun setDeviceChanged(deviceChanged: Boolean) {
            MainActivity.deviceChanged = deviceChanged
        }

        /** Set by VerifyOnWatchActivity when the paired watch belongs to this account. */
        var pairDevOnOwnerAccount = false

        fun getCurrentFragment(activity: MainActivity): DeviceChangeListener? = activity.getCurrentFragment()

        fun refreshAdapter(activity: MainActivity, notifyDataChanged: Boolean) = activity.refreshDeviceAdapter(notifyDataChanged)

        fun getHistorySyncTool(activity: MainActivity): USCIMHistorySyncTool? = activity.historySyncTool

        fun setHistorySyncTool(activity: MainActivity, tool: USCIMHistorySyncTool?) {
            activity.historySyncTool = tool
        }
    }

    fun getCurrentFragment(): DeviceChangeListener? = currentFragment

    /**
     * The flags default to false. `onRefresh` passes `isRefreshed` = true when it has just
     * reloaded the binds.
     */
    interface DeviceChangeListener {
        fun onDeviceChanged(deviceBind: Device_Bind, isRefreshed: Boolean = false, isSwitched: Boolean = false, isForced: Boolean = false)
    }

    /**
     * The transaction runs only when the fragment differs from `currentFragment`, and it is added
     * to the back stack. The permission flags and bottom padding are updated on every call.
     */
    fun replaceFragment(fragment: BaseFragment) {
        if (currentFragment != fragment) {
            currentFragment = fragment as? DeviceChangeListener
            val fragmentManager = supportFragmentManager
            fragmentManager.beginTransaction()
                .replace(R.id.mFragmentContainer, fragment)
                .addToBackStack(null)
                .commitSafely(fragmentManager)
        }
        // `hasAll` is true only while `MainFragment` is shown. In that case the touch container
        // gets 64 dp of bottom padding, and otherwise none.
        permissions.hasAll = currentFragment is MainFragment
        permissions.hasBase = true
        permissions.hasGreetingCard = true
        v<TouchEventHelpfulContainer>(R.id.mTouchEventHelpfulContainer).setPadding(0, 0, 0, (if (permissions.hasAll) AppContextHolder.ToolbarDimens.dp2px(64f) else 0))
    }

    /**
     * `setMainFragment` always wins. A binding whose permissions have `hasAll` gets
     * `mainFragment`, and every other case, including a null binding or null permissions, gets
     * `basicPermissionFragment`. Both fields are null until `loadViewAndDataAfterOnCreate` creates
     * them.
     */
    internal fun pickFragment(newDisplayDevice: Device_Bind?, setMainFragment: Boolean = false): BaseFragment? {
        if (setMainFragment) {
            return mainFragment
        }
        if (newDisplayDevice != null) {
            val permissions = newDisplayDevice.permissions
            if (permissions != null) {
                if (permissions.hasAll) {
                    return mainFragment
                }
                if (permissions.hasGreetingCard && permissions.hasBase) {
                    return basicPermissionFragment
                }
            }
        }
        return basicPermissionFragment
    }

    /**
     * The order matters: the content view must exist before the toolbar and views are looked up,
     * and both fragments must exist before `pickFragment`, because the `!!` below throws on null.
     */
    override fun loadViewAndDataAfterOnCreate(bundle: Bundle?) {
        setContentView(R.layout.activity_main)
        AppConfig.get(AppConfig.ConfigKey.startupConfig, String::class.java)
        val checkTextureView = findViewCached(R.id.mCheckTextureView) as TextureView
        ZenvaFenVideoView.checkSystemMediaPlayer(checkTextureView)
        initToolbar()
        initViews()
        mainFragment = MainFragment()
        basicPermissionFragment = BasicPermissionUserMainFragment()
        val fragment = pickFragment(AppConfig.getCurrentDeviceBind(), showMainFragment)
        replaceFragment(fragment!!)
        showMainFragment = false
        // One receiver handles both actions, and `mBroadcastReceiver` tells them apart by the
        // intent action.
        val filter = IntentFilter(BaseActivity.needToAddDeviceAction())
        filter.addAction(BaseActivity.deviceInfoChangedAction())
        registerReceiver(mBroadcastReceiver, filter)
        MqttPushHandler.registerDeviceStateListener(this)
        // After 5 s the notification check runs on the main handler through `createActivityProxy`.
        Schedulers.mainExecutor.handler.postDelayed(createActivityProxy(this, Runnable { checkNotificationSettings() }), 5000L)
    }

    /**
     * Without a current user the activity finishes and returns before registering anything, which
     * is why `onDestroy` tolerates the receiver not being registered.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val user = AppConfig.getCurrentUser()
        if (user != null) {
            user.setIsLogined(true)
            AppConfig.put(AppConfig.ConfigKey.appUser, user)
            AppAdsManager.refreshAdsList()
        } else {
            finish()
            return
        }

        ScreenWakeManager.registerWakeLock(this)
        // Set here and again on every resume after the first, as `skipNextResume` arranges.
        AutoLoginTimTask.lastConnectTime = 200L
        DeviceBindUsersScheduler.setRefreshListener(this)
    }

    /**
     * Clears the shared companion state before the base teardown. Any failure from
     * `unregisterReceiver` is ignored.
     */
    override fun onDestroy() {
        showMainFragment = false
        permissions.hasAll = false
        permissions.hasGreetingCard = false
        permissions.hasBase = false
        try {
            unregisterReceiver(mBroadcastReceiver)
        } catch (aex: Exception) {
        }
        DeviceBindUsersScheduler.removeRefreshListener(this)
        super.onDestroy()
    }

    /**
     * Back never finishes this activity. It starts the home screen with `CLEAR_TOP` and consumes
     * the key.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            val homeIntent = Intent("android.intent.action.MAIN")
            var flag = Intent.FLAG_ACTIVITY_CLEAR_TOP

            // On API 29 and above, for one manufacturer, the listed models also get `SINGLE_TOP`.
            // Either `MODEL` or `PRODUCT`, upper-cased, may match.
            if (Build.VERSION.SDK_INT >= 29 &&
                "SAMSUNG".equals(Build.MANUFACTURER, ignoreCase = true)
            ) {

                val specialModels = linkedSetOf("SM-G960W", "SM-F916U")
                val currentModel = (Build.MODEL ?: "").uppercase(Locale.getDefault())

                if (currentModel in specialModels ||
                    (Build.PRODUCT ?: "").uppercase(Locale.getDefault()) in specialModels
                ) {
                    flag = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                }
            }

            homeIntent.flags = flag
            homeIntent.addCategory("android.intent.category.HOME")

            startActivity(homeIntent)
            return true
        }
        return super.onKeyDown(keyCode, event)
    }

    fun callPhone(telNo: String) {
        dialPhone(false, true, telNo)
    }

    /**
     * Every call starts a new history sync with a progress dialog. The conversation list, with the
     * `isGroupChat` extra, is opened only through the `toChat` lambda handed to
     * `HistorySyncDialogCallback`.
     */
    fun chat(isGroupChat: Boolean) {
        historySyncTool = USCIMHistorySyncTool()
        val toChat: () -> Unit = {
            startActivityWith(IMConversationListActivity::class.java) { putExtra("isGroupChat", isGroupChat) }
        }
        val dialog = ZenvafenStyleDialog.createLoadingDialog(this, R.string.progress_loading_chat)
        // The activity's own launch intent is passed to the sync tool.
        historySyncTool?.startSyncHistory(intent, HistorySyncDialogCallback(dialog, this, toChat))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results go to `mainFragment` even when the basic-permission fragment is the one shown.
        mainFragment?.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    /**
     * The notification check runs before `super.onResume`, so a pending prompt is decided as soon
     * as the user returns from settings.
     */
    override fun onResume() {
        if(skipNextResume) {
            skipNextResume = false
        } else {
            AutoLoginTimTask.lastConnectTime = 200L
        }

        checkNotificationPromptOnResume()

        super.onResume()
    }

    /**
     * `panelOpen` flips before the animation starts, so callers see the new state at once. Opening
     * takes 400 ms and closing 200 ms. The list is redrawn at the start, and `onTargetY` runs at
     * the end, or at cancel through `onAnimationEnd`.
     */
    fun togglePanel(onTargetY: (() -> Unit)?) {
        panelOpen = !panelOpen
        // Example: with `refreshOffsetY` = -2000, opening animates -2000 to 0 and closing animates
        // 0 to -2000.
        val values = if (panelOpen) floatArrayOf(refreshOffsetY, 0f) else floatArrayOf(0f, refreshOffsetY)
        ObjectAnimator.ofFloat(v<MySwipeRefreshLayout>(R.id.mRefreshLayout), "translationY", *values).apply {
            duration = if(panelOpen) 400L else 200L
            interpolator = LinearInterpolator()
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationStart(animation: Animator) {
                    v<RecyclerView>(R.id.rv_my_dev_list).adapter?.notifyDataSetChanged()
                }

                override fun onAnimationEnd(animation: Animator) {
                    onTargetY?.invoke()
                }

                override fun onAnimationCancel(animation: Animator) {
                    onAnimationEnd(animation)
                }

                override fun onAnimationRepeat(animation: Animator) {
                }

            })
        }.start()
    }

    /**
     * Ignored while `tryLock` reports true. Because `togglePanel` has already flipped `panelOpen`,
     * the icon chosen next matches the new state.
     */
    override fun onToolbarLeftButtonClick(v: View) {
        if (v.tryLock()) {
            return
        }
        togglePanel {
            v.invalidate()
        }
        getToolbarField()?.navigationIcon = if (panelOpen) navIcons[1] else navIcons[0]
    }

    /**
     * The panel is closed before Settings opens.
     */
    override fun onToolbarRightButtonClick(v: View) {
        resetPanel()
        startActivity(Intent(this, SettingsActivity::class.java))
    }

    /**
     * "Device info changed" reloads the list from the cached config. "Need to add device" waits 16
     * ms on the main handler, then clears the `MainFragment` child info and switches to the device
     * named in the intent, behind a progress dialog.
     */
    private val mBroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent != null) {
                val action = intent.action
                if (action == BaseActivity.deviceInfoChangedAction()) {
                    refreshDeviceAdapter(true)
                } else if (action == BaseActivity.needToAddDeviceAction()) {
                    Schedulers.mainExecutor.handler.postDelayed({
                        // The delayed block may run after the activity is gone, so it stops here
                        // in that case.
                        if (InnerClassHelper.isActivityDestroyed(getThisActivity())) {
                            return@postDelayed
                        }
                        (currentFragment as? MainFragment)?.run {
                            setChildInfoStr("")
                            setShowEditChildInfoTips(false)
                        }
                        val noAllowedDevTips = ZenvafenStyleDialog.createLoadingDialog(getThisActivity(), R.string.progress_loading_watches)
                        // A missing extra gives an empty serial and `isForceSwitchDev` false. With
                        // an empty serial the IM friend lookup below is skipped.
                        val willSelectedDevice = intent.getStringExtra("willSelectedDevice") ?: ""
                        val isForceSwitchDev = intent.getBooleanExtra("isForceSwitchDev", false)

                        if (willSelectedDevice.isNotEmpty()) {
                            // Devices use the IM login name "D_" + serial, as in `startVoipCall`
                            // and `refreshCurrentDeviceInfo`. The friend lookup is only started
                            // when no local IM user has that name.
                            val loginName = "D_$willSelectedDevice"
                            if (TSessionManager.findImUser(loginName) == null) {
                                TimSdk.findFriend(loginName, createActivityProxy(this@MainActivity, object : RequestCallback<ImUser>() {}))
                            }
                        }
                        this@MainActivity.dismissNoAllowedDevTips()
                        // SwitchDevTask shows the switched watch (page and list), or retries, and
                        // dismisses the progress dialog created above.
                        val switchDevTask = Ref.ObjectRef<((Int) -> Unit)?>()
                        switchDevTask.element = SwitchDevTask(Ref.IntRef(), noAllowedDevTips, this@MainActivity, this@MainActivity,
                            willSelectedDevice, isForceSwitchDev, switchDevTask)
                        this@MainActivity.switchDeviceTask(willSelectedDevice, isForceSwitchDev, false, noAllowedDevTips, switchDevTask.element!!)
                    }, 16L)
                }
            }
        }

    }

    override fun setupToolbarExtras() {
        getImmersionBar()?.apply {
            keyboardEnable(false)
            navigationBarDarkIcon(true)
        }
    }

    /**
     * Shows the given dialog if it is not yet added or visible, or else the progress bar when
     * `showProgress` is set. It then reloads all binds of the current user for the supported
     * device types, and `SwitchDeviceListCallback` handles the result.
     */
    fun switchDeviceTask(serialnumber: String, isForceSwitchDev: Boolean, showProgress: Boolean, dialog: ZenvafenStyleDialog?, switchDevTask: (Int) -> Unit)
    {
        if (dialog != null) {
            if (!dialog.isVisible && !dialog.isAdded) {
                dialog.showWithTag("ZenvafenStyleDialog_switchDeviceFromNewDevList_progress")
            }
        } else if (showProgress) {
            showProgressBar()
        }
        RequestSender.send(ZenvafenApi.getBindDevicesByLoginName.api
                .withBody("{\"LoginName\":\"${AppConfig.getCurrentUser().LoginName}\",\"deviceTypeids\":[${AppConfig.SupportDeviceType.getAllSupportDeviceTypeStr()}]}"),
                createActivityProxy(this, SwitchDeviceListCallback(serialnumber, isForceSwitchDev, switchDevTask, this)))
    }

    /**
     * The sync directory is opened only with scoped storage, API 29 or above, and an existing
     * "ucsrtc" directory on the shared storage path. Every other case cancels the
     * storage-permission wait.
     */
    fun syncHistory() {
        if (USCIMHistorySyncTool.IS_SCOPED_STORAGE) {
            val hasHistory: Boolean = if (Build.VERSION.SDK_INT >= 29) {
                val historyDir = File("/sdcard/ucsrtc")
                historyDir.exists() && historyDir.isDirectory
            } else false
            if (hasHistory) {
                historySyncTool?.openSyncDirectory(this)
            } else {
                historySyncTool?.cancelStoragePermissionWait()
            }
        } else {
            historySyncTool?.cancelStoragePermissionWait()
        }
    }

    fun stopHistorySync() {
        historySyncTool?.cancelStoragePermissionWait()
    }

    /**
     * Cancels the pending wait and asks again for read access to external storage.
     */
    fun onStoragePermissionDenied() {
        historySyncTool?.cancelStoragePermissionWait()
        showPermissionDeniedDialog(getThisActivity()!!, null, null, android.Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * Offers two choices when no device is allowed: the left button logs out, and the right one
     * starts pairing as the user's first device, marking the user as without a validated device.
     * The dialog is shown only if the activity is alive, under the tag that
     * `dismissNoAllowedDevTips` looks up.
     */
    fun showNoAllowedDevTips() {
        setTitleText("")
        val noAllowedDevTips = ZenvafenStyleDialog.createDialog(this, R.string.dialog_title_tips, R.string.dialog_message_no_allowed_watch)
        noAllowedDevTips.setListener(object : ZenvafenStyleDialog.DialogCallback() {
            override fun onDismiss(dialog: ZenvafenStyleDialog) {
                super.onDismiss(dialog)
            }

            override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                super.onLeftClick(dialog)
                AppConfig.logout(true)
            }

            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                val appUser = AppConfig.getCurrentUser()
                AppConfig.put(AppConfig.ConfigKey.isCurrentAppUserWithoutValidateDevice, true)
                val bundle = Bundle()
                bundle.putString("LoginName", appUser.loginName)
                bundle.putString("Email", appUser.email)
                bundle.putString("Password", Base64Cipher.decrypt(appUser.password, null))
                bundle.putBoolean("HasLogin", true)
                bundle.putBoolean("NeedUpdateDeviceBinds", true)
                bundle.putBoolean("IsPairFirstDev", true)
                TipsActivity.start(this@MainActivity.getThisActivity(), ScanningDevQRCodeActivity::class.java, bundle,
                    SwitchWatchTypeFragment(),
                    BaseTipsFragment.newInstance(R.string.tips_title_connect_network, R.string.tips_subtitle_connect_network, R.string.tips_connect_network, AppResourceId.Gif.gif_connect_network_tt3.toInt(), Gravity.START or Gravity.TOP, R.string.tips_button_next, TipsNetworkConnectFragment()),
                    BaseTipsFragment.newInstance(R.string.tips_title_find_qr_code, 0, R.string.tips_find_qr_code, AppResourceId.Gif.gif_find_qr_code_tt3.toInt(), Gravity.TOP or Gravity.CENTER_HORIZONTAL, R.string.tips_button_next).setTipsFont(AppContextHolder.TextStyles.mediumFont, AppContextHolder.ToolbarDimens.cornerRadius))
            }
        })
        noAllowedDevTips.setButtonTexts(R.string.dialog_button_cancel, rightBtn = R.string.dialog_button_add_watch)
        if (!InnerClassHelper.isActivityDestroyed(getThisActivity())) {
            noAllowedDevTips.showWithTag("ZenvafenDialog_NoAllowedDevTips")
        }
    }

    /**
     * Does nothing when reflection did not find the navigation button.
     */
    fun clickNavButton() {
        navButton?.performClick()
    }

    /**
     * Closes the panel instantly, without animation, and restores the closed icon. Does nothing
     * when the panel is already closed.
     */
    fun resetPanel() {
        if(panelOpen) {
            v<MySwipeRefreshLayout>(R.id.mRefreshLayout).translationY = refreshOffsetY
            panelOpen = false
            getToolbarField()?.navigationIcon = navIcons[0]
        }
    }

    fun isPanelOpen(): Boolean {
        return panelOpen
    }

    /**
     * A null or empty title is ignored, so the current title stays.
     */
    fun setTitleText(title: String?) {
        if (!title.isNullOrEmpty()) {
            getTitleView()?.text = title
        }
    }

    /**
     * Finds the dialog by the tag used in `showNoAllowedDevTips` and dismisses it even after state
     * is saved. Does nothing if no such dialog is shown.
     */
    fun dismissNoAllowedDevTips() {
        (supportFragmentManager.findFragmentByTag("ZenvafenDialog_NoAllowedDevTips") as? ZenvafenStyleDialog)?.dismissAllowingStateLoss()
    }

    /**
     * Turns off the back arrow, lets the title auto-size, and builds the right icon and both
     * navigation icons from decoded bitmaps scaled to 24 dp.
     */
    override fun initToolbar() {
        super.initToolbar()
        setToolbarBackEnabled(false)
        val titleView = getTitleView()
        if (titleView != null) {
            titleView.ellipsize = TextUtils.TruncateAt.END
            val padding = AppContextHolder.ToolbarDimens.dp2px(3f)
            val rightView = findViewCached(R.id.id_ivRight) as ImageView?
            if (rightView != null) {
                rightView.layoutParams?.setLeftMarginCompat(padding)
            }
            titleView.setPadding(padding, 0, padding, 0)
            titleView.setPaddingRelative(padding, 0, padding, 0)
            // The text auto-sizes from 15 to 23 in steps of 1. Unit 1 is
            // `TypedValue.COMPLEX_UNIT_DIP`.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(titleView, 15, 23, 1, 1)
        }
        val toolbar = getToolbarField()
        if (toolbar != null) {
            val iconSize = AppContextHolder.ToolbarDimens.dp2px(24f)
            getToolbarRightContainer()?.visibility = View.VISIBLE
            v<ImageView>(R.id.id_ivRight).visibility = View.VISIBLE
            // The right icon is one pixel smaller than the navigation icons. For example, 24 dp at
            // 3x is 72 px, so the right icon is 71 px.
            val rightIconSize = iconSize - 1
            v<ImageView>(R.id.id_ivRight).layoutParams.width = rightIconSize
            val rightNormal = BitmapDrawable(resources, BitmapUtils.decodeResource(resources, R.drawable.toolbar_right_normal, rightIconSize))
            val rightPressed = BitmapDrawable(resources, BitmapUtils.decodeResource(resources, R.drawable.toolbar_right_pressed, rightIconSize))
            v<ImageView>(R.id.id_ivRight).setImageDrawable(BitmapUtils.createPressedDrawable(rightNormal, rightPressed))
            v<ImageView>(R.id.id_ivRight).minimumHeight = 0
            v<ImageView>(R.id.id_ivRight).minimumWidth = 0
            val bitmap = BitmapUtils.decodeResource(resources, R.drawable.toolbar_nav_normal, iconSize)
            navIcons[0] = BitmapUtils.createPressedDrawable(BitmapDrawable(resources, bitmap),
                BitmapDrawable(resources, BitmapUtils.decodeResource(resources, R.drawable.toolbar_nav_pressed, iconSize)))
            // The open-panel icon reuses the closed icon's bitmap tinted with colour int -1, which
            // is opaque white.
            navIcons[1] = BitmapUtils.createStateDrawable(BitmapDrawable(resources, BitmapUtils.tintBitmap(bitmap, -1)))
            toolbar.navigationIcon = navIcons[0]
            // Reflection runs only once. If the field is missing or not an `ImageButton`,
            // `navButton` stays null.
            if (navButton == null) {
                val field = JavaReflectUtils.getField(Toolbar::class.java, "mNavButtonView")
                navButton = field?.get(toolbar) as? ImageButton
            }
        }
    }

    /**
     * Any dialog dismissal triggers the notification check again, except the one tagged for that
     * check. Once `notificationDialogShown` is set, the check returns at once.
     */
    override fun onDialogFragmentChanged(dialogFragment: BaseDialogFragment) {
        if (dialogFragment is ZenvafenStyleDialog && dialogFragment.tag == "ZenvafenStyleDialog_CheckNotificaiton") {
            return
        }
        checkNotificationSettings()
    }

    override fun dismissLoading() {
        super.dismissLoading()
        if (TimSdk.isDebugLogEnabled()) {
            TimSdk.debugLog("hideProgressBar")
        }
    }

    override fun showProgressBar(delayedTime: Long) {
        super.showProgressBar(delayedTime)
        if (TimSdk.isDebugLogEnabled()) {
            TimSdk.debugLog("showProgressBar delayedTime $delayedTime")
        }
    }

    /**
     * API 31 and above use the Bluetooth scan request, older versions the legacy Bluetooth
     * request.
     */
    fun requestBleScanPermission() {
        if(Build.VERSION.SDK_INT >= 31) {
            requestBluetoothScanPermission()
        } else {
            requestBluetoothPermission()
        }
    }

    /**
     * API 31 and above use the record-audio plus Bluetooth-scan request, older versions
     * record-audio plus storage.
     */
    fun requestBleConnectPermission() {
        if (Build.VERSION.SDK_INT >= 31) {
            requestRecordAudioBluetoothScanPermission()
        } else {
            requestRecordAudioStoragePermission()
        }
    }

    fun requestCallPhonePermission() {
        showPermissionDeniedDialog(this, null, null, android.Manifest.permission.CALL_PHONE)
    }

    /**
     * The legacy `BLUETOOTH` permission is used here. The S variant below asks for
     * `BLUETOOTH_SCAN` and `BLUETOOTH_CONNECT`, which need API 31.
     */
    fun requestCameraPermissions() {
        showPermissionDeniedDialog(getThisActivity()!!, null,
            null,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.BLUETOOTH)
    }

    @RequiresApi(31)
    fun requestCameraPermissionsS() {
        showPermissionDeniedDialog(getThisActivity()!!, null,
            null,
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_CONNECT)
    }

    fun requestAudioPermissions() {
        showPermissionDeniedDialog(getThisActivity()!!, null,
            null,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.BLUETOOTH)
    }

    @RequiresApi(31)
    fun requestAudioPermissionsS() {
        showPermissionDeniedDialog(getThisActivity()!!, null,
            null,
            android.Manifest.permission.RECORD_AUDIO,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
            android.Manifest.permission.BLUETOOTH_SCAN,
            android.Manifest.permission.BLUETOOTH_CONNECT)
    }

    /**
     * Both variants lead to the same `continueCall`.
     */
    fun onCallPermissionsGranted() {
        continueCall()
    }

    fun onCallPermissionsGrantedS() {
        continueCall()
    }

    /**
     * Media playback is stopped first. `needsOfflineCheck`, set by the two prepare methods, then
     * decides between the online check and a direct call.
     */
    fun continueCall() {
        SoundPlayer.stop(ZenvaFenApplication.getInstance())
        if (needsOfflineCheck) {
            checkDeviceOnline()
        } else {
            startVoipCall()
        }
    }

    /**
     * Sets the flag so a later `continueCall` also goes through the online check, then runs that
     * check right away.
     */
    @RequiresApi(31)
    fun prepareDeviceOnlineCheck() {
        needsOfflineCheck = true
        checkDeviceOnline()
    }

    /**
     * Clears the flag so `continueCall` goes straight to `startVoipCall`, then asks for the call
     * permissions.
     */
    @RequiresApi(31)
    fun prepareVoipCall() {
        needsOfflineCheck = false
        requestRecordAudioBluetoothScanPermission()
    }

    /**
     * Misses are not cached, so a view missing now is looked up again on the next call.
     */
    override fun findViewCached(viewId: Int): View? {
        var view = viewCache[viewId]
        if (view == null) {
            view = findViewById<View>(viewId)
            if (view != null) {
                viewCache[viewId] = view
            }
        }
        return view
    }

    fun isSwipeBackEnable(): Boolean {
        return false
    }

    /**
     * Does nothing without a current binding. The current binding is read again when the result
     * arrives, so the call goes to whichever device is current at that moment.
     */
    fun startVoipCall() {
        if (AppConfig.getCurrentDeviceBind() == null) {
            return
        }
        accessDeviceWithUserPermissionCheck(false, false, false, null, createActivityProxy(this, object : ZenvafenApi.ResultCallback<Any>() {
            override fun onResult(call: ApiCall?, response: ZenvafenApi.ApiResponse<Any>?) {
                VoipConverseActivity.startVoipCall(this@MainActivity.getThisActivity(),
                    VoipCall("D_" + AppConfig.getCurrentDeviceBind().Serialnumber, true, 0, false))
            }
        }))
    }

    /**
     * Does nothing without a current binding. A missing device or location counts as offline.
     * Online shows a confirmation whose right button starts call preparation; offline shows a
     * dialog whose "why" button opens the offline tips.
     */
    fun checkDeviceOnline() {
        val deviceBind = AppConfig.getCurrentDeviceBind()
        if (deviceBind != null) {
            val isOnline = deviceBind.dev?.lastLocation?.isOnline ?: false
            if (isOnline) {
                showSimpleTwoButtonsDialog(R.string.dialog_title_tips, R.string.dialog_message_call_watch, R.string.dialog_button_cancel, R.string.dialog_button_call_watch, object : ZenvafenStyleDialog.DialogCallback() {
                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                        super.onRightClick(dialog)
                        accessDeviceWithUserPermissionCheck(false, false, false, null,
                            createActivityProxy(this@MainActivity, DeviceCallCallback(this@MainActivity, deviceBind)))
                    }
                })
            } else {
                val dialog = showSimpleDialog(R.string.dialog_title_failed, R.string.dialog_message_device_offline, R.string.dialog_bottom_why, object : ZenvafenStyleDialog.DialogCallback() {
                    override fun onWhyClick(dialog: ZenvafenStyleDialog?) {
                        dialog?.dismissAllowingStateLoss()
                        TipsActivity.start(this@MainActivity.getThisActivity(), null, null, TipsDeviceOfflineFragment())
                    }
                })
                // The returned dialog may be null, in which case the "why" button is not restyled.
                if (dialog != null) {
                    dialog.getWhyButton()?.apply {
                        setText(R.string.dialog_button_why)
                        gravity = Gravity.CENTER
                    }
                    dialog.showWhyButton()
                }
            }
        }
    }

    /**
     * Pushes for any serial other than the current binding's are ignored. Otherwise the device
     * detail is fetched and handed to `DeviceOnlineDetailCallback`.
     */
    override fun onDeviceOnline(serialnumber: String) {
        val currentDeviceBind = AppConfig.getCurrentDeviceBind()
        if (currentDeviceBind?.Serialnumber != serialnumber) {
            return
        }
        RequestSender.send(ZenvafenApi.getDeviceDetail.api.withBody("{\"SerialNumber\":\"${serialnumber}\"}"),
            createActivityProxy(this, DeviceFetchCallback(currentDeviceBind, this, serialnumber)))
    }

    /**
     * Returns early without a binding or serial. Friends are queried only for a main binding owned
     * by the current user outside offline mode. The device record is always fetched.
     */
    fun refreshCurrentDeviceInfo() {
        val deviceBind = AppConfig.getCurrentDeviceBind()
        val serialnumber = deviceBind?.Serialnumber
        if (deviceBind == null || serialnumber.isNullOrEmpty()) {
            return
        }
        if (deviceBind.isMain) {
            val user = AppConfig.getCurrentUser()
            if (deviceBind.loginName == user?.loginName && !ZenvaFenApplication.isDebugMode) {
                TimSdk.queryFriends("D_$serialnumber", createActivityProxy(this, FriendsCallback(serialnumber)))
            }
        }
        RequestSender.send(ZenvafenApi.getDeviceDetail.api.withBody("{\"_id\":\"${serialnumber}\"}"),
            createActivityProxy(this, DeviceInfoCallback(serialnumber)))
    }

    /**
     * Pull-to-refresh: reloads the binds, picks one, stores it as current, chooses the fragment
     * and notifies it. Errors and invalid results stop the spinner, reset the over-scroll and show
     * an error dialog.
     */
    override fun onRefresh() {
        RequestSender.send(ZenvafenApi.getBindDevicesByLoginName.api
                .withBody("{\"LoginName\":\"${AppConfig.getCurrentUser().LoginName}\",\"deviceTypeids\":[${AppConfig.SupportDeviceType.getAllSupportDeviceTypeStr()}]}"),
            createActivityProxy(this, object : ZenvafenApi.ResultCallback<List<Device_Bind>>() {
                override fun onError(call: ApiCall?, e: Throwable?) {
                    super.onError(call, e)
                    Schedulers.mainExecutor.execute(createActivityProxy(this@MainActivity, Runnable {
                        v<MySwipeRefreshLayout>(R.id.mRefreshLayout).isRefreshing = false
                        scrollHelper?.reset()
                        showSimpleDialog(R.string.dialog_title_tips, R.string.dialog_message_network_error)
                    }))
                }

                override fun onResult(call: ApiCall?, response: ZenvafenApi.ApiResponse<List<Device_Bind>>?) {
                    v<MySwipeRefreshLayout>(R.id.mRefreshLayout).isRefreshing = false
                    scrollHelper?.reset()
                    if (isValidResponse(response)) {
                        val list = response!!.data
                        if (list != null) {
                            val curDev = AppConfig.getCurrentDeviceBind()
                            var selected: Device_Bind? = null
                            // Example: for [A disabled, B enabled, C main] with current B, A is
                            // skipped, B is selected and matches, and the loop stops on B. With a
                            // current X not in the list, B is selected, then C replaces it,
                            // because the last enabled or main binding wins.
                            for (item in list) {
                                item.Dev?.refreshUpdateTime()
                                if (item.IsEnable || item.IsMain) {
                                    selected = item
                                }
                                if (selected == null) {
                                    continue
                                }
                                if (curDev != null && selected.Serialnumber == curDev.Serialnumber) {
                                    break
                                }
                            }
                            refreshDeviceAdapter(true)
                            if (selected != null) {
                                AppConfig.put(AppConfig.ConfigKey.deviceBinds, response.data)
                                AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, selected)
                                // Cached bind users are deleted when they list users but not the
                                // selected binding's login name.
                                val bindUsers = DeviceBindUsers.findByImei(selected.Serialnumber)?.bindUsers
                                if (bindUsers != null) {
                                    if (!selected.IsMain && !selected.IsEnable) {
                                        DeviceBindUsers.removeByImei(selected.Serialnumber)
                                    } else if (bindUsers.isNotEmpty() && bindUsers.indexOf(selected.LoginName) == -1) {
                                        DeviceBindUsers.removeByImei(selected.Serialnumber)
                                    }
                                }
                                // A null previous binding means this is the first device, so
                                // `MainFragment` is told to refresh.
                                if (curDev == null) {
                                    (currentFragment as? MainFragment)?.setNeedRefresh(true)
                                }
                                val fragment = pickFragment(selected)
                                if (fragment != null) {
                                    replaceFragment(fragment)
                                }
                                val device = selected
                                // Runs 150 ms after `replaceFragment`, so the listener notified is
                                // whichever fragment is current by then. The full device refresh
                                // happens only for a first device.
                                Schedulers.mainExecutor.handler.postDelayed({
                                    currentFragment?.onDeviceChanged(device, true)
                                    if (curDev == null) {
                                        (currentFragment as? MainFragment)?.refreshCurrentDevice()
                                    }
                                }, 150L)
                                return
                            }
                            // Reached when no binding is enabled or main.
                            showNoAllowedDevTips()
                            return
                        }
                        // Null data and an invalid response both go to `onError` with a null
                        // throwable, which shows the same error dialog.
                        onError(call, null)
                    } else {
                        onError(call, null)
                    }
                }
            }))
    }

    /**
     * Loads every binding of the serial number and rebuilds its cached bind users. It then either
     * loads the device detail to switch to it or falls back to another cached device.
     * `needUpdateDeviceBindsFirst` allows one fallback, and `forceSwitchConnectNewDevice` disables
     * it.
     */
    fun handleDeviceSwitch(serialnumber: String, needUpdateDeviceBindsFirst: Boolean = true, deviceBind: Device_Bind? = null, forceSwitchConnectNewDevice: Boolean = false) {
        RequestSender.send(ZenvafenApi.getBindUsersBySerialNumber.api.withBody("{\"Serialnumber\":\"${serialnumber}\"}"),
            createActivityProxy(this, object: ZenvafenApi.ResultCallback<List<Device_Bind>>() {
                // The delay is passed to `RetryDialogCallback`, together with this activity.
                private fun showRetryDialog(delay: Long = 300L) {
                    showSimpleDialog(R.string.dialog_title_failed, R.string.dialog_message_load_watches_failed, callback = ReconnectDialogListener(delay, this@MainActivity))
                }

                override fun onError(call: ApiCall?, e: Throwable?) {
                    super.onError(call, e)
                    Schedulers.mainExecutor.execute(createActivityProxy(this@MainActivity, Runnable {
                        dismissLoading()
                        showSimpleDialog(R.string.dialog_title_tips, R.string.dialog_message_network_error)
                    }))
                }

                override fun isValidResponse(response: ZenvafenApi.ApiResponse<List<Device_Bind>>?): Boolean {
                    // A response with null data counts as invalid, and then `onResult` returns
                    // without dismissing the loading indicator.
                    return super.isValidResponse(response) && response!!.data != null
                }

                override fun onResult(call: ApiCall?, response: ZenvafenApi.ApiResponse<List<Device_Bind>>?) {
                    if (!isValidResponse(response)) {
                        return
                    }
                    val list = response!!.data
                    // Collects the enabled non-main login names, the main user's login name and
                    // the current user's own binding, and updates the IM contact for every binding
                    // that carries user info.
                    if (list.isNotEmpty()) {
                        var switchToThisDevice = true
                        val bindUsers = DeviceBindUsers()
                        bindUsers.devImei = serialnumber
                        val loginNames = ArrayList<String?>()
                        var currentDeviceBind: Device_Bind? = null
                        val currentLoginName = AppConfig.getCurrentUser().LoginName
                        var mainUserLoginName: String? = null
                        for (item in list) {
                            item.Dev?.refreshUpdateTime()
                            if (item.IsEnable && !item.IsMain) {
                                loginNames.add(item.LoginName)
                            }
                            if (item.IsMain) {
                                mainUserLoginName = item.LoginName
                            }
                            if (currentLoginName == item.LoginName) {
                                currentDeviceBind = item
                            }
                            item.Userinfo?.let { info ->
                                DeviceBindUsersScheduler.updateUserImContact(info.LoginName, info.Username, info.User_img)
                            }
                        }

                        // the main user always goes first, null when there is none
                        if (mainUserLoginName == null) {
                            // Example: no main user with names [a, b] gives [null, a, b]. Main
                            // user m with no other names gives [m].
                            if (loginNames.size > 0) loginNames.add(0, null) else loginNames.add(null)
                        } else if (loginNames.size > 0) {
                            loginNames.add(0, mainUserLoginName)
                        } else {
                            loginNames.add(mainUserLoginName)
                        }

                        bindUsers.bindUsers = loginNames.toTypedArray()
                        DeviceBindUsers.saveBindUsers(bindUsers)

                        // Reached when the device has no main user, or when the current user has
                        // no binding. A disabled or missing own binding blocks this device and
                        // looks for another enabled or main device in the cached list.
                        if (mainUserLoginName == null || currentDeviceBind == null) {
                            if (currentDeviceBind == null || !currentDeviceBind.IsEnable) {
                                var needSwitch = false
                                var needSwitchSerialNumber = ""
                                // A forced switch skips the scan, so `needSwitch` stays false and
                                // the retry dialog is shown.
                                val configDevices = if (!forceSwitchConnectNewDevice) {
                                    AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)
                                } else null

                                configDevices?.forEach {
                                    if (it.Serialnumber == currentDeviceBind?.Serialnumber) {
                                        // Marks the user's own device disabled in the cached list
                                        // read here, then refreshes the visible list.
                                        it.IsEnable = false
                                        val fragment = currentFragment as? MainFragment
                                        if (fragment != null) {
                                            fragment.updateDeviceList()
                                        } else {
                                            refreshDeviceAdapter(true)
                                        }
                                    }
                                    // Takes the first other device that is main or enabled, never
                                    // the serial being switched to.
                                    if (!needSwitch && it.Serialnumber != serialnumber && (it.IsMain || it.IsEnable)) {
                                        needSwitchSerialNumber = it.Serialnumber
                                        needSwitch = true
                                    }
                                }

                                if (needSwitch) {
                                    // The nested call passes false, so it cannot fall back again.
                                    handleDeviceSwitch(needSwitchSerialNumber, false)
                                } else {
                                    dismissLoading()
                                    showRetryDialog()
                                }
                                switchToThisDevice = false
                            }
                        }
                        // `Dev_extend` is copied from the passed binding, then
                        // `DeviceDetailCallback` completes the switch with the fetched detail.
                        if (switchToThisDevice) {
                            if (deviceBind != null) {
                                currentDeviceBind?.Dev_extend = deviceBind.Dev_extend
                            }
                            RequestSender.send(ZenvafenApi.getDeviceDetail.api.withBody("{\"SerialNumber\":\"${serialnumber}\"}"),
                                createActivityProxy(this@MainActivity, DeviceRefreshCallback(this@MainActivity, Ref.ObjectRef<Device_Bind?>().apply { element = currentDeviceBind }, serialnumber, deviceBind)))
                        }
                    } else {
                        // An empty list means no user is bound to this device, so it is marked
                        // disabled in the cached list and the list is refreshed.
                        val configDevices = AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)
                        if (configDevices != null) {
                            val unbound = configDevices.firstOrNull { it.Serialnumber == serialnumber }
                            if (unbound != null) {
                                unbound.IsEnable = false
                                val fragment = currentFragment as? MainFragment
                                if (fragment != null) {
                                    fragment.updateDeviceList()
                                } else {
                                    refreshDeviceAdapter(true)
                                }
                            }
                        }
                        if (forceSwitchConnectNewDevice) {
                            dismissLoading()
                            showRetryDialog()
                            return
                        }
                        // Example: switching to A with true finds no users, so the first other
                        // enabled device B is tried with false. If B is also empty, the `else`
                        // branch logs and shows the retry dialog, so at most two devices are
                        // tried.
                        if (needUpdateDeviceBindsFirst) {
                            val devices = AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)
                            if (devices != null) {
                                val other = devices.firstOrNull { it.Serialnumber != serialnumber && (it.IsMain || it.IsEnable) }
                                if (other != null) {
                                    handleDeviceSwitch(other.Serialnumber, false)
                                } else {
                                    dismissLoading()
                                    showRetryDialog()
                                }
                            } else {
                                dismissLoading()
                                showRetryDialog()
                            }
                        } else {
                            // Logs a debug line under the "switchDevice" tag before showing the
                            // retry dialog.
                            getMqttLogger().d("switchDevice",
                                "\u8fde\u7eed2\u6b21\u5207\u6362\u7684\u8bbe\u5907\u90fd\u5df2\u88ab\u89e3\u9664\u6240\u6709\u7ed1\u5b9a\u7528\u6237")
                            dismissLoading()
                            showRetryDialog()
                        }
                    }
                }

                // The progress bar shown here is dismissed by the error and retry paths. A
                // successful switch leaves it to `DeviceDetailCallback`.
                override fun onStart() {
                    showProgressBar()
                }
            }))
    }

    /**
     * The scheduler may call this off the main thread, so the list reload is posted to the main
     * executor.
     */
    override fun onRefresh2() {
        Schedulers.mainExecutor.execute { refreshDeviceAdapter(true) }
    }
}
