/*
 * Routes the app's IM notification broadcast to the right screen. When the action matches and a
 * user is logged in, it first makes sure the IM SDK is initialised, logged in and has sessions
 * loaded. It then picks one branch from boolean extras (unhandled, watch lock screen, greeting
 * card, VoIP, system, SMS, chat) and opens the matching screen. Delayed work runs on
 * ThreadPools.mainExecutor and looks up the current activity when it runs, so the privacy-policy
 * and pending-backup guards are checked again at that point. The nested TChatMessage subclasses
 * rebuild themselves from a Parcel, and the companion holds a shared, synchronised list of backup
 * listeners that each dispatch method asks in turn until one handles the event.
 */
package com.jalvifen.zenvafen3.broadcast

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Parcel
import android.os.Parcelable
import androidx.fragment.app.FragmentActivity
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.zenvafen.timsdk.BackupManager
import com.zenvafen.timsdk.PushMessageHandler
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.VoipCall
import com.zenvafen.timsdk.VoipService
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.BackUpRecord
import com.zenvafen.timsdk.entity.GreetingCard
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import com.jalvifen.zenvafen3.business.NotificationHelper
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.iot.AutoLoginTimTask
import com.jalvifen.zenvafen3.obb.AppResourceLoadService
import com.jalvifen.zenvafen3.ui.BaseActivity
import com.jalvifen.zenvafen3.ui.DeviceSMSChatHistoryActivity
import com.jalvifen.zenvafen3.ui.GreetingCardsActivity
import com.jalvifen.zenvafen3.ui.IMChatActivity
import com.jalvifen.zenvafen3.ui.MainActivity
import com.jalvifen.zenvafen3.ui.PrivacyPolicyActivity
import com.jalvifen.zenvafen3.ui.SyncDataHandleActivity
import com.jalvifen.zenvafen3.ui.SystemMsgListActivity
import com.jalvifen.zenvafen3.ui.VoipConverseActivity
import com.jalvifen.zenvafen3.ui.WelcomeActivity
import com.jalvifen.zenvafen3.utils.ActivityStackUtils
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.ifAllNotNull
import com.jalvifen.zenvafen3.view.dialog.GreetingCardDialog
import java.util.Collections
import java.util.Date

class IMReceiveMsgBroadcast : BroadcastReceiver() {

