/*
 * Sets up the whole process at start: locale, crash capture, stored session timing, notification
 * channels, the messaging SDK and its callbacks, MQTT, push tokens, fonts and a remote version
 * check. Most wiring happens once in onCreate, where many steps run only in the main process. The
 * callbacks registered there later route events back into the companion's helpers and the
 * instance's dialog methods. The foreground listener, the message listener and the reconnect task
 * share one LifecycleTaskHandler and one auto-reconnect flag, so delayed work can be cancelled by
 * id when the app changes state. onAppExit writes the timing values that the next onCreate reads
 * to decide whether the stored login timing is still valid.
 */
package com.jalvifen.zenvafen3

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.text.method.ScrollingMovementMethod
import android.util.Log
import android.view.View
import androidx.annotation.Keep
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.sqlite.db.SupportSQLiteOpenHelper
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory
import cn.bmob.v3.Bmob
import com.lorrerel.java.memoryleakfixer.JavaMemoryLeakFixer
import com.lorrerel.java_memory_leak_fixer_android_extension.FixAndroidMemoryLeakUtils
import com.lorrerel.qutts.RequestSender
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.zenvafen.timsdk.BackupManager
import com.zenvafen.timsdk.CallStateListener
import com.zenvafen.timsdk.GreetingCardListener
import com.zenvafen.timsdk.MediaPathProvider
import com.zenvafen.timsdk.MqttCustomMessage
import com.zenvafen.timsdk.PushMessageHandler
import com.zenvafen.timsdk.SNSCallback
import com.zenvafen.timsdk.SNSManager
import com.zenvafen.timsdk.SystemTimeAdjuster
import com.zenvafen.timsdk.TimBroadcastReceiver
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.VoipCall
import com.zenvafen.timsdk.VoipService
import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.FriendRelationshipStateData
import com.zenvafen.timsdk.entity.GreetingCard
import com.zenvafen.timsdk.entity.SNSDashBoard
import com.zenvafen.timsdk.entity.SNSNotification
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import com.zenvafen.timsdk.entity.VoipCmd
import com.zenvafen.timsdk.utils.AndroidPlatformCompatHandler
import com.zenvafen.timsdk.utils.MediaUtils
import com.zenvafen.timsdk.utils.SoundPlayer
import com.zenvafen.timsdk.utils.TimAssetsResourceHelper
import com.jalvifen.zenvafen3.ads.AdsPlan
import com.jalvifen.zenvafen3.ads.AppAdsManager
import com.jalvifen.zenvafen3.ads.TipsAdsDialog
import com.jalvifen.zenvafen3.broadcast.IMReceiveMsgBroadcast
import com.jalvifen.zenvafen3.business.DeviceBindUsersScheduler
import com.jalvifen.zenvafen3.business.NotificationHelper
import com.jalvifen.zenvafen3.business.RemoteConfigHelper
import com.jalvifen.zenvafen3.business.WatchPedometerDataUtils
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.MatisseOemHandler
import com.jalvifen.zenvafen3.config.MqttPushHandler
import com.jalvifen.zenvafen3.config.MyAppJavaMemoryTools
import com.jalvifen.zenvafen3.debug.CrashManager
import com.jalvifen.zenvafen3.debug.DebugManager
import com.jalvifen.zenvafen3.iot.AutoLoginTimTask
import com.jalvifen.zenvafen3.iot.LogObserverService
import com.jalvifen.zenvafen3.iot.MqttApi
import com.jalvifen.zenvafen3.iot.MqttHelper
import com.jalvifen.zenvafen3.iot.MqttLogger
import com.jalvifen.zenvafen3.iot.MqttMessageDispatcher
import com.jalvifen.zenvafen3.obb.AppResourceLoadService
import com.jalvifen.zenvafen3.ui.BaseActivity
import com.jalvifen.zenvafen3.ui.DeviceLockScreenActivity
import com.jalvifen.zenvafen3.ui.GreetingCardsActivity
import com.jalvifen.zenvafen3.ui.GuideActivity
import com.jalvifen.zenvafen3.ui.LoginActivity
import com.jalvifen.zenvafen3.ui.MainActivity
import com.jalvifen.zenvafen3.ui.MusicLimitActivity
import com.jalvifen.zenvafen3.ui.PrivacyPolicyActivity
import com.jalvifen.zenvafen3.ui.VoipConverseActivity
import com.jalvifen.zenvafen3.ui.WelcomeActivity
import com.jalvifen.zenvafen3.utils.ActivityStackUtils
import com.jalvifen.zenvafen3.utils.AutoStartHelper
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.DownloadManager
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler
import com.jalvifen.zenvafen3.utils.NetworkConnectionMonitor
import com.jalvifen.zenvafen3.utils.StorageUtils
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.getCurrentProcessName
import com.jalvifen.zenvafen3.view.dialog.GreetingCardDialog
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import io.github.inflationx.calligraphy3.CalligraphyConfig
import io.github.inflationx.calligraphy3.CalligraphyInterceptor
import io.github.inflationx.viewpump.ViewPump
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import java.io.File
import java.util.Collections
import java.util.Date
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import kotlin.jvm.internal.Ref
import com.jalvifen.zenvafen3.iot.PahoMqttIotClient
import org.eclipse.paho.client.mqttv3.logging.LoggerFactory
import org.eclipse.paho.client.mqttv3.util.NanoTimeUtils
import org.json.JSONObject
import startup.AppStartupInitializer

/**
 * Application subclass. Its single instance is published in onCreate and exposed through the
 * companion, so static helpers and SDK callbacks can reach it.
 */
open class ZenvaFenApplication : Application() {

    /**
     * Registered once with SNSManager in onCreate. Screens add and remove their own callbacks on
     * it through addSNSPushListener and removeSNSPushListener.
     */
    private val snsListenerDispatcher = SNSListenerDispatcher()

    /**
     * Receives messages from TimSdk and from cacheMessage. It gets its AudioManager and delayed
     * handler only in the main process, near the end of onCreate.
     */
    private val mOnTMessageListener = TMessageListener(this)
    /**
     * Set before the callback is registered, so registerPhoneStateListener registers at most one
     * TelephonyCallback per process however often it is called.
     */
    private var telephonyCallbackRegistered = false

