/*
 * Runs the wait while a newly paired device confirms its binding on the device itself. On create,
 * it reads the pairing extras, rejects unsupported input, and shows a guide, a countdown and
 * bind-state pushes. The countdown's remaining milliseconds live in the wait-time TextView's tag.
 * onDestroy copies them, with an elapsedRealtime stamp, into the intent extras so that
 * checkNeedStartCountDownTimer can resume the count. tryAgain re-sends the bind request and
 * branches on the server's StateCode. A successful bind leads through handleAfterBindWatchAsAdmin,
 * confirmAndStartSyncDataActivity and gotoMainActivityAndShowPairDev. Static flags and
 * resumeDialogPending carry outcomes across activity switches to the next onResume.
 */
package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.google.gson.JsonObject
import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.SystemTimeAdjuster
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.entity.FriendGroup
import com.zenvafen.timsdk.utils.EncryptUtils
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.MqttPushHandler
import com.jalvifen.zenvafen3.config.MyAppJavaMemoryTools
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.config.UiConstants
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.iot.AutoLoginTimTask
import com.jalvifen.zenvafen3.obb.AppResourceId
import com.jalvifen.zenvafen3.ui.fragments.BaseTipsFragment
import com.jalvifen.zenvafen3.ui.fragments.SwitchWatchTypeFragment
import com.jalvifen.zenvafen3.ui.fragments.TipsNetworkConnectFragment
import com.jalvifen.zenvafen3.ui.fragments.TipsVerifyOnWatchUnavailableFragment
import com.jalvifen.zenvafen3.utils.ActivityStackUtils
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.UiThread
import com.jalvifen.zenvafen3.utils.commitSafely
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.sendBroadcastSafely
import com.jalvifen.zenvafen3.utils.setRightMarginCompat
import com.jalvifen.zenvafen3.utils.setLeftMarginCompat
import com.jalvifen.zenvafen3.utils.setTipText
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog.DialogCallback
import com.jalvifen.zenvafen3.widgets.GifLayout
import com.jalvifen.zenvafen3.widgets.MySuperTextView
import java.util.Collections
import java.util.LinkedHashSet

class VerifyOnWatchActivity : BaseActivity(), MqttPushHandler.BindChangeListener {
    /**
     * Lets the first onResume restore the countdown from the extras even though countDownTimer is
     * still null then; it is cleared on that first pass.
     */
    private var firstResume = true
    private var devId = ""
    private var watchType = 0
    private var watchOs = ""
    /**
     * Synchronized time when the current bind attempt began; onBindResult accepts pushes only up
     * to WAIT_DURATION_MS plus 30 s after it.
     */
    private var pairTime = 0L
    /**
     * Sent unchanged to bindDevice on every retry from tryAgain.
     */
    private var bindParams = ""
    /**
     * Chooses between returning to MainActivity and logging out to LoginActivity after state 5 or
     * 9. It also gates the search for a syncable bind in handleAfterBindWatchAsAdmin.
     */
    private var needUpdateDeviceBinds = false
    /**
     * Compared with the current device bind's loginName; a mismatch clears CURRENT_DEVICE_BIND
     * before leaving for MainActivity.
     */
    private var loginName = ""
    /**
     * Set only when SyncDataActivity reports RESULT_OK; the next onResume consumes it and shows
     * the follow-up dialog instead of checking the BindDeviceActivity flags.
     */
    private var resumeDialogPending = false

    /**
     * Non-null only while a count runs. onResume re-checks the countdown when it is non-null, and
     * onFinish, tryAgain, onBindResult and onDestroy each cancel it and null it.
     */
    var countDownTimer: MyAppJavaMemoryTools.MyCountDownTimer? = null

    /**
     * The safe call skips setting the label when there is no left text view.
     */
    override fun initTitle() {
        super.initTitle()
        getLeftTextView()?.setText(R.string.title_left_back)
    }

    /**
     * All checks run before setContentView, so an empty devId, any watch type other than
     * ZenvaFen_4G_Watch_4, or a version code of 0 finishes the activity without touching views or
     * writing PAIRING_DEV_ID.
     */
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        devId = intent.getStringExtra("DevId") ?: ""
        loginName = intent.getStringExtra("LoginName") ?: ""
        bindParams = intent.getStringExtra("BindParams") ?: ""
        watchOs = intent.getStringExtra("WatchOs") ?: ""
        watchType = intent.getIntExtra("WatchType", 0)
        needUpdateDeviceBinds = intent.getBooleanExtra("NeedUpdateDeviceBinds", false)

        val watchOsVal = SyncDataActivity.parseVersionCode(watchOs)
        if (devId.isEmpty()
            || watchType != AppConfig.SupportDeviceType.ZenvaFen_4G_Watch_4.type
            || watchOsVal == 0
        ) {
            finish()
            return
        }

        // Written only after validation passes, so AppConfig never records a device this screen
        // refused.
        AppConfig.put(AppConfig.ConfigKey.currentVerifyingDeviceBeforeAppUserPair, devId)
        // With the default 0, the window test in onBindResult fails whenever the synchronized time
        // exceeds 330000 ms, until tryAgain or state 8 sets a fresh value.
        pairTime = getIntent().getLongExtra("PairTime", 0)
        setContentView(R.layout.activity_verify_on_watch)
        initTitle()