    override fun onReceive(context: Context?, intent: Intent?) {
        // The block relies on both values being non-null, since it unwraps them with !! right
        // away.
        ifAllNotNull(arrayOf(context, intent)) {
            val context = context!!
            val intent = intent!!
            // Any other action is ignored, so only intents carrying the companion's action string
            // reach the logic below.
            if (intent.action == action) {
                val curUser = AppConfig.getCurrentUser()
                // With no current user nothing happens at all. A user object that is present but
                // not logged in only brings the app to the front (else branch at the end).
                curUser?.let {
                    val isLogin = curUser.isLogined
                    if (isLogin) {
                        val curUserId = curUser.loginName
                        // An empty SDK user id means the IM side has no login, so it is reset,
                        // initialised if needed and logged in again with this user's loginName.
                        if (TimSdk.getUserId().isNullOrEmpty()) {
                            TimSdk.clearLastLoginInfo()
                            if (!TimSdk.isInitialized()) {
                                TimSdk.initialize(context)
                            }
                            // The listener runs later, so the database open, the auto-login start
                            // and the session check below all run before TimSdk.login is called.
                            FirebaseMessaging.getInstance().token.addOnCompleteListener { t ->
                                onTokenReady(curUserId, t)
                            }//异步
                            // The database name is the login name with a "U_" prefix, e.g.
                            // loginName "1001" opens "U_1001".
                            IMDatabaseHelper.openDatabase("U_$curUserId")
                            AutoLoginTimTask.startAutoLoginIfNeed()
                        }
                        // This is captured before loadSessions runs. Later it tells the chat/SMS
                        // branch whether sessions were only just reloaded.
                        val needAutoLogin = TSessionManager.getSessions().isEmpty()
                        if (needAutoLogin) {
                            TSessionManager.loadSessions(true, 0, true)
                        }
                        val isUnHandledMsg = intent.getBooleanExtra("IsUnHandledMsg", false)
                        // The branches below are mutually exclusive and checked in order. The
                        // first boolean extra that is true decides what happens, and the plain
                        // chat screen is the fallback.
                        if (isUnHandledMsg) {
                            val backIntent = context.packageManager.getLaunchIntentForPackage("com.jalvifen.zenvafen3")
                                ?.apply {
                                    this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                }
                            context.startActivity(backIntent)
                        } else {
                            val isLockedScreenMsg = intent.getBooleanExtra("IsLockedScreenMsg", false)
                            if (isLockedScreenMsg) {
                                // A missing or wrongly typed "Msg" extra gives null here, and then
                                // nothing is launched for this branch.
                                val msg = intent.getParcelableExtra<WatchLockedScreenMessage>("Msg")
                                if (msg != null) {
                                    val backIntent = context.packageManager.getLaunchIntentForPackage("com.jalvifen.zenvafen3")
                                        ?.apply {
                                            this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        }
                                    context.startActivity(backIntent)
                                    // The dialog is shown 300 ms after the launch intent is
                                    // started. By then showLockedScreenMessage reads whichever
                                    // activity is current, rather than the one that was current
                                    // when the broadcast arrived.
                                    ThreadPools.mainExecutor.postDelayed({
                                        showLockedScreenMessage(msg)
                                    }, 300)
                                }
                            } else {
                                val isGreetingCardMsg = intent.getBooleanExtra("IsGreetingCardMsg", false)
                                if (isGreetingCardMsg) {  // 新的 Greeting Cards 消息
                                    // The message content is a GreetingCard in JSON form. The card
                                    // then takes its creation time in milliseconds, sender and
                                    // message id from the message itself.
                                    val needParseMsg = intent.getParcelableExtra<Parcelable>("Msg")!! as TChatMessage
                                    val card = PushMessageHandler.gson.fromJson(needParseMsg.content, GreetingCard::class.java)
                                    card.CreateTime = needParseMsg.createTime!!.time
                                    card.FromId = needParseMsg.from
                                    card.MsgId = needParseMsg.msgId
                                    val backIntent = context.packageManager.getLaunchIntentForPackage("com.jalvifen.zenvafen3")
                                        ?.apply {
                                            this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        }
                                    context.startActivity(backIntent)
                                    ThreadPools.mainExecutor.postDelayed({ showGreetingCard(card) }, 300)
                                } else {
                                    val isVoipMsg = intent.getBooleanExtra(VoipConverseActivity.voipMsgKey, false)
                                    if (isVoipMsg) {
                                        val callId = intent.getStringExtra(VoipConverseActivity.callIdKey)
                                        val callType = intent.getIntExtra(VoipConverseActivity.callTypeKey, -1)
                                        val msgId = intent.getStringExtra(VoipConverseActivity.callMsgIdKey)
                                        // Only call types 0 and 1 are accepted. A missing extra
                                        // falls back to -1 and is rejected, as is an empty or
                                        // missing call id.
                                        if (!callId.isNullOrEmpty() && (callType == 0 || callType == 1)) {
                                            val newVoipCall = VoipCall(callId, false, callType)
                                            newVoipCall.msgId = msgId!!
                                            // The call screen only opens when VoipService reports
                                            // this call as the current one. The call passed to
                                            // startVoipCall is a new VoipCall with a fourth
                                            // argument of false, and its msgId is not set.
                                            val checkResult = VoipService.isSameCurrentCall(newVoipCall, true)
                                            if (checkResult) {
                                                NotificationHelper.cancelVoipNotification()
                                                VoipConverseActivity.startVoipCall(context, VoipCall(callId, false, callType, false))
                                            }
                                        }
                                    } else {
                                        val isSystemMsg = intent.getBooleanExtra("Key_IsSystemMsg", false)
                                        if (isSystemMsg) {
                                            // The system message list opens only when the privacy
                                            // policy screen is not showing and no backup restore
                                            // is pending. A null sync state counts as not pending.
                                            if (!PrivacyPolicyActivity.isShowing()) {
                                                val storeDataUIState = SyncDataHandleActivity.getSyncState()
                                                if (storeDataUIState?.needStore != true) {
                                                    val jumpIntent = Intent(context, SystemMsgListActivity::class.java)
                                                    jumpIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                                                    context.startActivity(jumpIntent)
                                                }
                                            }
                                        } else {
                                            val isSms = intent.getBooleanExtra("IsSMSMessage", false)
                                            val needShowMessage: Runnable
                                            if (isSms) {
                                                val msg = intent.getParcelableExtra<Parcelable>("Msg")!! as SMSMessage
                                                // A message with an empty body opens nothing. The
                                                // return leaves the whole ifAllNotNull block.
                                                if (msg.smsBody.isEmpty()) { // Discard Empty Message
                                                    return@ifAllNotNull
                                                }

                                                val jumpIntent = Intent(context, DeviceSMSChatHistoryActivity::class.java)
                                                // The first two characters of the sender are dropped
                                                // to get the device id, e.g. from "ab1234" gives
                                                // "1234". A sender shorter than two characters would
                                                // throw here.
                                                val selectDevice = msg.from.substring(2)
                                                jumpIntent.putExtra("Key_SelectedDevice", selectDevice)

                                                val selectContact = msg.smsBody
                                                jumpIntent.putExtra("Key_SelectedContact", selectContact)
                                                jumpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)

                                                needShowMessage = Runnable { launchMessageActivity(context, jumpIntent) }
                                            } else {
                                                val jumpIntent = Intent(context, IMChatActivity::class.java)
                                                // All extras of the incoming broadcast are copied,
                                                // so IMChatActivity gets the same keys the sender
                                                // put on it.
                                                jumpIntent.putExtras(intent)
                                                jumpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
                                                needShowMessage = Runnable { launchMessageActivity(context, jumpIntent) }
                                            }

                                            val needAutoLogin1 = needAutoLogin
                                            // The launch is wrapped in a Runnable so that the same
                                            // code can either run now or run 200 ms later on the
                                            // main executor.
                                            if (needAutoLogin1) { // Sessions were just reloaded, open the screen a little later
                                                ThreadPools.mainExecutor.postDelayed(needShowMessage, 200)
                                            } else {
                                                needShowMessage.run()
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        //强制返回至App界面
                        val backIntent = context.packageManager.getLaunchIntentForPackage("com.jalvifen.zenvafen3")
                            ?.apply {
                                this.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                            }
                        context.startActivity(backIntent)
                    }
                }
            }
        }
    }

    private fun onTokenReady(curUserId: String, task: Task<String>) {
        // A failed token task, or a null result, gives an empty token string. Login is still
        // attempted with it.
        val tokenMessage = (if (task.isSuccessful) task.result else null) ?: ""
        TimSdk.login(curUserId, AppConfig.getImei(), tokenMessage)
    }

    /**
     * This re-checks the same guards as the system-message branch because it may run 200 ms after
     * the broadcast.
     */
    private fun launchMessageActivity(context: Context, msgIntent: Intent) {
        if (PrivacyPolicyActivity.isShowing()) return
        val storeDataUIState = SyncDataHandleActivity.getSyncState()
        if (storeDataUIState?.needStore == true) return
        // In the foreground the target screen is pushed onto the existing task. In the background
        // MainActivity is started first, so that the message screen has it beneath it on the back
        // stack.
        if (ActivityStackUtils.isAppInForeground(context)) {
            context.startActivity(msgIntent)
        } else {
            val mainIntent = Intent(context, MainActivity::class.java)
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivities(arrayOf(mainIntent, msgIntent))
            } catch (e: Exception) {
                context.startActivity(msgIntent)
            }
        }
    }

    /**
     * MultiDevices Lock Screen
     */
    class WatchLockedScreenMessage( msgId: String = "", from: String = "", to: String = "", type: TMessageType = TMessageType.Text, date: Date? = null, content: String? = "" ) : TChatMessage(msgId, from, to, type, date, content) {

        /**
         * The base fields are read in a fixed order: msgId, from, to, type ordinal, time in
         * milliseconds (0 becomes a null date), then content. restoreLocalFields reads the rest,
         * and reads must follow the order the values were written.
         */
        constructor(msg: Parcel) : this(msg.readString()!!, msg.readString()!!, msg.readString()!!, TMessageType.values()[msg.readInt()],
            msg.readLong().run { if (this != 0L) Date(this) else null }, msg.readString()) {
            this.restoreLocalFields(msg)
            // Numeric content is normalised through Int, e.g. "0042" becomes "42". Content that is
            // not a number throws NumberFormatException, which is caught and printed, and the
            // content is left as it was.
            if ( !content.isNullOrEmpty() ) {
                try {
                    setContentNumber(content!!.toInt())
                } catch ( e: Exception ) {
                    e.printStackTrace()
                }
            }
        }

        /**
         * This stores the number as its decimal string through setContent.
         */
        fun setContentNumber(value: Int) {
            content = value.toString()
        }

        companion object CREATOR : Parcelable.Creator<WatchLockedScreenMessage> {
            override fun createFromParcel(parcel: Parcel): WatchLockedScreenMessage {
                return WatchLockedScreenMessage(parcel)
            }

            override fun newArray(size: Int): Array<WatchLockedScreenMessage?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * 备份消息
     */
    class BackupMessage( msgId: String = "", from: String = "", to: String = "", type: TMessageType = TMessageType.Text, date: Date? = null, content: String? = "" ) : TChatMessage(msgId, from, to, type, date, content) {

        /**
         * These three fields travel only through the Parcel hooks below, read and written after
         * the parent's own local fields.
         */
        private var backupDevice: String = ""
        private var backupId: String = ""
        private var uploadState: BackUpRecord.UploadState? = null

        override fun restoreLocalFields(msg: Parcel) {
            super.restoreLocalFields(msg)
            this.backupDevice = msg.readString()!!
            this.backupId = msg.readString()!!
            // The upload state is read with its own class loader and may come back null, which the
            // nullable field allows.
            this.uploadState = msg.readParcelable(BackUpRecord.UploadState::class.java.classLoader)
        }

        /**
         * The write order here (device, id, upload state) must match the read order in
         * restoreLocalFields, or every later field would be misread.
         */
        override fun saveLocalFields(msg: Parcel, flag: Int) {
            super.saveLocalFields(msg, flag)
            msg.writeString(this.backupDevice)
            msg.writeString(this.backupId)
            msg.writeParcelable(this.uploadState, flag)
        }

        /**
         * This reads the same leading fields in the same order as WatchLockedScreenMessage, then
         * hands over to the overridden restoreLocalFields, so the backup fields are read too.
         */
        constructor(msg: Parcel) : this(
            msg.readString()!!, msg.readString()!!, msg.readString()!!,
            TMessageType.values()[msg.readInt()], msg.readLong().run { if (this != 0L) Date(this) else null }, msg.readString()
        ) {
            this.restoreLocalFields(msg)
        }

        companion object CREATOR : Parcelable.Creator<BackupMessage> {
            override fun createFromParcel(parcel: Parcel): BackupMessage {
                return BackupMessage(parcel)
            }

            override fun newArray(size: Int): Array<BackupMessage?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * 短信通知
     */
    class SMSMessage( msgId: String = "", from: String = "", to: String = "", type: TMessageType = TMessageType.Text, date: Date? = null, content: String? = "" ) : TChatMessage(msgId, from, to, type, date, content) {

        /**
         * The SMS text is carried after the parent's local fields. The receiver skips an SMS whose
         * body is empty.
         */
        var smsBody = ""

        override fun restoreLocalFields(msg: Parcel) {
            super.restoreLocalFields(msg)
            this.smsBody = msg.readString()!!
        }

        override fun saveLocalFields(msg: Parcel, flag: Int) {
            super.saveLocalFields(msg, flag)
            msg.writeString(this.smsBody)
        }

        /**
         * This has the same layout as the other messages, and smsBody is filled in by the
         * overridden restoreLocalFields.
         */
        constructor(msg: Parcel) : this(
            msg.readString()!!, msg.readString()!!, msg.readString()!!,
            TMessageType.values()[msg.readInt()], msg.readLong().run { if (this != 0L) Date(this) else null }, msg.readString()
        ) {
            this.restoreLocalFields(msg)
        }

        companion object CREATOR : Parcelable.Creator<SMSMessage> {
            override fun createFromParcel(parcel: Parcel): SMSMessage {
                return SMSMessage(parcel)
            }

            override fun newArray(size: Int): Array<SMSMessage?> {
                return arrayOfNulls(size)
            }
        }
    }

    private fun showLockedScreenMessage(msg: WatchLockedScreenMessage) {
        val activity = ActivityStackUtils.getCurrentActivity()
        // The dialog appears only if the current activity is a BaseActivity and neither the
        // privacy policy screen nor a pending backup restore is in the way. Otherwise the message
        // is dropped.
        if (activity is BaseActivity ) {
            if (!PrivacyPolicyActivity.isShowing()) {
                val storeDataUIState = SyncDataHandleActivity.getSyncState()
                if (storeDataUIState?.needStore != true) {
                    // The device id is the sender without its first two characters, and the
                    // timestamp is the message creation time in milliseconds.
                    val srcDevice = msg.from.substring(2)
                    val timestamp = msg.createTime!!.time
                    activity.showWatchLockedScreenDialog(srcDevice, timestamp)
                }
            }
        }
    }

    private fun showGreetingCard(card: GreetingCard) {
        val activity = ActivityStackUtils.getCurrentActivity()
        if (activity is FragmentActivity ) {
            // An open card list is refreshed even when the guards below stop the card itself from
            // being shown.
            if (activity is GreetingCardsActivity) {
                activity.refreshCards() // 刷新列表
            }

            if (!PrivacyPolicyActivity.isShowing()) {
                val storeDataUIState = SyncDataHandleActivity.getSyncState()
                // Besides the privacy and backup guards, the card is also held back while
                // AppResourceLoadService reports busy. In that case it is not shown at all.
                if (storeDataUIState?.needStore != true && !AppResourceLoadService.isBusy()) {
                    // The welcome screen shows the card itself. Any other FragmentActivity gets a
                    // GreetingCardDialog from the factory.
                    if (activity is WelcomeActivity) {
                        activity.showGreetingCard(card)
                    } else {
                        GreetingCardDialog.factory.create(activity, card)
                    }
                }
            }
        }
    }

    companion object {
        val action = "com.jalvifen.zenvafen3.ACTION_IM_RECEIVED_MSG"
        /**
         * The list is synchronised for single calls, and each dispatch method also locks it while
         * iterating, so the list cannot change during a pass.
         */
        private val listeners = Collections.synchronizedList(mutableListOf<BackupManager.BackupListener>())
        var greetingCard: GreetingCard? = null

        /**
         * A listener that is already registered is not added twice, so it is asked at most once
         * per dispatch.
         */
        fun addListener(listener: BackupManager.BackupListener) {
            if (!listeners.contains(listener)) {
                listeners.add(listener)
            }
        }

        fun removeListener(listener: BackupManager.BackupListener) {
            if (listeners.contains(listener)) {
                listeners.remove(listener)
            }
        }

        /**
         * Listeners are asked in the order they were registered through onDeviceBackupRequest. The
         * first one to return true stops the loop and makes the result true. With no listeners, or
         * none returning true, the result is false.
         */
        fun dispatchBackupRemoved(backupDev: String, appUser: String, msgId: String) : Boolean {
            synchronized(listeners) {
                listeners.forEach {
                    if (it.onDeviceBackupRequest(backupDev, appUser, msgId)) {
                        return true
                    }
                }
                return false
            }
        }
        /**
         * This asks each listener through onBackupStarted and stops at the first that returns
         * true. An empty list gives false.
         */
        fun dispatchBackupDeleted(backupDev: String, msgId: String, fromMe: Boolean) : Boolean {
            synchronized(listeners) {
                listeners.forEach {
                    if (it.onBackupStarted(backupDev, msgId, fromMe)) {
                        return true
                    }
                }
                return false
            }
        }
        /**
         * The upload state is passed on unchanged to each listener in turn until one returns true.
         */
        fun dispatchBackupUpload(backupDev: String, uploadState: BackUpRecord.UploadState, msgId: String, isMine: Boolean) : Boolean {
            synchronized(listeners) {
                listeners.forEach {
                    if (it.onBackupUploadState(backupDev, uploadState, msgId, isMine)) {
                        return true
                    }
                }
                return false
            }
        }
        /**
         * Completion goes through onBackupCompleted with the same first-true-wins rule, so later
         * listeners are not told once one has handled it.
         */
        fun dispatchBackupDone(backupDev: String, backupId: String, msgId: String, isMine: Boolean) : Boolean{
            synchronized(listeners) {
                listeners.forEach {
                    if (it.onBackupCompleted(backupDev, backupId, msgId, isMine)) {
                        return true
                    }
                }
                return false
            }
        }
    }
}
