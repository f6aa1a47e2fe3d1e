/*
 * Wraps a Paho MqttAndroidClient behind the app's MqttClient interface and acts as its callback
 * for connection, delivery and arrival events. login must run before connect, because it builds
 * the connection options that connect passes on. A notify task on MqttReceivedDataHandler watches
 * incoming traffic. It decides whether to schedule a keep-alive or reconnect the engine, and it
 * pushes a connection state to TimSdk. The subscribed flag is shared by subscribe, unsubscribe,
 * message arrival and connectComplete, which resubscribes when the flag is false. destroy tears
 * everything down and force-closes the captured ClientComms three seconds later.
 */
package com.jalvifen.zenvafen3.iot

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

import com.zenvafen.timsdk.MqttLoginServer
import com.zenvafen.timsdk.TimSdk
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.iot.MqttHelper.MqttActionListener
import com.jalvifen.zenvafen3.iot.MqttHelper.MqttClient
import com.jalvifen.zenvafen3.iot.MqttHelper.MqttMessageListener
import com.jalvifen.zenvafen3.utils.LogUtil

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Intent
import org.eclipse.paho.android.service.MqttAndroidClient
import org.eclipse.paho.android.service.MqttTraceHandler
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions
import org.eclipse.paho.client.mqttv3.IMqttActionListener
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken
import org.eclipse.paho.client.mqttv3.IMqttToken
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttMessage
import org.eclipse.paho.client.mqttv3.MqttReceivedDataHandler
import org.eclipse.paho.client.mqttv3.internal.ClientComms
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.eclipse.paho.client.mqttv3.util.UtilKits

class PahoMqttIotClient(mContext: Context, clientId: String, mqttServerUri: String, connectTimeout: Int, keepAliveInterval: Int): MqttClient, MqttCallbackExtended {
    private val context: Context
    private val serverUri: String
    val clientId: String
    private val connectTimeout: Int
    private val keepAliveInterval: Int
    private val bufferOptions: DisconnectedBufferOptions
    private var client: MqttAndroidClient? = null
    private var connectOptions: MqttConnectOptions? = null
    private var messageListener: MqttMessageListener? = null
    /**
     * True after a successful subscribe or any arrived message. False after unsubscribe, a failed
     * subscribe or destroy.
     */
    var subscribed = false
    /**
     * Low-level connection taken from UtilKits.currentClientComms when its client id matches this
     * client. It is kept so destroy can force-close it.
     */
    private var clientComms: ClientComms? = null
    /**
     * Elapsed-realtime milliseconds of the last received data, or 0 after destroy. The watchdog
     * check in the notify task reads it.
     */
    var lastActiveTime = 0L

    init {
        context = mContext

        this.clientId = clientId
        this.serverUri = mqttServerUri
        this.connectTimeout = connectTimeout
        this.keepAliveInterval = keepAliveInterval

        // Buffers up to 100 publishes in memory while disconnected and does not discard old ones
        // to make room. It is applied only after a successful connect.
        bufferOptions = DisconnectedBufferOptions().apply {
            isBufferEnabled = true
            bufferSize = 100
            isPersistBuffer = false
            isDeleteOldestMessages = false
        }

        LogUtil.facade.warn(MqttHelper.logTag, "create PahoMqttIotClient clientId %s mqttServerUri %s connectTimeOut %s keepAliveInterval %s".format(
            clientId, mqttServerUri, connectTimeout, keepAliveInterval
        ))

        // Uses in-memory persistence with automatic acks, and this object receives all client
        // callbacks.
        client = MqttAndroidClient(mContext, serverUri, clientId, MemoryPersistence(), MqttAndroidClient.Ack.AUTO_ACK).apply {
            setCallback(this@PahoMqttIotClient)
            traceHandler?.let { setTraceCallback(it); setTraceEnabled(true) }
        }
        MqttReceivedDataHandler.setNotifyTask({
            val user = AppConfig.getCurrentUser() ?: return@setNotifyTask
            if (user.isLogined != true) return@setNotifyTask

            // Removing 66 and 300 first means each incoming packet cancels the pending engine
            // timeout and pushes the watchdog back: 25 s ahead when connected, 1 s when not.
            MqttHelper.mainHandler.removeMessages(66)
            MqttHelper.mainHandler.removeMessages(300)
            MqttHelper.mainHandler.sendTaskDelayed(300, if (isConnectedSafe()) 25 * 1000L else 1000L) {
                // Example: data arrives while disconnected at time T, and lastActiveTime is set to
                // T just below. The check runs at T+1000, sees 1000 < 3000, and schedules a
                // keep-alive. connectEngine is called only when the client is not connected and at
                // least 3000 ms have passed since the last data.
                if (isConnectedSafe() || SystemClock.elapsedRealtime() - lastActiveTime < 3000L) {
                    MqttHelper.scheduleKeepAlive()
                    return@sendTaskDelayed
                }
                MqttHelper.connect()
            }
            lastActiveTime = SystemClock.elapsedRealtime()

            // Only a state of zero or below is raised. It becomes 1 while logging in or when
            // neither logging in nor logged in, 3 when logged in, and 0 when nothing is
            // subscribed.
            if (TimSdk.mqttConnectState <= 0) {
                if (subscribed) {
                    when {
                        MqttLoginServer.isLoggingIn() -> TimSdk.notifyMqttConnectStateChangedValue(1)
                        MqttLoginServer.isLogined() -> TimSdk.notifyMqttConnectStateChangedValue(3)
                        else -> TimSdk.notifyMqttConnectStateChangedValue(1)
                    }
                } else {
                    TimSdk.notifyMqttConnectStateChangedValue(0)
                }
            }
        })
    }

