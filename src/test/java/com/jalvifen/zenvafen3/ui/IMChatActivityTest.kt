package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.os.Looper
import android.widget.EditText
import com.zenvafen.timsdk.ITimCoreServiceCallback
import com.zenvafen.timsdk.MqttCustomMessage
import com.zenvafen.timsdk.MqttLoginServer
import com.zenvafen.timsdk.PushMessageHandler
import com.zenvafen.timsdk.SdkConstants
import com.zenvafen.timsdk.TimCoreServiceBinder
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.Friend
import com.zenvafen.timsdk.entity.LoginData
import com.zenvafen.timsdk.entity.TChatMessage
import com.jalvifen.zenvafen3.R
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.MqttBroker
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue

/**
 * Job 11 through the chat screen: a text typed in IMChatActivity reaches the IM server as
 * Send_User_Message for the watch, and the watch's reply shows in the conversation.
 */
@RunWith(RobolectricTestRunner::class)
class IMChatActivityTest {

    private val user = "U_parent"
    private val watch = "D_123456789012345"
    private lateinit var appClient: MqttClient
    private lateinit var server: MqttClient
    private val toServer = LinkedBlockingQueue<MqttCustomMessage>()

    /** Publishes off the Paho callback threads, as the app's transport queues its sends. */
    private val sender = Executors.newSingleThreadExecutor()

    private fun client(id: String) = MqttClient(MqttBroker.shared().url(), id + System.nanoTime(), MemoryPersistence()).apply {
        connect(MqttConnectOptions().apply { isCleanSession = true })
    }

    private fun parse(payload: ByteArray): MqttCustomMessage =
        PushMessageHandler.gson.fromJson(String(payload), MqttCustomMessage::class.java)

    private fun push(cmd: String, msgId: String, json: String) {
        val msg = MqttCustomMessage()
        msg.cmd = cmd
        msg.Msg_Id = msgId
        msg.from = SdkConstants.serverTag
        msg.to = user
        msg.time = TimSdk.dateFormatterHolder.get()!!.format(Date())
        msg.setData(json)
        sender.execute { server.publish(user, msg.toString().toByteArray(), 0, false) }
    }

    private fun <T> await(what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    @Before
    fun setUp() {
        val context = RuntimeEnvironment.getApplication()
        TimSdk.initialize(context)
        TimSdk.appContext = context
        IMDatabaseHelper.closeDatabase()
        server = client("im_server")
        server.subscribe(SdkConstants.serverTag) { _, m ->
            val msg = parse(m.payload)
            if (msg.cmd == "IM_Login") {
                val login = LoginData(user, "Android", "imei-1", System.currentTimeMillis(), "oauth-1")
                push("IM_Login_Rev", msg.Msg_Id, "{\"result\":{\"result_id\":10000},\"result_data\":${PushMessageHandler.gson.toJson(login)}}")
            } else {
                toServer.add(msg)
            }
        }
        val binder = TimCoreServiceBinder()
        appClient = client("app")
        appClient.subscribe(user) { _, m -> binder.sendMessage2(parse(m.payload)) }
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
        TimSdk.login2<LoginData?>(user, "imei-1", "token-1", 0, null)
        await("login") { if (MqttLoginServer.isLogined()) true else null }
        TSessionManager.putSession(Friend(watch, Date(), "Watch", Date(), null, Friend.STATE_ADDED).apply { contactId = watch }, true)
    }

    @After
    fun tearDown() {
        appClient.disconnect()
        server.disconnect()
    }

    @Test
    fun textSentFromTheChatScreenReachesTheWatchAndTheReplyIsShown() {
        val intent = Intent(RuntimeEnvironment.getApplication(), IMChatActivity::class.java)
            .putExtra("Key_ConversationId", watch)
            .putExtra("Key_IsGroupChat", false)
        val activity = Robolectric.buildActivity(IMChatActivity::class.java, intent).setup().get()

        activity.findViewById<EditText>(R.id.et_chat_input).setText("time for dinner")
        activity.findViewById<android.view.View>(R.id.btn_send).performClick()

        val sent = await("Send_User_Message") { toServer.poll()?.takeIf { it.cmd == "Send_User_Message" } }
        assertEquals("Send_User_Message", sent.cmd)
        assertTrue(sent.data.contains("time for dinner"))
        push("Send_User_Message_Rev", sent.Msg_Id, "{\"result\":{\"result_id\":10000}}")

        push("Message_User", "reply-1", "{\"result_data\":{\"msgId\":\"reply-1\",\"from\":\"$watch\",\"to\":\"$user\",\"type\":\"Text\",\"content\":\"coming\"}}")
        val reply = await("reply in the list") {
            activity.messageAdapter.data.firstOrNull { it.msgId == "reply-1" } as? TChatMessage
        }
        assertEquals("coming", reply.content)
        assertTrue(activity.messageAdapter.data.any { (it as? TChatMessage)?.content == "time for dinner" })
    }
}
