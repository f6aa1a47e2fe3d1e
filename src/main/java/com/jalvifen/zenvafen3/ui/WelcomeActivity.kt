/*
 * Serves as the launch screen and as the target of notification taps. It does one of four things:
 * relays a trampoline broadcast, turns an FCM IM or VoIP push carried in the intent extras into a
 * chat, system-message or call screen, reopens an expired call, or shows the splash and routes to
 * the guide, main or login screen. loadViewAndDataAfterOnCreate sorts the intent into the message
 * flags and may store one PendingTask. runPendingTask dispatches that task at once unless
 * AppResourceLoadService is busy, in which case the task is kept until the load callback calls
 * postPendingTask. afterOnCreateShared builds the splash views, cleans files after an upgrade,
 * picks a start ad and stores afterLoadAction. Work attempted while the app is in the background
 * sets pendingResume so that onResume can post afterLoadAction again.
 */
package com.jalvifen.zenvafen3.ui

import android.animation.ValueAnimator
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.ViewCompat
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.google.firebase.messaging.FirebaseMessaging
import com.google.gson.JsonParser
import com.zenvafen.timsdk.MqttCustomMessage
import com.zenvafen.timsdk.PushMessageHandler
import com.zenvafen.timsdk.SdkConstants
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.TimState
import com.zenvafen.timsdk.VoipCall
import com.zenvafen.timsdk.VoipService
import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.GreetingCard
import com.zenvafen.timsdk.entity.TMessageType
import com.zenvafen.timsdk.entity.VoipCmd
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.ads.AdsPlan
import com.jalvifen.zenvafen3.ads.AppAdsManager
import com.jalvifen.zenvafen3.ads.AppStartAdsContainer
import com.jalvifen.zenvafen3.broadcast.IMReceiveMsgBroadcast
import com.jalvifen.zenvafen3.business.NotificationHelper
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.iot.AutoLoginTimTask
import com.jalvifen.zenvafen3.obb.AppResourceLoadService
import com.jalvifen.zenvafen3.utils.AlphaAnimations
import com.jalvifen.zenvafen3.utils.ActivityStackUtils
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.sendBroadcastSafely
import com.jalvifen.zenvafen3.utils.setBigImage
import com.jalvifen.zenvafen3.utils.setLeftMarginCompat
import com.jalvifen.zenvafen3.utils.setTypefaceFromPath
import java.io.File

class WelcomeActivity : BaseActivity() {


    companion object{

        /**
         * Read fresh from AppResourceLoadService on every access, so each check sees the current
         * load state rather than a value cached at creation.
         */
        val isResourceBusy: Boolean
            get() = AppResourceLoadService.isBusy()
    }

    /**
     * Set when the intent extra "type" is "TIM". While it stays true and no greeting card or
     * unhandled header is involved, the splash routing in afterOnCreateShared is skipped.
     */
    private var isTimMessage = false
    /**
     * True only for TIM pushes whose intent action is the VOIP action; these build a call message
     * instead of a chat target.
     */
    private var isVoipMessage = false
    /**
     * Set for "Message_System" pushes, which open SystemMsgListActivity instead of a chat.
     */
    private var isSystemMessage = false
    /**
     * True when the push names a group or user conversation; greeting cards clear it again so that
     * no chat screen is opened.
     */
    private var hasChatTarget = false
    /**
     * Set for an unrecognised "from" header so the launch is then handled like a normal start,
     * with expired-call checks and splash routing.
     */
    private var unhandledMessage = false
    /**
     * Lets the splash routing in afterOnCreateShared run even for a TIM launch, because a greeting
     * card has no chat screen to open.
     */
    private var greetingCardShown = false
    /**
     * Built in afterOnCreateShared; it opens the guide, main or login screen. postPendingTask runs
     * it after tasks whose triggersNext is true, and onResume reposts it.
     */
    private var afterLoadAction: Runnable? = null
    /**
     * Set when a task or afterLoadAction found the app in the background; onResume consumes it to
     * retry afterLoadAction.
     */
    private var pendingResume = false
    /**
     * At most one deferred stage task. runPendingTask clears it once dispatched, so a non-null
     * value after dispatch means resources are still loading.
     */
    private var pendingTask: PendingTask?= null


    private var loadingText: TextView? = null
    /**
     * The loading string minus its last character; the dot animator appends zero to three dots to
     * it.
     */
    private var loadingTextBase: String = ""
    private var logoView: View? = null

    /**
     * Pulses the logo while the splash waits; it is cancelled once the loading dots take over and
     * again in onDestroy.
     */
    private var logoAnimator: ValueAnimator? = null
    /**
     * Created in afterOnCreateShared and kept hidden until afterLoadAction hands it a preloaded
     * start ad.
     */
    private var adsContainer: AppStartAdsContainer?= null


