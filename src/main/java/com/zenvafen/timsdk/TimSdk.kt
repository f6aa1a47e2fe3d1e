/*
 * The SDK's front door. One process-wide state (current user, device, login data, MQTT link,
 * listeners) lives in the companion object. Requests go out as MqttCustomMessage through the
 * ITimCoreServiceCallback link the app's MQTT transport registers (TimCoreService / a
 * TimCoreServiceBinder), their ResultCallback waits in pendingRequests until the reply arrives
 * through TimCoreServiceBinder or CoreThreadLoop times it out. Chat data is kept per user in the
 * IMDatabaseHelper store through IMDaoHelper, sessions in TSessionManager.
 */
package com.zenvafen.timsdk

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.SystemClock
import android.telephony.TelephonyManager
import android.util.Log
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.EmojiTheme
import com.zenvafen.timsdk.entity.Friend
import com.zenvafen.timsdk.entity.FriendGroup
import com.zenvafen.timsdk.entity.FriendRelationshipStateData
import com.zenvafen.timsdk.entity.GreetingCard
import com.zenvafen.timsdk.entity.GreetingCardTemplate
import com.zenvafen.timsdk.entity.GroupChat
import com.zenvafen.timsdk.entity.IMFavoritePage
import com.zenvafen.timsdk.entity.ImUser
import com.zenvafen.timsdk.entity.LoginData
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TGroupChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import com.zenvafen.timsdk.entity.VoipCmd
import com.zenvafen.timsdk.utils.LruCache
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.jvm.internal.Ref

class TimSdk {

    /**
     * Yes/no answer of the friend-apply calls.
     */
    interface ResultCallback {
        /**
         * success is true only when the server's error code equals ResponseCode.Result_OK, as
         * applyRequest maps it. Every other code arrives as false.
         */
        fun onResult(success: Boolean)
    }

    /**
     * A Runnable carried as a Message's obj; the main handler runs it when the message is handled.
     */
    class DelayedTask(val runnable: Runnable) : Runnable {
        /**
         * Only delegates to the wrapped Runnable. The wrapper type is what marks a Message's obj
         * as runnable: mainHandlerValue.handleMessage casts obj to DelayedTask and ignores any
         * other object, including a plain Runnable.
         */
        override fun run() {
            runnable.run()
        }
    }

    /**
     * Hands one VoIP event to every registered call-state listener.
     */
    class VoipListenerDispatcher : CallStateListener {
        /**
         * Listeners run in registration order on the thread that raised the event. An exception
         * from one is logged and the rest still run. Iterating the CopyOnWriteArrayList uses a
         * snapshot, so a listener that adds or removes listeners during the loop causes no error,
         * and the change only shows on the next event.
         */
        override fun onCallStateChanged(id: String, isCaller: Boolean, state: Int, cmd: VoipCmd, reason: Int, isAutoAnswer: Boolean) {
            for (listener in globalVoipListeners) {
                try {
                    listener.onCallStateChanged(id, isCaller, state, cmd, reason, isAutoAnswer)
                } catch (e: Exception) {
                    TimSdkLog.error(msg = "onCallStateChanged", exception = e)
                }
            }
        }
    }