    override fun unsubscribe(topic: String, callback: MqttActionListener?) {
        // Cleared at once, before the broker answers, and not restored if the unsubscribe fails.
        subscribed = false
        client?.unsubscribe(topic, context, object : IMqttActionListener {
            override fun onFailure(token: IMqttToken, exception: Throwable) {
                callback?.onFailure(token, exception)
            }

            override fun onSuccess(token: IMqttToken) {
                callback?.onSuccess(token)
            }
        })
    }

    override fun setMessageListener(listener: MqttMessageListener) {
        messageListener = listener
    }

    override fun login(account: String, password: String) {
        // Options are built only once, and later calls replace just the user name and password.
        // The timeout and keep-alive values therefore always come from the constructor.
        if (connectOptions == null) {
            connectOptions = MqttConnectOptions().apply {
                isAutomaticReconnect = true     // 自动重连
                isCleanSession = false      // 持久会话
                connectionTimeout = this@PahoMqttIotClient.connectTimeout
                keepAliveInterval = this@PahoMqttIotClient.keepAliveInterval
                maxInflight = 50
                mqttVersion = MqttConnectOptions.MQTT_VERSION_3_1_1
                if (serverUri.startsWith("ssl://") || serverUri.startsWith("mqtts://")) {
                    try {
                        socketFactory = TlsSocketFactory()
                    } catch (e: Exception) {
                        LogUtil.facade.errorNoTag(e.stackTraceToString())
                    }
                }
            }
        }
        connectOptions?.apply {
            userName = account
            password.toCharArray().let { this@apply.password = it }
        }
    }

    override fun connectComplete(reconnect: Boolean, serverURI: String?) {
        LogUtil.facade.warn(MqttHelper.logTag, "connectComplete  reconnect %s serverURI %s".format(reconnect, serverURI))
        MqttHelper.mainHandler.removeMessages(66)
        // Reconnects resubscribe whenever subscribed is false. A first connect also requires the
        // client to report connected.
        if (reconnect) {
            if (!subscribed) {
                MqttHelper.subscribeAfterConnect(true)
            }
        } else {
            // 连接，而非重连
            if (isConnectedSafe() && !subscribed) {
                MqttHelper.subscribeAfterConnect(true)
            }
        }
    }

    override fun connectionLost(cause: Throwable?) {
        LogUtil.facade.errorWithThrowable(MqttHelper.logTag, "connectionLost", cause)
        // Only reports the loss to timBinder. Reconnecting is left to Paho's automatic reconnect
        // and the notify-task watchdog.
        MqttHelper.timBinder.setDebugEnabled(false)
    }

    override fun publish(
        topic: String,
        payload: ByteArray,
        qos: Int,
        retained: Boolean,
        callback: MqttActionListener?
    ): Any? {
        // Returns the Paho delivery token, or null when no client exists. dropPendingMessage
        // expects this token back.
        return client?.publish(topic, payload, qos, retained, context, object : IMqttActionListener {
            override fun onFailure(token: IMqttToken, exception: Throwable?) {
                callback?.onFailure(token, exception)
            }

            override fun onSuccess(token: IMqttToken) {
                callback?.onSuccess(token)
            }
        })
    }

    override fun deliveryComplete(token: IMqttDeliveryToken?) {
        LogUtil.facade.warn(MqttHelper.logTag, "deliveryComplete  token %s  messageId %s  msg %s".format(
            token, token?.messageId, token?.message
        ))
    }

