/*
 * Acts as the service-side callback binder for the MQTT client, receiving incoming messages,
 * per-message send states and connection changes. Each incoming message in sendMessage2 is first
 * dropped if it is a duplicate, then used to adjust the clock, and then ignored unless it comes
 * from the server tag. A reply matching the last login request finishes login setup, and a 10006
 * result on another reply can raise an OAuth-id error. After that the message goes to its pending
 * request callback or, failing that, to the push handler on the worker executor. Connection events
 * and late connection detection both schedule a login through the main handler, and retryCount
 * limits how often that rescheduling happens.
 */
package com.zenvafen.timsdk

import android.content.Context
import android.os.Message
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.LoginData
import com.zenvafen.timsdk.entity.OAuthInfo

open class TimCoreServiceBinder: ITimCoreService.Stub() {

    /**
     * Ranges from -1 to 10, where -1 means further scheduling is ignored, and doLogin is the only
     * place that resets it to 0.
     */
    private var retryCount = 0

    /**
     * Re-arms a single what=100 message on the main handler, cancelling any earlier one so that
     * only one login task stays queued. For example, the first call moves retryCount from 0 to 1
     * and posts with a 1000 ms delay. When a call finds the count at 10, it posts immediately and
     * sets the count to -1.
     */
    private fun scheduleLoginRetry() {
        val binder = this
        val loginTask =
            TimSdk.DelayedTask(Runnable {
                doLogin(binder)
            })
        val msg = Message.obtain(TimSdk.mainHandlerValue, 100, loginTask)
        // Runs after the -1 check, so a call made while the count is -1 leaves the queued
        // immediate login in place, and that login resets the count.
        if (retryCount == -1) return
        TimSdk.mainHandlerValue.removeMessages(100)
        if (retryCount == 10) {
            retryCount = -1
            TimSdk.mainHandlerValue.sendMessage(msg)
        } else {
            retryCount++
            TimSdk.mainHandlerValue.sendMessageDelayed(msg, 1000L)
        }
    }

    private fun doLogin(binder: TimCoreServiceBinder) {
        // Resetting the count here lets scheduleLoginRetry start counting again after a login
        // attempt has run.
        binder.retryCount = 0
        // Does nothing when no user is set or a login is already in place, so surplus retries are
        // harmless.
        if (TimSdk.curUserId.isNullOrEmpty() || MqttLoginServer.isLogined()) return
        MqttLoginServer.forceNextLogin()
        // Throws if fcmTokenValue2 is null, and the empty callback means the reply is handled in
        // handleReceiveMqttMessage rather than here.
        TimSdk.login2(
            TimSdk.curUserId,
            TimSdk.deviceImei,
            TimSdk.fcmTokenValue2!!,
            TimSdk.utcOffsetMinuteValue,
            object : RequestCallback<LoginData>() {
            })
    }

