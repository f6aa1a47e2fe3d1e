/*
 * Keeps the state of one VoIP call at a time and records how it ended. Callers go through
 * sendVoipState, which packs the call fields into an Intent and hands it to handleIntent, either
 * by binding or starting the service or by calling the bound instance directly. handleIntent
 * creates or updates the call held in VoipState and arms a timeout timer. When the timer expires,
 * it cancels or rejects the call through TimSdk and then calls stopVoipCall2. That method saves
 * the call and a matching TVoipMessage, then clears the shared state. All call data lives in the
 * process-wide VoipState object, so every path reads and writes the same current call.
 */
package com.zenvafen.timsdk

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.Looper
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.TMessageType
import com.zenvafen.timsdk.entity.TVoipMessage
import com.zenvafen.timsdk.entity.VoipCmd
import com.zenvafen.timsdk.utils.LooperCountDownTimer
import java.util.Date
import java.util.UUID

class VoipService : Service() {

    /**
     * Lets sendVoipState reach the running instance after binding, so later updates skip the
     * Intent round trip.
     */
    private class ServiceBinder(private val service: VoipService) : Binder() {
        fun getService(): VoipService = service
    }

    /**
     * Timeout for a call that has not yet been answered, ticking every 200 ms on the given looper;
     * it is armed when handleIntent first sees a call.
     */
    private class CallTimeoutTimer(millisInFuture: Long, looper: Looper) :
        LooperCountDownTimer(millisInFuture, 200, looper) {

        /**
         * Each tick stores the remaining time on the call, which getExpiredCall reads; the timer
         * cancels itself as soon as the call is connected.
         */
        override fun onTick(millisUntilFinished: Long) {
            val call = getCurrentCall()
            if (call != null) {
                call.apply { this.millisUntilFinished = millisUntilFinished }
                // 如果已经接通电话，则取消定时器
                if (call.isCalling) {
                    VoipState.callTimer?.cancel()
                    VoipState.callTimer = null
                }
            }
        }

        /**
         * Runs only if the call never connected in time: the caller side cancels, the callee side
         * rejects, and then the call is recorded and cleared.
         */
        override fun onFinish() {
            logger.event(msg = "VoipService  等待超时，挂断未接通话：CallId:${getCurrentCall()?.callId} CallType:${getCurrentCall()?.callType ?: -1}")
            getCurrentCall()?.apply {
                if (isSender) {
                    TimSdk.cancelVoipCall(
                        callId,
                        callType,
                        logDebugStr = "Cancel#1,Timeout"
                    )
                } else {
                    TimSdk.rejectVoipCall(
                        callId,
                        callType,
                        logDebugStr = "Reject#7,Timeout"
                    )
                }
            }

            // Cleared before stopVoipCall2 so that its cancel() does not act on this timer, which
            // has already finished.
            VoipState.callTimer = null

            // Close type follows the call's state: 2 if connected, 0 if an unanswered outgoing
            // call, 4 if an unanswered incoming call; -1 with no call only resets the shared
            // state.
            getCurrentCall()?.let { call ->
                if (call.isCalling) {
                    stopVoipCall2(2)
                } else if (call.isSender) {
                    stopVoipCall2(0)
                } else {
                    stopVoipCall2(4)
                }
            } ?: stopVoipCall2(-1)
        }
    }

    /**
     * Process-wide holder for the one current call, its timer and the binder, shared by the
     * service instance and the companion functions.
     */
    private object VoipState {
        @Volatile
        var lock: Any = Object()
        var currentCall: VoipCall? = null
        /**
         * Copy of the last stopped call, kept only when isReady() is false, for isSameCachedCall.
         */
        var cachedCall: VoipCall? = null
        /**
         * At most one timer is active; every new timer replaces this reference, and both timer
         * classes null it when they cancel or finish.
         */
        var callTimer: LooperCountDownTimer? = null
        private var serviceBinder: ServiceBinder? = null
        var ready = true

        fun getServiceBinder(): ServiceBinder? {
            return serviceBinder
        }

        fun setServiceBinder(binder: ServiceBinder?) {
            serviceBinder = binder
        }