    override fun finish() {
        super.finish()
    }

    /**
     * Marks the card as shown so the splash flow proceeds, and passes the card on through the
     * receive-message broadcast helper.
     */
    fun showGreetingCard(greetingCard: GreetingCard) {
        greetingCardShown = true
        IMReceiveMsgBroadcast.greetingCard = greetingCard
    }

    fun setPendingResume(value: Boolean) {
        pendingResume = value
    }

    /**
     * The dot cycle is removed before it is reposted, so repeated calls never run two cycles at
     * once. Hiding sets alpha to 0, which the animator also checks so that it stops rescheduling
     * itself.
     */
    private fun setLoadingTextVisible(visible: Boolean) {
        loadingText?.apply {
            if (visible) {
                alpha = 1f
                text = this@WelcomeActivity.loadingTextBase
                removeCallbacks(dotAnimator)
                // Restarts the dot cycle almost at once, beginning with the plain base text.
                postDelayed(dotAnimator, 16)
            } else {
                removeCallbacks(dotAnimator)
                alpha = 0f
            }
        }
    }

    /**
     * Cycles the loading text through the base, then one, two and three dots, changing every 300
     * ms. For example, with a base of "Loading" it shows "Loading", "Loading.", "Loading..",
     * "Loading..." and then starts again.
     */
    private val dotAnimator = object : Runnable {
        // Number of dots for the next frame, kept between 0 and 3.
        var c = 0

        override fun run() {
            if (c == 0 ) {
                this@WelcomeActivity.loadingText?.text = this@WelcomeActivity.loadingTextBase
            } else {
                val buffer = StringBuffer(this@WelcomeActivity.loadingTextBase)
                repeat(c) {
                    buffer.append('.')
                }
                this@WelcomeActivity.loadingText?.text = buffer
            }
            // Advances to the next frame and wraps back to zero dots after three.
            if (++c > 3) {
                c = 0
            }
            // A hidden label ends the cycle; setLoadingTextVisible(true) starts it again.
            if (this@WelcomeActivity.loadingText?.alpha == 0f) return
            this@WelcomeActivity.loadingText?.postDelayed(this, 300)
        }

    }

    /**
     * A deferred launch step. stage only labels log lines. delayMs is the minimum wait counted
     * from construction, not from dispatch. triggersNext tells postPendingTask whether to run
     * afterLoadAction after the task.
     */
    private abstract class PendingTask(
        val stage: Int,
        val delayMs: Int = 0,
        val triggersNext: Boolean = true,
    ) : Runnable {
        /**
         * The moment of construction, against which postPendingTask measures how much of delayMs
         * has already passed.
         */
        val startTime = SystemClock.elapsedRealtime()
        /**
         * Set by tasks that actually did their work; onResume reposts afterLoadAction only when
         * the stored task has started.
         */
        var started = false
    }

    /**
     * Dispatches the stored task at once when resources are ready: inline for zero delay,
     * otherwise posted on the main handler for the full delayMs. In both cases the field is
     * cleared. While resources are busy, the task is kept for the load callback. This path never
     * hides the loading text and never runs afterLoadAction.
     */
    private fun runPendingTask() {
        if (!isResourceBusy) {
            pendingTask?.let { task ->
                if (task.delayMs == 0) {
                    task.run()
                } else {
                    // Posting uses the full delayMs here, not the remaining time, because
                    // resources were not busy and no waiting has happened yet.
                    Schedulers.mainExecutor.handler.postDelayed(task, task.delayMs.toLong())
                }
            }
            pendingTask = null
        }
    }

    /**
     * Called after resource loading completes, or directly from the splash setup. The stored task
     * then runs no earlier than delayMs after it was created. Example: delayMs 4000 and loading
     * done after 2500 ms gives a repost for the remaining 1500 ms. If 4500 ms had passed, the task
     * would run immediately.
     */
    private fun postPendingTask() {
        Schedulers.mainExecutor.handler.post(kotlin.run {
            object : Runnable{
                override fun run() {
                    pendingTask?.let {
                        // A zero-delay task runs at once, followed by hiding the dots and, when
                        // triggersNext is set, afterLoadAction.
                        if (it.delayMs == 0) {

                            it.run()
                            setLoadingTextVisible(false)
                            if (it.triggersNext) {

                                afterLoadAction?.run()
                            }
                        }else {
                            val now = SystemClock.elapsedRealtime()
                            val elapsed = now - it.startTime
                            // Strictly greater: when exactly delayMs has passed, the task is
                            // posted again with zero remaining delay.
                            if (elapsed > it.delayMs) {
                                it.run()
                                setLoadingTextVisible(false)
                                if (it.triggersNext) {
                                    afterLoadAction?.run()
                                }
                            }else{

                                // The delayed runnable reads pendingTask again when it fires, so
                                // it runs whatever task is stored at that time, and nothing if the
                                // field is null. The field is not cleared here.
                                Schedulers.mainExecutor.handler.postDelayed(object : Runnable{
                                    override fun run() {
                                        pendingTask?.let { task ->
                                            task.run()
                                            setLoadingTextVisible(false)
                                            if (task.triggersNext) {
                                                afterLoadAction?.run()
                                            }
                                        }
                                    }
                                }, it.delayMs - elapsed)
                            }
                        }
                    }
                }
            }
        })
    }