    /**
     * @return true if the message came from the server or was a filtered duplicate
     */
    private fun handleReceiveMqttMessage(message: MqttCustomMessage): Boolean {
        // Duplicates are filtered only on non-watch devices and are keyed by the Msg_Id hash, so
        // two different ids that share a hash are also treated as duplicates.
        if (!TimSdk.isWatch) {
            val hashCode = message.Msg_Id.hashCode()
            val exist = PushMessageHandler.byteCache.get(hashCode)
            if (exist != null) {
                TimSdkLog.info(
                    msg = "过滤掉重复消息：handleReceiveMqttMessage Msg_Id ${message.Msg_Id} Cmd ${message.cmd}"
                )
                return true
            } else {
                PushMessageHandler.byteCache.put(hashCode, 0)
            }
        }
        SystemTimeAdjuster.syncSystemTime(message.Msg_Id, message.time)
        // Non-server messages return false after time sync and bypass all routing below.
        if (message.from != SdkConstants.serverTag) return false
        TimSdkLog.debug(msg = "onReceiveMqttMessage:  $message")
        val isLoginRev = message.cmd == "IM_Login_Rev"
        var isLastLoginRev = false
        if (isLoginRev) {
            val lastLoginMsgId = MqttLoginServer.getLoginMessageId()
            TimSdkLog.info(msg = "checkLastLoginMsgId lastLoginMsgId = $lastLoginMsgId")
            // Only the reply to the most recent login request counts, and older IM_Login_Rev
            // replies fall through to the generic _Rev branch.
            isLastLoginRev = message.Msg_Id == lastLoginMsgId
        }
        if (isLastLoginRev) {
            // Stays -8 when data is empty, has no result.result_id, or fails to parse, and this
            // value is still passed to flushPending.
            var resultId = -8
            if (!message.data.isNullOrEmpty()) {
                try {
                    val jsonResp = JsonParser.parseString(message.data) as? JsonObject
                    val resultData = jsonResp?.getAsJsonObject("result")?.get("result_id")
                    resultId = resultData?.asInt ?: -8
                    // Only result_id 10000 runs the setup below, which opens the user database,
                    // stores LoginData and an OAuth record, reloads the watch list and prefetches
                    // content.
                    if (resultId == ResponseCode.Result_OK) {
                        val loginData = jsonResp!!.asJsonObject.getAsJsonObject("result_data")
                        MqttLoginServer.changeLoginState2(1)
                        IMDatabaseHelper.initDatabase(TimSdk.curUserId)
                        TimSdk.appContext?.let {
                            val sp = it.getSharedPreferences("TimSdk_Settings", Context.MODE_PRIVATE)
                            val editor = sp?.edit()
                            if (editor != null) {
                                val loginDataObj =
                                    PushMessageHandler.gson.fromJson(loginData, LoginData::class.java) as LoginData?
                                TimSdk.setLoginDataValue(loginDataObj)
                                val json = loginData.toString()
                                // Saves the raw result_data JSON under "LoginData" in
                                // TimSdk_Settings, and apply() writes it asynchronously.
                                editor.putString("LoginData", json)
                                editor.apply()
                                TimSdkLog.info(msg = "IM_Login_Rev LoginData saved: $json")
                                if (!TimSdk.isWatch) {
                                    val mgr = OAuthInfoManager
                                    mgr.insertOAuthInfo(
                                        OAuthInfo(
                                            loginDataObj!!.Oauth_Id,
                                            loginDataObj.DeviceId,
                                            0,
                                            loginDataObj.LoginTime,
                                            loginDataObj.LoginTime
                                        )
                                    )
                                    mgr.getImOAuthInfo(loginDataObj.Oauth_Id)
                                }
                            }
                        }
                        TimSdk.setLastActiveTimeValue(0L)
                        if (!TimSdk.isWatch) {
                            TimSdk.appContext?.let {
                                val sp = it.getSharedPreferences("TimSdk_Settings", Context.MODE_PRIVATE)
                                if (sp != null) {
                                    // Replaces pendingStringList with the stored set for this
                                    // user, leaving it empty if no set was saved.
                                    TimSdk.pendingStringList.clear()
                                    val set = sp.getStringSet("UserWatchList_${TimSdk.curUserId}", null)
                                    if (set != null) {
                                        TimSdk.pendingStringList.addAll(set)
                                    }
                                }
                            }
                        }
                        TimSdk.notifyMqttConnectStateChangedValue(3)
                        if (TimSdk.isWatch) {
                            TSessionManager.syncDataFromNetwork {
                                TimSdkLog.debug(msg = "syncDataFromNetwork 数据同步完成")
                            }
                        }
                        // 预拉取表情主题和贺卡模板
                        val language = TimSdk.languageValue
                        TimSdk.getEmojiThemes(language, EmojiThemeCallback().apply { timeout = 15000 })
                        TimSdk.fetchGreetingCardTemplates(GreetingCardTemplateCallback().apply { timeout = 15000 })
                    }
                } catch (e: Exception) {
                    TimSdkLog.error(msg = "IM_Login_Rev  msgId = ${message.Msg_Id}", exception = e)
                }
            }
            TimSdkLog.info(msg = "IM_Login_Rev resultCode = $resultId")
            // Called for every latest login reply, whatever its result code, after any setup above
            // has finished.
            TimSdk.offlineMessageHandler?.flushPending(resultId)
        } else if (message.cmd.endsWith("_Rev") && message.cmd.length > 3) {
            try {
                // A cheap text scan before full parsing: for data such as
                // {"result":{"result_id":10006,... the substring runs from result_id up to the
                // next comma. Any index or parse error is caught below.
                val start = message.data.indexOf("result_id", 0)
                val end = message.data.indexOf(',', start)
                if (start > 0) {
                    val resultIdText = message.data.substring(start, end)
                    if (resultIdText.contains("10006")) {
                        val jsonResp = JsonParser.parseString(message.data) as? JsonObject
                        val resultData = jsonResp?.getAsJsonObject("result")?.get("result_id")
                        // A full parse confirms the value is exactly 10006, since the substring
                        // check also matches longer numbers.
                        if (resultData != null && resultData.asInt == ResponseCode.Result_Oauth_Id_Not_Exists) {
                            TimSdk.loginDataValue?.let {
                                val loginTime = TimSdk.dateFormatterHolder.get().parse(message.time).time
                                // The OAuth id is reported only when the message time, in
                                // milliseconds, is later than the stored login time.
                                if (it.LoginTime < loginTime) {
                                    MqttLoginServer.onOauthIdError(it.Oauth_Id)
                                    TimSdk.notifyLoginConflict(it)
                                }
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Messages whose Msg_Id has a pending request go to that request, and everything else is
        // handled as a push after making sure the database is open.
        val cb = TimSdk.pendingRequests[message.Msg_Id]
        if (cb != null) {
            TimSdk.workerExecutorValue.execute {
                dispatchToCallback(message, cb)
            }
        } else {
            if (IMDatabaseHelper.getDatabase() == null) {
                val uid = TimSdk.curUserId
                if (!uid.isNullOrEmpty() && uid.isNotEmpty()) {
                    IMDatabaseHelper.initDatabase(uid)
                }
            }
            TimSdk.workerExecutorValue.execute {
                handlePushMessage(message)
            }
        }
        // Returns true for every server message, whether it was routed to a callback or to the
        // push handler.
        return true
    }

    private fun dispatchToCallback(message: MqttCustomMessage, callback: RequestCallback<*>) {
        try {
            // 先处理消息，再回调
            if (message.cmd == "Send_User_Message_Rev" && message.data.contains("20007")) {
                synchronized(message) {
                    PushMessageHandler.handlePushMessage(message)
                }
            }
            // The callback always receives code 10000 here, and the reply's own result stays
            // inside message.
            callback.handleResult(ResponseCode.Result_OK, message)
        } catch (e: Exception) {
            TimSdkLog.error(msg = "onReceiveMqttMessage -> handleResult", exception = e)
        }
    }

    private fun handlePushMessage(message: MqttCustomMessage) {
        try {
            // Locking on the message object keeps push handling of the same instance from
            // overlapping with dispatchToCallback.
            synchronized(message) {
                TimSdkLog.info(msg = "handlePushMessage invoke ${message.Msg_Id}")
                PushMessageHandler.handlePushMessage(message)
            }
        } catch (e: Exception) {
            TimSdkLog.error(msg = "onReceiveMqttMessage -> handlePushMessage", exception = e)
        }
    }

    override fun registerCallback(callback: ITimCoreServiceCallback?) {
        TimSdk.setMqttClientValue(callback)
    }

    /**
     * State -3 is recorded for time adjustment. States -6, -4 and -3 are reported as a login
     * response, with the flag true only for -3, and every state is then forwarded to the matching
     * pending request.
     */
    override fun connect(msgId: String?, state: Int) {
        if (msgId == null) return
        if (state == ResponseCode.Result_Sent) {
            SystemTimeAdjuster.recordRequest(msgId)
        }
        if (state == ResponseCode.Result_Error_Time_Out || state == ResponseCode.Result_Send_Fail || state == ResponseCode.Result_Sent) {
            MqttLoginServer.onLoginResponse(msgId, state == ResponseCode.Result_Sent)
        }
        TimSdkLog.debug(msg = "onSendStateChanged:  msgId = $msgId  state = $state  ${ResponseCode.parseResponseCode(state)}")
        TimSdk.pendingRequests[msgId]?.onSendStateChanged(state)
    }

    override fun setDebugEnabled(isConnected: Boolean) {
        TimSdkLog.error(msg = "onMqttConnectStateChanged  isConnected = $isConnected")
        // A connected event sets state 1 and schedules a login, while a disconnect sets state -1.
        if (isConnected) {
            TimSdk.notifyMqttConnectStateChangedValue(1)
            scheduleLoginRetry()
        } else {
            TimSdk.notifyMqttConnectStateChangedValue(-1)
        }
    }

    /** The app's transport registers its link under this name. */
    fun registerMessageHandler(callback: ITimCoreServiceCallback?) = registerCallback(callback)

    /** Whether the app's transport is connected; setting it reports the change (setDebugEnabled). */
    var isDebug: Boolean = false
        set(value) {
            field = value
            setDebugEnabled(value)
        }

    override fun unregisterCallback(callback: ITimCoreServiceCallback?) {
        // Clears the client no matter which callback is passed in.
        TimSdk.setMqttClientValue(null)
    }

    override fun sendMessage2(message: MqttCustomMessage?): Boolean {
        if (message !== null) {
            MqttLoginServer.recordActivity()
            val handled = handleReceiveMqttMessage(message)
            // If a message arrives while the stored state is 0 or below but the client reports
            // connected, state 1 is restored and a login is scheduled.
            if (TimSdk.connectState <= 0 && TimSdk.isMqttConnectedValue()) {
                TimSdk.notifyMqttConnectStateChangedValue(1)
                scheduleLoginRetry()
            }
            return handled
        }
        // A null message returns false without recording activity.
        return false
    }
}
