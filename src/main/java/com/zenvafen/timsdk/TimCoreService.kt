/*
 * Runs the MQTT bridge as an Android service. Clients bind and register ITimCoreServiceCallback
 * implementations, and the service publishes mqttStub through TimSdk.mqttClientValue so SDK calls
 * for login info, sending and connection state are forwarded to one registered callback. On
 * Android O and later onCreate creates a notification channel and enters the foreground; onDestroy
 * drops every callback and clears the shared stub.
 */
package com.zenvafen.timsdk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.os.RemoteCallbackList

/**
 * MQTT消息服务
 */
class TimCoreService : Service() {

    companion object {
        private const val CHANNEL_ID = "3345"
    }

    /**
     * Broadcast on each start command, sent through TimSdk.appContext rather than this service.
     */
    private val autoBindAction = "com.zenvafen.timsdk.ACTION.Auto_Bind_TimCoreService"

    /**
     * RemoteCallbackList drops callbacks whose remote process dies, so entries need no manual
     * cleanup after a client crash.
     */
    private val callbackList = RemoteCallbackList<ITimCoreServiceCallback>()

    private val mqttStub = object : ITimCoreServiceCallback.Stub() {

        override fun getPendingIds(): Array<String> {
            // beginBroadcast may not be called again before finishBroadcast, so each method locks
            // the stub object to keep two calls from overlapping.
            synchronized(this) {
                var ids = arrayOf("", "")
                // 转发给最后注册的回调
                try {
                    // Returns the number of live callbacks; with none, the defaults are returned
                    // (two empty strings here, false in the other methods).
                    val index = callbackList.beginBroadcast()
                    if (index > 0) {
                        ids = callbackList.getBroadcastItem(index - 1).pendingIds
                    }
                } catch (e: java.lang.Exception) {
                    TimSdkLog.logger.error("TimSdk", "getMqttLoginInfo", e)
                } finally {
                    try {
                        // Must run even after a failed callback, or the next beginBroadcast would
                        // fail; its own errors are only printed.
                        callbackList.finishBroadcast()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                return ids
            }
        }

        override fun sendMessage(message: MqttCustomMessage?): Boolean {
            synchronized(this) {
                var isSuccess = false
                try {
                    val index = callbackList.beginBroadcast()
                    if (index > 0) {
                        // A remote failure is logged and reported as false, the same as having no
                        // callback at all.
                        isSuccess = callbackList.getBroadcastItem(index - 1).sendMessage(message)
                    }
                } catch (e: java.lang.Exception) {
                    TimSdkLog.logger.error("TimSdk", "onSendMqttMessage", e)
                } finally {
                    try {
                        callbackList.finishBroadcast()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                return isSuccess
            }
        }

        override fun isConnected(): Boolean {
            synchronized(this) {
                var isConnected = false
                try {
                    val index = callbackList.beginBroadcast()
                    if (index > 0) {
                        isConnected = callbackList.getBroadcastItem(index - 1).isConnected
                    }
                } catch (e: java.lang.Exception) {
                    // Errors are only printed and the method reports not connected.
                    e.printStackTrace()
                } finally {
                    try {
                        callbackList.finishBroadcast()
                    } catch (e: java.lang.Exception) {
                        e.printStackTrace()
                    }
                }
                return isConnected
            }
        }

    }

    private val binder = object : TimCoreServiceBinder() {

        // Null callbacks are ignored; register and unregister go straight to callbackList and take
        // no lock here.
        override fun registerCallback(call: ITimCoreServiceCallback?) {
            if (call != null) {
                callbackList.register(call)
            }
        }

        override fun unregisterCallback(call: ITimCoreServiceCallback?) {
            if (call != null) {
                callbackList.unregister(call)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder {
        return binder
    }

    override fun onCreate() {
        super.onCreate()
        // The link registered before the service existed (the app's transport) becomes the
        // stub's callback; the stub stays set until onDestroy clears it.
        TimSdk.mqttClientValue?.let { callbackList.register(it) }
        TimSdk.mqttClientValue = mqttStub
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            var importance = NotificationManager.IMPORTANCE_HIGH

            // Watches use a different importance value and a channel without sound.
            if (TimSdk.isWatch) {
                importance = 2
            }
            val channel: NotificationChannel = NotificationChannel(CHANNEL_ID, getString(R.string.app_name), importance)
            if (TimSdk.isWatch) {
                channel.setSound(null, null);
            }
            manager.createNotificationChannel(channel)

            val builder: Notification.Builder = Notification.Builder(applicationContext, CHANNEL_ID)
            val notification = builder.build()
            // Notification id 1 with an empty builder; below Android O the service does not enter
            // the foreground here.
            startForeground(1, notification)
            TimSdkLog.logger.debug(msg = "TimCoreService startForeground")
        }
    }

    override fun onDestroy() {
        // kill unregisters every callback and makes later registrations fail, and the stub is
        // cleared so TimSdk no longer forwards through this instance.
        callbackList.kill()
        TimSdk.mqttClientValue = null
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            // Sent on every start, restarts included; failures are only printed.
            TimSdk.appContext?.sendBroadcast(Intent(autoBindAction))
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
        }
        // START_STICKY asks the system to recreate the service after it is killed, calling
        // onStartCommand again with a null intent.
        return START_STICKY
    }
}
