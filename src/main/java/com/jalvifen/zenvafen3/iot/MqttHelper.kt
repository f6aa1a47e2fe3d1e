/*
 * Runs the app's MQTT link for the signed-in user. A single engine resolves the server URI, builds
 * a client and subscribes to a topic named after the client id. It then moves messages both ways
 * between the broker and the TimSdk service binder. Outgoing SDK messages arrive through
 * imMessageHandler, are encrypted and queued in pendingSends, and a sender loop on switchExecutor
 * publishes them. Incoming packets are parsed, verified and matched against queued requests by
 * Msg_Id or expected response command; unmatched ones go back to the SDK or to
 * MqttMessageDispatcher. All loops and queues share the running and networkWell flags and wait or
 * wake on loginLock, and initConfig must run first because it sets appContext and registers the
 * listeners.
 */
package com.jalvifen.zenvafen3.iot

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.SystemClock
import android.util.Log
import com.lorrerel.java.memoryleakfixer.JavaReflectUtils
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializer
import com.zenvafen.timsdk.ITimCoreServiceCallback
import com.zenvafen.timsdk.SdkConstants
import com.zenvafen.timsdk.TimCoreServiceBinder
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.TimUserContext
import com.zenvafen.timsdk.utils.Base64Cipher
import com.jalvifen.zenvafen3.broadcast.NetworkChangeBroadcast
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.isAreaFresh
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler
import com.jalvifen.zenvafen3.utils.NetworkConnectionMonitor
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.sendBroadcastSafely
import com.jalvifen.zenvafen3.utils.withLock
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Collections
import java.util.Date
import java.util.TimeZone
import java.util.concurrent.Executors
import com.zenvafen.timsdk.MqttCustomMessage as SdkMqttCustomMessage

/**
 * Its constructor is private, so all entry points are on the companion object, which owns the
 * single MqttIotEngine.
 */
@Suppress("unused")
class MqttHelper private constructor() {

    /**
     * Queue entry for an SDK request. The sid passed in is the loginSeq number that loginMsgIdMap
     * ties to msgId, so a reply's Msg_Id can find this entry again.
     */
    class MqttPendingMessage(to: String, val msgId: String, sid: Int, data: ByteArray) : PendingPacket(to, sid, data)

    /**
     * Callback a client uses to hand over each received packet; MqttIotEngine implements it and
     * parses only message values that are Paho MqttMessage instances.
     */
    interface MqttMessageListener {
        fun onMessageArrived(topic: String?, message: Any?)
    }

    /**
     * Transport the engine drives. startRunning2 picks PahoMqttIotClient or NoOpMqttClient by
     * usePahoClient and always calls login, then connect, then setMessageListener.
     */
    interface MqttClient {
        fun login(mqttUser: String, mqttPassword: String)

        @Throws(MqttException::class)
        fun subscribe(topic: String, qos: Int, callback: MqttActionListener?)

        @Throws(MqttException::class)
        fun unsubscribe(topic: String, callback: MqttActionListener?)

        /**
         * Takes a token previously returned by publish; clearLoginMessages uses it to discard
         * queued login publishes.
         */
        @Throws(MqttException::class)
        fun dropPendingMessage(token: Any, flag: Boolean): Boolean

        /**
         * For IM_Login sends, loginMsgToken stores the returned token so those publishes can later
         * be dropped.
         */
        @Throws(MqttException::class)
        fun publish(topic: String, payload: ByteArray, qos: Int, retained: Boolean, callback: MqttActionListener?): Any?

        @Throws(MqttException::class)
        fun connect(callback: MqttActionListener?)

        fun destroy()
        fun getSubscribedTopics(): Array<String>
        /**
         * Queried through isClientConnected and the binder's isConnected, both of which turn an
         * exception into false.
         */
        fun isConnected2(): Boolean
        fun setMessageListener(listener: MqttMessageListener)
    }

    /**
     * Completion callback for asynchronous client operations; token is whatever the client
     * implementation passes back.
     */
    interface MqttActionListener {
        fun onSuccess(token: Any?)
        fun onFailure(token: Any?, throwable: Throwable?)
    }

    /**
     * Holds the live client and its queues. Its methods run on several worker threads:
     * callbackExecutor, switchExecutor, Schedulers.executor and mainHandler. pendingSends is
     * changed under loginLock by sendMsg, the sender loop, the reply paths and destroy.
     */
    class MqttIotEngine : MqttMessageListener {

        /**
         * Set only by startRunning2 and cleared by destroy; every use checks for null because a
         * switch can remove it at any time.
         */
        var client: MqttClient? = null
            private set
        /**
         * Also used as the subscribe topic; null means no user is bound.
         */
        var clientId: String? = null
            private set
        /**
         * Becomes true once startRunning2 has a usable URI, which ends the URI lookup loop and
         * starts client creation.
         */
        private var uriReady = false
        /**
         * When non-null, its nextClientId holds an id that arrived while a switch was in progress;
         * the switch task then stops waiting and hands over to that id.
         */
        var pendingSwitch: PendingClientSwitch? = null
        /**
         * Requests keyed by sid in insertion order. Each entry moves from STATE_PENDING to
         * STATE_SENT in the sender loop and leaves when its reply is matched or when destroy runs.
         */
        var pendingSends = LinkedHashMap<Int, PendingPacket>()
        /**
         * Staging map: a matched reply is stored under its sid and removed in the same locked
         * block that invokes onResponse.
         */
        var receivedMessages = LinkedHashMap<Int, MqttCustomMessage>()
        var serverUri = ""
            private set
        var sendSeq = -1
        var pendingTopic: String? = ""
        /**
         * Broadcast action sent when no publish succeeds within publishTimeoutMs.
         */
        private val publishTimeoutAction = "org.eclipse.paho.Action_Mqtt_Publish_Timeout"
        /**
         * Every publish reschedules the timeout, so it fires 20 seconds after the most recent
         * publish unless some publish reports success first.
         */
        val publishTimeoutMs = 20000L