        findViewById<GifLayout>(R.id.tips_container)
            .setParams(R.drawable.tips_verify_on_watch, R.string.tips_verify_on_watch, Gravity.START or Gravity.TOP)

        findViewById<GifLayout>(R.id.tips_container).setWatchType(watchType, 1)

        // Applies the same tipsMargin on both sides of the tips text inside the ConstraintLayout.
        val defaultPadding = UiConstants.Dimens.tipsMargin
        (findViewById<GifLayout>(R.id.tips_container).tipsView.layoutParams as ConstraintLayout.LayoutParams).let { params ->
            params.setLeftMarginCompat(defaultPadding)
            params.setRightMarginCompat(defaultPadding)
        }

        // Pushes the "why unavailable" tips fragment into tips_container on the back stack.
        // releaseLock drops repeated taps so that only one copy is added, and onBackPressed
        // later tests that container for a fragment.
        findViewById<MySuperTextView>(R.id.btn_why_verify_on_watch_unavailable)
            .setOnClickListener {
                if (it.releaseLock()) return@setOnClickListener
                supportFragmentManager.let { fragmentManager ->
                    val fragment = BaseTipsFragment.newInstance(
                        R.string.tips_title_verify_on_watch, 0, 0, 0, 0, R.string.tips_button_verify,
                        TipsVerifyOnWatchUnavailableFragment()
                    )
                    fragmentManager.beginTransaction()
                        .add(R.id.tips_container, fragment.setForceWatchType(watchType, 1))
                        .addToBackStack(null)
                        .commitSafely(fragmentManager)
                }
            }

        // Cleared again in onDestroy, so onBindResult reaches this activity only while it exists.
        MqttPushHandler.setBindChangeListener(this)