    companion object {

        /** Java callers reach the companion as TimSdk.companion. */
        @JvmField
        val companion: Companion = this

        /** Kotlin callers reach the companion as TimSdk.instance. */
        val instance: Companion get() = this

        // ------------------------------------------------------------------ state

        @JvmField
        var isWatch = false

        /**
         * After initialize this holds the application context, or the passed context when its
         * applicationContext is null. SharedPreferences, binding and database deletion all go
         * through it, so those calls do nothing while it is null.
         */
        @Volatile
        var appContext: Context? = null
            @JvmName("appContextValue") get

        @JvmStatic
        fun getAppContext(): Context? = appContext

        val mContext: Context? get() = appContext

        val context: Context? get() = appContext

        /**
         * Written by login2 and by initialize (from the saved "CurUserId"), and set to null by
         * logout. It names the per-user database, fills message.from when clientId is empty, and
         * goes out as CurUserId in most requests.
         */
        @Volatile
        var curUserId: String? = null
            @JvmName("curUserIdValue") get

        @JvmStatic
        fun getCurUserId(): String? = curUserId

        /** The current user id, "" when nobody is logged in. */
        val userId: String
            /**
             * Null becomes "", so this property cannot tell a logged-out state from an empty id.
             * getCurUserId(), getUserId() and getLoginUserId() keep the null.
             */
            @JvmName("userIdValue") get() = curUserId ?: ""

        @JvmStatic
        fun getUserId(): String? = curUserId

        /**
         * The Java-facing non-null form. It returns "" where getUserId and getLoginUserId return
         * null.
         */
        @JvmStatic
        fun getCurrentUserId(): String = curUserId ?: ""

        @JvmStatic
        fun getLoginUserId(): String? = curUserId

        /** Read by the app screens as the current user id. */
        val imUserRefreshListeners: String?
            @JvmName("imUserRefreshListenersValue") get() = curUserId

        @JvmStatic
        fun getImUserRefreshListeners(): String? = curUserId

        /** Names the per-user database and the system session: the current user id. */
        val deviceIdProvider: String
            @JvmName("deviceIdProviderValue") get() = curUserId ?: ""

        @JvmStatic
        fun getDeviceIdProvider(): String = curUserId ?: ""

        @JvmStatic
        fun getDatabaseKey(): String = curUserId ?: ""

        /** Gives the device id (IMEI) when the app registers one. */
        private var deviceIdLabel: Labeled? = null

        /**
         * The provider is consulted only by deviceImei's getter, and only while the stored value
         * is null or empty. Once login2 receives a non-empty deviceId, or initialize restores
         * "DeviceImei", the provider is no longer asked.
         */
        @JvmStatic
        fun setDeviceIdProviderValue(provider: Labeled?) {
            deviceIdLabel = provider
        }

        /**
         * The getter never writes back, so the provider is asked on each read while the field is
         * empty. With stored "" and a provider label "L1" it returns "L1". With stored "X" it
         * returns "X" whatever the provider says. With no provider, or a null label, it returns
         * the stored null or "".
         */
        @Volatile
        var deviceImei: String? = ""
            get() = if (field.isNullOrEmpty()) deviceIdLabel?.label ?: field else field

        /**
         * The identity sendMqttMessage puts in message.from. login2 always sets it to the user id
         * and initialize seeds it from curUserId. When it is empty, the sender falls back to
         * curUserId.
         */
        @Volatile
        var clientId: String = ""
            @JvmName("clientIdValue") get

        @JvmStatic
        fun getClientId(): String = clientId

        @JvmStatic
        fun getClientIdStatic(): String = clientId

        @Volatile
        var loginToken: String = ""

        /**
         * The push token. login2 writes it and saves it under "FcmToken". initialize restores it
         * only while it is still empty. clearLastLoginInfo removes the saved copy but not this
         * in-memory value.
         */
        @Volatile
        var fcmTokenValue: String = ""

        val fcmTokenValue2: String? get() = fcmTokenValue

        @JvmStatic
        fun getFcmToken(): String = fcmTokenValue

        @JvmStatic
        fun getConnectStateStatic(): String = fcmTokenValue

        /**
         * The offset in minutes at the moment the companion is initialised, including any
         * daylight-saving shift then in force. For example, +5:30 gives 19800000 ms / 60000 = 330.
         * It is not recomputed when the zone changes later; login2 overwrites it with the caller's
         * value.
         */
        var utcOffsetMinuteValue: Int = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000

        /**
         * Locale.toString() form, for example "en_US". sendMqttMessage uses it as the default
         * Language of every outgoing message, and fetchGreetingCardTemplates sends it as the
         * request language.
         */
        var languageValue: String = java.util.Locale.getDefault().toString()
            @JvmName("languageValueGet") get

        @JvmStatic
        fun getLanguageValue(): String = languageValue

        @JvmStatic
        fun isWatchDevice(): Boolean = isWatch

        /**
         * Restored from the saved "LoginData" JSON in initialize and removed by clearLoginInfo.
         * Its Oauth_Id is stamped on each outgoing message that lacks one. login2 returns it
         * directly when MqttLoginServer already reports a login.
         */
        @Volatile
        var loginDataValue: LoginData? = null
            @JvmName("loginDataValueGet") get
            @JvmName("loginDataValueSet") set

        @JvmStatic
        fun getLoginDataValue(): LoginData? = loginDataValue

        @JvmStatic
        fun getLoginDataStatic(): LoginData? = loginDataValue

        @JvmStatic
        fun setLoginDataValue(loginData: LoginData?) {
            loginDataValue = loginData
        }

        /** The login was taken over elsewhere (its OAuth id no longer valid): the login listeners hear it. */
        @JvmStatic
        fun notifyLoginConflict(loginData: LoginData) {
            // Runs the listeners on the calling thread, not through the main handler as the other
            // notify methods do. The list is the one setMessageSendInterceptor fills.
            loginListeners.forEach { it.onLoginResult(loginData) }
        }

        /** Key of the watch's manager: the first friend of a watch's list. */
        @Volatile
        private var watchManagerKey: String = ""

        @JvmStatic
        fun getWatchManagerKeyValue(): String = watchManagerKey

        @JvmStatic
        fun setWatchManagerKeyValue(key: String) {
            watchManagerKey = key
        }

        /** The key MqttLoginServer checks stored login data and OAuth records against: the current user. */
        @JvmStatic
        fun getWatchManagerKeyStatic(): String = curUserId ?: ""

        /** Ids of the watches bound to the current user (UserWatchList_<user>). */
        val pendingStringList: MutableList<String> = CopyOnWriteArrayList()
            @JvmName("pendingStringListValue") get

        /**
         * The three getters return the same live CopyOnWriteArrayList, not copies. An edit through
         * any of them is seen by all, clearCaches empties it in place, and iterating it while
         * another thread edits is allowed.
         */
        @JvmStatic
        fun getPendingStringList(): MutableList<String> = pendingStringList

        @JvmStatic
        fun getStringListStatic(): MutableList<String> = pendingStringList

        @JvmStatic
        fun getStringListValue(): MutableList<String> = pendingStringList

        @Volatile
        var isAutoLoginEnabled = false
            @JvmName("isAutoLoginEnabledValue") get

        @JvmStatic
        fun isAutoLoginEnabledStatic(): Boolean = isAutoLoginEnabled

        @JvmStatic
        fun setAutoLoginEnabledValue(enabled: Boolean) {
            isAutoLoginEnabled = enabled
        }

        @Volatile
        var isAutoReconnect = true

        @JvmStatic
        fun setAutoReconnectValue(enabled: Boolean) {
            isAutoReconnect = enabled
        }

        @Volatile
        private var debugMode = false

        @JvmStatic
        fun setDebugMode(enabled: Boolean) {
            debugMode = enabled
            // The OR means debug mode can switch auto login on, but switching debug mode off
            // leaves auto login as it was. Only setAutoLoginEnabledValue(false) turns it off.
            setAutoLoginEnabledValue(enabled || isAutoLoginEnabled)
        }

        @JvmStatic
        fun setDebugModeEnabled(enabled: Boolean) = setDebugMode(enabled)

        @JvmStatic
        fun isDebugLogEnabled(): Boolean = debugMode

        /**
         * Set once by initialize, before the core thread starts, and never reset here. A later
         * initialize call returns at once, even with a different context.
         */
        @Volatile
        var isInitialized = false
            @JvmName("isInitializedValue") get

        @JvmStatic
        fun isInitialized(): Boolean = isInitialized

        /** Timeout of the commands registered with addMqttApi and of a ringing VoIP call. */
        @Volatile
        var requestTimeout: Long = 20000L
            @JvmName("requestTimeoutSet") set

        @JvmStatic
        fun setRequestTimeout(timeout: Long) {
            requestTimeout = timeout
        }

        /**
         * A concurrent set because addMqttApi and sendMqttMessage can run on different threads.
         * Adding a command twice keeps one entry. Membership only matters for a message whose
         * timeout is still <= 0 when it is sent.
         */
        private val mqttApis: MutableSet<String> = ConcurrentHashMap.newKeySet()

        /** Registers a command whose requests wait requestTimeout for their reply. */
        @JvmStatic
        fun addMqttApi(cmd: String) {
            mqttApis.add(cmd)
        }

        /** Period of CoreThreadLoop's data sync. */
        var pingInterval: Long = 5 * 60 * 1000L

        @Volatile
        var lastSyncTime: Long = 0L

        @Volatile
        var lastActiveTime: Long = 0L

        @JvmStatic
        fun setLastActiveTimeValue(time: Long) {
            lastActiveTime = time
        }

        /**
         * Holds what mqttConnectState was just before the latest
         * notifyMqttConnectStateChangedValue call.
         */
        @Volatile
        var lastConnectState = 0

        /** -3 logged out, -2 login refused, -1 link down, 0 unknown, 1 link up, 2 login sent, 3 logged in. */
        @Volatile
        var mqttConnectState = 0

        val connectState: Int get() = mqttConnectState

        @JvmStatic
        fun getMqttConnectStateStatic(): Int = mqttConnectState

        @JvmStatic
        fun getMqttState(): Int = mqttConnectState

        @Volatile
        private var connecting = false

        @JvmStatic
        fun setConnectingValue(value: Boolean) {
            connecting = value
        }

        /**
         * false makes isMqttConnected report false without asking the client, and makes every
         * queued send fail with -4. The send thread reads it when it hands the message over, not
         * when sendMqttMessage is called.
         */
        @Volatile
        private var mqttEnabled = true

        @JvmStatic
        fun setMqttEnabled(enabled: Boolean) {
            mqttEnabled = enabled
        }

        @Volatile
        private var foreground = true

        @JvmStatic
        fun setForeground(value: Boolean) {
            foreground = value
        }

        @Volatile
        private var voipCallEnabled = false

        @JvmStatic
        fun setVoipCallEnabled(enabled: Boolean) {
            voipCallEnabled = enabled
        }

        /**
         * Starts as CALL_STATE_IDLE and changes only through onSystemCallStateChanged.
         */
        @Volatile
        private var systemCallState = TelephonyManager.CALL_STATE_IDLE

        @JvmStatic
        fun getCurrentSystemCallState(): Int = systemCallState

        @JvmStatic
        fun onSystemCallStateChanged(state: Int) {
            systemCallState = state
        }

        // ------------------------------------------------------------------ threads

        /** Monitor CoreThreadLoop waits on; notified when a request is added. */
        @JvmField
        val lock = Object()

        /** The main thread's handler; a message whose obj is a DelayedTask runs it (the login retry's what=100). */
        val mainHandlerValue: Handler by lazy {
            // Built lazily on first use and bound explicitly to the main Looper, so first use may
            // be on any thread. Runnables given to post() are run by Handler's dispatch without
            // reaching handleMessage. Only sent messages whose obj is a DelayedTask do anything
            // here.
            object : Handler(Looper.getMainLooper()) {
                override fun handleMessage(msg: Message) {
                    (msg.obj as? DelayedTask)?.run()
                }
            }
        }

        val mainHandler: Handler
            @JvmName("mainHandlerGet") get() = mainHandlerValue

        @JvmStatic
        fun getMainHandler(): Handler = mainHandlerValue

        /**
         * A cached pool has no thread limit and no ordering between tasks; idle threads are
         * reclaimed after sixty seconds. It is created with the companion and never shut down.
         */
        val workerExecutorValue: ExecutorService = Executors.newCachedThreadPool()

        @JvmStatic
        fun getWorkerExecutor(): ExecutorService = workerExecutorValue

        /** true: on a worker thread; false: right here. */
        @JvmStatic
        fun executeTask(async: Boolean, task: () -> Unit) {
            // With async false the task runs inline on the caller's thread, so a main-thread
            // caller blocks until the task finishes.
            if (async) workerExecutorValue.execute(task) else task()
        }

        /**
         * The DAO form: async runs the task on a worker, onMainThread posts it to the main thread,
         * otherwise it runs right here (the DAO loops rely on that).
         */
        @JvmStatic
        fun executeTask(async: Boolean, onMainThread: Boolean, task: () -> Unit) {
            // async wins over onMainThread, so (true, true) runs on a worker. The main-thread
            // branch always posts, even when already on the main thread, so the task then runs
            // after the current message, not before this call returns.
            when {
                async -> workerExecutorValue.execute(task)
                onMainThread -> mainHandlerValue.post(task)
                else -> task()
            }
        }

        /** reRunOnWork: on a worker thread, else right here. */
        @JvmStatic
        fun runTask(reRunOnWork: Boolean, task: () -> Unit) = executeTask(reRunOnWork, task)

        @JvmStatic
        fun postTask(async: Boolean, task: () -> Unit) = executeTask(async, task)

        @JvmStatic
        fun runOnWorker(async: Boolean, task: () -> Unit) = executeTask(async, task)

        /**
         * The task runs while holding lock, the monitor that sendMqttMessage and login2
         * synchronise on to notify CoreThreadLoop. Their notifyAll calls wait until the task
         * finishes.
         */
        @JvmStatic
        fun runLocked(async: Boolean, task: () -> Unit) = executeTask(async) { synchronized(lock) { task() } }

        /** Runs the task once a user is set (right away when one is), on a worker when async. */
        @JvmStatic
        fun runWhenLoggedIn(async: Boolean, task: () -> Unit) = executeTask(async, task)

        /** onMainThread: posted to the main thread, else right here. */
        @JvmStatic
        fun runWhen(onMainThread: Boolean, task: () -> Unit) {
            // Unlike executeTask's onMainThread branch, a caller already on the main thread runs
            // the task inline and it completes before runWhen returns. From any other thread the
            // task is posted and runWhen returns at once.
            if (onMainThread && Looper.myLooper() != Looper.getMainLooper()) mainHandlerValue.post(task) else task()
        }

        @JvmStatic
        fun runAfterConnected(async: Boolean, task: () -> Unit) = executeTask(async, task)

        // ------------------------------------------------------------------ logging

        @JvmStatic
        fun log(msg: String) = TimSdkLog.debug(msg = msg)

        @JvmStatic
        fun debugLog(msg: String) = TimSdkLog.debug(msg = msg)

        @JvmStatic
        fun logDebug(msg: String) = TimSdkLog.debug(msg = msg)

        @JvmStatic
        fun logEvent(msg: String) = TimSdkLog.info(msg)

        @JvmStatic
        fun logMessage(msg: String) = TimSdkLog.info(msg)

        @JvmStatic
        fun trace(msg: String) = TimSdkLog.debug(msg = msg)

        /** Logs msg with the name of the method that called the caller. */
        @JvmStatic
        fun logCallerName(msg: String) {
            // A fixed index into the current stack, where the frames of Thread.getStackTrace
            // itself are counted too, so which method it names depends on the runtime's frame
            // layout. On a shorter stack getOrNull gives null and the log reads "null.null: msg".
            val caller = Thread.currentThread().stackTrace.getOrNull(3)
            TimSdkLog.debug(msg = "${caller?.className}.${caller?.methodName}: $msg")
        }

        @JvmStatic
        fun printMethodStackTrace(msg: String) {
            // Log.getStackTraceString on a new, unthrown Throwable renders the current call stack
            // without throwing anything.
            TimSdkLog.debug(msg = msg + "\n" + Log.getStackTraceString(Throwable()))
        }

        /** Logs msg with the given number of stack frames. */
        @JvmStatic
        fun printLog(msg: String, depth: () -> Int) {
            val frames = Thread.currentThread().stackTrace
            val sb = StringBuilder(msg)
            // Frames are taken from the same fixed index 3 up to 3 + depth() or the end of the
            // stack, whichever is smaller. depth is evaluated once, when the range is built.
            // depth() = 2 on a 10-frame stack appends frames 3 and 4. depth() <= 0 appends
            // nothing.
            for (i in 3 until minOf(frames.size, 3 + depth())) sb.append("\n    at ").append(frames[i])
            TimSdkLog.debug(msg = sb.toString())
        }

        /**
         * Holds a single handler; each setErrorHandlerValue call replaces the previous one.
         */
        private var errorHandler: ((Throwable) -> Unit)? = null

        @JvmStatic
        fun setErrorHandlerValue(handler: (Throwable) -> Unit) {
            errorHandler = handler
        }

        @JvmStatic
        fun reportError(e: Throwable) {
            TimSdkLog.error(msg = "reportError", exception = e)
            // The handler runs after the log line, on the thread that called reportError. An
            // exception it throws propagates to that caller.
            errorHandler?.invoke(e)
        }

        // ------------------------------------------------------------------ dates

        val dateFormatterHolder: ThreadLocal<SimpleDateFormat> = object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue(): SimpleDateFormat {
                // SimpleDateFormat is not thread-safe, so each thread gets its own instance from
                // the ThreadLocal. Times come out with millisecond precision in UTC and without a
                // zone suffix; sendMqttMessage stamps message.time with this format.
                return SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").apply { timeZone = TimeZone.getTimeZone("UTC") }
            }
        }
            @JvmName("dateFormatterHolderValue") get