        // Forces a reconnect by broadcasting the publish timeout action
        val publishTimeoutRunnable = Runnable {
            TimSdkLog.logger.error(msg = "$logTag  主动断开MQTT重连...")
            appContext.sendBroadcast(Intent(publishTimeoutAction))
        }
        private var mqttClientId = ""

        /**
         * Subscribes to the topic equal to clientId at QoS 1, but only while running and with good
         * network; force skips the network check. The SDK connect state goes to 0 before the
         * request and to 1 only when the broker confirms, so SDK callers see an in-between state
         * while the subscription is pending.
         */
        fun subscribeAfterConnect(force: Boolean = false) {
            if ((networkWell || force) && running) {
                client?.let {
                    DebugLog.facade.verbose(logTag, "mqtt client connect success,start subscribe $clientId")
                    TimSdkLog.logger.debug(msg = "mqtt client connect success,start subscribe $clientId")
                    try {
                        TimSdk.notifyMqttConnectStateChangedValue(0)
                        // SubscribeCallback tells timBinder the link is up (state 1 and the IM login)
                        it.subscribe(clientId!!, 1, SubscribeCallback())
                    } catch (throwable: Throwable) {
                        DebugLog.facade.errorWithThrowable(logTag, "subscribeTopic fail", throwable)
                        timBinder.setDebugEnabled(false)
                    }
                }
            }
        }