        // Older firmware gets the upgrade prompt instead of a wait; checkNeedStartCountDownTimer
        // returns early under the same test, so no countdown runs for it.
        if (SyncDataActivity.isVersionBelow(watchOs, TOS_VERSION_4_4_4)) {
            showTipToUpgradeFirmware()
        }
    }

    /**
     * Routes the toolbar's left button through the same confirm-or-pop logic as the system back
     * key.
     */
    override fun onToolbarLeftButtonClick(v: View) {
        onBackPressed()
    }

    /**
     * With no fragment in tips_container, back asks for confirmation and finishes only on the
     * right button. Otherwise the default handling pops the fragment that was added with
     * addToBackStack.
     */
    override fun onBackPressed() {
        supportFragmentManager.let { fragmentManager ->
            if (fragmentManager.findFragmentById(R.id.tips_container) == null) {
                showSimpleTwoButtonsDialog(
                    R.string.dialog_title_attention,
                    R.string.tips_verify_on_watch,
                    R.string.dialog_button_upgrade_now,
                    R.string.dialog_button_upgrade_later,
                    object : DialogCallback() {
                    override fun onRightClick(dlg: ZenvafenStyleDialog?) {
                        super.onRightClick(dlg)
                        finish()
                    }
                })
            } else {
                super.onBackPressed()
            }
        }
    }

    /**
     * The bottom button of the "why unavailable" tips page goes back the same way as the back key,
     * popping that page off tips_container.
     */
    fun handleTipsBack() {
        onBackPressed()
    }

    /**
     * The tag holds the last displayed remaining time in milliseconds. For example, a tag of
     * 120000 saved here, read back 30000 ms later, lets checkNeedStartCountDownTimer resume at
     * 90000.
     */
    override fun onDestroy() {
        findViewById<TextView>(R.id.tv_verify_on_watch_wait_time)?.let { tv ->
            val tag = tv.tag
            (tag as? Long)?.let { lastRemainTime ->
                /** [countDownTimer]被系统回收前，保存到intent中 */
                intent.putExtra("LastRemainTime", lastRemainTime)
                intent.putExtra("LastRecordTime", SystemClock.elapsedRealtime())
            }
        }
        // The listener is cleared and the timer stopped before super.onDestroy, so no tick or push
        // callback touches this activity afterwards.
        MqttPushHandler.setBindChangeListener(null)
        countDownTimer?.cancel()
        countDownTimer = null
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        /**
         * 首次启动时countDownTimer必为null，但intent中可能已经保存过lastRemainTime
         * */
        if (countDownTimer != null || firstResume) {
            firstResume = false
            checkNeedStartCountDownTimer()
        }
        // After returning from SyncDataActivity with RESULT_OK, waits 500 ms. Then, if
        // confirmPending is set, it goes straight to the main-activity dialog; otherwise an info
        // dialog's close leads there.
        if (resumeDialogPending) {
            resumeDialogPending = false
            UiThread.executor.handler.postDelayed({
                if (confirmPending) {
                    confirmPending = false
                    gotoMainActivityAndShowPairDev(devId)
                } else {
                    showSimpleDialog(-1, R.string.verify_pairing_cancelled, callback = object : DialogCallback() {
                        override fun onCloseEvent(dlg: ZenvafenStyleDialog?) {
                            super.onCloseEvent(dlg)
                            gotoMainActivityAndShowPairDev(devId)
                        }
                    })
                }
            }, 500L)
        } else {
            // Consumes the static flags that handleAfterBindWatchAsAdmin sets before launching the
            // lock-screen flow. Each is reset before acting so it fires once, and isBindDevSuccess
            // wins over isFirstDevBindByAdmin.
            BindDeviceActivity.Companion.run {
                if (isBindDevSuccess) {
                    isBindDevSuccess = false
                    UiThread.executor.handler.postDelayed({ confirmAndStartSyncDataActivity(devId) }, 500L)
                } else if (isFirstDevBindByAdmin) {
                    isFirstDevBindByAdmin = false
                    UiThread.executor.handler.postDelayed({ gotoMainActivityAndShowPairDev(devId) }, 500L)
                }
            }
        }
    }

    /**
     * Starts a count only for version codes at or above TOS_VERSION_4_4_4, and does nothing when
     * the intent has no extras.
     */
    private fun checkNeedStartCountDownTimer() {
        if (SyncDataActivity.isVersionBelow(watchOs, TOS_VERSION_4_4_4)) {
            return
        }
        intent.extras?.let { bundle ->
            var lastRemainTime = bundle.getLong("LastRemainTime", -1)
            val lastRecordTime = bundle.getLong("LastRecordTime", 0)
            LogUtil.i("gyTest", "checkNeedStartCountDownTimer lastRemainTime $lastRemainTime")
            if (lastRemainTime > 0) {
                if (lastRecordTime > 0) {
                    // For example, LastRemainTime 300000 recorded 120000 ms ago passes the test
                    // (120000 < 300000), and the timer starts with 180000.
                    if (SystemClock.elapsedRealtime() - lastRecordTime < lastRemainTime) {
                        lastRemainTime -= (SystemClock.elapsedRealtime() - lastRecordTime)
                        findViewById<TextView>(R.id.tv_verify_on_watch_wait_time).let { tv ->
                            startCountDownTimer(lastRemainTime, tv)
                        }
                        return
                    }
                }
            }
            showTimoutDialog()
        }
    }

    /**
     * Ticks every 1000 ms from lastRemainTime. The callback is passed through InnerClassHelper
     * together with the activity rather than handed over directly.
     */
    private fun startCountDownTimer(
        lastRemainTime: Long,
        tv: TextView
    ) {
        countDownTimer?.cancel()
        countDownTimer = MyAppJavaMemoryTools.MyCountDownTimer(lastRemainTime, 1000L,
            InnerClassHelper.createProxyInnerClassInstance(true, getActivity(),
                object : MyAppJavaMemoryTools.MyCountDownTimer.TickCallback {
                    override fun onTick2(remainTime: Long) {
                        bindCountDownTimerText(tv, remainTime)
                    }

                    // Resets the display to the full WAIT_DURATION_MS and nulls the timer before
                    // the timeout dialog; with a null timer a later onResume skips the re-check.
                    override fun onFinish() {
                        LogUtil.i("gyTest", "mCountDownTimer onFinish")
                        bindCountDownTimerText(tv, WAIT_DURATION_MS)
                        countDownTimer = null
                        showTimoutDialog()
                    }
                })).apply {
            start()
        }
    }

    /**
     * The right button retries with tryAgain; the left only performs the default dismissal.
     */
    private fun showTimoutDialog() {
        showSimpleTwoButtonsDialog(
            R.string.dialog_title_timeout,
            R.string.verify_timeout_message,
            R.string.dialog_button_cancel,
            R.string.dialog_button_confirm, object : DialogCallback() {
            override fun onLeftClick(dlg: ZenvafenStyleDialog?) {
                super.onLeftClick(dlg)
            }

            override fun onRightClick(dlg: ZenvafenStyleDialog?) {
                super.onRightClick(dlg)
                tryAgain()
            }
        })
    }

    /**
     * Integer division truncates. 300000 ms gives 300 s, shown as "05’00”"; 45000 gives "45”";
     * exactly 60000 still takes the seconds-only form "60”"; 999 gives "00”".
     */
    private fun bindCountDownTimerText(tv: TextView, timeInMillis: Long) {
        val seconds = timeInMillis / 1000
        if (seconds <= 60) {
            tv.text = String.format("%02d”", seconds)
        } else {
            val minutes = seconds / 60
            val sec = seconds % 60
            tv.text = String.format("%02d’%02d”", minutes, sec)
        }

        // Keeps the raw milliseconds for onDestroy to save; this tag is the only record of the
        // remaining time.
        tv.tag = timeInMillis
    }

    /**
     * Cancels any running count, takes a fresh pairTime (which reopens the onBindResult window),
     * and stores it in the intent. It then shows the full wait time and sends the bind request. It
     * does not start a countdown itself; only the state 8 branch does.
     */
    fun tryAgain() {
        showProgressBar()
        countDownTimer?.cancel()
        countDownTimer = null
        pairTime = SystemTimeAdjuster.computeSynchronizedTime()
        intent.putExtra("PairTime", pairTime)
        findViewById<TextView>(R.id.tv_verify_on_watch_wait_time).let { tv ->
            bindCountDownTimerText(tv, WAIT_DURATION_MS)
        }
        /** 绑定设备 */
        RequestSender.send(ZenvafenApi.getApiService().bindDevice(bindParams), object : ZenvafenApi.ResultCallback<JsonObject>() {
            // A transport failure still triggers the "insert" event for devId, then returns to the
            // UI thread to show the cannot-bind dialog offering a retry.
            override fun handleFailure(call: ApiCall, e: Throwable) {
                super.handleFailure(call, e)
                MqttPushHandler.triggerEvent(devId, "insert")
                UiThread.executor.execute(this@VerifyOnWatchActivity.createActivityProxy(Runnable {
                    dismissProgressBar()
                    showCannotBindDialog()
                }))
            }

            // Adds the requirement that the data object carry StateCode; a response failing this
            // goes to the else branch below and shows the cannot-bind dialog.
            override fun isValidResponse(body: ZenvafenApi.ApiResponse<JsonObject>?): Boolean {
                return super.isValidResponse(body) &&
                        body!!.data!!.has("StateCode")
            }

            override fun onSuccess(call: ApiCall, body: ZenvafenApi.ApiResponse<JsonObject>?) {
                // The progress bar is dismissed before any branch, so each outcome shows on a
                // cleared screen.
                dismissProgressBar()
                if (isValidResponse(body)) {
                    // Shared close callback for the informational dialogs of states 0 to 4; it
                    // only dismisses.
                    val callback = object : DialogCallback() {
                        override fun onRightClick(dlg: ZenvafenStyleDialog?) {
                            dlg?.dismissAllowingStateLoss()
                        }
                    }
                    val jsonObject = body!!.data!!
                    val stateCode = jsonObject["StateCode"].asInt
                    // States 5 to 8 are rebind outcomes. Every other outcome, including invalid
                    // responses and transport failures, triggers the "insert" event.
                    val isRebindDevice = stateCode == 5 || stateCode == 6 || stateCode == 7 || stateCode == 8
                    if (!isRebindDevice) {
                        MqttPushHandler.triggerEvent(devId, "insert")
                    }
                    // A code with no branch here, such as 1, shows nothing beyond the insert event
                    // and the dismissed progress bar.
                    when (stateCode) {
                        0 -> {
                            showSimpleDialog(R.string.dialog_title_failed, R.string.verify_pair_failed,
                                callback = callback)
                        }
                        2 -> {
                            showSimpleDialog(R.string.dialog_title_failed, R.string.verify_watch_rejected,
                                callback = callback)
                        }
                        3 -> {
                            showSimpleDialog(R.string.dialog_title_failed, R.string.dialog_message_server_busy,
                                callback = callback)
                        }
                        4 -> {
                            showSimpleDialog(R.string.dialog_title_failed, R.string.verify_watch_bound_elsewhere,
                                callback = callback)
                        }
                        // Drops the device from MqttPushHandler, then adds devId to
                        // BLOCKED_DEV_IDS for a logged-in user. It closes the guide fragment and
                        // shows a message naming the owning account.
                        5 -> {
                            MqttPushHandler.removeThisDevice(devId)
                            AppConfig.getCurrentUser()?.let { loginUser ->
                                if (loginUser.isLogined) {
                                    val configKey = AppConfig.ConfigKey.noAllowedBoundDevices
                                    var devIds: MutableSet<String>? = AppConfig.getSet(configKey, String::class.java)
                                    // the stored set is wrapped so that it can be shared between threads
                                    if (devIds != null && "java.util.Collections\$SynchronizedSet" != devIds.javaClass.name) {
                                        devIds = Collections.synchronizedSet(devIds)
                                    }
                                    // A missing stored set starts as an empty insertion-ordered
                                    // synchronized set; adding an id already present leaves it
                                    // unchanged before it is written back.
                                    val synchronizedDevIds = devIds ?: Collections.synchronizedSet(LinkedHashSet<String>())
                                    synchronizedDevIds.add(devId)
                                    AppConfig.put(configKey, synchronizedDevIds)
                                }
                            }

                            closePairAndBack()

                            val tipsFailToPairDevice = getString(R.string.verify_fail_to_pair_device)
                            // Takes the text after the first comma, so "abc,def" yields "def".
                            // With no comma, indexOf gives -1 and the whole string is kept. A
                            // missing or non-string field throws and yields "".
                            val ownerLoginName = try {
                                val bindResult = jsonObject["BindResult"].asString
                                bindResult.substring(bindResult.indexOf(",") + 1)
                            } catch (e: Exception) {
                                e.printStackTrace()
                                ""
                            }
                            // the owner's login name replaces the '@' placeholder and is highlighted
                            val keyStart = tipsFailToPairDevice.indexOf('@')
                            val message = tipsFailToPairDevice.replace("@", ownerLoginName)

                            // The span starts where the first '@' stood. For example, '@' at index
                            // 10 and a 3-character name color indices 10 to 12.
                            val spannableString = SpannableStringBuilder(message).apply {
                                setSpan(ForegroundColorSpan(UiConstants.Colors.highlight), keyStart, ownerLoginName.length + keyStart, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                            }
                            // Closing acts like the right button. With needUpdateDeviceBinds it
                            // returns to an existing MainActivity; otherwise it logs out, clears
                            // LOGIN_RESULT and opens LoginActivity with this activity's extras.
                            val dialog = ZenvafenStyleDialog.createCenteredMessage(getActivity(), getString(R.string.dialog_title_tips), spannableString)
                                .setListener(object : DialogCallback() {
                                override fun onCloseEvent(dlg: ZenvafenStyleDialog?) {
                                    onRightClick(dlg)
                                }

                                override fun onRightClick(dlg: ZenvafenStyleDialog?) {
                                    dlg?.dismissAllowingStateLoss()
                                    if (needUpdateDeviceBinds) {
                                        MainActivity::class.java.let { c ->
                                            startActivity(Intent(getActivity(), c).apply {
                                                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                            })
                                        }
                                    } else {
                                        /** 登陆 */
                                        AppConfig.setLogined(false)
                                        AppConfig.put(AppConfig.ConfigKey.appUser, null)
                                        LoginActivity::class.java.let { c ->
                                            startActivity(Intent(getActivity(), c).apply {
                                                putExtras(this@VerifyOnWatchActivity.intent)
                                                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                            })
                                        }
                                    }
                                }
                            })
                            dialog.setRightButtonText(R.string.dialog_button_ok)
                            // The response arrives asynchronously, so the dialog is shown only if
                            // the activity has not been destroyed in the meantime.
                            if (!InnerClassHelper.isActivityDestroyed(getActivity())) {
                                dialog.showWithTag()
                            }
                        }
                        // Bound as administrator. The friend-group request is made with empty
                        // callbacks, so its result is not read here. When no TimSdk user is logged
                        // in, auto-login is enabled and the request is delayed 1000 ms.
                        6, 7 -> {
                            val deviceTypeId = jsonObject["DeviceTypeId"].asInt

                            val loginUserId: CharSequence? = TimSdk.getLoginUserId()
                            if (loginUserId.isNullOrEmpty()) {
                                AutoLoginTimTask.startAutoLoginIfNeed()
                                UiThread.executor.handler.postDelayed({
                                    TimSdk.getFriendGroups(object : RequestCallback<List<FriendGroup>>() {})
                                }, 1000L)
                            } else {
                                TimSdk.getFriendGroups(
                                    this@VerifyOnWatchActivity.createActivityProxy(object : RequestCallback<List<FriendGroup>>() {})
                                )
                            }

                            // Uses the server's DeviceTypeId, not the watchType field, to choose
                            // the follow-up flow.
                            handleAfterBindWatchAsAdmin(deviceTypeId)
                        }
                        // Restarts the wait. It takes a fresh pairTime, overwrites watchType with
                        // the server's DeviceTypeId, and records a full WAIT_DURATION_MS stamped
                        // now. checkNeedStartCountDownTimer then finds almost 300000 ms left and
                        // starts the count.
                        8 -> {
                            pairTime = SystemTimeAdjuster.computeSynchronizedTime()
                            intent.putExtra("PairTime", pairTime)
                            watchType = jsonObject["DeviceTypeId"].asInt
                            intent.putExtra("WatchType", watchType)
                            intent.putExtra("WatchOs", watchOs)
                            intent.putExtra("LastRemainTime", WAIT_DURATION_MS)
                            intent.putExtra("LastRecordTime", SystemClock.elapsedRealtime())
                            showSimpleDialog(-1, R.string.verify_waiting_on_watch)
                            closePairAndBack()
                            checkNeedStartCountDownTimer()
                        }
                        // Informs and then leaves, using the same split as state 5: MainActivity
                        // when needUpdateDeviceBinds, otherwise logout and LoginActivity.
                        9 -> {
                            showSimpleDialog(-1, R.string.verify_watch_busy, callback = object : DialogCallback() {
                                override fun onCloseEvent(dlg: ZenvafenStyleDialog?) {
                                    super.onCloseEvent(dlg)
                                    if (needUpdateDeviceBinds) {
                                        MainActivity::class.java.let { c ->
                                            startActivity(Intent(getActivity(), c).apply {
                                                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                            })
                                        }
                                    } else {
                                        /** 登陆 */
                                        AppConfig.setLogined(false)
                                        AppConfig.put(AppConfig.ConfigKey.appUser, null)
                                        LoginActivity::class.java.let { c ->
                                            startActivity(Intent(getActivity(), c).apply {
                                                putExtras(this@VerifyOnWatchActivity.intent)
                                                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                                            })
                                        }
                                    }
                                }
                            })
                        }
                    }
                } else {
                    // An invalid response is treated like a failure: insert event, then the
                    // cannot-bind dialog with retry.
                    MqttPushHandler.triggerEvent(devId, "insert")
                    showCannotBindDialog()
                }
            }
        })
    }

    /**
     * The right button retries with tryAgain; the left only dismisses.
     */
    private fun showCannotBindDialog() {
        showSimpleTwoButtonsDialog(
            R.string.dialog_title_error,
            R.string.verify_request_failed,
            R.string.dialog_button_cancel,
            R.string.dialog_button_retry, object : DialogCallback() {
            override fun onRightClick(dlg: ZenvafenStyleDialog?) {
                super.onRightClick(dlg)
                tryAgain()
            }
        })
    }

    /**
     * Removes only the fragment currently shown in tips_container, if any; back-stack entries
     * added earlier are not popped here.
     */
    private fun closePairAndBack() {
        supportFragmentManager.let { fm ->
            fm.findFragmentById(R.id.tips_container)?.let {
                fm.beginTransaction().remove(it).commitSafely(fm)
            }
        }
    }

    /**
     * hasMoreFunction is true only when needUpdateDeviceBinds holds and a stored bind meets three
     * conditions. It must be for another serial number, have full permissions, and be
     * sync-compatible with deviceTypeId. That value picks the sync path over the main-activity
     * path.
     */
    private fun handleAfterBindWatchAsAdmin(deviceTypeId: Int) {
        var hasMoreFunction = needUpdateDeviceBinds
        if (hasMoreFunction) {
            // another fully authorized device that can sync with the new one
            val syncableBind = AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)
                ?.firstOrNull { bind ->
                    val bindDeviceTypeId = bind.Dev?.DeviceTypeID ?: 0
                    // A bind with no Dev counts as type 0 in the compatibility test.
                    bind.Serialnumber != devId
                            && bind.permissions?.hasAll == true
                            && AppConfig.SupportDeviceType.isSupportSyncBetween(bindDeviceTypeId, deviceTypeId)
                }
            hasMoreFunction = syncableBind != null
        }
        // Closing the dialog acts like its right button. That sets
        // MainActivity.pairDevOnOwnerAccount before either path runs.
        showSimpleDialog(R.string.dialog_title_tips, R.string.verify_watch_not_found, callback = object : DialogCallback() {
            override fun onCloseEvent(dlg: ZenvafenStyleDialog?) {
                onRightClick(dlg)
            }

            override fun onRightClick(dlg: ZenvafenStyleDialog?) {
                dlg?.dismissAllowingStateLoss()
                MainActivity.pairDevOnOwnerAccount = true
                // Either offers data sync or opens the main-activity dialog. On that branch
                // without needUpdateDeviceBinds, a current bind from another login is cleared
                // before the user has chosen in that dialog.
                val task: () -> Unit = {
                    if (hasMoreFunction) {
                        confirmAndStartSyncDataActivity(devId)
                    } else {
                        gotoMainActivityAndShowPairDev(devId)
                        if (!needUpdateDeviceBinds) {
                            val currentBind = AppConfig.getCurrentDeviceBind()
                            if (currentBind != null && currentBind.loginName != loginName) {
                                AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, null)
                            }
                        }
                    }
                }
                // Only ZenvaFen_4G_Watch_4 gets the lock-screen offer; the left button and every
                // other type run the task directly.
                if (deviceTypeId == AppConfig.SupportDeviceType.ZenvaFen_4G_Watch_4.type) {
                    showSimpleTwoButtonsDialog(R.string.dialog_title_watch_locked, R.string.verify_watch_locked, R.string.dialog_button_unlock, R.string.dialog_button_yes,
                        object : DialogCallback() {
                            override fun onLeftClick(dlg1: ZenvafenStyleDialog?) {
                                super.onLeftClick(dlg1)
                                task()
                            }

                            // Launches DeviceLockScreenActivity through TipsActivity with a
                            // network guide. The static flags set here let onResume continue with
                            // sync or the main-activity dialog when the user returns. The static
                            // first-bind flag ignores IsPairFirstDev, unlike the extra.
                            override fun onRightClick(dlg1: ZenvafenStyleDialog?) {
                                super.onRightClick(dlg1)
                                val isFirstDevBindByAdmin = !needUpdateDeviceBinds ||
                                        intent.getBooleanExtra("IsPairFirstDev", false)
                                val bundle = Bundle()
                                bundle.putBoolean("isWillSelectedDevice", true)
                                bundle.putString(DeviceLockScreenActivity.getKey(), devId)
                                bundle.putBoolean("isFirstDevBindByAdmin", isFirstDevBindByAdmin)
                                bundle.putBoolean("isNeedSync", hasMoreFunction)
                                bundle.putBoolean(TipsActivity.getCanAutoFinishKey(), true)
                                val fragments = arrayOf(
                                    BaseTipsFragment.newInstance(
                                        R.string.tips_title_watch_offline, 0, R.string.tips_connect_network,
                                        AppResourceId.Gif.gif_connect_network_tt3.toInt(),
                                        Gravity.START or Gravity.TOP,
                                        R.string.dialog_button_ok,
                                        TipsNetworkConnectFragment()
                                    ).setForceWatchType(deviceTypeId)
                                )
                                val intent = TipsActivity.createIntent(getActivity(),
                                    DeviceLockScreenActivity::class.java, bundle, true, *fragments)
                                // The same flags travel both in the bundle given to buildIntent
                                // and as direct extras on the built intent.
                                intent.putExtra(TipsActivity.getCanAutoFinishKey(), true)
                                intent.putExtra("isFirstDevBindByAdmin", isFirstDevBindByAdmin)
                                intent.putExtra("isNeedSync", hasMoreFunction)
                                BindDeviceActivity.isBindDevSuccess = hasMoreFunction
                                BindDeviceActivity.isFirstDevBindByAdmin = !needUpdateDeviceBinds
                                getActivity().startActivity(intent)
                            }
                        })
                } else {
                    task()
                }
            }
        })
    }

    /**
     * The left button goes to MainActivity, and the right restarts pairing of another device.
     * pairDevOnOwnerAccount defaults to false, so a plain call overwrites the true set in
     * handleAfterBindWatchAsAdmin.
     */
    fun gotoMainActivityAndShowPairDev(devId: String, pairDevOnOwnerAccount: Boolean = false) {
        showSimpleTwoButtonsDialog(R.string.dialog_title_switch_watch, R.string.dialog_message_switch_watch, R.string.dialog_button_no, R.string.dialog_button_yes,
            object : DialogCallback() {
                override fun onLeftClick(dlg: ZenvafenStyleDialog?) {
                    super.onLeftClick(dlg)
                    AppConfig.getCurrentDeviceBind()?.let { bind ->
                        if (bind.loginName != loginName) {
                            AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, null)
                        }
                    }
                    MainActivity.pairDevOnOwnerAccount = pairDevOnOwnerAccount
                    val intent = Intent(getActivity(), MainActivity::class.java)
                    intent.putExtras(this@VerifyOnWatchActivity.intent)
                    if (pairDevOnOwnerAccount) {
                        // Owner-account pairing starts a fresh task; otherwise an existing
                        // MainActivity is reused at the top of the stack.
                        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
                    } else {
                        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    }
                    // Scheduled before startActivity, the 500 ms delay lets MainActivity come up
                    // before the local broadcast asks it to select devId.
                    UiThread.executor.handler.postDelayed({
                        val context = AppConfig.getAppContext()
                        val selectIntent = Intent(BaseActivity.getSelectDeviceAction())
                        selectIntent.putExtra("willSelectedDevice", devId)
                        context.sendBroadcastSafely(selectIntent)
                    }, 500L)
                    startActivity(intent)
                }

                override fun onRightClick(dlg: ZenvafenStyleDialog?) {
                    super.onRightClick(dlg)
                    // Reuses the logged-in account for the next pairing, with the stored password
                    // passed through EncryptUtils.encode before it goes into the bundle.
                    val user = AppConfig.getCurrentUser()
                    val bundle = Bundle()
                    bundle.putString("LoginName", user.loginName)
                    bundle.putString("Email", user.email)
                    bundle.putString("Password", EncryptUtils.encode(user.password, null))
                    bundle.putBoolean("HasLogin", true)
                    bundle.putBoolean("NeedUpdateDeviceBinds", true)
                    bundle.putString("PreviousPairedDev", devId)
                    // Three guide steps: watch-type choice, network connection, then QR-code
                    // location with a sized gif.
                    val fragments = arrayOf<BaseTipsFragment>(
                        SwitchWatchTypeFragment(),
                        BaseTipsFragment.newInstance(
                            R.string.tips_title_connect_network, R.string.tips_subtitle_connect_network, R.string.tips_connect_network,
                            AppResourceId.Gif.gif_connect_network_tt3.toInt(),
                            Gravity.START or Gravity.TOP,
                            R.string.tips_button_next,
                            TipsNetworkConnectFragment()
                        ),
                        BaseTipsFragment.newInstance(
                            R.string.tips_title_find_qr_code, 0, R.string.tips_find_qr_code,
                            AppResourceId.Gif.gif_find_qr_code_tt3.toInt(),
                            Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                            R.string.tips_button_next
                        ).withGifSize(UiConstants.Sizes.qrCodeGifWidth, UiConstants.Dimens.qrCodeGifHeight)
                    )
                    val intent = TipsActivity.createIntent(getActivity(),
                        ScanningDevQRCodeActivity::class.java, bundle, false, *fragments)
                    intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    intent.putExtra("PreviousPairedDev", devId)
                    getActivity().startActivity(intent)
                    // After the new scan flow is started, earlier scan, bind and tips activities
                    // and this one are finished so that only the new flow remains.
                    ActivityStackUtils.finishActivityOfClass(ScanningDevQRCodeActivity::class.java)
                    ActivityStackUtils.finishActivityOfClass(BindDeviceActivity::class.java)
                    ActivityStackUtils.finishActivityOfClass(TipsActivity::class.java)
                    finish()
                }
            })
    }

    /**
     * Clears confirmPending first, so a later resume shows the info dialog rather than jumping
     * straight to MainActivity. The left button skips sync and goes through an info dialog to the
     * main-activity dialog.
     */
    private fun confirmAndStartSyncDataActivity(devId: String) {
        confirmPending = false
        showSimpleTwoButtonsDialog(R.string.dialog_title_sync_data, R.string.verify_sync_data_confirm, R.string.dialog_button_no, R.string.dialog_button_yes,
            object : DialogCallback() {
                override fun onLeftClick(dlg: ZenvafenStyleDialog?) {
                    super.onLeftClick(dlg)
                    showSimpleDialog(-1, R.string.verify_pairing_cancelled, callback = object : DialogCallback() {
                        override fun onCloseEvent(dlg: ZenvafenStyleDialog?) {
                            super.onCloseEvent(dlg)
                            gotoMainActivityAndShowPairDev(devId)
                        }
                    })
                }

                // Opens SyncDataActivity for devId, flagged as coming from pairing. Only a
                // RESULT_OK result sets resumeDialogPending, which onResume then handles.
                override fun onRightClick(dlg: ZenvafenStyleDialog?) {
                    super.onRightClick(dlg)
                    val launcher = com.ralvarex.activitylauncher.ActivityLauncher.init(getActivity())
                    val intent = Intent(getActivity(), SyncDataActivity::class.java)
                    intent.putExtra(SyncDataActivity.excludeDevKey, devId)
                    intent.putExtra(SyncDataActivity.fromPairDevKey, true)
                    launcher.startActivityForResult(intent) { resultCode, _ ->
                        if (resultCode == Activity.RESULT_OK) {
                            resumeDialogPending = true
                        }
                    }
                }
            })
    }

    /**
     * Accepts only pushes for this devId within WAIT_DURATION_MS plus 30 s of pairTime. With
     * pairTime T, a push at T+320000 passes the 330000 limit; one at T+331000 is ignored.
     */
    override fun onBindResult(devId: String, appUser: String, success: Boolean) {
        if (devId == this.devId
            && SystemTimeAdjuster.computeSynchronizedTime() - pairTime <= WAIT_DURATION_MS + 30 * 1000L
        ) {
            // On the UI thread it dismisses every open ZenvafenStyleDialog, stops the count,
            // removes the guide and finishes TipsActivity instances. Only then does it show the
            // result, so no stale dialog remains.
            UiThread.executor.execute {
                supportFragmentManager.fragments.forEach { fragment ->
                    (fragment as? ZenvafenStyleDialog)?.dismissAllowingStateLoss()
                }
                countDownTimer?.cancel()
                countDownTimer = null

                closePairAndBack()

                ActivityStackUtils.finishActivityOfClass(TipsActivity::class.java)

                // Closing after success continues with the admin flow using the locally held
                // watchType; closing after failure finishes the activity.
                showSimpleDialog(-1, if (success) R.string.verify_succeeded else R.string.verify_failed, callback = object : DialogCallback() {
                    override fun onCloseEvent(dlg: ZenvafenStyleDialog?) {
                        super.onCloseEvent(dlg)
                        if (success) {
                            handleAfterBindWatchAsAdmin(watchType)
                        } else {
                            finish()
                        }
                    }
                })
            }
        }
    }

    /**
     * The message shows devId formatted into its text. The right button opens an upgrade guide in
     * TipsActivity, and the left only dismisses.
     */
    private fun showTipToUpgradeFirmware() {
        showSimpleTwoButtonsDialog(
            R.string.dialog_title_attention, -1,
            R.string.dialog_button_cancel, R.string.dialog_button_confirm,
            object : DialogCallback() {
                override fun onLeftClick(dlg: ZenvafenStyleDialog?) {
                    super.onLeftClick(dlg)
                }

                override fun onRightClick(dlg: ZenvafenStyleDialog?) {
                    super.onRightClick(dlg)
                    TipsActivity.start(getActivity(), null, null,
                        BaseTipsFragment.newInstance(R.string.tips_title_upgrade_firmware,
                            R.string.tips_subtitle_upgrade_firmware, R.string.tips_upgrade_firmware,
                            AppResourceId.GifFrame.gif_frame_watch_os_upgrade_tt4.toInt(),
                            Gravity.START or Gravity.TOP,
                            R.string.dialog_button_ok)
                            .setForceWatchType(watchType, 1, true))
                }
            }).getMessageView().setTipText(getString(R.string.verify_upgrade_watch_id, devId))
    }

    companion object {

        /**
         * 300000 ms, or five minutes. It is shared by the countdown start, the display reset on
         * finish or retry, and the push acceptance window.
         */
        val WAIT_DURATION_MS = 5 * 60 * 1000L
        /**
         * Static, so it survives activity instances. When it is true, the pending onResume dialog
         * is skipped and the main-activity dialog opens directly; confirmAndStartSyncDataActivity
         * resets it.
         */
        var confirmPending = false

        /** A sync that followed the pairing finished: the next resume goes straight on. */
        fun setVerified(verified: Boolean) {
            confirmPending = verified
        }

        fun setVerifiedOnWatch(verified: Boolean) {
            confirmPending = verified
        }

        /** device with firmware version(tos ver) 4.4.4 is the lowest version which can verify on watch. */
        const val TOS_VERSION_4_4_4 = "TOS 4.4.4"
    }
}