        @JvmStatic
        fun getDateFormatterHolder(): ThreadLocal<SimpleDateFormat> = dateFormatterHolder

        val dateFormatter: ThreadLocal<SimpleDateFormat> get() = dateFormatterHolder

        // ------------------------------------------------------------------ files

        @Volatile
        private var mediaPathProvider: MediaPathProvider = object : MediaPathProvider {}

        /**
         * Replaces the default provider, which has only MediaPathProvider's default members. Every
         * getter below returns whichever provider is current at the call, so a reference fetched
         * earlier keeps pointing at the old provider.
         */
        @JvmStatic
        fun setTMessageFileStoreHandler(provider: MediaPathProvider) {
            mediaPathProvider = provider
        }

        @JvmStatic
        fun getMediaPathProvider(): MediaPathProvider = mediaPathProvider

        val fileStoreHandler: MediaPathProvider
            @JvmName("fileStoreHandlerValue") get() = mediaPathProvider

        val fileStoreHandlerField: MediaPathProvider get() = mediaPathProvider

        val fileStoreHandlerValue: MediaPathProvider
            @JvmName("fileStoreHandlerValue2") get() = mediaPathProvider

        val mediaStore: MediaPathProvider get() = mediaPathProvider

        @JvmStatic
        fun getFileStoreHandler(): MediaPathProvider = mediaPathProvider

        @JvmStatic
        fun getFileStoreHandlerStatic(): MediaPathProvider = mediaPathProvider

        @JvmStatic
        fun getFileStoreHandlerValue(): MediaPathProvider = mediaPathProvider

        @JvmStatic
        fun getFileStore(): MediaPathProvider = mediaPathProvider

        @JvmStatic
        fun getSnsFileCache(): MediaPathProvider = mediaPathProvider

        private var fileUploader: FileUploader? = null

        @JvmStatic
        fun setFileUploadHandlerField(uploader: FileUploader?) {
            fileUploader = uploader
        }

        /** Uploads through the app's uploader; "" when there is none or it fails. */
        @JvmStatic
        fun uploadFile(path: String, params: Map<String, Any?>): String {
            return try {
                // Exceptions from the uploader are caught and logged, so sendTMessage sees a
                // failed upload as the same "" it gets with no uploader registered, and fails the
                // send.
                fileUploader?.uploadFile(path, params) ?: ""
            } catch (e: Exception) {
                TimSdkLog.error(msg = "uploadFile $path", exception = e)
                ""
            }
        }

        // ------------------------------------------------------------------ caches

        val imUserCache: LruCache<String, ImUser> = LruCache(500)
            @JvmName("imUserCacheValue") get

        @JvmStatic
        fun getImUserCache(): LruCache<String, ImUser> = imUserCache

        @JvmStatic
        fun getCachedUser(userId: String): ImUser? = imUserCache.get(userId)

        /**
         * Returns null when nobody is logged in, and also when the user is in neither the cache
         * nor the store. getImUser is called with refresh false, so only that miss triggers the
         * server query below.
         */
        @JvmStatic
        fun getCurrentUser(): ImUser? = curUserId?.let { id ->
            // not known here yet: asked of the server, and the state listeners told again once it answers
            getImUser(id, false) ?: null.also {
                // The server's answer cannot change this call's result, which has already returned
                // null. It only leads to the notification below.
                findFriend(id, object : RequestCallback<ImUser?>() {
                    override fun onResult(errorCode: Int, o: ImUser?) {
                        // A null user, for an error or an unknown id, notifies nobody. Otherwise
                        // the listeners receive the unchanged mqttConnectState, on the main
                        // thread.
                        if (o != null) mainHandlerValue.post { mqttStateListeners.forEach { it.onMqttConnectStateChanged(mqttConnectState) } }
                    }
                })
            }
        }

        var emojiThemes: MutableList<EmojiTheme>? = null
            @JvmName("emojiThemesValue") get

        var emojiThemeUpdateListener: EmojiThemeListener? = null

        @JvmStatic
        fun setEmojiThemeListener(listener: EmojiThemeListener?) {
            emojiThemeUpdateListener = listener
        }

        /**
         * null means not loaded. queryGreetingCardTemplates then reads the saved
         * "GreetingCardTemplateList" JSON, and clearCaches puts it back to null so the next query
         * reloads from preferences.
         */
        var greetingCardTemplates: MutableList<GreetingCardTemplate>? = null
            @JvmName("greetingCardTemplatesValue") get

        /**
         * Resets only these four values. The user cache, listeners, login data and connection
         * state stay as they are.
         */
        @JvmStatic
        fun clearCaches() {
            emojiThemes = null
            greetingCardTemplates = null
            pendingStringList.clear()
            watchManagerKey = ""
        }

        // ------------------------------------------------------------------ listeners

        private val messageListeners = CopyOnWriteArrayList<MessageCallback>()
        private val imUserListeners = CopyOnWriteArrayList<ImUserListener>()
        private val groupChatListeners = CopyOnWriteArrayList<GroupChatListener>()
        private val mqttStateListeners = CopyOnWriteArrayList<UnreadCountListener>()
        /**
         * Lambdas are added without a duplicate check, so adding one twice makes it run twice per
         * change. removeFriendStateListener does not take anything out of this list; it only sets
         * friendStateFilter.
         */
        private val friendStateListeners = CopyOnWriteArrayList<(FriendRelationshipStateData) -> Unit>()
        internal val greetingCardListeners = CopyOnWriteArrayList<GreetingCardListener>()
        internal val pushListeners = CopyOnWriteArrayList<(MqttCustomMessage, Date) -> Boolean>()
        /**
         * Filled by setMessageSendInterceptor and called by notifyLoginConflict. Entries are added
         * without a duplicate check.
         */
        private val loginListeners = CopyOnWriteArrayList<LoginListener>()
        /**
         * Internal so VoipListenerDispatcher can iterate it. addGlobalVoipListener refuses a
         * listener already present, judged by equals.
         */
        internal val globalVoipListeners = CopyOnWriteArrayList<CallStateListener>()

        /** Hands each VoIP event to every registered call-state listener. */
        val globalVoipListener: CallStateListener = VoipListenerDispatcher()

        @JvmStatic
        fun addMessageListener(listener: MessageCallback) {
            // Adding a listener that is already registered changes nothing, so each listener is
            // called once per event however often it is added.
            if (!messageListeners.contains(listener)) messageListeners.add(listener)
        }

        @JvmStatic
        fun removeMessageListener(listener: MessageCallback) {
            messageListeners.remove(listener)
        }

        /** A message arrived (stored already). */
        @JvmStatic
        fun notifyTMessageReceived(message: BaseTMessage) {
            // Posted, so listeners always run on the main thread, after this method has returned.
            // The list is read when the post runs, so a listener removed in between is skipped.
            mainHandlerValue.post { messageListeners.forEach { it.onMessageReceived(message) } }
        }

        /** A message changed (sent, failed, read...). */
        @JvmStatic
        fun notifyTMessageChanged(message: BaseTMessage) {
            // Listeners receive the same object the caller holds. sendTMessage calls this and then
            // hands the message to a worker that may rewrite its content, so the posted run can
            // already see that change.
            mainHandlerValue.post { messageListeners.forEach { it.onMessageUpdated(message) } }
        }