    companion object {
        /** elapsedRealtime when the app last went to the background (ReconnectServicesAction). */
        @JvmStatic
        var lastBackgroundTime = 0L
            private set

        @JvmStatic
        fun setBackgroundTime(elapsedRealtime: Long) {
            lastBackgroundTime = elapsedRealtime
        }


        /**
         * Assigned first thing in onCreate; until then instance throws through the non-null
         * assertion.
         */
        private var sInstance: ZenvaFenApplication? = null

        @get:JvmName("instance")
        val instance: ZenvaFenApplication
            get() = sInstance!!

        @JvmStatic
        fun getInstance(): ZenvaFenApplication = instance

        @JvmStatic
        fun getContext(): Context = instance

        /**
         * Reset to 0 each time the app comes to the foreground.
         */
        var lastActiveTime: Long = 0

        /**
         * 为 true 时不弹出好友关系确认对话框
         * */
        val isDebugMode: Boolean = true

        /**
         * Used as the TimSdk error handler, so SDK exceptions are recorded by CrashManager rather
         * than propagating.
         */
        private fun logCrash(e: Throwable) {
            CrashManager.recordException2(e)
        }

        /**
         * Runs through ActivityStackUtils' exit listener. The next onCreate reads back the two
         * timestamps stored here: lastOperateTime restores lastLoginElapsedTime, and
         * lastAppExitTime decides whether that value has gone stale. Auto-reconnect is turned off
         * here and isNeedAutoReConnect is persisted as true, so the next foreground transition
         * runs auto-login again.
         */
        private fun onAppExit() {
            Log.w("RunningTaskUtils", "onAppExit 开始释放资源...")
            MusicLimitActivity.setHintShown(false)
            AppConfig.put(AppConfig.ConfigKey.lastOperateTime, AppConfig.lastLoginElapsedTime)
            AppConfig.put(AppConfig.ConfigKey.lastAppExitTime, System.currentTimeMillis())
            TimSdk.setAutoReconnectValue(false)
            AppConfig.put(AppConfig.ConfigKey.isNeedAutoReConnect, true)
        }

        /**
         * Returns the wall-clock-based nanosecond value captured at registration plus the
         * nanoseconds elapsed since then. The elapsed part is measured on elapsedRealtimeNanos, so
         * it keeps counting through deep sleep and ignores later wall clock changes. Example: with
         * bootNano 1,000,000,000,000 and elapsedNano 5,000, a reading of 2,000,005,000 gives
         * 1,000,000,000,000 + 2,000,000,000 = 1,002,000,000,000.
         */
        private fun computeNanoTime(bootNano: Long, elapsedNano: Long): Long {
            val nanoSinceBoot = SystemClock.elapsedRealtimeNanos() - elapsedNano
            return bootNano + nanoSinceBoot
        }

        /**
         * Push filter handed to TimSdk. With isCurrentAppUserWithoutValidateDevice false, every
         * message gets false. With it true, DevBind_Change gets false only for a matching fresh
         * insert, DevBind_FirstAndMain_DisAgree always gets false, and every other command gets
         * true.
         */
        private fun filterMqttMessage(
            customMessage: MqttCustomMessage,
            deviceTime: Date
        ): Boolean {
            val containsFilterRule =
                AppConfig.get(AppConfig.ConfigKey.isCurrentAppUserWithoutValidateDevice, Boolean::class.javaPrimitiveType, false)
                if (containsFilterRule) {
                    return when (customMessage.cmd) {
                        MqttApi.DevBind_Change.resp -> {
                            val msgServerTime = deviceTime.time
                            val t1 = SystemTimeAdjuster.computeSynchronizedTime()
                            // The message must lie within 10 minutes (600,000 ms) of synchronized
                            // time in either direction. Example: a message 300,000 ms behind the
                            // synced clock passes, so its payload is checked. One 700,000 ms
                            // behind fails, is logged as timed out and gets true.
                            val ignore = Math.abs(msgServerTime - t1) < 10 * 60 * 1000

                            if (ignore) {
                                val jsonObject = JSONObject(customMessage.data)
                                val loginName = jsonObject.optString("LoginName")
                                val serialnumber = jsonObject.optString("Serialnumber")
                                val optUser = jsonObject.optString("opt_User")
                                val state = jsonObject.optBoolean("State", false)
                                val opt = jsonObject.optString("opt")
                                val currentVerifyingDeviceBeforeAppUserLogin = AppConfig.get(
                                    AppConfig.ConfigKey.currentVerifyingDeviceBeforeAppUserPair,
                                    String::class.java,""
                                )
                                // All five conditions must hold: an insert with State true, for
                                // the serial number being verified before pairing, done by the
                                // current user on their own login name. Any other payload falls
                                // through to true.
                                if (opt == "insert" && state && currentVerifyingDeviceBeforeAppUserLogin == serialnumber && optUser == AppConfig.getCurrentUser()?.loginName && loginName == optUser){
                                    return false
                                }
                            } else {
                                DebugLog.log("gyTest", "${customMessage.cmd}指令由于超时被忽略了！")
                            }
                            true
                        }
                        MqttApi.DevBind_FirstAndMain_DisAgree.resp -> {
                             false
                        }
                        else -> true
                    }
                }
            return false
        }

        /**
         * Stores the FCM token for auto-login. A successful task with a null result is stored as
         * an empty string, while a failed task leaves the stored token unchanged.
         */
        private fun onFcmTokenResult(task: Task<String>) {
            if (!task.isSuccessful) {
                Log.w("Zenvafen3", "FCM注册令牌: null")
                return
            }

            // Get new FCM registration token
            val token = task.result
            AutoLoginTimTask.setFcmToken(if (token != null) token else "")

            DebugLog.log("Zenvafen3", "FCM注册令牌: " + task.result)
        }

        /**
         * Foreground listener body, called on every foreground and background transition. Leaving
         * the foreground schedules ReconnectServicesAction 8 minutes (480,000 ms) later under id
         * 100. Id 100 is removed first on every call, so returning within those 8 minutes cancels
         * it. The isNeedAutoReConnect holder is the same object handed to that action, so both
         * read and write one flag. Returning to the foreground runs the remaining steps in order,
         * several of which return early.
         */
        private fun onConnectionStateChanged(
            delayedHandler: LifecycleTaskHandler,
            isNeedAutoReConnect: Ref.ObjectRef<Boolean>,
            app: ZenvaFenApplication,
            isForeground: Boolean
        ) {
            // Auto-reconnect follows foreground state only while a TimSdk login exists.
            if (TimSdk.getLoginDataValue() != null) {
                TimSdk.setAutoReconnectValue(isForeground)
            }
            delayedHandler.removeMessages(100)
            MediaUtils.setAppForeground(isForeground)

            if (!isForeground) {
                delayedHandler.sendTaskDelayed(100, (8 * 60 * 1000).toLong(),
                    ReconnectServicesAction(app, isNeedAutoReConnect)
                )
                return
            }

            lastActiveTime = 0
            // An expired call left in VoipService is announced through IncomingCallNotifier after
            // 500 ms, unless the call screen was already closing; in that case only the closing
            // flag is cleared. Removing id 102 first keeps a single pending announcement.
            if (VoipService.getExpiredCall() != null) {
                if (!VoipConverseActivity.finishing) {
                    delayedHandler.removeMessages(102)
                    delayedHandler.sendTaskDelayed(102, 500L, IncomingCallNotifier)
                } else {
                    VoipConverseActivity.finishing = false
                }
            }

            val topActivity = ActivityStackUtils.getCurrentActivity()
            TimSdk.setDebugModeEnabled(true)
            // The flag is cleared in memory and in storage before logging in. Auto-login,
            // device-bind polling and ad loading therefore run once each time onAppExit or the
            // reconnect action sets the flag. Auto-login waits 5000 ms when WelcomeActivity is on
            // top and 200 ms otherwise.
            if (isNeedAutoReConnect.element || AppConfig.get(AppConfig.ConfigKey.isNeedAutoReConnect, Boolean::class.javaPrimitiveType, false)) {
                isNeedAutoReConnect.element = false
                AppConfig.put(AppConfig.ConfigKey.isNeedAutoReConnect, false)
                if (AppConfig.getCurrentUser()?.isLogined == true) {
                    AutoLoginTimTask.startAutoLoginIfNeed((if (topActivity is WelcomeActivity) 5000 else 200).toLong())
                    DeviceBindUsersScheduler.startRunning()
                    AppAdsManager.refreshAdsList()
                }
            }

            DebugManager.fetchRemoteConfigThrottled()

            // While an ad is showing, none of the later foreground steps run.
            if (topActivity != null && AppAdsManager.isAdShowing()) return

            // Shows the first app-tip ad plan 2000 ms later as id 103, removing any earlier
            // pending one. Nothing is scheduled when there are no plans. The captured topActivity
            // is used even if another screen is on top by then.
            if (topActivity != null && topActivity is FragmentActivity && AppAdsManager.getAvailableAds(topActivity) && !TipsAdsDialog.isAdsVisible()) {
                val tipPlans = AppAdsManager.getAdsPlans(true, AdsPlan.TYPE_APP_Tip)
                val tipPlan = if (tipPlans != null && tipPlans.isNotEmpty()) tipPlans[0] else null
                if (tipPlan != null) {
                    delayedHandler.removeMessages(103)
                    delayedHandler.sendTaskDelayed(103, 2000L) {
                        TipsAdsDialog.showAds(
                            topActivity,
                            tipPlan
                        )
                    }
                }
            }

            val lastPlanFetchTime = AppConfig.get(AppConfig.ConfigKey.adsLastRefreshTime, Long::class.javaPrimitiveType, 0L)
            val currentTime = SystemTimeAdjuster.computeSynchronizedTime()
            val canFetchPlan = currentTime - lastPlanFetchTime >= lastPlanFetchTime
            if (canFetchPlan) AppAdsManager.refreshAdsList()

            AppAdsManager.showAdsIfNeeded(topActivity)

            // Turns FCM auto-init on at foreground only if it is off and Google Play Services
            // reports SUCCESS, the same availability check done at startup.
            if (!FirebaseMessaging.getInstance().isAutoInitEnabled && GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(app, GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE) == ConnectionResult.SUCCESS
            ){
                FirebaseMessaging.getInstance().setAutoInitEnabled(true)
            }

            // topActivity may be null here and is passed as is. For users flagged
            // isCurrentAppUserWithoutValidateDevice, the completed-task list is cleared without
            // dispatch and the function returns, so the lock-screen check and pending greeting
            // card below are skipped on that transition. Otherwise each stored entry is dispatched
            // through MqttMessageDispatcher.
            if (topActivity?.let {AppAdsManager.canShowAds(it)} == true) {
                val list = WatchPedometerDataUtils.getTaskCompletedMessages()
                if (list.isNotEmpty()) {
                    val isCurrentAppUserWithoutValidateDevice = AppConfig.get(AppConfig.ConfigKey.isCurrentAppUserWithoutValidateDevice, Boolean::class.javaPrimitiveType, false)
                    if (isCurrentAppUserWithoutValidateDevice) {
                        AppConfig.put(AppConfig.ConfigKey.pedometerTaskCompletedRecordList, ArrayList<String>())
                        return
                    } else {
                        for (taskCompleteDate in list) {
                            MqttMessageDispatcher.dispatch(taskCompleteDate)
                        }
                    }
                }
            }

            // Asks the top screen to check locked-screen watch defaults only for a logged-in user
            // on an ordinary BaseActivity. Welcome, guide, call, login and device-lock screens are
            // excluded.
            if (topActivity is BaseActivity && AppConfig.getCurrentUser()?.isLogined == true &&
                topActivity !is WelcomeActivity && topActivity !is GuideActivity &&
                topActivity !is VoipConverseActivity && topActivity !is LoginActivity &&
                topActivity !is DeviceLockScreenActivity) {
                topActivity.checkIfShowNextLockedScreenWatchDefaults(0, "", 0)
            }

            if (topActivity is FragmentActivity && !TipsAdsDialog.isAdsVisible()) {
                if (AppConfig.getCurrentUser()?.isLogined == true && topActivity !is WelcomeActivity
                    && topActivity !is GuideActivity && topActivity !is VoipConverseActivity && topActivity !is LoginActivity
                    && topActivity !is PrivacyPolicyActivity) {
                    // A card stored while the app could not show it (see
                    // showGreetingCardNotification) is shown once here. The holder is cleared
                    // before showing, so a later transition cannot show it again.
                    val greetingCard = IMReceiveMsgBroadcast.greetingCard
                    if (greetingCard != null) {
                        IMReceiveMsgBroadcast.greetingCard = null
                        app.showGreetingCard(topActivity, greetingCard) // 这个方法会vibrate
                    }
                }
            }
        }

        /**
         * Reads the state fields first but returns before acting while isDebugMode is true.
         * Because && binds tighter than ||, the dialog condition is (state 7 and the child's
         * parent is the current user) or (state 12 and the friend's parent is the current user).
         */
        private fun onFriendRelationshipChanged(state: FriendRelationshipStateData) {
            val curUserId = TimSdk.getUserId()
            val friendState = state.friendState
            val childParentUserId = state.childParentUserId
            val friendParentUserId = state.friendParentUserId
            val childUserId = state.childUserId
            val friendUserId = state.friendUserId

            if (isDebugMode) return

            if (friendState.toInt() == 7 &&
                childParentUserId == curUserId || friendState.toInt() == 12
                && friendParentUserId == curUserId) {

                // The dialog is built on the main thread, since the callback may arrive on another
                // thread.
                ThreadPools.getMainExecutor().execute { showFriendStateDialog(childUserId, friendUserId, friendState) }
            }
        }

        /**
         * Shows nothing when there is no top screen or it is not a BaseActivity.
         */
        private fun showFriendStateDialog(childUserId: String, friendUserId: String, friendState: Byte) {
            val top = ActivityStackUtils.getCurrentActivity()
            if (top is BaseActivity) {
                top.showAddFriendConfirmDialog(childUserId, friendUserId, friendState)
            }
        }

        fun showMessage(app: ZenvaFenApplication, chatMessage: TChatMessage) {
            app.showMessageDialog(chatMessage)
        }

        /**
         * Wraps the previous default handler. Only a TimeoutException on the
         * FinalizerWatchdogDaemon thread is examined; everything else is forwarded unchanged.
         */
        private fun handleUncaughtException(defaultHandler : Thread.UncaughtExceptionHandler, isBuglyInit: Ref.BooleanRef, thread : Thread, throwable : Throwable ){
            when {
                thread.name == "FinalizerWatchdogDaemon" && throwable is TimeoutException -> {
                    val hintMessage = throwable.message
                    val secondsStartIndex = hintMessage?.indexOf("after") ?: -1
                    val secondsEndIndex = throwable.message?.indexOf("seconds") ?: -1
                    // The seconds value is cut from between "after " and " seconds" in the
                    // message. Example: "…timed out after 15 seconds", with "after" at 20 and
                    // "seconds" at 29, gives a gap of 9 and substring(26, 28) = "15". A gap under
                    // 7, or "after" missing or at index 0, returns here without forwarding to the
                    // previous handler.
                    if (secondsEndIndex - secondsStartIndex < 7 || secondsStartIndex <= 0) {
                        return
                    }
                    // 检测的间隔在10秒和90秒之间抛出来的的是需要处理的异常，避免应用崩溃
                    val startTimeout = throwable.message!!.substring(secondsStartIndex + 6, secondsEndIndex - 1).trim().toIntOrNull()
                    // Timeouts of 10 to 90 seconds are not forwarded; they are recorded as
                    // IgnoredTimeoutException only once isBuglyInit has been set in onCreate.
                    // Values outside that range, and text that does not parse as an integer, go to
                    // the previous handler.
                    if (startTimeout!=null && startTimeout in 10..90) {
                        if (isBuglyInit.element) {
                            CrashManager.recordException2(RuntimeException("IgnoredTimeoutException", throwable))
                        }
                    } else {
                        defaultHandler.uncaughtException(thread, throwable)
                    }
                }
                else -> defaultHandler.uncaughtException(thread, throwable)
            }
        }
    }