        /**
         * Work moves onto Schedulers.executor so the client's callback thread returns at once. The
         * UTF-8 JSON becomes a MqttCustomMessage through the custom Gson, and a packet failing
         * PahoMqttIotClientCodec.verifyPacket is dropped. A message that is not an MqttMessage
         * reaches receiveAndDispatch as null and is only logged.
         */
        override fun onMessageArrived(topic: String?, message: Any?) {
            DebugLog.facade.warn(logTag, "messageArrived  $topic")
            if (topic != null && message != null) {
                Schedulers.executor.execute {
                    TimUserContext.update(TimSdk.getUserId())

                    var customMessage: MqttCustomMessage? = null
                    if (message is MqttMessage) {
                        val payload = message.payload
                        val json = String(payload, Charsets.UTF_8)
                        DebugLog.facade.info(logTag, "messageArrived: $json")
                        TimSdkLog.logger.info(msg = "messageArrived: $json")
                        val jsonTree: JsonElement = JsonParser.parseString(json)
                        try {
                            customMessage = gson.fromJson(jsonTree, MqttCustomMessage::class.java)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                        if (customMessage != null) {
                            // Keeps the server's exact time text beside the parsed Date, which the
                            // date adapter may have reformatted or set to null.
                            customMessage.timeStr = jsonTree.asJsonObject.get("time").asString
                            if (!MqttPacketCodec.verifyPacket(customMessage)) {
                                val gpsOauthIdStr = AppConfig.get(AppConfig.ConfigKey.gpsOauthId, String::class.java, "")
                                TimSdkLog.logger.error(msg = "onMessageArrivedInternal 解密失败：msgId = ${customMessage.Msg_Id} to = ${customMessage.to} gpsOauthIdStr = $gpsOauthIdStr")
                                return@execute
                            }
                            if (TimSdk.isAutoLoginEnabled) {
                                TimSdkLog.logger.info(msg = "messageArrived: 解密成功: ${customMessage.string}")
                            }
                        }
                    }
                    TimSdkLog.logger.info(msg = "onMessageArrivedInternal start ${if (customMessage == null) "null msg" else ""}")
                    receiveAndDispatch(topic, customMessage)
                    TimSdkLog.logger.info(msg = "onMessageArrivedInternal end")
                    // An arriving packet shows the link works, so a connect state still at 0 or
                    // below is raised to 1 when the client also reports connected.
                    if (isRunning()) {
                        if (TimSdk.mqttConnectState <= 0 && isClientConnected) TimSdk.notifyMqttConnectStateChangedValue(1)
                    }
                }
            }
        }

        /**
         * Routes one verified packet. A server reply with a Msg_Id is looked up in loginMsgIdMap
         * to find its queued request; a found request is removed and its onResponse fired, which
         * ends processing. Other packets may match a STATE_SENT request by its mqttApi response
         * command. The unHandleReason codes feed only the logs: 1 no pending sends, 2 no command
         * match, 3 unknown Msg_Id, 4 request already gone, 5 timing check failed.
         */
        private fun receiveAndDispatch(topic: String, customMessage: MqttCustomMessage?) {
            mainHandler.removeMessages(66)

            if (customMessage == null) {
                TimSdkLog.logger.warn(
                    msg = "onMessageArrivedInternal unHandle " +
                            " topic = $topic mqttClientId_ = $mqttClientId " +
                            " customMessage = $customMessage"
                )
                return
            }

            // Latches: once an IM_Login_Rev has arrived the flag stays true.
            if (!loginRevReceived) loginRevReceived = customMessage.cmd == "IM_Login_Rev"

            // 判断从Tim Server返回，且有命令 ID
            var handled = !customMessage.Msg_Id.isNullOrEmpty() && customMessage.from == SdkConstants.serverTag

            var unHandleReason: Int
            if (pendingSends.isNotEmpty()) {
                val arrivedTime = SystemClock.elapsedRealtime()
                if (handled) {
                    var reasonText = ""
                    // Each id is consumed on first lookup. A duplicate reply with the same Msg_Id
                    // therefore has no sid and is forwarded to the SDK through timBinder below.
                    val sid = synchronized(loginMsgIdMap) { loginMsgIdMap.remove(customMessage.Msg_Id) }
                    if (sid != null) {
                        val sendData = pendingSends[sid]
                        if (sendData != null) {
                            // Compares elapsed-realtime values. A reply counted at or before the
                            // request's lastSentTime is refused as reason 5 and dropped.
                            if (arrivedTime - sendData.lastSentTime > 0L) {
                                receivedMessages[sendData.messageId] = customMessage
                                // The map removal, the onResponse call and notifyAll happen
                                // together under loginLock, so the sender loop never sees a
                                // half-removed request.
                                loginLock.withLock {
                                    pendingSends.remove(sendData.messageId)
                                    sendData.callback?.onMessage(receivedMessages.remove(sendData.messageId))
                                    loginLock.notifyAll()
                                }
                                customMessage.cmd == "IM_Login_Rev"
                                DebugLog.facade.info(
                                    logTag, "onMessageArrivedInternal: " +
                                            "msgId = ${customMessage.Msg_Id} sid ${sendData.messageId} " +
                                            " msg store to ReceivedDataQueen, waiting for handle! "
                                )
                                unHandleReason = 0
                            } else {
                                // 判断异常，不处理
                                reasonText = " arrivedTime ${arrivedTime}  sendTime ${sendData.lastSentTime}"
                                unHandleReason = 5
                            }
                            // Clearing handled here means a request found in pendingSends, matched
                            // or refused, never reaches the SDK-forward branch. Only reasons 3 and
                            // 4 keep handled true and continue.
                            handled = false
                        } else {
                            unHandleReason = 4
                        }
                    } else {
                        unHandleReason = 3
                    }
                    if (unHandleReason != 0) {
                        TimSdkLog.logger.warn(
                            msg = "messageArrived: msgId = ${customMessage.Msg_Id} " +
                                    " unHandleReason = $unHandleReason$reasonText"
                        )
                    }
                    if (!handled) return
                } else {
                    synchronized(loginLock) {
                    for (sendData in pendingSends.values) {
                        if (sendData.state == PendingPacket.STATE_SENT) {
                            val mqttApi = sendData.mqttApi
                            if (mqttApi != null) {
                                // A response matches by command only when the request has a
                                // non-blank req and more than 15 ms have passed since it was sent.
                                // For example, with a send at 1000 ms an arrival at 1010 ms does
                                // not match and one at 1020 ms does. Only the first matching
                                // request is answered.
                                if (!mqttApi.req.isNullOrBlank() && customMessage.cmd == mqttApi.resp
                                    && arrivedTime - sendData.lastSentTime > 15L
                                ) {
                                    receivedMessages[sendData.messageId] = customMessage
                                    loginLock.withLock {
                                        pendingSends.remove(sendData.messageId)
                                        sendData.callback?.onMessage(receivedMessages.remove(sendData.messageId))
                                        loginLock.notifyAll()
                                    }
                                    return
                                }
                            }
                        }
                    }
                    }
                    unHandleReason = 2
                }
            } else {
                unHandleReason = 1
            }

            // Reached for server replies with no matching request (reasons 1, 3 or 4), which go to
            // the SDK as its own message type. data is written by reflection on the field named
            // "data", and time is reformatted with the UTC millisecond pattern.
            if (handled) {
                // 例如用户验证消息的返回，同步到SDK调用者
                val sdkMsg = SdkMqttCustomMessage()
                JavaReflectUtils.getField(SdkMqttCustomMessage::class.java, "data").set(sdkMsg, customMessage.data)
                sdkMsg.type = customMessage.type
                sdkMsg.from = customMessage.from
                sdkMsg.to = customMessage.to
                sdkMsg.cmd = customMessage.cmd
                sdkMsg.time = if (customMessage.time != null) dateFormatter.get()!!.format(customMessage.time) else customMessage.timeStr ?: ""
                sdkMsg.Msg_Id = customMessage.Msg_Id
                sdkMsg.Language = customMessage.Language
                timBinder.sendMessage2(sdkMsg)
                TimSdkLog.logger.warn(
                    msg = "onMessageArrivedInternal: msgId = ${customMessage.Msg_Id} " +
                            " isTimMessageHandled = $handled"
                )
                return
            }

            if (unHandleReason != 0) {
                TimSdkLog.logger.warn(msg = "messageArrived: msgId = ${customMessage.Msg_Id} " + " unHandleReason = $unHandleReason")
            }

            // Location pushes are rewritten in place into RD_Device_LocationChange responses
            // before dispatch. The "local" object runs from the first '{' after "local": to the
            // first '}', so it must not contain nested objects, and its LTy value is copied to
            // LocationType. For example, "local":{"LTy":2} becomes an object with LTy 2 and
            // LocationType 2. A parse failure leaves the message unchanged.
            if ("UserMsgPush" == customMessage.cmd) {
                val locationProviderJsonStart = customMessage.data.indexOf("\"local\":")
                if (locationProviderJsonStart > 0) {
                    if (customMessage.data.contains("\"[SHX520_004_Location]\"")) {
                        val jsonStart = customMessage.data.indexOf('{', locationProviderJsonStart)
                        val jsonEnd = customMessage.data.indexOf('}', locationProviderJsonStart)
                        if (jsonEnd > jsonStart && jsonStart > 0) {
                            try {
                                val localProvider = customMessage.data.substring(jsonStart, jsonEnd + 1)
                                val localProviderJson = JSONObject(localProvider)
                                localProviderJson.put("LocationType", localProviderJson.opt("LTy"))
                                customMessage.data = localProviderJson.toString()
                                customMessage.cmd = MqttApi.RD_Device_LocationChange.resp
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } else {
                            // Only the device serial number is known: forward it as a location change
                            val stringBuilder = StringBuilder()
                            stringBuilder.append("{\"Serialnumber\":\"")
                            // The start skips past "From": and its opening quote, and the end
                            // stops one before the next comma to drop the closing quote;
                            // "From":"D1", yields D1.
                            val mqttDeviceIdStart = customMessage.data.indexOf("\"From\":") + "\"From\":".length + 1
                            val mqttDeviceIdEnd = customMessage.data.indexOf(',', mqttDeviceIdStart) - 1
                            stringBuilder.append(customMessage.data.substring(mqttDeviceIdStart, mqttDeviceIdEnd))
                            stringBuilder.append("\"}")
                            customMessage.data = stringBuilder.toString()
                            customMessage.cmd = MqttApi.RD_Device_LocationChange.resp
                        }
                    }
                }
            }

            // Everything not consumed above, including rewritten location pushes, goes to
            // MqttMessageDispatcher.
            MqttMessageDispatcher.dispatch(customMessage)
        }

        /**
         * Only queues: the request is stored as STATE_PENDING and notifyAll wakes the sender loop
         * from its one-second wait. When the engine is not running, the request is dropped and
         * neither onResponse nor timeoutAction ever runs.
         */
        fun sendMsg(sendData: PendingPacket) {
            if (!running) return
            loginLock.withLock {
                pendingSends[sendData.messageId] = sendData
                sendData.state = PendingPacket.STATE_PENDING
                loginLock.notifyAll()
            }
        }

        /**
         * Binds the engine to a client id. A null or changed id first clears running under
         * loginLock, which stops the URI loop and the sender loop. A changed id then runs the
         * switch on callbackExecutor: it unsubscribes the old topic, waits for that, and then
         * starts the new client or defers to a newer id. The same id only restores running and the
         * keep-alive check.
         */
        @Synchronized
        fun setMqttClientId2(clientId: String?) {
            val currentSwitch = pendingSwitch
            if (currentSwitch != null) {
                if (!currentSwitch.ready) {
                    DebugLog.facade.info(logTag, "setMqttClientId() mDelayedHandler清除所有消息215")
                    // Clears every queued mainHandler task, including the keep-alive and delayed
                    // connect under id 300.
                    mainHandler.removeCallbacksAndMessages(null)
                    pendingSwitch = null
                }
            }
            val samePending = pendingSwitch?.clientId == clientId

            if (samePending && this.clientId != null) return
            if (clientId == null) {
                DebugLog.facade.warn(logTag, "waiting for mqtt switch from ${this.clientId} to $clientId")
                loginLock.withLock {
                    running = false
                    DebugLog.facade.warn(logTag, "setMqttClientId isRunning = false clientId = ${this.clientId}")
                    loginLock.notify()
                }
            } else if (clientId != this.clientId) {
                loginLock.withLock {
                    running = false
                    DebugLog.facade.warn(logTag, "setMqttClientId isRunning = false clientId = ${this.clientId}")
                    loginLock.notify()
                }
                val nextSwitch = pendingSwitch
                // While a switch is queued, a different id is only recorded; the running switch
                // task sees nextClientId and hands over to it.
                if (nextSwitch != null && !samePending) {
                    nextSwitch.nextClientId = clientId
                    return
                }
                DebugLog.facade.warn(logTag, "waiting for mqtt switch from ${this.clientId} to $clientId")
                // callbackExecutor has one thread, so switches run one at a time. startRunning2
                // then blocks this thread while it waits for a server URI.
                callbackExecutor.submit(Runnable {
                    if (!pendingSwitch?.nextClientId.isNullOrEmpty()) return@Runnable
                    val topic = this.clientId
                    if (topic != null) {
                        val oldClient = client
                        if (oldClient != null) {
                            DebugLog.facade.warn(logTag, "waiting for mqtt unsubscribe: $oldClient")
                            var unsubscribed = false
                            try {
                                oldClient.unsubscribe(topic, object : MqttActionListener {
                                    override fun onSuccess(token: Any?) {
                                        unsubscribed = true
                                    }

                                    override fun onFailure(token: Any?, throwable: Throwable?) {
                                        throwable?.printStackTrace()
                                    }
                                })
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            // Polls up to nine times with sleeps of 500, 1000 and so on up to 4500
                            // ms, about 22.5 seconds in all. It leaves early when the unsubscribe
                            // succeeds or a newer id is queued; an unsubscribe still pending after
                            // that is ignored.
                            var i = 1
                            while (!unsubscribed && i < 10) {
                                if (!pendingSwitch?.nextClientId.isNullOrEmpty()) {
                                    break
                                }
                                Thread.sleep((i * 500).toLong())
                                i++
                            }
                            if (unsubscribed) {
                                DebugLog.facade.warn(logTag, "Old mqtt client: $topic has unsubscribe!")
                            } else {
                                DebugLog.facade.warn(logTag, "Old mqtt client: $topic is unsubscribing,but we need not care it too many time!Let start switch new mqtt client:$clientId")
                            }
                        }
                    }
                    // If no newer id arrived, the engine adopts this id, clears the handler queue
                    // and starts the client and keep-alive. Otherwise it is torn down and the
                    // newer id is applied 100 ms later through this same method.
                    if (pendingSwitch?.nextClientId.isNullOrEmpty()) {
                        this.clientId = clientId
                        mqttClientId = ""
                        DebugLog.facade.info(logTag, "setMqttClientId() mDelayedHandler清除所有消息282")
                        mainHandler.removeCallbacksAndMessages(null)
                        pendingSwitch = null
                        startRunning2()
                        scheduleKeepAlive()
                    } else {
                        destroy()
                        val switchNextClientId: String? = pendingSwitch?.nextClientId
                        pendingSwitch = null
                        mainHandler.sendTaskDelayed(-1, 100L) { setMqttClientId2(switchNextClientId) }
                    }
                })
            } else {
                // Same id as now: nothing to rebuild, so only the running flag is restored and
                // waiting loops are woken.
                loginLock.withLock {
                    running = true
                    DebugLog.facade.warn(logTag, "setMqttClientId isRunning = true clientId = ${this.clientId}")
                    loginLock.notifyAll()
                }
                scheduleKeepAlive()
            }
        }

        /**
         * Drops every queued IM_Login publish whose token the sender loop recorded, then empties
         * loginMsgToken. Entries still holding null were never published and are only removed.
         * Nothing happens when there is no client.
         */
        fun clearLoginMessages() {
            client?.let {
                synchronized(loginMsgToken) {
                    for (entry in loginMsgToken.entries) {
                        try {
                            if (entry.value != null) {
                                it.dropPendingMessage(entry.value!!, false)
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                    loginMsgToken.clear()
                }
            }
        }

        /**
         * Asynchronous: subscribeAfterConnect runs from the success callback, so subscribing
         * always follows a completed connect. Does nothing unless running is set and the network
         * is good.
         */
        fun connect() {
            if (running && networkWell) {
                val currentClient = client
                if (currentClient != null) {
                    try {
                        currentClient.connect(object : MqttActionListener {
                            override fun onSuccess(token: Any?) {
                                subscribeAfterConnect()
                            }

                            override fun onFailure(token: Any?, throwable: Throwable?) {
                                DebugLog.facade.errorWithThrowable(logTag, "mqtt client connect fail!", throwable)
                                timBinder.setDebugEnabled(false)
                            }
                        })
                    } catch (e: Exception) {
                        DebugLog.facade.errorWithThrowable(logTag, "mqtt client connect fail!", e)
                        timBinder.setDebugEnabled(false)
                    }
                } else {
                    DebugLog.facade.debug(logTag, "mqtt client can not connect!  client = null  isRunning = $running  isNetworkWell = $networkWell")
                }
            } else {
                DebugLog.facade.debug(logTag, "mqtt client can not connect!  isRunning = $running  isNetworkWell = $networkWell")
            }
        }

        /**
         * The teardown order matters. running goes false first so the loops exit, and queued
         * handler tasks are cancelled before the client is destroyed. Each pending request's
         * timeoutAction runs before pendingSends is cleared, which drops the loginMsgIdMap entry
         * for requests built by onMessageSent. Afterwards clientId is null, so the next
         * setMqttClientId2 call rebuilds from scratch.
         */
        fun destroy() {
            DebugLog.facade.debug(logTag, "destroy()")

            sendSeq = -1
            pendingTopic = ""
            running = false
            mqttClientId = ""
            serverUri = ""

            DebugLog.facade.info(logTag, "destroy() mDelayedHandler清除所有消息")
            mainHandler.removeCallbacksAndMessages(null)

            client?.destroy()

            loginLock.withLock {
                for ((_, value) in pendingSends) {
                    value.timeoutAction?.run()
                }
                checkPahoClientMode()
                pendingSends.clear()
            }
            receivedMessages.clear()
            client = null
            clientId = null
            uriReady = false
        }

        fun checkPahoClientMode() {
            usePahoClient
        }

        /**
         * False when there is no client or the client throws.
         */
        val isClientConnected: Boolean
            get() = try {
                client?.isConnected2() == true
            } catch (e: Exception) {
                false
            }

        private fun startRunning2() {
            running = true
            DebugLog.facade.warn(logTag, "startRunning()  clientId: $clientId")

            var retryUriCount = 0
            uriReady = false
            var serverUri = ""
            while (running) {
                if (!uriReady) {
                    if (serverUri.isNullOrBlank()) {
                        DebugLog.facade.verbose(logTag, "startRunning()  ready fo get mqttServerUri from network ....")
                        var serverArea = ZenvafenApi.getCurrentServerArea()
                        if (!(serverArea != null && serverArea.isAreaFresh())) {
                            serverArea = ZenvafenApi.refreshServerList(true, null)
                        }
                        if (serverArea != null) {
                            val curServerInfo = serverArea.curServerInfo
                            if (curServerInfo != null) {
                                val mainMqttUrl = curServerInfo.Main_MQTT_Url
                                if (mainMqttUrl != null && mainMqttUrl.isNotEmpty()) {
                                    val serverInfo = serverArea.curServerInfo!!
                                    val builder = StringBuilder()
                                    if (serverInfo.MqttSslRequired) {
                                        builder.append("ssl://")
                                    } else {
                                        builder.append("tcp://")
                                    }
                                    serverUri = builder.append(mainMqttUrl).toString()
                                    this.serverUri = serverUri
                                }
                            }
                        }
                    }
                    if (!serverUri.isNullOrBlank()) {
                        uriReady = true
                        if (!serverUri.contains("://")) serverUri = "tcp://$serverUri"
                    }
                    if (!uriReady) {
                        ++retryUriCount
                        loginLock.withLock {
                            try {
                                loginLock.wait(10000L)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            DebugLog.facade.info(logTag, "startRunning() waiting for mqtt server uri complete ...$retryUriCount")
                        }
                    }
                    continue
                }

                DebugLog.facade.verbose(logTag, "startRunning()  start create mqtt client,and connect")
                val user = AppConfig.getCurrentUser()
                if (user != null && user.isLogined) {
                    val newClient: MqttClient = if (usePahoClient) {
                        PahoMqttIotClient(appContext, clientId!!, serverUri, retryCount, keepAliveSeconds)
                    } else {
                        NoOpMqttClient(appContext, clientId!!, serverUri, retryCount, keepAliveSeconds)
                    }
                    client?.destroy()
                    client = newClient
                    // The MQTT user is the login name prefixed with U_, and the stored password is
                    // decrypted with Base64Cipher before use.
                    newClient.login("U_" + user.LoginName, Base64Cipher.decrypt(user.password, null))
                    connect()
                    newClient.setMessageListener(this)
                    // Sender loop. Under loginLock it collects STATE_PENDING requests and marks
                    // each STATE_SENT before publishing. A request goes back to STATE_PENDING when
                    // publish throws or reports failure, so a later pass retries it. When nothing
                    // was published the loop waits up to one second, woken early by sendMsg or
                    // network changes. switchExecutor has one thread, so a new loop starts only
                    // after the previous one has ended on running going false.
                    switchExecutor.submit(Runnable {
                        val sendingList = ArrayList<PendingPacket>()
                        while (running) {
                            loginLock.withLock {
                                sendingList.clear()
                                for (sendData in pendingSends.values) {
                                    if (sendData.state == PendingPacket.STATE_PENDING) sendingList.add(sendData)
                                }
                                val currentClient = client
                                var published = false
                                if (currentClient != null) {
                                    for (sendData in sendingList) {
                                        try {
                                            sendData.state = PendingPacket.STATE_SENT
                                            val token = currentClient.publish(sendData.topic, sendData.payload, sendData.qos, false, object : MqttActionListener {
                                                override fun onSuccess(token: Any?) {
                                                    mainHandler.removeCallbacks(publishTimeoutRunnable)
                                                }

                                                override fun onFailure(token: Any?, throwable: Throwable?) {
                                                    sendData.state = PendingPacket.STATE_PENDING
                                                }
                                            })
                                            // Only IM_Login sends have a key, placed there by
                                            // onMessageSent, so only their tokens are kept for
                                            // clearLoginMessages.
                                            if (loginMsgToken.containsKey(sendData.messageId)) loginMsgToken[sendData.messageId] = token
                                            mainHandler.removeCallbacks(publishTimeoutRunnable)
                                            // Rearms the 20-second publish timeout after every
                                            // publish call that did not throw.
                                            mainHandler.postDelayed(publishTimeoutRunnable, publishTimeoutMs)
                                            published = true
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                            sendData.state = PendingPacket.STATE_PENDING
                                        }
                                    }
                                }
                                if (!published) {
                                    try {
                                        loginLock.wait(1000L)
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    })
                    DebugLog.facade.warn(logTag, "startRunning() mqtt client created!")
                    return
                }
                // With no logged-in user there is nothing to connect, so the engine is torn down.
                DebugLog.facade.debug(logTag, "startRunning() no app user logined,we don't need create mqtt client!")
                destroy()
                break
            }
        }

        /**
         * Base for a queued switch. clientId is the target and nextClientId a later target that
         * supersedes it. setMqttClientId2 discards the switch together with the handler queue
         * while ready is false.
         */
        abstract class PendingClientSwitch(
            val clientId: String,
            var nextClientId: String = "",
            var ready: Boolean = false
        ) : Runnable
    }

    /**
     * Shared state and the public entry points. It also receives network changes from
     * NetworkConnectionMonitor once initConfig registers it.
     */
    companion object : NetworkConnectionMonitor.NetworkChangeListener {

        val logTag = "MqttIotEngine"

        /**
         * Read and written by the engine, its worker threads and the network callback. Changes
         * made under loginLock are followed by a notify so waiting loops recheck it.
         */
        private var running = false
        private var usePahoClient = true
        /**
         * Sequence for outgoing SDK requests. onMessageSent wraps it from Int.MAX_VALUE back to 0,
         * and the first request gets 1.
         */
        private var loginSeq = 0
        var loginRevReceived = false
        var messageRevPending = false
        private var retryCount = 10
        private var keepAliveSeconds = 120
        /**
         * Monitor for the URI wait, the sender loop, and the pendingSends changes made by sendMsg
         * and the reply paths.
         */
        val loginLock = Object()

        val iotEngine = MqttIotEngine()
        var networkWell = false
        /**
         * Single-thread executor for client id switches, so they never overlap.
         */
        private val callbackExecutor = Executors.newSingleThreadExecutor()
        /**
         * Single-thread executor that runs the sender loop.
         */
        private val switchExecutor = Executors.newSingleThreadExecutor()
        /**
         * initConfig replaces this with the application context, so initConfig has to run before
         * any broadcast is sent.
         */
        private var appContext: Context = Application()
        val mainHandler = LifecycleTaskHandler()
        val timBinder = TimCoreServiceBinder()
        /**
         * Maps an outgoing Msg_Id to its request's sid. Entries leave on a matched reply or
         * through the request's timeoutAction. Every use locks the map itself.
         */
        val loginMsgIdMap = LinkedHashMap<String, Int>()
        /**
         * Keys are sids of IM_Login requests. The value stays null until the sender loop publishes
         * the request and stores its token.
         */
        val loginMsgToken: MutableMap<Int, Any?> = Collections.synchronizedMap(LinkedHashMap<Int, Any?>())

        /**
         * One formatter per thread, since SimpleDateFormat is not thread-safe; it reads and writes
         * yyyy-MM-dd HH:mm:ss.SSS in UTC.
         */
        val dateFormatter = object : ThreadLocal<SimpleDateFormat>() {
            override fun initialValue(): SimpleDateFormat {
                return SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").apply { timeZone = TimeZone.getTimeZone("UTC") }
            }
        }

        /**
         * Dates whose text has 23 characters with '.' at index 19, the shape of the UTC
         * millisecond pattern, are read with that pattern; all others use
         * AppConfig.dateTimeFormat. Unparsable text gives null instead of failing the whole
         * message, while a non-string value throws JsonParseException. Dates are written in the
         * UTC millisecond format, with null as an empty string.
         */
        private val gson: Gson = GsonBuilder()
            .registerTypeAdapter(Date::class.java, JsonDeserializer<Date> { json, _, _ ->
                if (json !is JsonPrimitive) throw JsonParseException("The date should be a string value")
                return@JsonDeserializer try {
                    val dateStr = json.asString
                    val df: SimpleDateFormat = if (dateStr != null && dateStr.length == 23 && dateStr[19] == '.') {
                        dateFormatter.get()!!
                    } else {
                        AppConfig.dateTimeFormat.get()!!
                    }
                    df.parse(dateStr)
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            })
            .registerTypeAdapter(Date::class.java, JsonSerializer<Date> { date, _, _ ->
                JsonPrimitive(if (date == null) "" else dateFormatter.get()!!.format(date))
            })
            .create()

        fun isRunning(): Boolean {
            return running
        }

        /**
         * Applies the new state to the engine, then broadcasts NetworkChangeBroadcast.action with
         * IsRealTime set to true.
         */
        override fun onConnectionChanged(isGood: Boolean) {
            onNetworkStateChanged(isGood)
            val intent = Intent(NetworkChangeBroadcast.action)
            intent.putExtra("IsRealTime", true)
            appContext.sendBroadcastSafely(intent)
        }

        /**
         * Updates networkWell under loginLock and wakes all waiters so the URI and sender loops
         * recheck. With good network and the engine running, it schedules a connect 25 s later
         * under id 300, replacing any pending keep-alive check with the same id. Losing the
         * network cancels that task.
         */
        fun onNetworkStateChanged(isNetworkWell: Boolean) {
            DebugLog.facade.warn(logTag, "notifyNetworkState isNetworkWell $isNetworkWell")
            Schedulers.executor.execute {
                loginLock.withLock {
                    networkWell = isNetworkWell
                    loginLock.notifyAll()
                }

                if (networkWell) {
                    if (running) {
                        mainHandler.removeMessages(300)
                        mainHandler.sendTaskDelayed(300, 25000L) { connect() }
                    }
                } else {
                    mainHandler.removeMessages(300)
                }
            }
        }

        fun destroyEngine() {
            iotEngine.destroy()
        }

        // The names other callers use for the entry points here.
        val isEngineRunning: Boolean
            get() = running

        fun setClientId(appUser: String) = registerAppUser(appUser)

        @JvmStatic
        fun disconnect() = destroyEngine()

        @JvmStatic
        fun switchUser(appUser: String, newMqttServerUri: String) = switchUserServer(appUser, newMqttServerUri)

        fun connect() {
            iotEngine.connect()
        }

        fun subscribeAfterConnect(force: Boolean) {
            iotEngine.subscribeAfterConnect(force)
        }

        /**
         * The client id joins U_, the user, the device IMEI and the fixed app id with '_', after
         * every '.' in the app id becomes '^'. User u1, IMEI 42 and app id a.b give U_u1_42_a^b.
         */
        fun registerAppUser(appUser: String) {
            iotEngine.setMqttClientId2("U_" + appUser + "_" + AppConfig.getImei() + "_" + "com.jalvifen.zenvafen3".replace(Regex("\\."), "^"))
        }

        /**
         * Rebuilds only when the derived client id or the server URI differs from the engine's.
         * The engine keeps its URI with the scheme prefix, so newMqttServerUri must carry the same
         * prefix to count as unchanged, and after destroy any non-empty URI differs. Registration
         * follows 200 ms after destroy.
         */
        @JvmStatic
        fun switchUserServer(appUser: String, newMqttServerUri: String) {
            val newMqttClientId: String = "U_" + appUser + "_" + AppConfig.getImei() + "_" + "com.jalvifen.zenvafen3".replace(Regex("\\."), "^")
            val needSwitch = newMqttServerUri != iotEngine.serverUri
            if (iotEngine.clientId != newMqttClientId || needSwitch) {
                iotEngine.destroy()
                mainHandler.postDelayed({ registerAppUser(appUser) }, 200L)
            }
        }

        /**
         * Must run before other calls: it sets appContext and the client options, registers
         * imMessageHandler with timBinder, joins NetworkConnectionMonitor and listens for the
         * clear-login broadcast. The defaults are the current values, so a partial call changes
         * only the arguments given.
         */
        fun initConfig(
            context: Context,
            isUsePahoMqttClient: Boolean = this.usePahoClient,
            retryCount: Int = this.retryCount,
            keepAliveSeconds: Int = this.keepAliveSeconds
        ) {
            usePahoClient = isUsePahoMqttClient
            Log.i(logTag, "isUsePahoMqttClient $isUsePahoMqttClient")
            appContext = context.applicationContext
            this.retryCount = retryCount
            this.keepAliveSeconds = keepAliveSeconds
            timBinder.registerCallback(imMessageHandler)
            NetworkConnectionMonitor.addListener(this)

            try {
                appContext.registerReceiver(object : BroadcastReceiver() {
                    override fun onReceive(context: Context, intent: Intent) {
                        iotEngine.clearLoginMessages()
                    }
                }, IntentFilter("com.zenvafen.timsdk.ACTION.Clear_History_Login_Message"))
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Replaces any task under id 300 with a check 10 s later that calls connect when the
         * client is not connected. onNetworkStateChanged uses the same id, so whichever call runs
         * later wins.
         */
        fun scheduleKeepAlive() {
            var checkCount = 0
            mainHandler.removeMessages(300)
            mainHandler.sendRunnableDelayed(300, 10000L) {
                checkCount++
                if (!iotEngine.isClientConnected) connect()
            }
        }

        /**
         * Binder callback through which the SDK sends messages via the engine and queries its
         * state.
         */
        private val imMessageHandler: ITimCoreServiceCallback = object : ITimCoreServiceCallback.Stub() {

            // Returns the client's subscribed topics, or an empty array when there is no client.
            override fun getPendingIds(): Array<String> {
                return iotEngine.client?.getSubscribedTopics() ?: arrayOf()
            }

            // Synchronized so loginSeq and loginMsgIdMap change for one request at a time. The SDK
            // message is copied into a MqttCustomMessage marked secret, with its data taken from
            // the "data" string of the message's JSON text. Oauth_Id is rebuilt by
            // PahoMqttIotClientCodec, then the message is encrypted and queued. Returns true once
            // queued, and false for a null message or any exception.
            @Synchronized
            override fun sendMessage(message: SdkMqttCustomMessage?): Boolean {
                message?.let {
                    try {
                        if (loginSeq == Int.MAX_VALUE) {
                            loginSeq = 0
                        } else {
                            loginSeq += 1
                        }
                        val seq = loginSeq
                        val msgId = it.Msg_Id
                        synchronized(loginMsgIdMap) { loginMsgIdMap[msgId] = seq }
                        val dataJson = JsonParser.parseString(it.toString()).asJsonObject.get("data").asString
                        val mqttMsg = MqttCustomMessage()
                        mqttMsg.IsSecret = true
                        mqttMsg.Language = it.Language
                        mqttMsg.Oauth_Id = it.Oauth_Id
                        mqttMsg.cmd = it.cmd
                        mqttMsg.data = dataJson
                        mqttMsg.from = it.from
                        mqttMsg.to = it.to
                        mqttMsg.type = it.type
                        mqttMsg.timeStr = it.time
                        mqttMsg.Msg_Id = it.Msg_Id
                        mqttMsg.Oauth_Id = MqttPacketCodec.buildEncryptedPacket(mqttMsg)
                        val encryptedMsg = mqttMsg.encryptedMsg
                        TimSdkLog.logger.info(msg = "onSendMqttMessage $it")
                        DebugLog.facade.info(logTag, "onSendMqttMessage $encryptedMsg")
                        val engine = iotEngine
                        val to = it.to
                        val sendData = MqttPendingMessage(to, msgId, seq, encryptedMsg.toByteArray(Charsets.UTF_8))
                        try {
                            if (it.cmd == "IM_Login") {
                                loginMsgToken[sendData.messageId] = null
                            }
                            sendData.qos = 1
                            // The SDK's timeout goes to the request. On timeout or destroy the
                            // msgId mapping is removed, so a late reply takes the SDK-forward
                            // path.
                            sendData.setTimeoutMs(it.timeout.toLong())
                            sendData.timeoutAction = Runnable { synchronized(loginMsgIdMap) { loginMsgIdMap.remove(msgId) } }
                            sendData.callback = MqttMessageDispatcher.MessageListener { response -> onResponse(response) }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            throw e
                        }
                        // sendMsg returns without queueing when the engine is not running, but
                        // true is still returned here.
                        engine.sendMsg(sendData)
                        return true
                    } catch (e: Exception) {
                        TimSdkLog.logger.error(msg = "onSendMqttMessage()  $it", throwable = e)
                        return false
                    }
                }
                return false
            }

            // Converts the matched reply to the SDK type and sends it through timBinder; a null
            // reply is passed on as null. messageRevPending only gates a log line.
            private fun onResponse(response: MqttCustomMessage?) {
                if (messageRevPending) {
                    messageRevPending = false
                    DebugLog.facade.info(logTag, "messageHandler onReceived $response")
                }
                val sdkMsg = if (response != null) {
                    SdkMqttCustomMessage().apply {
                        setRawData(response.data)
                        type = response.type
                        from = response.from
                        to = response.to
                        cmd = response.cmd
                        time = if (response.time != null) dateFormatter.get()!!.format(response.time) else response.timeStr ?: ""
                        Msg_Id = response.Msg_Id
                        Language = response.Language
                    }
                } else {
                    null
                }
                timBinder.sendMessage2(sdkMsg)
            }

            // An exception from the client is logged and reported as not connected.
            override fun isConnected(): Boolean {
                return try {
                    iotEngine.client?.isConnected2() ?: false
                } catch (e: Exception) {
                    TimSdkLog.logger.error(msg = "isConnected()", throwable = e)
                    false
                }
            }
        }
    }

}