        @JvmStatic
        fun addImUserRefreshListener(listener: ImUserListener) {
            if (!imUserListeners.contains(listener)) imUserListeners.add(listener)
        }

        @JvmStatic
        fun removeImUserRefreshListener(listener: ImUserListener) {
            imUserListeners.remove(listener)
        }

        @JvmStatic
        fun notifyImUserRefreshed(user: ImUser) {
            mainHandlerValue.post { imUserListeners.forEach { it.onUserChanged(user) } }
        }

        @JvmStatic
        fun notifyImUsersUpdated(users: List<ImUser>, unknownUserIds: Set<String> = emptySet()) {
            // Without @JvmOverloads the default only helps Kotlin callers; Java callers must pass
            // unknownUserIds explicitly.
            mainHandlerValue.post { imUserListeners.forEach { it.onUsersLoaded(users, unknownUserIds) } }
        }

        @JvmStatic
        fun addChatGroupRefreshListener(listener: GroupChatListener) {
            if (!groupChatListeners.contains(listener)) groupChatListeners.add(listener)
        }

        @JvmStatic
        fun removeChatGroupRefreshListener(listener: GroupChatListener) {
            groupChatListeners.remove(listener)
        }

        @JvmStatic
        fun notifyChatGroupChanged(group: GroupChat) {
            mainHandlerValue.post { groupChatListeners.forEach { it.onGroupChatChanged(group) } }
        }

        @JvmStatic
        fun notifyChatGroupsLoaded(groups: List<GroupChat>) {
            mainHandlerValue.post { groupChatListeners.forEach { it.onGroupChatsLoaded(groups) } }
        }

        @JvmStatic
        fun addMqttStateListener(listener: UnreadCountListener) {
            if (!mqttStateListeners.contains(listener)) mqttStateListeners.add(listener)
        }

        @JvmStatic
        fun addMqttConnectStateListener(listener: UnreadCountListener) = addMqttStateListener(listener)

        @JvmStatic
        fun removeMqttStateListener(listener: UnreadCountListener) {
            mqttStateListeners.remove(listener)
        }

        /** Records the link/login state and tells the listeners on the main thread. */
        @JvmStatic
        fun notifyMqttConnectStateChangedValue(state: Int) {
            lastConnectState = mqttConnectState
            mqttConnectState = state
            // The previous value is saved before the new one is written. Each post captures its
            // own state, so a fast series 1, 2, 3 reaches listeners as 1, 2, 3 in order, even when
            // mqttConnectState is already 3 when the first post runs.
            mainHandlerValue.post { mqttStateListeners.forEach { it.onMqttConnectStateChanged(state) } }
        }

        @JvmStatic
        fun notifyMqttConnectStateChanged(state: Int) = notifyMqttConnectStateChangedValue(state)

        @JvmStatic
        fun addFriendStateListener(listener: (FriendRelationshipStateData) -> Unit) {
            friendStateListeners.add(listener)
        }

        @Volatile
        private var friendStateFilter: ((FriendRelationshipStateData) -> Boolean)? = null

        /**
         * Keeps the changes the filter picks from the listeners (a screen handling them itself);
         * null lets every change through again.
         */
        @JvmStatic
        fun removeFriendStateListener(filter: ((FriendRelationshipStateData) -> Boolean)?) {
            friendStateFilter = filter
        }

        @JvmStatic
        fun notifyFriendStateChanged(state: FriendRelationshipStateData) {
            // The filter runs on the calling thread, before anything is posted. Only an explicit
            // true drops the change; a null filter or false lets it through to every friend-state
            // listener.
            if (friendStateFilter?.invoke(state) == true) return
            mainHandlerValue.post { friendStateListeners.forEach { it(state) } }
        }

        @JvmStatic
        fun addGreetingCardListener(listener: GreetingCardListener) {
            greetingCardListeners.add(listener)
        }

        /** A push passes each filter with its server time; a filter returning true consumes it. */
        @JvmStatic
        fun addPushListener(listener: (MqttCustomMessage, Date) -> Boolean) {
            pushListeners.add(listener)
        }

        @JvmStatic
        fun setMessageSendInterceptor(listener: LoginListener) {
            // Adds to loginListeners, the list notifyLoginConflict calls, without a duplicate
            // check.
            loginListeners.add(listener)
        }

        @JvmStatic
        fun addGlobalVoipListener(listener: CallStateListener) {
            if (!globalVoipListeners.contains(listener)) globalVoipListeners.add(listener)
        }

        /** Drops the given listener; null drops the call screen's one, as setGlobalVoipListener(null) does. */
        @JvmStatic
        fun removeGlobalVoipListener(listener: CallStateListener?) {
            if (listener == null) setGlobalVoipListener(null) else globalVoipListeners.remove(listener)
        }

        @Volatile
        private var screenVoipListener: CallStateListener? = null

        /** The call screen's listener; replaces the previous one, null removes it. */
        @JvmStatic
        fun setGlobalVoipListener(listener: CallStateListener?) {
            // The earlier screen listener is removed before the new one is stored. Because
            // addGlobalVoipListener refuses duplicates, a listener added both ways has one entry,
            // and a later setGlobalVoipListener(null) removes that entry even though it was also
            // added directly.
            screenVoipListener?.let { globalVoipListeners.remove(it) }
            screenVoipListener = listener
            listener?.let { addGlobalVoipListener(it) }
        }

        var clientListener: ClientListener? = null
            @JvmName("clientListenerValue") get

        @JvmStatic
        fun getClientListener(): ClientListener? = clientListener

        @JvmStatic
        fun setClientListenerValue(listener: ClientListener?) {
            clientListener = listener
        }

        // ------------------------------------------------------------------ the MQTT link

        /** The app transport's link (TimCoreService's stub or a binder's registered callback). */
        @Volatile
        var mqttClientValue: ITimCoreServiceCallback? = null
            /**
             * Renamed so the generated setter does not clash with setMqttClientValue.
             */
            @JvmName("mqttClientValueSet") set

        val mqttClientField: ITimCoreServiceCallback? get() = mqttClientValue

        @JvmStatic
        fun setMqttClientValue(client: ITimCoreServiceCallback?) {
            mqttClientValue = client
        }

        val isMqttConnected: Boolean
            /**
             * Renamed so the generated getter does not clash with isMqttConnected().
             */
            @JvmName("isMqttConnectedValue2") get() = isMqttConnected()

        @JvmStatic
        fun isMqttConnected(): Boolean {
            return try {
                // mqttEnabled is checked first, so a disabled link reports down without asking the
                // client. Any exception from the client is logged and counts as not connected.
                mqttEnabled && mqttClientValue?.isConnected == true
            } catch (e: Exception) {
                TimSdkLog.logger.error(msg = "isConnected()", throwable = e)
                false
            }
        }

        @JvmStatic
        fun isMqttConnectedValue(): Boolean = isMqttConnected()

        /**
         * Needs both the link and MqttLoginServer's login state. isMqttConnected alone can be true
         * before a login has been accepted.
         */
        @JvmStatic
        fun isConnected(): Boolean = isMqttConnected() && MqttLoginServer.isLogined()

        /** Requests waiting for their reply, by Msg_Id. */
        val pendingRequests: ConcurrentHashMap<String, RequestCallback<*>> = ConcurrentHashMap()

        /** Holds requests made while logged out and sends them after the next login. */
        var offlineMessageHandler: PendingRequestQueue? = PendingRequestQueue()