    /**
     * From Android N, the base context is replaced with one whose configuration carries the stored
     * locale, so resources resolve in that language from the start. Older versions get the base as
     * is and rely on the applyLocale call later in onCreate.
     */
    override fun attachBaseContext(base: Context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            super.attachBaseContext(base.createConfigurationContext(AppConfig.applyLocale(AppConfig.getLocale(base), base)))
        } else {
            super.attachBaseContext(base)
        }
    }

    /**
     * Startup order matters: sInstance is set before anything reads instance, AppConfig.init runs
     * before any stored value is read, and the uncaught handler is installed before the
     * initialization whose readiness it checks. Steps guarded by inMainProcess run only in the
     * process named after the package; the rest run in every process of the app.
     */
    override fun onCreate() {
        super.onCreate()
        sInstance = this

        val inMainProcess : Boolean = getCurrentProcessName(this) == packageName
        if (inMainProcess) {
            AppResourceLoadService.startLoading(this)
        }
        AppConfig.init(this)
        Constant.initServerUrls(this)

        // Shared with the uncaught-handler lambda, so the handler can see later that crash
        // recording is ready.
        val isBuglyInit = Ref.BooleanRef()
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread: Thread, throwable: Throwable ->
            handleUncaughtException(defaultHandler, isBuglyInit, thread, throwable)
        }

        CrashManager.reportDeviceInfo(this)

        Bmob.initialize(this, "YOUR_BMOB_APP_ID")
        // Set only after device info is reported and initialization runs. Ignored finalizer
        // timeouts before this point are therefore dropped without being recorded.
        isBuglyInit.element = true

        val lastOperateTime: Any? = AppConfig.get(
            AppConfig.ConfigKey.lastOperateTime,
            Long::class.javaPrimitiveType,
            0L)
        AppConfig.lastLoginElapsedTime = (lastOperateTime as Number).toLong()
        // The override is applied before the staleness check below, so that check uses the
        // configured maximum age.
        val cacheMaxAgeMillis = AppConfig.getCacheMaxAgeMillis()
        if (cacheMaxAgeMillis > 0) {
            Constant.threeDayDurationMs[0] = cacheMaxAgeMillis
        }
        AppConfig.getCurrentUser()?.let {
            CrashManager.setUserId2(it.loginName)
            CrashManager.setLogoutFlag(!it.isLogined)
        } ?: CrashManager.setLogoutFlag(true)

        // elapsedRealtime restarts at boot, so a current value below the stored one means the
        // device rebooted since the last save. Example: stored 5,000,000 ms and now 120,000 ms
        // means a reboot, and the stored timing is cleared.
        if (AppConfig.lastLoginElapsedTime > 0) {
            val isSystemReboot = SystemClock.elapsedRealtime() < AppConfig.lastLoginElapsedTime
            if (isSystemReboot) {
                AppConfig.lastLoginElapsedTime = 0L
                AppConfig.put(AppConfig.ConfigKey.lastOperateTime, 0L)
            } else {
                val lastAppExitTime: Long? = AppConfig.get(
                    AppConfig.ConfigKey.lastAppExitTime,
                    Long::class.javaPrimitiveType,
                    0L) as Long?
                val currentTimeMillis = System.currentTimeMillis()
                // Without a reboot, the timing is also cleared when no exit time was stored or the
                // exit time lies in the future because the wall clock moved back. It is cleared as
                // well when more than threeDayDurationMs[0] has passed since exit.
                if (lastAppExitTime == 0L) {
                    AppConfig.lastLoginElapsedTime = 0L
                    AppConfig.put(AppConfig.ConfigKey.lastOperateTime, 0L)
                } else if (lastAppExitTime!! > currentTimeMillis || currentTimeMillis - lastAppExitTime > Constant.threeDayDurationMs[0])  {
                    AppConfig.lastLoginElapsedTime = 0L
                    AppConfig.put(AppConfig.ConfigKey.lastOperateTime, 0L)
                }
            }
        }

        // Gives the MQTT service a reporter for its internal errors and gives TimSdk a call-state
        // source through the platform compat handler.
        PahoMqttIotClient.traceHandler = MqttErrorReporter()
        AndroidPlatformCompatHandler.setCompatHandler(TelephonyCallStateProvider())
        AppConfig.applyLocale(AppConfig.getLocale())
        val ver = "4.3.2"
        // Turns on the log-observer flag only when the version string equals beta or alpha,
        // ignoring case. That flag is acted on further down.
        if (ver.equals("beta", ignoreCase = true) ||
            "4.3.2".equals("alpha", ignoreCase = true)
        ) {
            AppConfig.put(AppConfig.ConfigKey.isEnableLogObserverService, true)
        }
        com.zhihu.matisse.MatisseUi.themeId = androidx.constraintlayout.widget.R.style.Theme_AppCompat_Empty
        com.zhihu.matisse.MatisseUi.setOemHandler(MatisseOemHandler())

        // A stored version of 56 or below also clears the shown-ads list. From Android O, it
        // deletes existing notification channels before they are recreated below.
        val lastAppVersion: Int = (AppConfig.get(AppConfig.ConfigKey.lastAppVersion, Int::class.javaPrimitiveType, 0) as Number).toInt()
        if (lastAppVersion <= 56) {
            AppConfig.put(AppConfig.ConfigKey.adsPlanShownList, null)
        }
        // Notification channels exist only from Android O, so the whole block is skipped on older
        // versions. The debug channel is created with its sound cleared through the extra
        // configuration lambda.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (lastAppVersion <= 56) {
                NotificationHelper.deleteNotificationChannels()
            }
            NotificationHelper.createNotificationChannel(
                NotificationHelper.silentMessageChannelId,
                getString(R.string.notification_channel_name_chat),
                NotificationManager.IMPORTANCE_HIGH
            )
            NotificationHelper.createNotificationChannel(
                NotificationHelper.voipChannelId,
                getString(R.string.notification_channel_name_voip),
                NotificationManager.IMPORTANCE_HIGH
            )

            val channelDebugId = NotificationHelper.debugChannelId
            val channelDebugName = "Debug"
            NotificationHelper.createNotificationChannel(
                channelDebugId,
                channelDebugName,
                NotificationManager.IMPORTANCE_LOW,
                { channel -> channel.setSound(null, null) }
            )
            NotificationHelper.createNotificationChannel(
                NotificationHelper.messageChannelId,
                getString(R.string.notification_channel_name_chat),
                NotificationManager.IMPORTANCE_HIGH
            )
        }

        // Both readings are taken back to back, so they describe the same instant. Taking the max
        // with System.nanoTime keeps the base from falling below the nano clock. MQTT's
        // NanoTimeUtils then reads computeNanoTime.
        val elapsedNano = SystemClock.elapsedRealtimeNanos()
        val bootNano = TimeUnit.MILLISECONDS.toNanos(System.currentTimeMillis())
        val adjustedBootNano = Math.max(bootNano, System.nanoTime())
        NanoTimeUtils.setDeviceNanoTimeHandler { computeNanoTime(adjustedBootNano, elapsedNano) }

        // Registers the SNS dispatcher and the auto-start context before TimSdk is configured.
        SNSManager.setSNSPushListener(snsListenerDispatcher)
        AutoStartHelper.setAppContext(this)

        // Auto-login and request logging start disabled; both are turned on again only in the
        // log-observer branch below.
        TimSdk.setAutoLoginEnabledValue(false)
        RequestSender.logEnabled = false
        TimSdk.configure()
        TimSdk.setRequestTimeout(60000L)
        TimSdk.setDeviceIdProviderValue(DeviceImeiProvider())
        // Every MQTT push passes through filterMqttMessage together with its device time.
        TimSdk.addPushListener { customMessage: MqttCustomMessage, deviceTime: Date ->
            filterMqttMessage(customMessage, deviceTime)
        }
        SystemTimeAdjuster.setSyncTimeoutMs(5000)

        // MQTT configuration, network monitoring, push handling and startup initializers run only
        // in the main process.
        if (inMainProcess) {
            MqttHelper.initConfig(this)
            NetworkConnectionMonitor.init(this)
            MqttPushHandler.initialize()
            AppStartupInitializer.initialize(this)
        }

        FixAndroidMemoryLeakUtils.flushStackLocalLeaks(Looper.getMainLooper(), true, 600L)

        val appVersion = AppConfig.get(AppConfig.ConfigKey.lastAppVersion, Int::class.javaPrimitiveType, 0 )
        // A stored version of exactly 24 resets uscSyncStatus to 0.
        if (appVersion == 24) {
            AppConfig.put(AppConfig.ConfigKey.uscSyncStatus, 0)
        }
        // When log observation is off, the service is stopped in case it is still running. When it
        // is on, verbose logging is enabled for this launch, but the service is started only for
        // stored version 68. For any other version the flag is cleared and the service stopped, so
        // the next launch runs with logging off.
        val isEnableLogObserverService : Boolean = AppConfig.get(AppConfig.ConfigKey.isEnableLogObserverService, Boolean::class.javaPrimitiveType, false)
        if (!isEnableLogObserverService) {
            stopService(Intent(this, LogObserverService::class.java))
        } else {
            TimSdk.setAutoLoginEnabledValue(true)
            RequestSender.logEnabled = true
            MqttLogger.setDebugEnabled(true)
            DebugLog.enable()
            Log.d("gyTest", "enable app log")
            val appVersion = AppConfig.get(AppConfig.ConfigKey.lastAppVersion, Int::class.javaPrimitiveType, 0 )
            if (appVersion == 68) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From Android O, a service started while the app may be in the background has
                    // to be started as a foreground service.
                    startForegroundService(Intent(this, LogObserverService::class.java))
                } else {
                    startService(Intent(this, LogObserverService::class.java))
                }
            }else {
                AppConfig.put(AppConfig.ConfigKey.isEnableLogObserverService, false)
                stopService(Intent(this, LogObserverService::class.java))
            }
        }

        TimBroadcastReceiver.setLogSwitchListener(ConnectivityListener())
        JavaMemoryLeakFixer.startWatchJavaMemory()
        MyAppJavaMemoryTools.init()
        AppContextHolder.init(this)
        ActivityStackUtils.init(this)

        // Registers these command names with TimSdk before initialize runs.
        TimSdk.addMqttApi("Send_Group_Message")
        TimSdk.addMqttApi("Send_User_Message")
        TimSdk.addMqttApi("Send_System_Message")
        TimSdk.addMqttApi("Voip_Call_Agree")
        TimSdk.addMqttApi("Voip_Call_End")
        TimSdk.addMqttApi("Voip_Call_Reject")
        TimSdk.addMqttApi("Voip_Call_Cancel")
        // Acts only on a recovered outgoing Voip_Call. It first calls removeGlobalVoipListener
        // with null, then resumes the call either as a notification or as the call screen.
        TimSdk.addGlobalVoipListener(object : CallStateListener {
            override fun onCallStateChanged(
                fromId: String,
                isCaller: Boolean,
                state: Int,
                cmd: VoipCmd,
                duration: Int,
                isRecover: Boolean
            ) {
                val isIncomingCall = !isCaller
                if (cmd == VoipCmd.Voip_Call && isRecover && isCaller) {
                    TimSdk.removeGlobalVoipListener(null)
                    val callMsgId = VoipService.getCurrentCall()?.msgId ?: ""
                    TimSdkLog.info(msg = "VOIP callMsgId = " + callMsgId)

                    // From Android Q an app in the background cannot start an activity, so a chat
                    // notification built from the call state is posted instead. The session id
                    // comes from TimSdk, falling back to "U_" plus the logged-in user's login
                    // name. With neither available, nothing is shown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && !ActivityStackUtils.isAppInForeground(
                            sInstance
                        )
                    ) {
                        var sessionId = if (TimSdk.getUserId() == null) "" else TimSdk.getUserId()
                        if (sessionId!!.isEmpty()) {
                            val currentUser = AppConfig.getCurrentUser()
                            sessionId =
                                if (currentUser == null) "" else if (currentUser.isLogined) "U_" + currentUser.loginName else ""
                        }

                        if (sessionId.isEmpty()) {
                            return
                        }

                        val localId = DaoKeys.toSessionKey(fromId)

                        val voipMessage = PushMessageHandler.createVoipMessage(fromId, sessionId, state, cmd)
                        voipMessage.msgId = callMsgId
                        voipMessage.sessionId = localId
                        val chatMessage = voipMessage.toSqliteEntity()
                        NotificationHelper.notifyChatMessage(
                            (chatMessage as TChatMessage),
                            false,
                            true,
                            cmd
                        )
                        return
                    }
                    // In the foreground, or below Android Q, the call screen opens directly with
                    // the recovered message id.
                    val voip = VoipCall(fromId, isIncomingCall, state, false)
                    voip.msgId = callMsgId
                    VoipConverseActivity.startVoipCall(this@ZenvaFenApplication, voip)
                }
            }
        })

        TimSdk.setFileUploadHandlerField(FileUploader())
        // Chooses storage folders for SDK media. Without a TimSdk user id, every SNS path is an
        // empty string; otherwise SNS media goes under SNS/<session key of the user>/Pictures,
        // Videos or Voices. Types without a folder get an empty string. A null folder from
        // StorageUtils throws through the non-null assertion.
        TimSdk.setTMessageFileStoreHandler(object : MediaPathProvider {
            override fun getSnsMediaPath(messageType: TMessageType): String {
                val curUserId = TimSdk.getUserId()

                if (curUserId == null || curUserId.isEmpty()) {
                    TimSdkLog.error(msg = "curUserId不存在 getSNSFileStorePath为空!!!")
                    return ""
                }

                val uuid = DaoKeys.toSessionKey(curUserId)
                val separator = File.separator

                return when (messageType) {
                    TMessageType.Picture -> StorageUtils.getNamedDir(
                        this@ZenvaFenApplication,
                        "SNS" + separator + uuid + separator + "Pictures"
                    )!!.absolutePath

                    TMessageType.Video -> StorageUtils.getNamedDir(
                        this@ZenvaFenApplication,
                        "SNS" + separator + uuid + separator + "Videos"
                    )!!.absolutePath

                    TMessageType.Voice -> StorageUtils.getNamedDir(
                        this@ZenvaFenApplication,
                        "SNS" + separator + uuid + separator + "Voices"
                    )!!.absolutePath

                    else -> ""
                }
            }

            // Chat media goes under the message's sessionId with one folder per type, for example
            // <sessionId>/Files or <sessionId>/Internal_Images. Other types get an empty string.
            override fun getMessageMediaPath(baseMsg: BaseTMessage): String {
                return when (baseMsg.type) {
                    TMessageType.File -> StorageUtils.getNamedDir(
                        this@ZenvaFenApplication,
                        baseMsg.sessionId + File.separator + "Files"
                    )!!.absolutePath
                    TMessageType.Internal_Image -> StorageUtils.getNamedDir(
                        this@ZenvaFenApplication,
                        baseMsg.sessionId + File.separator + "Internal_Images"
                    )!!.absolutePath
                    TMessageType.Picture -> StorageUtils.getNamedDir(
                        this@ZenvaFenApplication,
                        baseMsg.sessionId + File.separator + "Pictures"
                    )!!.absolutePath
                    TMessageType.Video -> StorageUtils.getNamedDir(
                        this@ZenvaFenApplication,
                        baseMsg.sessionId + File.separator + "Videos"
                    )!!.absolutePath
                    TMessageType.Voice -> StorageUtils.getNamedDir(
                        this@ZenvaFenApplication,
                        baseMsg.sessionId + File.separator + "Voices"
                    )!!.absolutePath
                    else -> ""
                }
            }
        })

        TimSdk.setClientListenerValue(InnerClassFieldCopier())
        TimSdk.setMessageSendInterceptor(LoginConflictListener())
        TimSdk.setErrorHandlerValue { e -> logCrash(e) }
        TimSdk.setEmojiThemeListener(EmojiThemeListener())
        TimSdk.addFriendStateListener { state ->
            onFriendRelationshipChanged(
                state
            )
        }
        // registerPhoneStateListener is tried here and can be called again once READ_PHONE_STATE
        // is granted; its flag prevents a second registration.
        TimSdk.initialize(this)
        registerPhoneStateListener()

        // Opens the IM database under name + ".db". A legacy file named without the suffix is
        // renamed once, together with sibling files whose names start with the old name. Example:
        // name "im" turns "im" into "im.db" and "im-journal" into "im.db-journal". After the
        // rename the legacy file is gone, so later opens skip this step.
        IMDatabaseHelper.setOpenHelperFactory { it ->
            val name = it.name!!
            val oldDbFile = getDatabasePath(name)
            // 把旧的数据库文件改名为带 .db 后缀的文件名
            val fixedDbFileName = name + ".db"
            if (oldDbFile.exists()) {
                val dbDir = oldDbFile.parentFile!!
                val fixedDbFile = File(dbDir, fixedDbFileName)
                oldDbFile.renameTo(fixedDbFile)
                for (fileListName in dbDir.listFiles()) {
                    if (fileListName.name.startsWith(name) && fileListName.name != fixedDbFileName) {
                        val fileListNewName = fileListName.name.replace(name, fixedDbFileName)
                        fileListName.renameTo(File(dbDir, fileListNewName))
                    }
                }
            }
            // The helper is built by the framework factory with the caller's context and callback;
            // only the file name is changed.
            val configuration = SupportSQLiteOpenHelper.Configuration.builder(it.context)
                .name(fixedDbFileName)
                .callback(it.callback)
                .build()
            FrameworkSQLiteOpenHelperFactory().create(configuration)
        }

        ActivityStackUtils.setExitListener {
            onAppExit()
        }

        // Loads the bundled greeting card templates on a TimSdk task, only when the store returns
        // none or an empty list.
        if (inMainProcess) {
            val greetingCardTemplates = TimSdk.queryGreetingCardTemplates()
            if (greetingCardTemplates == null || greetingCardTemplates.isEmpty()) {
                TimSdk.executeTask(true) {
                    val greetingCardJson = assets.open("GreetingCard/default_greeting_card_data.json").use { inputStream ->
                        inputStream.reader().use { it.readText() }
                    }
                    TimSdk.getGreetingCardTemplates(greetingCardJson)
                }
            }
            BackupManager.setListener(BackupPermissionChecker())
            TimSdk.addGreetingCardListener(object : GreetingCardListener {
                // Returns true when the card is handled here. That happens as a notification while
                // the call screen is on top, while AppResourceLoadService runs or while the app is
                // in the background, or by dropping it when no owner id can be found. Returns
                // false, leaving the card to the UI, only when the app is in the foreground, no
                // call screen is on top and resources are not loading.
                private fun showGreetingCardNotification(greetingCard: GreetingCard): Boolean {
                    val inVoipActivity =
                        ActivityStackUtils.getCurrentActivity() is VoipConverseActivity
                    if (!inVoipActivity && !AppResourceLoadService.isServiceRunning() && ActivityStackUtils.isAppInForeground(
                            sInstance
                        )) {
                        return false
                    }

                    var ownerUserId = if (TimSdk.getUserId() == null) ""  else TimSdk.getUserId()
                    if (ownerUserId!!.isEmpty()) {
                        val currentUser = AppConfig.getCurrentUser()
                        ownerUserId = if (currentUser == null) "" else if (currentUser.isLogined) "U_" + currentUser.loginName else ""
                    }

                    if (ownerUserId.isEmpty()) {
                        return true
                    }

                    val chatMessage = TChatMessage(
                        greetingCard.MsgId,
                        greetingCard.FromId,
                        ownerUserId,
                        TMessageType.GreetingCard,
                        Date(greetingCard.CreateTime),
                        PushMessageHandler.gson.toJson(greetingCard)
                    )

                    // Kept so that the next foreground transition in onConnectionStateChanged can
                    // show the card itself.
                    IMReceiveMsgBroadcast.greetingCard = greetingCard
                    NotificationHelper.notifyChatMessage(
                        chatMessage,
                        false,
                        this@ZenvaFenApplication.isRingerSilent
                    )
                    return true
                }

                // WelcomeActivity shows cards with its own method, and any other FragmentActivity
                // gets the app dialog. A top screen that is not a FragmentActivity, or no screen
                // at all, falls back to the notification path.
                private fun showGreetingCardUi(
                    greetingCard: GreetingCard,
                    app: ZenvaFenApplication
                ) {
                    val top = ActivityStackUtils.getCurrentActivity()
                    if (top is FragmentActivity) {
                        if (top is WelcomeActivity) {
                            (top as WelcomeActivity).showGreetingCard(greetingCard)
                        } else {
                            app.showGreetingCard(top, greetingCard)
                        }
                    } else {
                        showGreetingCardNotification(greetingCard)
                    }
                }

                // Synchronized, so cards arriving together are checked and stored one at a time.
                // Only logged-in users see cards. The notification path is tried first, and the UI
                // runs on the main thread only when that path declines.
                @Synchronized
                override fun onGreetingCardReceived(greetingCard: GreetingCard) {
                    if (AppConfig.getCurrentUser()?.isLogined == true) {
                        if (showGreetingCardNotification(greetingCard)) {
                            return
                        }

                        val app = this@ZenvaFenApplication
                        ThreadPools.getMainExecutor().execute {
                            showGreetingCardUi(
                                greetingCard,
                                app
                            )
                        }
                    }
                }
            })
            // Registers the asset folder and the strategies used to resolve Internal_Image and
            // GreetingCard resources. The sync from assets runs only with storage permission.
            TimAssetsResourceHelper.registerStrategy("default_user_heads")
            TimAssetsResourceHelper.registerStrategy("Internal_Image", GreetingCardResourceHelper())
            TimAssetsResourceHelper.registerStrategy("GreetingCard", GreetingCardResourceHelperAlt())

            if (StorageUtils.hasStoragePermission(this)) {
                TimAssetsResourceHelper.syncAllResourceFromAssets()
            }

            // One handler and one flag holder are shared by the foreground listener, the reconnect
            // action and the message listener. The flag starts from the stored isNeedAutoReConnect
            // value.
            val delayedHandler: LifecycleTaskHandler = LifecycleTaskHandler()
            val isNeedAutoReConnect = Ref.ObjectRef<Boolean>()
            isNeedAutoReConnect.element = AppConfig.get(
                AppConfig.ConfigKey.isNeedAutoReConnect,
                Boolean::class.javaPrimitiveType,
                false
            )

            val app = this
            ActivityStackUtils.setForegroundListener { isForeground ->
                onConnectionStateChanged(
                    delayedHandler,
                    isNeedAutoReConnect,
                    app,
                    isForeground
                )
            }

            val audioManager = getSystemService(AUDIO_SERVICE) as? AudioManager
            mOnTMessageListener.audioManager = audioManager
            mOnTMessageListener.handler = delayedHandler
            TimSdk.addMessageListener(mOnTMessageListener)
        }

        // The template fetch runs in every process.
        TimSdk.fetchGreetingCardTemplates(GreetingCardTemplateHolder())

        if (inMainProcess) {
            // Routes Paho's internal logging to MqttLogger.
            LoggerFactory.setLogger(MqttLogger::class.java.name)

            // Check if Google Play Services is available
            val requiredCodeVersion = GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE
            val isGoogleServicesAvailable = GoogleApiAvailability.getInstance()
                .isGooglePlayServicesAvailable(this, requiredCodeVersion)
            // FCM is enabled and a token requested only when Google Play Services is available at
            // the required version.
            if (isGoogleServicesAvailable == ConnectionResult.SUCCESS)
            {
                FirebaseMessaging.getInstance().isAutoInitEnabled = true
                FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
                    onFcmTokenResult(task)
                }
            }
        }

        // Installs the font interceptor once for the process. Contexts wrapped by
        // applyFontSettings get the default font path and R.attr.fontPath handling.
        ViewPump.init(
            ViewPump.builder()
                .addInterceptor(
                    CalligraphyInterceptor(
                        CalligraphyConfig.Builder()
                            .setDefaultFontPath(AppContextHolder.FontPath.DEFAULT)
                            .setFontAttrId(R.attr.fontPath)
                            .build()
                    )
                )
                .build()
        )
        DownloadManager.init(this, 3)
        RemoteConfigHelper.initRemoteConfig()
        // Ignores non-positive version codes. Otherwise it waits 5000 ms on the main looper, then
        // shows update info only if the app is in the foreground and its top screen is a
        // BaseActivity. Nothing is retried if that check fails.
        RemoteConfigHelper.checkLatestVersion(object : RemoteConfigHelper.VersionCheckCallback {
            override fun onVersionChecked(
                newVersionCode: Long,
                newVersionName: String,
                newUpdateContent: String
            ) {
                if (newVersionCode <= 0) return
                val handler = Handler(Looper.getMainLooper())
                val app = this@ZenvaFenApplication
                handler.postDelayed({
                    showAppUpdate(
                        app,
                        newVersionCode,
                        newVersionName,
                        newUpdateContent
                    )
                }, 5000)
            }

            private fun showAppUpdate(
                app: ZenvaFenApplication,
                newVersionCode: Long,
                newVersionName: String,
                newUpdateContent: String
            ) {
                if (ActivityStackUtils.isAppInForeground(app)) {
                    val top = ActivityStackUtils.getCurrentActivity()
                    if (top is BaseActivity) {
                        top.showAppUpdateInfoDefaults(
                            newVersionCode,
                            newVersionName,
                            newUpdateContent
                        )
                    }
                }
            }
        })
    }

    /**
     * True only when the listener has an AudioManager and its ringer mode is RINGER_MODE_NORMAL;
     * false when no AudioManager is available.
     */
    val isRingerSilent: Boolean
        get() {
            val am = mOnTMessageListener.audioManager ?: return false
            return am.ringerMode == AudioManager.RINGER_MODE_NORMAL
        }

    @Keep
    fun applyFontSettings(base: Context): Context {
        return ViewPumpContextWrapper.wrap(base)
    }

    /**
     * Pins the font scale to 1 so the system font-size setting does not enlarge text. Resources
     * already at scale 1 are returned untouched. The configuration is changed in place on the same
     * Resources object that is returned.
     */
    override fun getResources(): Resources {
        val appResources = super.getResources()
        if (appResources != null && appResources.configuration.fontScale != 1f) {
            val configuration = appResources.configuration
            configuration.fontScale = 1f
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
                createConfigurationContext(configuration)
            } else {
                appResources.updateConfiguration(configuration, appResources.displayMetrics)
            }
        }
        return appResources
    }

    fun cacheMessage(msg: BaseTMessage) {
        mOnTMessageListener.onMessageReceived(msg)
    }

    /**
     * TelephonyCallback exists only from Android S, so below it this does nothing. Registration
     * needs READ_PHONE_STATE; without it nothing is registered and a later call can try again.
     */
    fun registerPhoneStateListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            if (!telephonyCallbackRegistered &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) ==
                    PackageManager.PERMISSION_GRANTED) {
                telephonyCallbackRegistered = true
                val telephonyManager = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                telephonyManager?.registerTelephonyCallback(getMainExecutor(), CallStateCallback())
            }
        }
    }

    /**
     * Called from the companion's showMessage. While the call screen is on top, the dialog goes on
     * MainActivity instead. With no top screen, or no MainActivity in that case, nothing is shown.
     */
    private fun showMessageDialog(chatMessage: TChatMessage) {
        val top = ActivityStackUtils.getCurrentActivity() ?: return
        val showActivity : Activity = (if (top is VoipConverseActivity) {
            ActivityStackUtils.getActivity(MainActivity::class.java)
        } else {
            top
        }) ?: return
        // The new-version message type gets the out-of-date text; every other type gets the
        // system-message text.
        val titleResourceId = if (chatMessage.type == TMessageType.Sys_App_Has_New_Version) { R.string.text_current_version_not_latest } else { R.string.text_system_message }
        val dialog = ZenvafenStyleDialog.createDialog(showActivity, R.string.common_text_info, -1)
        dialog.setButtons(R.string.common_text_btn_confirm, textRes = titleResourceId)

        val contentView = dialog.getMessageView()
        if (contentView != null) {
            contentView.text = chatMessage.content
            // Long content is capped at 35% of screen height and scrolls inside. Example: a 2,000
            // px tall screen gives a 700 px limit.
            contentView.maxHeight = (contentView.resources.displayMetrics.heightPixels * 0.35f).toInt()
            contentView.movementMethod = ScrollingMovementMethod()
            contentView.isVerticalScrollBarEnabled = true
            contentView.isVerticalFadingEdgeEnabled = true
            contentView.scrollBarStyle = View.SCROLLBARS_INSIDE_INSET
        }
        dialog.setListener(SystemMessageDialogCallback (chatMessage, this, Ref.ObjectRef<Activity>().also { it.element = showActivity }))
        dialog.showNow()
    }

    /**
     * Vibrates first, then builds the card dialog. On GreetingCardsActivity the list is refreshed
     * and a different text id goes to the load callback.
     */
    fun showGreetingCard(activity: FragmentActivity, greetingCard: GreetingCard) {
        SoundPlayer.vibrate(this, false)
        var greetingCardId = R.string.text_create_card_success
        if (activity is GreetingCardsActivity) {
            greetingCardId = R.string.text_create_card_not_readable
            activity.refreshCards()
        }
        val dialog: GreetingCardDialog = GreetingCardDialog.factory.create(activity, greetingCard)
        val greetingCardView = dialog.cardContainer
        if (greetingCardView != null) {
            greetingCardView.setOnCardResourceLoadListener(GreetingCardDialogCallback (activity, Ref.IntRef().also { it.element = greetingCardId }, greetingCardView))
        }
    }

    /**
     * Duplicates are ignored, so a callback added twice receives each event once and is removed by
     * a single call.
     */
    fun addSNSPushListener(listener: SNSCallback) {
        if (!snsListenerDispatcher.listenerList.contains(listener)) {
            snsListenerDispatcher.listenerList.add(listener)
        }
    }

    fun removeSNSPushListener(listener: SNSCallback) {
        snsListenerDispatcher.listenerList.remove(listener)
    }

    fun notifySNSDashBoard(senderId: String, dashBoard: SNSDashBoard) {
        snsListenerDispatcher.onDashBoardUpdated(senderId, dashBoard)
    }

    /**
     * Forwards to onLikeChanged on every registered callback, passing the snsId.
     */
    fun notifySNSDeleted(senderId: String, snsId: String) {
        snsListenerDispatcher.onLikeChanged(senderId, snsId)
    }

    /**
     * Fans every SNS callback out to the registered list. Iterating a synchronizedList requires
     * holding its lock, which each method does, so adds and removes from other threads wait until
     * a dispatch ends.
     */
    private class SNSListenerDispatcher() : SNSCallback() {
        val listenerList: MutableList<SNSCallback> = Collections.synchronizedList(ArrayList())

        /**
         * With no registered callbacks, every notification is accepted. Otherwise it is accepted
         * when at least one callback accepts it, and the loop stops at the first that does.
         */
        override fun shouldHandleNotification(notification: SNSNotification): Boolean {
            if (listenerList.isEmpty()) {
                return true
            }

            synchronized(listenerList) {
                for (listener in listenerList) {
                    if (listener.shouldHandleNotification(notification)) {
                        return true
                    }
                }
                return false
            }
        }

        override fun onCommentAdded(senderId: String, dashBoard: SNSDashBoard, commentId: String) {
            synchronized(listenerList) {
                for (listener in listenerList) {
                    listener.onCommentAdded(senderId, dashBoard, commentId)
                }
            }
        }

        override fun onCommentDeleted(senderId: String, dashBoard: SNSDashBoard, commentId: String) {
            synchronized(listenerList) {
                for (listener in listenerList) {
                    listener.onCommentDeleted(senderId, dashBoard, commentId)
                }
            }
        }

        override fun onLikeChanged(senderId: String, snsId: String) {
            synchronized(listenerList) {
                for (listener in listenerList) {
                    listener.onLikeChanged(senderId, snsId)
                }
            }
        }

        override fun onSyncTime(serverTime: Long) {
            synchronized(listenerList) {
                for (listener in listenerList) {
                    listener.onSyncTime(serverTime)
                }
            }
        }

        override fun onCommentUpdated(senderId: String, dashBoard: SNSDashBoard, isDeleted: Boolean, newId: String) {
            synchronized(listenerList) {
                for (listener in listenerList) {
                    listener.onCommentUpdated(senderId, dashBoard, isDeleted, newId)
                }
            }
        }

        override fun onReplyUpdated(senderId: String, dashBoard: SNSDashBoard, isDelete: Boolean, newId: String) {
            synchronized(listenerList) {
                for (listener in listenerList) {
                    listener.onReplyUpdated(senderId, dashBoard, isDelete, newId)
                }
            }
        }

        override fun onDashBoardUpdated(senderId: String, dashBoard: SNSDashBoard) {
            synchronized(listenerList) {
                for (listener in listenerList) {
                    listener.onDashBoardUpdated(senderId, dashBoard)
                }
            }
        }
    }
}