    /**
     * Sorts the launch intent into one of several paths. A trampoline relay finishes at once. A
     * TIM push may store a stage 1, 2 or 3 task. A launcher start on a non-root activity, or an
     * expired VoIP call, stores a stage 4 or 5 task. When a task has been dispatched, the method
     * returns early. Otherwise afterOnCreateShared builds the splash.
     */
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        LogUtil.facade.info(AppAdsManager.TAG, "loadViewAndDataAfterOnCreate")
        var activityToStart: Intent? = null
        // A notification can route a broadcast through this activity. The wrapped intent is resent
        // and the activity closes without showing any UI.
        if (intent.getBooleanExtra("IsTrampolineBroadcastFromNotification", false)) {
            LogUtil.facade.info(AppAdsManager.TAG, "loadViewAndDataAfterOnCreate sendTrampolineBroadcast")
            val trampolineIntent = intent.getParcelableExtra<Intent>("TrampolineBroadcast")!!
            val targetPackage = trampolineIntent.component?.packageName
            // The relay is sent only when the wrapped intent has no component or targets this
            // app's own package.
            if (targetPackage == null || targetPackage == packageName) {
                // Clearing the selector and pinning the package restrict delivery to receivers
                // inside this app.
                trampolineIntent.selector = null
                trampolineIntent.setPackage(packageName)
                // The relayed broadcast carries no URI read, write, persistable or prefix
                // permission grants.
                trampolineIntent.removeFlags(
                    Intent.FLAG_GRANT_READ_URI_PERMISSION or
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                        Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                )
                sendBroadcastSafely(trampolineIntent)
            }
            finish()
            return
        }
        // A TIM push arrives with extras "time" and "DataStr". The latter is a JSON object with
        // "cmd", "Msg_Id" and a nested "d" holding "from", "type", "to" and, for VoIP, another
        // "cmd". Any parse failure lands in the catch below.
        if ("TIM" == intent.getStringExtra("type")) {

            isTimMessage = true
            val action: String? = intent.action
            // The action string alone decides between the VoIP and IM branches.
            isVoipMessage = action == "com.jalvifen.zenvafen3.ACTION_VOIP"
            try {
                val time = intent.getStringExtra("time")
                val message = intent.getStringExtra("DataStr")

                if (isVoipMessage) {
                    TimSdkLog.logger.info(msg = "VOIP From FCM time $time $message")
                }else{
                    TimSdkLog.logger.info(msg = "IM From FCM time $time $message")
                }
                val data = JsonParser().parse(message).asJsonObject
                // An empty id means no user is logged in; such a push is dropped by finishing the
                // activity.
                var curUserId: String = AppConfig.getCurrentUser()?.let { user ->
                    if (user.isLogined) {
                        user.loginName
                    } else {
                        ""
                    }
                } ?: ""
                if (curUserId.isEmpty()) {
                    finish()
                    return
                }
                val cmd = data["cmd"].asString
                val msgId = data["Msg_Id"].asString
                val d = data["d"].asJsonObject
                // The push time is parsed with the SDK's shared date formatter; a null result from
                // the thread-local would throw and reset the flags in the catch.
                val createTime = TimSdk.dateFormatter.get()!!.parse(time)
                val messageHeader = d["from"].asString
                val messageType: String? = d["type"]?.asString
                val to: String? = d["to"]?.asString
                // Group pushes are accepted for any user. Other pushes must be addressed to "U_"
                // plus the current login name; otherwise the activity closes.
                if ("Message_Group" != cmd
                    && "Message_Group_Opt" != cmd && to != "U_$curUserId") {

                    finish()
                    return
                }
                // When the SDK has no user yet, it is initialised for the current user. The push
                // token is filled in asynchronously and becomes an empty string if the token
                // request fails.
                if (TimSdk.userId.isNullOrEmpty()) {
                    TimSdk.clearLastLoginInfo()
                    if (!TimSdk.isInitialized) {
                        TimSdk.init(this)
                    }
                    FirebaseMessaging.getInstance().token
                        .addOnCompleteListener { task ->
                            val pushToken: String = (if (task.isSuccessful) task.result else null) ?: ""
                            TimSdk.setUserInfo(
                                curUserId,
                                AppConfig.getImei(),
                                pushToken
                            )
                        }
                    // Resets the auto-login connect time to the helper's default after the SDK
                    // user is set.
                    AutoLoginTimTask.lastConnectTime = 0
                }
                if (isVoipMessage) {



                    // The VoIP branch requires "to" to be present; a missing field throws and is
                    // caught below.
                    val conversationId = to!!
                    IMDatabaseHelper.ensureDatabase(conversationId)
                    val voipMessage = PushMessageHandler.createVoipMessage(
                        messageHeader,
                        conversationId,
                        if ("Video" == messageType) 1 else 0,
                        VoipCmd.valueOf(d["cmd"].asString)
                    )
                    voipMessage.msgId = msgId
                    voipMessage.createTime = createTime
                    // A message id already processed by the push handler opens the call screen
                    // directly after 200 ms. A new id is instead fed back into the SDK as if it
                    // had arrived over MQTT.
                    if (PushMessageHandler.hasHandledMessage(msgId)) {

                        pendingTask = object : PendingTask(
                            stage = 1,
                            delayMs = 200,
                        ) {
                            override fun run() {
                                LogUtil.facade.info(
                                    TAG,
                                    "start execute AfterLoadAppResourceTask $stage"
                                )
                                // The call screen is opened only in the foreground. Otherwise
                                // pendingResume is set so that onResume can retry afterLoadAction.
                                if (ActivityStackUtils.isAppInForeground(null)) {

                                    started = true
                                    NotificationHelper.cancelVoipNotification()
                                    NotificationHelper.cancelNotification(DaoKeys.getTableName(messageHeader))
                                    VoipConverseActivity.startVoipCall(
                                        thisActivity, VoipCall(
                                            messageHeader,
                                            false,
                                            if ("Video" == messageType) 1 else 0,
                                            false
                                        )
                                    )
                                } else {
                                    setPendingResume(true)
                                    started = false
                                    LogUtil.facade.info(
                                        TAG,
                                        "AfterLoadAppResourceTask $stage not execute"
                                    )
                                }
                            }
                        }
                        runPendingTask()
                    }else{

                        // Connect time 0 for the auto-login task before the mocked push is
                        // delivered.
                        AutoLoginTimTask.lastConnectTime = 0L
                        pendingTask = object : PendingTask(
                            stage = 2,
                            delayMs = 1000
                        ){
                            override fun run() {
                                started = true
                                LogUtil.facade.info(
                                    TAG,
                                    "start execute AfterLoadAppResourceTask $stage"
                                )
                                // The mocked MQTT message copies the push's cmd, time and id. It
                                // is addressed from the server to the current user, and the
                                // serialized VoIP message is wrapped as its result data.
                                TimSdk.executeTask(true) {
                                    val mqMessage = MqttCustomMessage()
                                    mqMessage.cmd = cmd
                                    mqMessage.time = time
                                    mqMessage.Msg_Id = msgId
                                    mqMessage.Language = TimSdk.getLanguageValue()
                                    mqMessage.from = SdkConstants.serverTag
                                    mqMessage.to = curUserId
                                    mqMessage.type = SdkConstants.ituPrefix
                                    mqMessage.setRawDataWrapInResultData(PushMessageHandler.gson.toJson(voipMessage))
                                    PushMessageHandler.mockReceivePushMessage(mqMessage, false, true)
                                }
                            }
                        }
                        runPendingTask()
                    }
                } else {
                    var conversationId: String
                    var isGroupChat = false
                    // Maps the push's cmd to a conversation. For groups the id comes from
                    // "groupt_id" when present, otherwise from "groupid". For users the "from"
                    // header is the conversation id. System and unknown cmds use an empty id.
                    when (cmd) {
                        "Message_Group", "Message_Group_Opt" -> {
                            conversationId = if (d.has("groupt_id")) {
                                d["groupt_id"].asString
                            } else {
                                d["groupid"].asString
                            }
                            hasChatTarget = true
                            isSystemMessage = false
                            isGroupChat = true
                        }
                        "Message_User", "Message_User_Friend" -> {
                            isSystemMessage = false
                            hasChatTarget = true
                            isGroupChat = false
                            conversationId = messageHeader
                        }
                        "Message_System" -> {
                            isSystemMessage = true
                            hasChatTarget = false
                            isGroupChat = false
                            conversationId = ""
                        }
                        else -> {
                            unhandledMessage = true
                            conversationId = ""
                        }
                    }
                    // When no local session exists, the user's database is opened and sessions are
                    // synced before a chat screen is chosen.
                    val session = TSessionManager.getSession(conversationId)
                    if (session == null) {
                        IMDatabaseHelper.ensureDatabase("U_$curUserId")
                        TSessionManager.syncData(true, 0, true)
                    }
                    if (isSystemMessage) {
                        activityToStart = Intent(this, SystemMsgListActivity::class.java).apply {
                            flags =
                                Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                        }
                    } else if (hasChatTarget) {
                        // A greeting card opens no chat screen. If the activity is not the task
                        // root, it closes. If it is the root, the splash routing continues as on a
                        // normal start.
                        if (TMessageType.GreetingCard.type == messageType) {
                            hasChatTarget = false
                            if (!isTaskRoot) {
                                finish()
                                return
                            }
                            greetingCardShown = true
                        } else {
                            // The session is looked up again here because the sync above may have
                            // created it; the title may still be null.
                            activityToStart = Intent(this, IMChatActivity::class.java).apply {
                                putExtra("Key_ConversationId", conversationId)
                                putExtra("Key_ConversationTitle",
                                    TSessionManager.getSession(conversationId)?.sessionTitle)
                                putExtra("Key_IsGroupChat", isGroupChat)
                                flags =
                                    Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // Any failure clears all four flags, so that no message screen is opened and the
                // launch continues as a normal start.
                isVoipMessage = false
                hasChatTarget = isVoipMessage
                isTimMessage = hasChatTarget
                isSystemMessage = isTimMessage
            }

            // A chat or system target with no Intent to start clears isTimMessage, so the launch
            // falls through to the splash routing. VoIP pushes always reach the stage 3 task, even
            // though they carry no Intent.
            if (hasChatTarget || isVoipMessage || isSystemMessage) {
                if (activityToStart == null && !isVoipMessage) {
                    isTimMessage = false
                } else {
                    val k = activityToStart
                    // Starts the chosen screen after at least 1500 ms and then always finishes.
                    // For a VoIP push k is null, so the task only closes the activity. While
                    // resources are busy, this task replaces a stage 1 or 2 task still stored.
                    pendingTask = object : PendingTask(
                        stage = 3,
                        delayMs = 1500
                    ){
                        override fun run() {
                            try {
                                LogUtil.facade.info(TAG, "start execute AfterLoadAppResourceTask $stage")
                                // The screen is not started while the app is in the background,
                                // while the privacy policy screen is showing, or while sync data
                                // waits to be stored. The activity still finishes in each of these
                                // cases.
                                if (k != null) {
                                    if (ActivityStackUtils.isAppInForeground(null)) {
                                        if (!PrivacyPolicyActivity.isShowing()) {
                                            val data = SyncDataHandleActivity.getSyncState()
                                            if (data == null || !data.needStore) {
                                                this@WelcomeActivity.startActivity(k)
                                            }
                                        }
                                    } else {
                                        LogUtil.facade.info(TAG, "AfterLoadAppResourceTask $stage not execute")
                                    }
                                }
                                finish()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                    runPendingTask()
                }

            }
        }

        // Covers a launcher tap that reaches a second instance while the app already has a task.
        // An expired call is reopened if one exists, and the instance closes without a splash.
        if ((!isTimMessage || unhandledMessage) && !isTaskRoot) {
            val intent = intent
            if (intent != null) {
                val action: String? = intent.action
                if (intent.hasCategory(Intent.CATEGORY_LAUNCHER) && Intent.ACTION_MAIN == action) {
                    pendingTask = object : PendingTask(
                        stage = 4,
                        triggersNext = false,
                    ){
                        override fun run() {
                            LogUtil.facade.info(
                                TAG,
                                "start execute AfterLoadAppResourceTask $stage"
                            )
                            if (ActivityStackUtils.isAppInForeground(null)) {
                                val voipCall = VoipService.getExpiredCall()
                                if (voipCall != null) {
                                    NotificationHelper.cancelNotification(DaoKeys.getTableName(voipCall.callId))
                                    VoipConverseActivity.startVoipCall(
                                       this@WelcomeActivity, voipCall
                                    )
                                }
                            } else {
                                LogUtil.facade.info(
                                    TAG,
                                    "AfterLoadAppResourceTask $stage not execute"
                                )
                            }
                            finish()
                        }
                    }
                    runPendingTask()
                    // A null field means the task was dispatched, so the splash is not built. A
                    // task still stored (resources busy) falls through to the checks below.
                    if (pendingTask == null) {
                        return
                    }
                }
            }
        }

        // For non-message launches, a waiting expired VoIP call takes priority over the splash.
        // Stage 5 replaces a stage 4 task if one is still stored.
        if ((!isTimMessage || unhandledMessage)) {
            val voipCall = VoipService.getExpiredCall()
            if (voipCall != null) {
                pendingTask = object : PendingTask(
                    stage = 5,
                    triggersNext = false
                ){
                    override fun run() {
                        LogUtil.facade.info(
                            TAG,
                            "start execute AfterLoadAppResourceTask $stage"
                        )
                        if (ActivityStackUtils.isAppInForeground(null)) {

                            // The expired call is fetched again because it may have changed
                            // between scheduling and running.
                            val voipCall = VoipService.getExpiredCall()
                            if (voipCall != null) {
                                NotificationHelper.cancelNotification(DaoKeys.getTableName(voipCall.callId))
                                VoipConverseActivity.startVoipCall(
                                    this@WelcomeActivity, voipCall
                                )
                            }
                        } else {
                            LogUtil.facade.info(
                                TAG,
                                "AfterLoadAppResourceTask $stage not execute"
                            )
                        }
                        finish()
                    }
                }
                runPendingTask()
                if (pendingTask == null) {
                    return
                }
            }
        }

        // Reached for notification launches that stored nothing, for launches whose task still
        // waits for resources, and for normal starts.
        afterOnCreateShared()
    }

    /**
     * Builds the splash layout in code. For normal starts, greeting cards and unhandled pushes it
     * also cleans files after an upgrade, picks a start ad, defines afterLoadAction and decides
     * whether to run it after a stored task, after the resource load callback or after a fixed
     * delay.
     */
    private fun afterOnCreateShared() {
        disableAppLockCheck()

        // Created before the layout so the ad view can be added on top of the other splash views.
        adsContainer = AppStartAdsContainer(this)

        val container = ConstraintLayout(this)

        val constraintLayoutId = ViewCompat.generateViewId()
        val logoViewId = ViewCompat.generateViewId()

        // 创建 ConstraintLayout 作为内容区域
        val contentLayout = ConstraintLayout(this).apply {
            id = constraintLayoutId
            // The logo box is centred in the parent. Its width is 55.1% of the parent, capped at
            // 169 dp, and its height follows the 506:179 ratio. Example: a 1080 px parent gives
            // 595 px, which the cap lowers to 507 px at density 3, so the height is about 179 px.
            layoutParams = ConstraintLayout.LayoutParams(
                0,
                0
            ).apply {
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
                leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                dimensionRatio = "H,506:179"
                matchConstraintDefaultWidth = ConstraintLayout.LayoutParams.MATCH_CONSTRAINT_PERCENT
                matchConstraintPercentWidth = 0.551f

                matchConstraintMaxWidth = DisplayUtils.dpToPx(this@WelcomeActivity, 169f)
            }
        }
        container.addView(contentLayout)

        // 应用Logo
        logoView = ImageView(this).apply {
            id = logoViewId
            // The logo spans the full width of the box, is pinned to its top and takes its height
            // from the 506:131 ratio.
            layoutParams = ConstraintLayout.LayoutParams(
                0,
                0
            ).apply {
                topToTop = constraintLayoutId
                leftToLeft = constraintLayoutId
                startToStart = constraintLayoutId
                rightToRight = constraintLayoutId
                endToEnd = constraintLayoutId
                dimensionRatio = "H,506:131"

            }
            setBigImage(R.drawable.welcome, true)
        }
        // Created with a 1000 ms duration and alpha values 1 and 0.3; it is started only by the
        // branches at the end of this method.
        logoAnimator = AlphaAnimations.createAlphaAnimator(logoView!!, 1f, 0.3f, 1000L)

        container.addView(logoView)
        // 创建加载指示器TextView
        loadingText = TextView(container.context).apply {
            // Placed 16 dp below the logo and horizontally centred at first. The horizontal
            // position is then replaced by a computed left margin below.
            val params = ConstraintLayout.LayoutParams(
                ConstraintLayout.LayoutParams.WRAP_CONTENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT
            ).apply {
                leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID

                topToBottom = logoViewId
                topMargin = AppContextHolder.ToolbarDimens.dp(16f)
            }
            layoutParams = params

            textSize = 18.25f
            setTextColor(AppContextHolder.ColorValues.white)
            setTypefaceFromPath(AppContextHolder.TextStyles.regularFont)

            setText(R.string.loading)
            // The last character of the loading string is removed to form the base; three dots are
            // shown until the animator starts.
            loadingTextBase = text.toString().substring(0, text.length - 1)

            text = "$loadingTextBase..."
            //居中显示
            measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            // Centring is done by hand from the measured width, which keeps the left edge fixed
            // while the number of dots changes. Example: a 1080 px screen and a 200 px label give
            // a left margin of 440 px.
            val w = DisplayUtils.getScreenWidthMetrics(context, true)
            val leftMargin = (w - measuredWidth) / 2
            // Unsetting the right and end constraints leaves only the left constraint and margin
            // in control of the position.
            params.rightToRight = ConstraintLayout.LayoutParams.UNSET
            params.endToEnd = ConstraintLayout.LayoutParams.UNSET
            params.setLeftMarginCompat(leftMargin)
        }
        container.addView(loadingText)

        // The ad container fills the whole screen but stays gone until a start ad is shown.
        adsContainer!!.run {
            visibility = View.GONE
            layoutParams = ConstraintLayout.LayoutParams(
                0,
                0
            ).apply {
                topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            }
            container.addView(this)
        }

        setContentView(container)


        immersionBar?.let {
            it.statusBarColorInt(6909812, 0.075f)
                .fitsSystemWindows(false)
                .transparentNavigationBar()
                .statusBarDarkFont(true)

        }

        // Splash routing runs for normal starts, greeting cards and unhandled pushes; other TIM
        // launches rely on the task stored earlier.
        if (!isTimMessage || greetingCardShown || unhandledMessage) {
            var isUserLoggedIn = AppConfig.getCurrentUser()?.isLogined ?: false

            val lastAppVersion = AppConfig.get<Int>(
                AppConfig.ConfigKey.lastAppVersion,
                Int::class.java,
                0
            )
            // Any stored last version other than 68, including a missing one, counts as an upgrade
            // and sends the user to GuideActivity.
            val isUpgrade = lastAppVersion == null || 68 != lastAppVersion

            // Deletes the .png and .jpg files directly inside the given directory, without
            // recursing, on the IO executor; a failed delete is only logged.
            val clearErrorFiles: (File) -> Unit = {
                Schedulers.ioExecutor.execute {
                    val list = it.listFiles { _, name ->
                        name != null && (name.endsWith(".png") || name.endsWith(".jpg"))
                    }
                    list?.forEach { file ->
                        try {
                            file.delete()
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }

            // 只在从 30/31 升级时清理坏文件
            if (isUpgrade) {
                if (lastAppVersion == 30 || lastAppVersion == 31) {
                    val halfBroken =
                        File(cacheDir.absolutePath + File.separator + "MyData")
                    if (halfBroken.exists()) {
                        clearErrorFiles(halfBroken)
                    }
                    try {
                        val g = getExternalFilesDir("MyData")
                        if (g != null && g.exists()) {
                            clearErrorFiles(g)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
            if (isUpgrade) {
                // Upgrades from stored versions 24 through 46 delete image, gif and mp4 files in
                // the Internal_Image and GreetingCard folders of the external MyData directory, in
                // the background.
                if (lastAppVersion <= 46 && lastAppVersion >= 24) {
                    try {
                        getExternalFilesDir("MyData")?.let { g ->
                            if (g.exists()) {
                                val dirs = arrayOf(
                                    "Internal_Image",
                                    "GreetingCard"
                                )
                                Schedulers.ioExecutor.execute {
                                    for (dirName in dirs) {
                                        val dir = File(g, dirName)
                                        if (dir.exists()) {
                                            val list = dir.listFiles { _, name ->
                                                name != null && (name.endsWith(".png") || name.endsWith(".jpg")
                                                        || name.endsWith(".gif") || name.endsWith(".mp4"))
                                            }
                                            list?.forEach { file ->
                                                try {
                                                    file.delete()
                                                } catch (e: Exception) {
                                                    e.printStackTrace()
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }


            // 29 及更早版本的登录状态需重新登录
            if (isUserLoggedIn) {
                // The user is stored as logged out, and the local flag is cleared as well, so no
                // ad is preloaded and routing does not go to the main screen.
                if (lastAppVersion <= 29) {
                    val user = AppConfig.getCurrentUser()
                    if (user != null) {
                        user.isLogined = false
                        isUserLoggedIn = false
                        AppConfig.put(AppConfig.ConfigKey.appUser, user)
                    }
                }
            }


            // The dots stay hidden at first; they appear only when loading is still busy 300 ms
            // later.
            setLoadingTextVisible(false)

            LogUtil.facade.info(AppAdsManager.TAG, "getInvalidAdsList start")
            // A start ad is taken only for a logged-in user who is not upgrading. The first entry
            // returned by the ads manager is marked shown at once.
            val preloadAds  = if (!isUpgrade && isUserLoggedIn) {

                AppAdsManager.getAdsPlans(true, AdsPlan.TYPE_APP_Start).firstOrNull()


            } else {
                null
            }

            preloadAds?.let {

                AppAdsManager.markAdsPlanShown(it)

                LogUtil.facade.info(AppAdsManager.TAG, "getInvalidAdsList show APP_Start ${it._id}")
            }

            LogUtil.facade.info(AppAdsManager.TAG, "getInvalidAdsList end")
            // Routes onward from the splash. In the background it only sets pendingResume, leaves
            // the activity open and waits for onResume. In the foreground it opens GuideActivity
            // on upgrade, MainActivity for a logged-in user with a bound device, or LoginActivity
            // otherwise. With a preloaded ad, the target is handed to the ad container instead of
            // being started directly.
            afterLoadAction = Runnable {
                if (!ActivityStackUtils.isAppInForeground(AppConfig.getAppContext())) {

                    setPendingResume(true)
                    return@Runnable
                }
                try {
                    try {
                        if (isUpgrade) {
                            startActivity(Intent(thisActivity, GuideActivity::class.java))
                        } else if (isUserLoggedIn && AppConfig.getCurrentDeviceBind() != null) {
                            TimSdk.clearLastLoginInfo()
                            TimState.reset()
                            preloadAds?.let {
                                this@WelcomeActivity.getStartAdsContainer()!!.startAds(MainActivity::class.java,it)
                            } ?: run {
                                startActivity(Intent(thisActivity, MainActivity::class.java))
                            }
                        } else {
                            preloadAds?.let {
                                this@WelcomeActivity.getStartAdsContainer()!!.startAds(LoginActivity::class.java, it)
                            } ?: run {
                                startActivity(Intent(thisActivity, LoginActivity::class.java))
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }finally {

                    // The activity stays open while an ad was chosen, because the ad container
                    // inside it shows the ad and then opens the target.
                    if (preloadAds == null) {

                        finish()
                    }
                }

            }

            val isBusy = isResourceBusy
            // When nothing else is stored, a stage 6 task waits for resources and then routes. It
            // runs no sooner than 4000 ms after creation, or 1800 ms when an ad is shown.
            if (isBusy && pendingTask == null) {
                val delayed = if (preloadAds == null) 4000 else 1800
                pendingTask = object : PendingTask(stage = 6, delayMs = delayed, triggersNext = false) {
                    override fun run() {
                        LogUtil.facade.info(TAG, "start execute AfterLoadAppResourceTask $stage")
                        started = true
                        afterLoadAction?.run()
                    }
                }
            }

            if (pendingTask != null) {
                // While loading is busy, the logo pulses. If loading is still busy after 300 ms,
                // the pulse stops and the dots appear. The load callback then dispatches the
                // stored task.
                if (isBusy) {
                    logoAnimator?.start()
                    Schedulers.mainExecutor.handler.postDelayed(
                        {
                            if (isResourceBusy) {
                                logoAnimator?.cancel()
                                logoView?.alpha = 1f
                                setLoadingTextVisible(true)
                            }
                        },300L
                    )
                    AppResourceLoadService.setLoadCallback(object : AppResourceLoadService.LoadCallback {
                        override fun onLoaded() {
                            LogUtil.facade.info(TAG, "AppResourceLoadService onLoadCompleted()")
                            postPendingTask()
                        }
                    })
                } else {
                    // Resources are ready, so the stored task is dispatched now, subject only to
                    // its remaining delay.
                    logoAnimator?.start()
                    postPendingTask()
                }
            } else {
                // With no stored task, routing happens after a fixed delay of 4000 ms, or 1800 ms
                // with an ad, posted on the content root view.
                logoAnimator?.start()
                LogUtil.facade.info(TAG, "no need AfterLoadAppResourceTask")

                contentRootView?.postDelayed(
                    InnerClassHelper.createProxyInnerClassInstance(this, afterLoadAction),
                    if (preloadAds == null) 4000L else 1800L
                )
            }

        }
    }



    override fun onAttachedToWindow() {
        LogUtil.facade.info(AppAdsManager.TAG, "onAttachedToWindow")
        super.onAttachedToWindow()
    }

    /**
     * Stops the dot cycle and the logo animator so neither keeps posting work to the views of a
     * destroyed activity.
     */
    override fun onDestroy() {
        setLoadingTextVisible(false)
        logoAnimator?.cancel()
        super.onDestroy()
    }

    /**
     * Pauses any start ad while the activity is not visible.
     */
    override fun onPause() {
        super.onPause()
        adsContainer?.pause2()
    }

    /**
     * A pending resume retries routing 100 ms after returning to the foreground. With a stored
     * task, it does so only when loading is finished and that task has started. Without a pending
     * resume, the start ad is resumed instead.
     */
    override fun onResume() {
        super.onResume()
        if (pendingResume) {
            pendingResume = false;
            if (pendingTask == null) {
                afterLoadAction?.let { it ->
                    Schedulers.mainExecutor.handler.postDelayed(it ,100L)
                }

            } else {
                if (!isResourceBusy) {
                    if (pendingTask?.started == true) {
                        afterLoadAction?.let {
                             Schedulers.mainExecutor.handler.postDelayed(it , 100L)
                        }

                    }
                }

            }
        } else {
            adsContainer?.resume()
        }

    }

    /**
     * Gives afterLoadAction the ad container that shows the preloaded ad and then opens the target
     * screen.
     */
    fun getStartAdsContainer(): AppStartAdsContainer? {
        return adsContainer;
    }

}