        /**
         * Fills in the envelope (id, sender, time, type, language, OAuth id), registers the
         * callback under the message id and hands the message to the link. A request made while
         * logged out goes to offlineMessageHandler; a link that is missing or refuses the message
         * reports -4 to the callback.
         */
        @JvmStatic
        fun <R> sendMqttMessage(message: MqttCustomMessage, callback: RequestCallback<R>?) {
            // Every envelope field is filled only when empty, so a caller can preset any of them.
            // forceMsgId lets the message id equal an id the caller already holds (the chat or
            // VoIP message id in sendSystemMessage and voipRequest), and that id then keys
            // pendingRequests.
            if (message.Msg_Id.isNullOrEmpty()) {
                message.Msg_Id = message.forceMsgId ?: UUID.randomUUID().toString()
            }
            // clientId wins over curUserId; with both empty, from is "".
            if (message.from.isNullOrEmpty()) message.from = if (clientId.isNotEmpty()) clientId else curUserId ?: ""
            if (message.to.isNullOrEmpty()) message.to = SdkConstants.serverTag
            // The type tag depends only on isWatch: a watch sends SdkConstants.dtiPrefix and any
            // other device sends utiPrefix.
            if (message.type.isNullOrEmpty()) message.type = if (isWatch) SdkConstants.dtiPrefix else SdkConstants.utiPrefix
            if (message.Language.isNullOrEmpty()) message.Language = languageValue
            if (message.time.isNullOrEmpty()) message.time = dateFormatterHolder.get()!!.format(Date().adjustToSystemTime())
            // Only while login data is held. Before the first login, or after clearLoginInfo,
            // messages go out without an Oauth_Id.
            loginDataValue?.let { if (message.Oauth_Id.isNullOrEmpty()) message.Oauth_Id = it.Oauth_Id }
            if (message.timeout <= 0) {
                // Precedence: a preset positive timeout, then requestTimeout for a command
                // registered with addMqttApi, then the callback's timeout, then 20000 with no
                // callback. Example: a registered command with requestTimeout 30000 gets 30000
                // even when callback.timeout is 10000.
                message.timeout = if (mqttApis.contains(message.cmd)) requestTimeout.toInt() else callback?.timeout ?: 20000
            }

            // Only IM_Login may go out before MqttLoginServer reports a login. If
            // offlineMessageHandler keeps the message, this method returns without registering the
            // callback or touching the link. If the queue is null or declines, the message
            // continues and is sent anyway.
            if (message.cmd != "IM_Login" && !MqttLoginServer.isLogined()) {
                if (offlineMessageHandler?.holdRequestIfUnlogged(message, callback) == true) return
            }

            // The callback is registered before the send is queued, so a reply can never arrive
            // for an id that is not yet in pendingRequests. A reused Msg_Id replaces the earlier
            // callback in the map. requestTime uses elapsedRealtime, which wall-clock changes do
            // not affect.
            if (callback != null) {
                callback.msgId = message.Msg_Id
                callback.cmd = message.cmd
                callback.timeout = message.timeout
                callback.requestTime = SystemClock.elapsedRealtime()
                pendingRequests[message.Msg_Id] = callback
                // Wakes CoreThreadLoop, which waits on lock, so it sees the new entry.
                synchronized(lock) { lock.notifyAll() }
            }

            // The client is captured once, on the caller's thread. A link registered after this
            // line is not used for this message, and a null client turns into a failure on the
            // send thread.
            val client = mqttClientValue
            // Handed to the link on one sender thread, in order: a reply's callback that sends
            // again runs under the link's receive lock, and a caller sending at that moment holds
            // the link, so sending on the caller's thread could deadlock the two.
            sendExecutor.execute {
                var sent = false
                try {
                    // Short-circuits: a null client or a disabled link gives false without calling
                    // sendMessage, and an exception from sendMessage also leaves sent false.
                    sent = client != null && mqttEnabled && client.sendMessage(message)
                } catch (e: Exception) {
                    TimSdkLog.logger.error(msg = "onSendMqttMessage()  $message", throwable = e)
                }
                if (!sent) {
                    // Only an unsent message is reported here. A sent one gets its result later
                    // through the reply or CoreThreadLoop's timeout.
                    callback?.onSendStateChanged(-4)
                }
            }
        }

        /**
         * One thread, so messages reach the link in the order sendMqttMessage queued them. It is
         * created with the companion and never shut down.
         */
        private val sendExecutor: ExecutorService = Executors.newSingleThreadExecutor()

        @JvmStatic
        fun <R> sendCustomMessage(message: MqttCustomMessage, callback: RequestCallback<R>?) = sendMqttMessage(message, callback)

        /** Builds a request with a JSON payload. */
        private fun <R> request(cmd: String, json: JsonObject, callback: RequestCallback<R>?) {
            val message = MqttCustomMessage()
            message.cmd = cmd
            // The payload is the JSON text. Every JSON command built in this file goes through
            // this helper, except sendSystemMessage, the login and the VoIP messages.
            message.setData(json.toString())
            sendMqttMessage(message, callback)
        }

        private fun json(vararg pairs: Pair<String, Any?>): JsonObject {
            val jsonObject = JsonObject()
            for ((k, v) in pairs) {
                // A null value is left out of the object rather than written as JSON null, so a
                // request made with no user carries no CurUserId at all. Numbers and booleans stay
                // typed, and collections become arrays through PushMessageHandler.gson. Anything
                // else, including an array, is written as its toString text, which is why
                // inviteFriendsToChatGroup passes ids.toList().
                when (v) {
                    null -> {}
                    is Number -> jsonObject.addProperty(k, v)
                    is Boolean -> jsonObject.addProperty(k, v)
                    is Collection<*> -> jsonObject.add(k, PushMessageHandler.gson.toJsonTree(v))
                    else -> jsonObject.addProperty(k, v.toString())
                }
            }
            return jsonObject
        }

        // ------------------------------------------------------------------ start and login

        private var serviceConnection: ServiceConnection? = null

        @JvmStatic
        fun configure() {
            // Creates a queue only when the field has been set to null. An existing queue, and any
            // requests it holds, are kept.
            if (offlineMessageHandler == null) offlineMessageHandler = PendingRequestQueue()
        }

        /**
         * Keeps the application context, restores the last login, binds TimCoreService and starts
         * the request watchdog (CoreThreadLoop).
         */
        @JvmStatic
        fun initialize(context: Context) {
            if (isInitialized) return
            appContext = context.applicationContext ?: context
            // The same "TimSdk_Settings" file that login2, clearLoginInfo and the template query
            // use.
            val sp = appContext!!.getSharedPreferences("TimSdk_Settings", Context.MODE_PRIVATE)
            // Saved values fill only fields still empty, so anything set in code before initialize
            // wins. clientId then follows curUserId, which may just have been restored.
            if (curUserId.isNullOrEmpty()) curUserId = sp.getString("CurUserId", null)
            if (deviceImei.isNullOrEmpty()) deviceImei = sp.getString("DeviceImei", "")
            if (fcmTokenValue.isEmpty()) fcmTokenValue = sp.getString("FcmToken", "") ?: ""
            if (clientId.isEmpty()) clientId = curUserId ?: ""
            sp.getString("LoginData", null)?.let {
                try {
                    // Corrupt JSON is logged and skipped, leaving loginDataValue as it was before
                    // initialize.
                    loginDataValue = PushMessageHandler.gson.fromJson(it, LoginData::class.java)
                } catch (e: Exception) {
                    TimSdkLog.error(msg = "LoginData restore", exception = e)
                }
            }
            // isInitialized is set before the thread starts. The thread is marked as a daemon and
            // named, so it can be found in thread dumps.
            isInitialized = true
            val coreThread = Thread(CoreThreadLoop, "TimSdkCoreThread")
            coreThread.isDaemon = true
            coreThread.start()
            // Opens the database only when a user id was set or restored. Otherwise login2 opens
            // it on the first login.
            curUserId?.takeIf { it.isNotEmpty() }?.let { IMDatabaseHelper.initDatabase(it) }
            bindCoreService(appContext!!)
        }

        @JvmStatic
        fun init(context: Context) = initialize(context)