        /**
         * Runs handleIntent on the caller's thread rather than through the service lifecycle.
         */
        fun dispatchIntent(service: VoipService, intent: Intent?) {
            service.handleIntent(intent)
        }
    }

    private class VoipServiceConnection : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            // Any other binder type is stored as null, so sendVoipState binds again on its next
            // call.
            VoipState.setServiceBinder(binder as? ServiceBinder)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            VoipState.setServiceBinder(null)
        }
    }

    /**
     * Same timeout as CallTimeoutTimer, but armed when the type of an unanswered call changes; it
     * does not update millisUntilFinished, and on finish with no call it leaves state as is.
     */
    private class CallTimeoutWatchdog(millisInFuture: Long, looper: Looper) :
        LooperCountDownTimer(millisInFuture, 200, looper) {

        override fun onTick(millisUntilFinished: Long) {
            val call = getCurrentCall()
            if (call != null && call.isCalling) {
                VoipState.callTimer?.cancel()
                VoipState.callTimer = null
            }
        }

        override fun onFinish() {
            logger.event(msg = "VoipService  等待超时，挂断未接通话：CallId:${getCurrentCall()?.callId} CallType:${getCurrentCall()?.callType ?: -1}")
            getCurrentCall()?.apply {
                if (isSender) {
                    TimSdk.cancelVoipCall(
                        callId,
                        callType,
                        logDebugStr = "Cancel#2,Timeout"
                    )
                } else {
                    TimSdk.rejectVoipCall(
                        callId,
                        callType,
                        logDebugStr = "Reject#8,Timeout"
                    )
                }
            }

            VoipState.callTimer = null

            getCurrentCall()?.let { call ->
                if (call.isCalling) {
                    stopVoipCall2(2)
                } else if (call.isSender) {
                    stopVoipCall2(0)
                } else {
                    stopVoipCall2(4)
                }
            }
        }
    }

    /**
     * Binding also carries a call update, so the first bindService from sendVoipState is processed
     * here.
     */
    override fun onBind(intent: Intent?): IBinder {
        logger.info(msg = "VoipService onBind()")
        handleIntent(intent)
        return ServiceBinder(this)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        logger.info(msg = "VoipService onStartCommand()")
        handleIntent(intent)
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Missing extras become "", false or 0; an empty msgId means the update is not treated as an
     * incoming call.
     */
    private fun handleIntent(intent: Intent?) {
        intent?.let {
            val callId = it.getStringExtra("CallId") ?: ""
            val msgId = it.getStringExtra("MsgId") ?: ""
            val isStopVoipCall = it.getBooleanExtra("IsStopVoipCall", false)
            val isSender = it.getBooleanExtra("IsSender", false)
            val callType = it.getIntExtra("CallType", 0)
            val isCalling = it.getBooleanExtra("IsCalling", false)

            // A stop request closes the current call with the same close-type rules as the timeout
            // path; with no current call it does nothing.
            if (isStopVoipCall) {
                getCurrentCall()?.let { call ->
                    if (call.isCalling) {
                        stopVoipCall2(2)
                    } else if (call.isSender) {
                        stopVoipCall2(0)
                    } else {
                        stopVoipCall2(4)
                    }
                }
            } else {
                // An incoming call is one that is received, not yet connected and has a message
                // id; only such updates wake the waiter in sendVoipState.
                val isIncomingCall = !isSender && !isCalling && msgId.isNotEmpty()
                getCurrentCall().let { currentCall ->
                    if (currentCall == null) {
                        // First update for a call: it is stored with callTime stamped now, and the
                        // timeout starts counting from this moment.
                        setCurrentCall(VoipCall(callId, isSender, callType, isCalling).apply {
                            callTime = System.currentTimeMillis()
                            this@apply.msgId = msgId
                        })
                        if (isIncomingCall) {
                            VoipState.lock.runSynchronized { (it as Object).notifyAll() }
                        }
                        CallTimeoutTimer(TimSdk.requestTimeout, Looper.getMainLooper()).also {
                            VoipState.callTimer = it
                        }.start()
                    } else {
                        // An update for a different callId while a call is active is ignored, so
                        // the first call keeps the slot until it stops.
                        if (currentCall.callId == callId) {
                            currentCall.isCalling = isCalling
                            // Acts only on a type change or on connecting. Example: an unanswered
                            // video call switching to voice gets a fresh callTime and a new
                            // watchdog. When it connects, the timer is cancelled and startTime is
                            // stamped.
                            if (currentCall.callType != callType || isCalling) {
                                if (!isCalling) {
                                    logger.event(msg = "VoipService 通话[$callId] 通话类型发生改变：${currentCall.callType}  ==>  $callType")
                                }
                                currentCall.callType = callType
                                if (msgId.isNotEmpty()) currentCall.msgId = msgId

                                if (isIncomingCall) {
                                    VoipState.lock.runSynchronized { (it as Object).notifyAll() }
                                }

                                VoipState.callTimer?.cancel()
                                VoipState.callTimer = null

                                if (!isCalling) {
                                    currentCall.callTime = System.currentTimeMillis()
                                    CallTimeoutWatchdog(TimSdk.requestTimeout, Looper.getMainLooper()).also {
                                        VoipState.callTimer = it
                                    }.start()
                                } else if (currentCall.startTime == 0L) {
                                    currentCall.startTime = System.currentTimeMillis()
                                }
                            }
                        }
                    }

                    // Notified again after the update, so a waiter also wakes when the same call
                    // arrives a second time.
                    if (isIncomingCall) {
                        VoipState.lock.runSynchronized { (it as Object).notifyAll() }
                    }
                }
            }
        }
    }

    companion object {
        fun isReady(): Boolean {
            return VoipState.ready
        }

        /**
         * Message id of the active call, or "" when no call is active.
         */
        val currentCallMsgId: String
            get() = getCurrentCall()?.msgId ?: ""

        /**
         * Entry point for reporting call state; it does nothing while TimSdk.appContext is null.
         */
        fun sendVoipState(
            callId: String,
            isSender: Boolean,
            callType: Int,
            isCalling: Boolean,
            isStopVoipCall: Boolean = false,
            msgId: String = ""
        ) {
            val context = TimSdk.appContext
            if (context != null) {
                
                val intent = Intent(context, VoipService::class.java).apply {
                    putExtra("CallId", callId)
                    putExtra("MsgId", msgId)
                    putExtra("IsSender", isSender)
                    putExtra("CallType", callType)
                    putExtra("IsCalling", isCalling)
                    putExtra("IsStopVoipCall", isStopVoipCall)
                }
                val isIncomingCall = !isSender && !isCalling && !isStopVoipCall && msgId.isNotEmpty()
                // On Android O and later the service is bound rather than started. Once bound,
                // updates go straight to the live instance.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (VoipState.getServiceBinder() == null) {
                        // The binder is stored asynchronously in VoipServiceConnection, so a burst
                        // of calls before onServiceConnected can bind more than once. A distinct
                        // action gives each binding its own onBind, so every Intent is handled.
                        intent.action = UUID.randomUUID().toString()
                        context.bindService(
                            intent,
                            VoipServiceConnection(),
                            Context.BIND_AUTO_CREATE
                        )

                        // For incoming calls the caller blocks for up to 1000 ms until
                        // handleIntent has stored the call and notified; after that it proceeds
                        // anyway.
                        if (isIncomingCall) VoipState.lock.runSynchronized { (it as Object).wait(1000L) }
                    } else {
                        VoipState.dispatchIntent(VoipState.getServiceBinder()!!.getService(), intent)
                    }
                } else {
                    context.startService(intent)
                    if (isIncomingCall) VoipState.lock.runSynchronized { (it as Object).wait(1000L) }
                }
            }
        }

        /**
         * Matches on callId, callType and isSender, plus msgId when checkMsg is set; it returns
         * false when no call is active.
         */
        fun isSameCurrentCall(call: VoipCall, checkMsg: Boolean): Boolean {
            var isMatch = false
            getCurrentCall()?.let { cacheCall ->
                isMatch =
                    (call.callId == cacheCall.callId && call.callType == cacheCall.callType && call.isSender == cacheCall.isSender)

                if (isMatch && checkMsg) {
                    isMatch = (call.msgId == cacheCall.msgId)
                }
            }

            return isMatch
        }

        fun isSameCachedCall(call: VoipCall, checkMsg: Boolean): Boolean {
            var isMatch = false
            VoipState.cachedCall?.let { cacheCall ->
                isMatch =
                    (call.callId == cacheCall.callId && call.callType == cacheCall.callType && call.isSender == cacheCall.isSender)

                if (isMatch && checkMsg) {
                    isMatch = (call.msgId == cacheCall.msgId)
                }
            }

            return isMatch
        }

        fun setCurrentCall(call: VoipCall?) {
            VoipState.currentCall = call
        }

        fun getCurrentCall(): VoipCall? {
            return VoipState.currentCall
        }

        /**
         * Returns a detached copy of an unanswered call once at least subtractMillis have elapsed.
         * Example: with requestTimeout 30000 and 27000 left, 27000 + 2500 <= 30000 returns the
         * copy; with 28000 left it returns null.
         */
        fun getExpiredCall(subtractMillis: Long = 2500): VoipCall? {
            var call: VoipCall? = null
            getCurrentCall()?.apply current@{
                if (!isCalling && millisUntilFinished + subtractMillis <= TimSdk.requestTimeout) {
                    call = VoipCall(callId, isSender, callType, isCalling).apply {
                        msgId = this@current.msgId
                    }
                }
            }

            return call
        }

        /**
         * Ends the current call: the timer is cancelled, the call is recorded under closeType, and
         * the call and timer are then cleared.
         */
        fun stopVoipCall2(closeType: Int) {
            VoipState.callTimer?.cancel()
            getCurrentCall()?.let {
                recordCallEnd(it, closeType)
                TimSdk.debugLog("stopVoipCall()  callId ${it.callId} callType ${it.callType}")
            }
            
            if (!isReady()) { // 未就绪时保留本次通话，供 isSameCachedCall 比对
                VoipState.cachedCall = getCurrentCall()
            }
            // Cleared after recording, so recordCallEnd still sees the call's fields.
            setCurrentCall(null)
            VoipState.callTimer = null
            logger.event(msg = "stopVoipCall()")
        }

        /**
         * Moves the call's timestamps onto SystemTimeAdjuster's clock while keeping their
         * differences. It then persists the call and a summary message, and bumps the unread count
         * for calls that were not connected.
         */
        fun recordCallEnd(voipCall: VoipCall, closeType: Int) {
            voipCall.apply {
                endTime = System.currentTimeMillis()
                val nowTime = SystemTimeAdjuster.computeSynchronizedTime()
                // Example: callTime 1000 and a local end of 61000 with an adjusted now of 62000
                // gives callTime 2000, keeping the 60 s gap. A callTime of 0 becomes one second
                // before now.
                if (voipCall.callTime == 0L) {
                    callTime = nowTime - 1000
                } else {
                    callTime = nowTime - (endTime - callTime)
                }

                if (startTime != 0L) {
                    startTime = nowTime - (endTime - startTime)
                }

                endTime = nowTime
                this.closeType = closeType
            }

            // A call ends without a message id when none was supplied; a random UUID gives the
            // saved call and message a key.
            if (voipCall.msgId.isNullOrEmpty()) {
                voipCall.msgId = UUID.randomUUID().toString()
            }

            IMDaoHelper.save(voipCall, true)

            val isAnswered: Boolean
            val voipMsg = TVoipMessage().apply {
                msgId = voipCall.msgId
                // callId is used as the peer's user id, placed as the sender or the recipient
                // according to the call's direction.
                from = if (voipCall.isSender) TimSdk.userId else voipCall.callId
                to = if (voipCall.isSender) voipCall.callId else TimSdk.userId
                type =
                    if (voipCall.callType == 1) TMessageType.Voip_Video else TMessageType.Voip_Voice

                // Close types come in pairs that share one cmd: even values set isAnswered true,
                // odd values false. Unknown values keep the message's default cmd and are marked
                // not answered.
                when (closeType) {
                    0 -> {
                        cmd = VoipCmd.Voip_Call_Cancel
                        isAnswered = true
                    }
                    1 -> {
                        cmd = VoipCmd.Voip_Call_Cancel
                        isAnswered = false
                    }
                    2 -> {
                        cmd = VoipCmd.Voip_Call_End
                        isAnswered = true
                    }
                    3 -> {
                        cmd = VoipCmd.Voip_Call_End
                        isAnswered = false
                    }
                    4 -> {
                        cmd = VoipCmd.Voip_Call_Reject
                        isAnswered = true
                    }
                    5 -> {
                        cmd = VoipCmd.Voip_Call_Reject
                        isAnswered = false
                    }
                    6 -> {
                        cmd = VoipCmd.Voip_Call_Reject_InFaceTime
                        isAnswered = true
                    }
                    7 -> {
                        cmd = VoipCmd.Voip_Call_Reject_InFaceTime
                        isAnswered = false
                    }
                    8 -> {
                        cmd = VoipCmd.Voip_Call_Reject_DND
                        isAnswered = true
                    }
                    9 -> {
                        cmd = VoipCmd.Voip_Call_Reject_DND
                        isAnswered = false
                    }
                    10 -> {
                        cmd = VoipCmd.Voip_Call_Reject_OnlyWifi
                        isAnswered = true
                    }
                    11 -> {
                        cmd = VoipCmd.Voip_Call_Reject_OnlyWifi
                        isAnswered = false
                    }
                    12 -> {
                        cmd = VoipCmd.Voip_Call_Reject_LowPower
                        isAnswered = true
                    }
                    13 -> {
                        cmd = VoipCmd.Voip_Call_Reject_LowPower
                        isAnswered = false
                    }
                    14 -> {
                        cmd = VoipCmd.Voip_Call_Reject_DeviceLock
                        isAnswered = true
                    }
                    15 -> {
                        cmd = VoipCmd.Voip_Call_Reject_DeviceLock
                        isAnswered = false
                    }
                    else -> isAnswered = false
                }
                createTime = Date(voipCall.callTime)
                // Encoded as "isSender,isAnswered,startTime,endTime". For example, an outgoing,
                // answered call that never connected gives "true,true,0,<end>".
                text_msg =
                    voipCall.isSender.toString() + "," + isAnswered + "," + voipCall.startTime + "," + voipCall.endTime
                // Combines the command's type with a media flag: 1 for video, 0 for voice.
                extraDbType =
                    VoipCmd.addVoipType(cmd.extraDbType, if (type == TMessageType.Voip_Video) 1 else 0)
                // Outgoing calls count as read, and so do incoming calls that connected and lasted
                // more than 0 ms; missed incoming calls stay unread.
                isRead =
                    voipCall.isSender || ((voipCall.startTime > 0) && (voipCall.endTime - voipCall.startTime > 0))
                checkIfNeedConvertRelativeField()
            }

            // Only an unread call increments the per-peer voip unread count and allows a
            // notification.
            if (!voipMsg.isRead) {
                val callId = voipCall.callId
                TSessionManager.getUnReadMsgStateRecord()?.apply {
                    canNotify = true
                    changeVoipUnReadMsgCount(callId, 1)
                }
            }

            IMDaoHelper.save(voipMsg, true)

            // Duration is whole seconds between startTime and endTime, or 0 if the call never
            // connected.
            logger.event(msg = "Voip 通话结束，通话类型：${voipCall.callType} 通话对象：${voipCall.callId} ${if (voipCall.isSender) "去电" else "来电"}  通话时间：${TimSdk.dateFormatterHolder.get().format(Date(voipCall.callTime))}  接通时间：${TimSdk.dateFormatterHolder.get().format(Date(voipCall.startTime))} 通话耗时：${if (voipCall.startTime > 0) (voipCall.endTime - voipCall.startTime) / 1000 else 0L}秒")
        }
    }
}
