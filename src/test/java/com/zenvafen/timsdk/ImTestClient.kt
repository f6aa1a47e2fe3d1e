package com.zenvafen.timsdk

import android.os.Looper
import com.zenvafen.timsdk.entity.LoginData
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.MqttBroker
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue

/**
 * Test helper shared by the SDK and chat tests: the app's MQTT transport for the SDK (a Paho
 * client registered with a TimCoreServiceBinder, as the app's service registers its MQTT client)
 * on the shared mosquitto, and the IM login of [user]. With [playServer] the test plays the IM
 * server on "im_server" itself: it answers IM_Login and queues every other request in [toServer]
 * for the test to answer with [push]. Without it the server stand-in (ApiServer's ServerLink)
 * answers; [user] must then be a login name it knows, and replies come to the client id
 * U_<login>_<deviceId>_<app> it derives.
 */
class ImTestClient(val user: String, private val deviceId: String = "imei-1", playServer: Boolean = true) {
    val toServer = LinkedBlockingQueue<MqttCustomMessage>()

    /** Publishes off the Paho callback threads, as the app's transport queues its sends. */
    private val sender = Executors.newSingleThreadExecutor()
    private val server: MqttClient? = if (playServer) client("im_server") else null
    private val appClient: MqttClient = client("app")

    init {
        val context = RuntimeEnvironment.getApplication()
        TimSdk.initialize(context)
        TimSdk.appContext = context
        com.zenvafen.timsdk.dao.IMDatabaseHelper.closeDatabase()
        server?.subscribe(SdkConstants.serverTag) { _, m ->
            val msg = parse(m.payload)
            if (msg.cmd == "IM_Login") {
                val login = LoginData(user, "Android", deviceId, System.currentTimeMillis(), "oauth-1")
                push("IM_Login_Rev", msg.Msg_Id, "{\"result\":{\"result_id\":10000},\"result_data\":${PushMessageHandler.gson.toJson(login)}}")
            } else {
                toServer.add(msg)
            }
        }
        val binder = TimCoreServiceBinder()
        val topic = if (playServer) user else "U_${user}_${deviceId}_com^jalvifen^zenvafen3"
        appClient.subscribe(topic) { _, m -> binder.sendMessage2(parse(m.payload)) }
        binder.registerCallback(object : ITimCoreServiceCallback.Stub() {
            override fun sendMessage(msg: MqttCustomMessage): Boolean {
                val payload = msg.toString().toByteArray()
                sender.execute { appClient.publish(msg.to, payload, 0, false) }
                return true
            }

            override fun isConnected(): Boolean = appClient.isConnected

            override fun getPendingIds(): Array<String> = arrayOf(user)
        })
        binder.setDebugEnabled(true) // subscribed: the transport reports it is connected
        TimSdk.login2<LoginData?>(user, deviceId, "token-1", 0, null)
        await("login") { if (MqttLoginServer.isLogined()) true else null }
    }

    private fun client(id: String) = MqttClient(MqttBroker.shared().url(), id + System.nanoTime(), MemoryPersistence()).apply {
        connect(MqttConnectOptions().apply { isCleanSession = true })
    }

    private fun parse(payload: ByteArray): MqttCustomMessage =
        PushMessageHandler.gson.fromJson(String(payload), MqttCustomMessage::class.java)

    /** What the IM server (played by the test) sends to the user. */
    fun push(cmd: String, msgId: String, json: String) {
        val msg = MqttCustomMessage()
        msg.cmd = cmd
        msg.Msg_Id = msgId
        msg.from = SdkConstants.serverTag
        msg.to = user
        msg.time = TimSdk.dateFormatterHolder.get()!!.format(Date())
        msg.setData(json)
        sender.execute { server!!.publish(user, msg.toString().toByteArray(), 0, false) }
    }

    /** The next request of that command the played server got. */
    fun request(cmd: String): MqttCustomMessage = await(cmd) { toServer.poll()?.takeIf { it.cmd == cmd } }

    /** Runs the main looper until [get] gives a value (10 s at most). */
    fun <T> await(what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    fun close() {
        appClient.disconnect()
        server?.disconnect()
    }
}