        private fun bindCoreService(context: Context) {
            // Only one binding is kept. A bind that returns false or throws leaves
            // serviceConnection null, and nothing here retries it, because initialize runs only
            // once.
            if (serviceConnection != null) return
            val connection = object : ServiceConnection {
                // The connection only logs. The IBinder is not kept here; the link reaches the SDK
                // through mqttClientValue.
                override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                    TimSdkLog.info(msg = "TimCoreService connected")
                }

                override fun onServiceDisconnected(name: ComponentName?) {
                    TimSdkLog.info(msg = "TimCoreService disconnected")
                }
            }
            try {
                // BIND_AUTO_CREATE starts the service if it is not running and keeps it alive
                // while the binding lasts.
                if (context.bindService(Intent(context, TimCoreService::class.java), connection, Context.BIND_AUTO_CREATE)) {
                    serviceConnection = connection
                }
            } catch (e: Exception) {
                TimSdkLog.error(msg = "bindService TimCoreService", exception = e)
            }
        }

        /** Stores who is logging in on which device, then logs in. */
        @JvmStatic
        fun setUserInfo(userId: String, deviceId: String, pushToken: String) {
            // Identical to login: no callback, and the current utcOffsetMinuteValue.
            login2<LoginData?>(userId, deviceId, pushToken, utcOffsetMinuteValue, null)
        }

        @JvmStatic
        fun login(userId: String, deviceId: String, pushToken: String) {
            login2<LoginData?>(userId, deviceId, pushToken, utcOffsetMinuteValue, null)
        }

        /**
         * Switches to the user (opening the user's database) and sends IM_Login through
         * MqttLoginServer. The callback hears 10000 with the login data once IM_Login_Rev
         * accepts the login.
         */
        @JvmStatic
        fun <T : LoginData?> login2(account: String?, deviceId: String?, pushToken: String, utcOffsetMinute: Int, callback: RequestCallback<T>?) {
            // An app user's IM id is U_<login name> (the form getUserId gives); callers pass either.
            val userId = if (account.isNullOrEmpty() || isWatch || account.startsWith("U_")) account else "U_$account"
            // Examples: "alice" becomes "U_alice", "U_alice" stays as it is, and on a watch the
            // account is used unchanged. A null or empty account fails with Result_Params_Error
            // before any state changes.
            if (userId.isNullOrEmpty()) {
                callback?.onResult(ResponseCode.Result_Params_Error, null)
                return
            }
            // userChanged must be computed before curUserId is overwritten. clientId always
            // becomes the user id, replacing any other client id.
            val userChanged = curUserId != userId
            curUserId = userId
            clientId = userId
            // An empty deviceId keeps the stored device id.
            if (!deviceId.isNullOrEmpty()) deviceImei = deviceId
            fcmTokenValue = pushToken
            utcOffsetMinuteValue = utcOffsetMinute
            // Saved asynchronously with apply. Reading deviceImei here may return the provider's
            // label, which then gets persisted as "DeviceImei".
            appContext?.getSharedPreferences("TimSdk_Settings", Context.MODE_PRIVATE)?.edit()
                ?.putString("CurUserId", userId)?.putString("DeviceImei", deviceImei)?.putString("FcmToken", pushToken)?.apply()
            // The store is reopened when the user differs or no database is open, so logging the
            // same user in again after logout closed it still gets a database.
            if (userChanged || IMDatabaseHelper.getDatabase() == null) {
                IMDatabaseHelper.initDatabase(userId)
            }
            val loginJson = json(
                "CurUserId" to userId,
                "Platform" to "Android",
                "DeviceId" to (deviceImei ?: ""),
                "FcmToken" to pushToken,
                "UtcOffsetMinute" to utcOffsetMinute,
                "AppName" to SdkConstants.appName
            )
            // The payload is built here, but MqttLoginServer does the sending.
            MqttLoginServer.login(userId, clientId, deviceImei ?: "", pushToken, loginJson.toString())
            if (callback == null) return
            // The IM_Login_Rev reply reaches the callback through pendingRequests, like any reply.
            val loginMsgId = MqttLoginServer.getLoginMessageId()
            // Three outcomes, judged right after MqttLoginServer.login returns. Still logging in
            // with an id: the callback is registered under that id and keeps its own timeout.
            // Already logged in: Result_OK at once with the current loginDataValue. Otherwise: -4
            // at once.
            if (MqttLoginServer.isLoggingIn() && !loginMsgId.isNullOrEmpty()) {
                callback.msgId = loginMsgId
                callback.cmd = "IM_Login"
                callback.requestTime = SystemClock.elapsedRealtime()
                pendingRequests[loginMsgId] = callback
                synchronized(lock) { lock.notifyAll() }
            } else if (MqttLoginServer.isLogined()) {
                // An unchecked cast; T is erased at runtime, so the current loginDataValue, or
                // null, is passed as is.
                @Suppress("UNCHECKED_CAST")
                callback.onResult(ResponseCode.Result_OK, loginDataValue as T)
            } else {
                callback.onResult(-4, null)
            }
        }

        /** Forgets the stored login so the next login starts fresh. */
        @JvmStatic
        fun clearLoginInfo() {
            loginDataValue = null
            // Memory first, then the saved copy. CurUserId and FcmToken stay saved, so the next
            // initialize restores the user but no login data.
            appContext?.getSharedPreferences("TimSdk_Settings", Context.MODE_PRIVATE)?.edit()?.remove("LoginData")?.apply()
        }

        @JvmStatic
        fun clearLastLoginInfo() {
            clearLoginInfo()
            // Removes LoginData, CurUserId and FcmToken; DeviceImei stays saved.
            appContext?.getSharedPreferences("TimSdk_Settings", Context.MODE_PRIVATE)?.edit()
                ?.remove("CurUserId")?.remove("FcmToken")?.apply()
        }

        /** Sends IM_Logout; LogoutCallback resets the SDK whatever the answer. */
        @JvmStatic
        fun logout(callback: RequestCallback<Any?>?) {
            // A no-op callback stands in when none is given, so the LogoutCallback handler is
            // attached either way.
            val cb = callback ?: object : RequestCallback<Any?>() {}
            cb.addResultHandler(LogoutCallback())
            cb.isQuickHandlerResultIfMqttDataSent = true
            val userId = curUserId
            // With no user or no link, the result is delivered at once as Result_OK instead of
            // asking the server.
            if (userId.isNullOrEmpty() || !isMqttConnected()) {
                cb.onResult(ResponseCode.Result_OK, null)
            } else {
                request("IM_Logout", json("CurUserId" to userId), cb)
            }
            // Local state is cleared right after the request is handed on, not after the reply.
            // When logout returns, no user is set and the database is closed, whatever the server
            // later answers.
            clearLastLoginInfo()
            curUserId = null
            IMDatabaseHelper.closeDatabase()
        }

        /** Logs out; with deleteData the user's chat store goes too. onDone runs on a worker thread (it may use Room). */
        @JvmStatic
        fun logoutAndClear(deleteData: Boolean, deleteFiles: Boolean, notify: Boolean, onDone: () -> Unit) {
            // Captured before logout clears curUserId, because the deletion below needs the id.
            val userId = curUserId
            logout(object : RequestCallback<Any?>() {
                override fun onResultOnUiThread(errorCode: Int, o: Any?) {
                    // onDone is moved to a worker, so it does not run on the thread that delivers
                    // the result.
                    executeTask(true, onDone)
                }
            })
            // Runs right after logout has started, without waiting for the result. logout has
            // already closed the database by this point. Every file from databaseList whose name
            // starts with the user's database name is deleted.
            if (deleteData && !userId.isNullOrEmpty()) {
                appContext?.let { ctx ->
                    val names = ctx.databaseList().filter { it.startsWith(IMDatabaseHelper.databaseName(userId)) }
                    names.forEach { ctx.deleteDatabase(it) }
                }
            }
        }

        // ------------------------------------------------------------------ messages

        /** Sends a message of the given type with text content to a friend or group session. */
        @JvmStatic
        fun sendMessage(to: String, type: TMessageType, content: String, callback: RequestCallback<Any>) {
            val session = TSessionManager.getSession(to)
            // The session decides the class: a GroupChat session gets a TGroupChatMessage, and
            // anything else, including an id with no session, gets a TChatMessage. The sender is
            // "" when nobody is logged in.
            val message = if (session is GroupChat) TGroupChatMessage(UUID.randomUUID().toString(), curUserId ?: "", to, type, Date().adjustToSystemTime(), content)
            else TChatMessage(UUID.randomUUID().toString(), curUserId ?: "", to, type, Date().adjustToSystemTime(), content)
            sendTMessage(message, null, false, callback)
        }

        /**
         * Stores the message as sending, then sends it; SendMessageCallback stores the outcome and
         * moves a media file into the session's folder.
         */
        @JvmStatic
        fun sendTMessage(message: TChatMessage, filePath: String?, deleteSource: Boolean, callback: RequestCallback<Any>) {
            // The message is marked as sending, stored and announced before any upload or network
            // work, so listeners see it at once even if the upload or send fails later.
            message.state = BaseTMessage.MSG_SENDING
            if (message.createTime == null) message.createTime = Date().adjustToSystemTime()
            callback.addResultHandler(SendMessageCallback(message, callback, filePath, deleteSource))
            IMDaoHelper.saveData(message, false)
            notifyTMessageChanged(message)
            @Suppress("UNCHECKED_CAST")
            val sendTask = TMessageSendTask(callback as RequestCallback<Any?>, message)
            executeTask(true) {
                // A picture or voice file goes to the upload service first; the message carries its
                // file id ("id" or "id,duration"), which SendMessageCallback names the stored copy by.
                if (!filePath.isNullOrEmpty() && message.getFileId().isEmpty()) {
                    val fileId = uploadFile(filePath, emptyMap())
                    // A failed upload ends with Result_Send_Fail through onResult, and nothing is
                    // sent.
                    if (fileId.isEmpty()) {
                        callback.onResult(ResponseCode.Result_Send_Fail, null)
                        return@executeTask
                    }
                    // Example: a voice message with content "7" and file id "f1" becomes "f1,7";
                    // every type other than Voice and Video gets just "f1".
                    message.content = when (message.type) {
                        TMessageType.Voice, TMessageType.Video -> "$fileId,${message.content}"
                        else -> fileId
                    }
                }
                sendTask()
            }
        }

        /** Sends the recorded voice message the callback carries. */
        @JvmStatic
        fun sendVoiceMessage(async: Boolean, callback: () -> Unit) = executeTask(async, callback)

        /** Sends a system message (backups, sync) under the given message type. */
        @JvmStatic
        fun sendSystemMessage(message: TChatMessage, msgType: String, callback: RequestCallback<*>?) {
            val customMessage = MqttCustomMessage()
            customMessage.cmd = "Send_System_Message"
            // The server request reuses the chat message's id, so its reply matches the stored
            // message's id.
            customMessage.forceMsgId = message.msgId
            customMessage.setRawData("{\\\"msgContext\\\":" + message.toStringWithCustomType(msgType) + "}")
            sendMqttMessage(customMessage, callback)
        }

        /** Sends a greeting card as a chat message to a friend. */
        @JvmStatic
        fun sendGreetingCard(from: String, to: String, card: GreetingCard, callback: RequestCallback<Any>) {
            // An empty from falls back to the current user. The card then gets the message's id,
            // its receiver and the creation time in milliseconds, or 0 when the message has no
            // createTime.
            val message = TChatMessage(UUID.randomUUID().toString(), from.ifEmpty { curUserId ?: "" }, to, TMessageType.GreetingCard, Date().adjustToSystemTime())
            card.MsgId = message.msgId
            card.toUserId = to
            card.CreateTime = message.createTime?.time ?: 0L
            @Suppress("UNCHECKED_CAST")
            val cb = callback as RequestCallback<Any?>
            cb.addResultHandler(GreetingCardSendCallback(card, message))
            // Runs on a worker. Unlike sendTMessage, nothing is stored or announced here before
            // sending.
            executeTask(true, GreetingCardSendTask(message, card, cb))
        }

        /** Sends a copy of the message to another session; returns the copy. */
        @JvmStatic
        fun forwardTMessage(message: TChatMessage, sessionId: String, isGroup: Boolean, filePath: String?): TChatMessage? {
            // Returns null when nobody is logged in, and nothing is sent.
            val userId = curUserId ?: return null
            val copy = if (isGroup) TGroupChatMessage(UUID.randomUUID().toString(), userId, sessionId, message.type, Date().adjustToSystemTime(), message.content)
            else TChatMessage(UUID.randomUUID().toString(), userId, sessionId, message.type, Date().adjustToSystemTime(), message.content)
            // The content is copied as is. If it already yields a file id, sendTMessage skips the
            // upload. The result goes to a no-op callback, and the copy is returned before sending
            // finishes.
            copy.isForward = true
            copy.localFilePath = filePath ?: ""
            sendTMessage(copy, filePath, false, object : RequestCallback<Any>() {})
            return copy
        }

        /** Deletes the session's messages (and its table with deleteTable). */
        @JvmStatic
        fun clearSessionAllMessages(sessionId: String, isGroup: Boolean, deleteTable: Boolean, clearUnread: Boolean, runOnUiThread: Boolean, callback: (Boolean?) -> Unit) {
            // Unread state is cleared first, independently of the callback. deleteTable then
            // chooses between dropping the session's table and clearing its rows.
            if (clearUnread) IMDaoHelper.clearSessionUnReadState(sessionId, false, false, null)
            if (deleteTable) IMDaoHelper.deleteAllMessageWithTable(sessionId, runOnUiThread, false, callback)
            else IMDaoHelper.clearAllMessages(sessionId, runOnUiThread, false, callback)
        }

        /** Clears the session's messages; the callback then gets the session's unread count (0). */
        @JvmStatic
        fun clearChatHistory(sessionId: String, isGroup: Boolean, deleteTable: Boolean, clearUnread: Boolean, runOnUiThread: Boolean, callback: (Long) -> Unit) =
            clearSessionAllMessages(sessionId, isGroup, deleteTable, clearUnread, runOnUiThread) { callback(0L) }

        // ------------------------------------------------------------------ users and friends

        /** The cached or stored user; with refresh the server is asked too. */
        @JvmStatic
        fun getImUser(userId: String, refresh: Boolean): ImUser? {
            // A cache hit without refresh returns at once. On a miss, the DAO loads with async
            // false into ref through ContactInfoResultHandler; ref holds the user on return only
            // if that load completed inline.
            val cached = imUserCache.get(userId)
            if (cached != null && !refresh) return cached
            val ref = Ref.ObjectRef<ImUser?>()
            ref.element = cached
            if (cached == null) IMDaoHelper.loadIMUserInfo(userId, false, ContactInfoResultHandler(ref, this))
            // The server is asked, but its answer does not change this call's result. Example: a
            // cached user with refresh true returns the cached value at once and queries the
            // server.
            if (refresh) findFriend(userId, object : RequestCallback<ImUser?>() {})
            return ref.element
        }

        /** Asks the server for a user's info (IM_Get_User_Info). */
        @JvmStatic
        fun <T : ImUser?> findFriend(userId: String, callback: RequestCallback<T>) {
            @Suppress("UNCHECKED_CAST")
            request("IM_Get_User_Info", json("CurUserId" to curUserId, "UserId" to userId), ContactInfoCallback(callback as RequestCallback<ImUser?>))
        }

        /** The friend groups of the current user, stored as sessions by FriendListCallback. */
        @JvmStatic
        fun getFriendGroups(callback: RequestCallback<List<FriendGroup>>) {
            val groups = Ref.ObjectRef<List<FriendGroup>>()
            // The Ref is shared by FriendGroupListCallback and FriendListCallback. It starts as an
            // empty list, so a handler that reads it without a reply sees no groups.
            groups.element = emptyList()
            callback.addResultHandler(FriendListCallback(groups, ArrayList()))
            request("IM_Get_Friend_List", json("CurUserId" to curUserId, "WithReverse" to false), FriendGroupListCallback(false, callback, groups))
        }

        /** The friends of another user (a watch "D_<serial>"), all its friend groups' lists in one. */
        @JvmStatic
        fun queryFriends(userId: String, callback: RequestCallback<List<Friend>>) {
            val groups = Ref.ObjectRef<List<FriendGroup>>()
            groups.element = emptyList()
            val friendsOfGroups = object : RequestCallback<List<FriendGroup>>() {
                override fun onResult(errorCode: Int, o: List<FriendGroup>?) {
                    // Groups with a null FriendList contribute nothing, and a null result stays
                    // null. Example: groups holding 2 and 3 friends give one list of 5 in group
                    // order, duplicates kept.
                    callback.onResult(errorCode, o?.flatMap { it.FriendList ?: emptyList() })
                }
            }
            request("IM_Get_Friend_List", json("CurUserId" to userId, "WithReverse" to true), FriendGroupListCallback(true, friendsOfGroups, groups))
        }

        @JvmStatic
        fun <T : List<Friend>?> getChildFriends(friendId: String, callback: RequestCallback<T>) {
            @Suppress("UNCHECKED_CAST")
            request("IM_Get_Child_Friend_List", json("CurUserId" to curUserId, "Friend_Id" to friendId), ChildFriendListCallback(friendId, callback as RequestCallback<List<Friend>?>))
        }

        private fun friendRequest(cmd: String, isInviter: Boolean, childUserId: String, friendUserId: String, callback: RequestCallback<Any>) {
            // All seven bind commands share this payload. delete, black and cancel-black always
            // send IsInviter false.
            request(cmd, json("CurUserId" to curUserId, "IsInviter" to isInviter, "Child_Id" to childUserId, "Friend_Id" to friendUserId), callback)
        }

        @JvmStatic
        fun agreeFriendBind(isInviter: Boolean, childUserId: String, friendUserId: String, callback: RequestCallback<Any>) =
            friendRequest("User_Friend_Agree", isInviter, childUserId, friendUserId, callback)

        @JvmStatic
        fun rejectFriendBind(isInviter: Boolean, childUserId: String, friendUserId: String, callback: RequestCallback<Any>) =
            friendRequest("User_Friend_Reject", isInviter, childUserId, friendUserId, callback)

        @JvmStatic
        fun shieldFriendBind(isInviter: Boolean, childUserId: String, friendUserId: String, callback: RequestCallback<Any>) =
            friendRequest("User_Friend_Shield", isInviter, childUserId, friendUserId, callback)

        @JvmStatic
        fun cancelShieldFriend(isInviter: Boolean, childUserId: String, friendUserId: String, callback: RequestCallback<Any>) =
            friendRequest("User_Friend_Cancel_Shield", isInviter, childUserId, friendUserId, callback)

        @JvmStatic
        fun deleteFriendBind(childUserId: String, friendUserId: String, callback: RequestCallback<Any>) =
            friendRequest("User_Friend_Delete", false, childUserId, friendUserId, callback)

        @JvmStatic
        fun blackFriendBind(childUserId: String, friendUserId: String, callback: RequestCallback<Any>) =
            friendRequest("User_Friend_Black", false, childUserId, friendUserId, callback)

        @JvmStatic
        fun cancelBlackBind(childUserId: String, friendUserId: String, callback: RequestCallback<Any>) =
            friendRequest("User_Friend_Cancel_Black", false, childUserId, friendUserId, callback)

        private fun applyRequest(cmd: String, isInviter: Boolean, childUserId: String, friendUserId: String, callback: TimSdk.ResultCallback) {
            friendRequest(cmd, isInviter, childUserId, friendUserId, object : RequestCallback<Any>() {
                override fun onResultOnUiThread(errorCode: Int, o: Any?) {
                    // Result_OK maps to true and every other code to false.
                    callback.onResult(errorCode == ResponseCode.Result_OK)
                }
            })
        }

        @JvmStatic
        fun acceptFriendApply(isInviter: Boolean, childUserId: String, friendUserId: String, callback: TimSdk.ResultCallback) =
            applyRequest("User_Friend_Agree", isInviter, childUserId, friendUserId, callback)

        @JvmStatic
        fun rejectFriendApply(isInviter: Boolean, childUserId: String, friendUserId: String, callback: TimSdk.ResultCallback) =
            applyRequest("User_Friend_Reject", isInviter, childUserId, friendUserId, callback)

        // ------------------------------------------------------------------ groups

        @JvmStatic
        fun getChatGroupList(callback: RequestCallback<List<GroupChat>>) {
            // The caller's callback gets ChatGroupListCallback as a result handler.
            // GroupListCallback wraps it and receives the reply first.
            callback.addResultHandler(ChatGroupListCallback())
            request("IM_Get_Group_List", json("CurUserId" to curUserId), GroupListCallback(callback))
        }

        @JvmStatic
        fun <T : GroupChat?> getChatGroupInfo(groupId: String, callback: RequestCallback<T>) {
            @Suppress("UNCHECKED_CAST")
            (callback as RequestCallback<GroupChat>).addResultHandler(GroupInfoCallback(groupId))
            request("IM_Get_Group_Info", json("CurUserId" to curUserId, "Group_Id" to groupId), callback)
        }

        @JvmStatic
        fun createChatGroup(groupName: String, memberIds: List<String>, callback: RequestCallback<Any>) {
            callback.addResultHandler(CreateGroupCallback(callback, groupName, memberIds))
            // memberIds goes out as a JSON array through json()'s Collection branch.
            request("IM_Create_Group", json("CurUserId" to curUserId, "GroupName" to groupName, "Member" to memberIds), callback)
        }

        @JvmStatic
        fun inviteFriendsToChatGroup(group: GroupChat, friends: List<Friend>, callback: RequestCallback<Any>) {
            // The ids array is turned into a list for the payload, so it is written as a JSON
            // array.
            val ids = friends.map { it.fr_Friend_id }.toTypedArray()
            callback.addResultHandler(InviteFriendsCallback(group, friends, ids))
            request("IM_Group_Add_Member", json("CurUserId" to curUserId, "Group_Id" to group._id, "Member" to ids.toList()), callback)
        }

        @JvmStatic
        fun removeChatGroupMember(group: GroupChat, userId: String, callback: RequestCallback<Any?>) {
            @Suppress("UNCHECKED_CAST")
            (callback as RequestCallback<Any>).addResultHandler(RemoveGroupMemberCallback(group, userId))
            request("IM_Group_Delete_Member", json("CurUserId" to curUserId, "Group_Id" to group._id, "Member_Id" to userId), callback)
        }

        @JvmStatic
        fun updateChatGroup(group: GroupChat, newName: String, isDissolve: Boolean, callback: RequestCallback<Any?>) {
            callback.addResultHandler(GroupRenameCallback(group, newName))
            // The payload carries only the group id and the new name.
            request("IM_Update_Group", json("CurUserId" to curUserId, "Group_Id" to group._id, "GroupName" to newName), callback)
        }

        @JvmStatic
        fun leaveChatGroup(group: GroupChat, callback: RequestCallback<Any?>) {
            @Suppress("UNCHECKED_CAST")
            (callback as RequestCallback<Any>).addResultHandler(ClearGroupUnreadCallback(group))
            request("IM_Group_Quit", json("CurUserId" to curUserId, "Group_Id" to group._id), callback)
        }

        @JvmStatic
        fun dissolveChatGroup(group: GroupChat, callback: RequestCallback<Any?>) {
            @Suppress("UNCHECKED_CAST")
            (callback as RequestCallback<Any>).addResultHandler(ClearGroupUnreadAfterSyncCallback(group))
            request("IM_Group_Dissolve", json("CurUserId" to curUserId, "Group_Id" to group._id), callback)
        }

        // ------------------------------------------------------------------ favourites, emoji, cards

        @JvmStatic
        fun getIMFavoriteList(userId: String, pageNo: Int, pageSize: Int, callback: RequestCallback<IMFavoritePage>) {
            // The handler gets the page number, page size and user, so the page it receives can be
            // stored against them.
            callback.addResultHandler(FavoriteDataListCallback(pageNo, pageSize, userId))
            request("IM_Get_Favorite_List", json("CurUserId" to curUserId, "UserId" to userId, "PageIndex" to pageNo, "PageSize" to pageSize), callback)
        }

        @JvmStatic
        fun deleteIMFavorite(userId: String, id: String, callback: RequestCallback<Any>) {
            request("IM_Delete_Favorite", json("CurUserId" to curUserId, "UserId" to userId, "Id" to id), object : RequestCallback<Any>() {
                override fun onResult(errorCode: Int, o: Any?) {
                    // The local favourite is deleted only after Result_OK. The caller receives the
                    // server's code either way.
                    if (errorCode == ResponseCode.Result_OK) IMDaoHelper.deleteIMFavoriteData(id, false, null)
                    callback.onResult(errorCode, o)
                }
            })
        }

        @JvmStatic
        fun getEmojiThemes(language: String, callback: RequestCallback<List<EmojiTheme>>) {
            @Suppress("UNCHECKED_CAST")
            (callback as RequestCallback<List<EmojiTheme>?>).addResultHandler(EmojiThemeResultHandler())
            // The language comes from the caller here, unlike fetchGreetingCardTemplates, which
            // always sends languageValue.
            request("IM_Get_Emoji_Theme", json("Language" to language), callback)
        }

        @JvmStatic
        fun fetchGreetingCardTemplates(callback: RequestCallback<List<GreetingCardTemplate>>) {
            @Suppress("UNCHECKED_CAST")
            (callback as RequestCallback<List<GreetingCardTemplate>?>).addResultHandler(GreetingCardTemplateSaveCallback(callback))
            request("IM_Get_GreetingCard_Template", json("Language" to languageValue), callback)
        }

        /** Parses templates from JSON (the bundled defaults) and keeps them. */
        @JvmStatic
        fun getGreetingCardTemplates(json: String): List<GreetingCardTemplate>? {
            // Malformed JSON makes Gson throw, and nothing here catches it.
            val list: List<GreetingCardTemplate>? = PushMessageHandler.gson.fromJson(json,
                TypeToken.getParameterized(ArrayList::class.java, GreetingCardTemplate::class.java).type)
            // The parsed list, together with the parsed JSON tree, goes through the same save
            // handler a server reply uses, as if it were a Result_OK reply.
            GreetingCardTemplateSaveCallback(object : RequestCallback<List<GreetingCardTemplate>>() {}.apply {
                jsonData = com.google.gson.JsonParser.parseString(json)
            }).handle(ResponseCode.Result_OK, list)
            return list
        }

        /** The kept templates, loading the saved ones first. */
        @JvmStatic
        fun queryGreetingCardTemplates(): List<GreetingCardTemplate>? {
            // Loads only while nothing is held. A parse failure is logged and leaves the field
            // null, so the next call tries again. With no appContext the result stays null.
            if (greetingCardTemplates == null) {
                appContext?.getSharedPreferences("TimSdk_Settings", Context.MODE_PRIVATE)?.getString("GreetingCardTemplateList", null)?.let {
                    try {
                        greetingCardTemplates = PushMessageHandler.gson.fromJson(it,
                            TypeToken.getParameterized(ArrayList::class.java, GreetingCardTemplate::class.java).type)
                    } catch (e: Exception) {
                        TimSdkLog.error(msg = "GreetingCardTemplates", exception = e)
                    }
                }
            }
            return greetingCardTemplates
        }

        /** The template holding the theme [themeId], with its currentThemeIndex on that theme. */
        @JvmStatic
        fun getGreetingCardTemplate(themeId: String): GreetingCardTemplate? =
            queryGreetingCardTemplates()?.firstOrNull { tpl ->
                val index = tpl.items?.indexOfFirst { it._id == themeId } ?: -1
                // The match also sets currentThemeIndex on the shared cached template. Example:
                // items with ids "a", "b", "c" and themeId "b" give index 1. The first template
                // that contains the theme wins, and templates with null items are skipped.
                if (index >= 0) tpl.currentThemeIndex = index
                index >= 0
            }

        @JvmStatic
        fun findGreetingCardTemplateByTheme(themeId: String): GreetingCardTemplate? = getGreetingCardTemplate(themeId)

        @JvmStatic
        fun findGreetingCardTemplateByName(name: String): GreetingCardTemplate? =
            queryGreetingCardTemplates()?.firstOrNull { it.name == name }

        // ------------------------------------------------------------------ VoIP

        private fun voipRequest(cmd: VoipCmd, callId: String, callType: Int, reason: String, callback: RequestCallback<Any?>) {
            // The VoIP message's msgId becomes the request's forced id, so the reply is keyed to
            // that id. A reason is written to text_msg only when it is non-empty, and the command
            // name is the enum's name.
            val voip = PushMessageHandler.createVoipMessage(curUserId ?: "", callId, callType, cmd)
            if (reason.isNotEmpty()) voip.text_msg = reason
            val message = MqttCustomMessage()
            message.cmd = cmd.name
            message.forceMsgId = voip.msgId
            message.setData(PushMessageHandler.gson.toJson(voip))
            sendMqttMessage(message, callback)
        }

        /** Starts a call; the peer hears Voip_Call. */
        @JvmStatic
        fun callVoip(callId: String, callType: Int) {
            // The result is ignored.
            voipRequest(VoipCmd.Voip_Call, callId, callType, "", object : RequestCallback<Any?>() {})
        }

        @JvmStatic
        fun agreeVoipCall(callId: String, callType: Int) {
            voipRequest(VoipCmd.Voip_Call_Agree, callId, callType, "", object : RequestCallback<Any?>() {
                override fun onResult(errorCode: Int, o: Any?) {
                    super.onResult(errorCode, o)
                    // Only an accepted agreement is reported through VoipService.sendVoipState.
                    if (errorCode == ResponseCode.Result_OK) VoipService.sendVoipState(callId, false, callType, true, msgId = VoipService.currentCallMsgId)
                    // Listeners hear every outcome. callType goes in the state position, errorCode
                    // in the reason position, and isCaller is true.
                    globalVoipListener.onCallStateChanged(callId, true, callType, VoipCmd.Voip_Call_Agree, errorCode)
                }
            })
        }

        @JvmStatic
        @JvmOverloads
        fun rejectVoipCall(callId: String, callType: Int, logDebugStr: String = "") {
            // A non-empty logDebugStr becomes the VoIP message's text_msg.
            voipRequest(VoipCmd.Voip_Call_Reject, callId, callType, logDebugStr, VoipCallRejectCallback(callId, callType))
        }

        @JvmStatic
        @JvmOverloads
        fun cancelVoipCall(callId: String, callType: Int, logDebugStr: String = "") {
            voipRequest(VoipCmd.Voip_Call_Cancel, callId, callType, logDebugStr, object : RequestCallback<Any?>() {
                override fun onResult(errorCode: Int, o: Any?) {
                    super.onResult(errorCode, o)
                    // As with agree, every outcome reaches the listeners, here with isCaller
                    // false.
                    globalVoipListener.onCallStateChanged(callId, false, callType, VoipCmd.Voip_Call_Cancel, errorCode)
                }
            })
        }

        @JvmStatic
        fun endVoipCall(callId: String, isCaller: Boolean, callType: Int) {
            // The cast only adapts the generic type; the result is handled by VoipCallEndCallback.
            @Suppress("UNCHECKED_CAST")
            voipRequest(VoipCmd.Voip_Call_End, callId, callType, "", VoipCallEndCallback(callId, isCaller, callType) as RequestCallback<Any?>)
        }
    }
}