    override fun destroy() {
        LogUtil.facade.warn("PahoMqttIotClient", "destroy()")

        // Captures the low-level connection if connect never did, so it can still be force-closed.
        if (clientComms == null) {
            UtilKits.currentClientComms?.let {
                if (it.client?.clientId == clientId) {
                    clientComms = it
                    UtilKits.currentClientComms = null
                }
            }
        }

        // The notify task is removed and automatic reconnect is turned off before closing. Later
        // data therefore cannot reschedule the watchdog, and Paho is not asked to reconnect during
        // teardown.
        MqttReceivedDataHandler.setNotifyTask(null)
        connectOptions?.isAutomaticReconnect = false
        lastActiveTime = 0L
        subscribed = false
        client?.setCallback(null)

        // Each teardown call is wrapped separately, so one failing step does not stop the rest.
        disconnect()
        try { client?.close() } catch (e: Exception) { e.printStackTrace() }

        try { client?.unregisterResources() } catch (e: Exception) { e.printStackTrace() }

        stopPingAlarm()

        // The forced close runs on the main looper 3000 ms after close and disconnect were
        // requested. clientComms is then nulled.
        if (clientComms != null) {
            // 3 秒后强制关闭底层 ClientComms
            Handler(Looper.getMainLooper()).postDelayed({
                runCatching { clientComms?.close(true) }
                clientComms = null
            }, 3000)
        }
    }

    override fun dropPendingMessage(mqttMsgToken: Any, dropPersisted: Boolean): Boolean {
        // Returns false when the argument is not a delivery token or when there is no client.
        val token = mqttMsgToken as? IMqttDeliveryToken
        return token?.let { client?.removeMessage(it) } ?: false
    }

    override fun getSubscribedTopics(): Array<String> {
        // Returns the stored user name and password as two strings, or an empty array before
        // login.
        return connectOptions?.let { arrayOf(it.userName, String(it.password)) } ?: emptyArray()
    }

    override fun connect(callback: MqttActionListener?) {
        client?.apply {
            // Cancels a queued ConnectRetryTask under message 100, since a connect is now
            // starting.
            MqttHelper.mainHandler.removeMessages(100)
            LogUtil.facade.warn(MqttHelper.logTag, "connect mqttConnectOptions $connectOptions")
            connect(connectOptions, context, object : IMqttActionListener {
                override fun onSuccess(token: IMqttToken) {
                    // Both outcomes capture the matching ClientComms and clear the global slot, so
                    // only this client holds it.
                    if (clientComms == null) {
                        UtilKits.currentClientComms?.let {
                            if (it.client?.clientId == this@PahoMqttIotClient.clientId) {
                                clientComms = it
                                UtilKits.currentClientComms = null
                            }
                        }
                    }
                    // The disconnected buffer is set only once the client reports connected.
                    if (isConnectedSafe()) {
                        setBufferOpts(bufferOptions)
                    }
                    callback?.onSuccess(token)
                }

                override fun onFailure(token: IMqttToken, exception: Throwable?) {
                    if (clientComms == null) {
                        UtilKits.currentClientComms?.let {
                            if (it.client?.clientId == this@PahoMqttIotClient.clientId) {
                                clientComms = it
                                UtilKits.currentClientComms = null
                            }
                        }
                    }
                    callback?.onFailure(token, exception)
                }
            })
        }
    }

    override fun isConnected2(): Boolean {
        return client?.isConnected ?: false
    }

    override fun subscribe(topic: String, qos: Int, callback: MqttActionListener?) {
        client?.subscribe(topic, qos, context, object : IMqttActionListener {
            override fun onFailure(token: IMqttToken, exception: Throwable) {
                // The flag follows the latest subscribe result, and connectComplete uses it to
                // decide whether to subscribe again.
                subscribed = false
                callback?.onFailure(token, exception)
            }

            override fun onSuccess(token: IMqttToken) {
                subscribed = true
                callback?.onSuccess(token)
            }
        })
    }

    override fun messageArrived(topic: String, message: MqttMessage) {
        // Any arriving message shows a live subscription, so the flag is set even without a
        // subscribe callback.
        subscribed = true
        MqttReceivedDataHandler.dataReceived()
        messageListener?.onMessageArrived(topic, message)
    }

    fun disconnect() {
        try { client?.disconnect() } catch (e: Exception) { e.printStackTrace() }
    }

    private fun isConnectedSafe(): Boolean {
        // Turns any exception from the connection check into false, so the callbacks and watchdog
        // that use it do not throw.
        return try {
            isConnected2()
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    // Cancels the keep-alive alarm the MQTT service set for this client id.
    private fun stopPingAlarm() {
        val intent = Intent("MqttService.pingSender.$clientId")
        val pending = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_NO_CREATE or PendingIntent.FLAG_IMMUTABLE) ?: return
        (context.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pending)
        pending.cancel()
    }

    companion object {
        /** Receives the MQTT service's errors for every client created after it is set. */
        var traceHandler: MqttTraceHandler? = null
    }
}
