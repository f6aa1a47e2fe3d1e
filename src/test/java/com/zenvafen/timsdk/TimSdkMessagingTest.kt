package com.zenvafen.timsdk

import android.app.Application
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.FriendGroup
import com.zenvafen.timsdk.entity.GroupChat
import com.zenvafen.timsdk.entity.LoginData
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.server.MqttBroker
import java.util.Date
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * The SDK as the app drives it, over mosquitto: the app's MQTT transport is the hook
 * (ITimCoreServiceCallback) registered with a TimCoreServiceBinder, the IM server a Paho client
 * on the "im_server" topic.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class TimSdkMessagingTest {

    private val user = "U_parent"
    private val friend = "U_friend"
    private lateinit var binder: TimCoreServiceBinder
    private lateinit var appClient: MqttClient
    private lateinit var server: MqttClient
    private val toServer = LinkedBlockingQueue<MqttCustomMessage>()

    /** Publishes off the Paho callback threads, as the app's transport queues its sends. */
    private val sender = Executors.newSingleThreadExecutor()

    private fun client(id: String): MqttClient {
        val c = MqttClient(MqttBroker.shared().url(), id + System.nanoTime(), MemoryPersistence())
        c.connect(MqttConnectOptions().apply { isCleanSession = true })
        return c
    }

    private fun parse(payload: ByteArray): MqttCustomMessage =
        PushMessageHandler.gson.fromJson(String(payload), MqttCustomMessage::class.java)

    /** What the IM server sends to the user. */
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

    /** The next request of that command the server got. */
    private fun request(cmd: String): MqttCustomMessage {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            val msg = toServer.poll(100, TimeUnit.MILLISECONDS) ?: continue
            if (msg.cmd == cmd) return msg
        }
        throw AssertionError("no $cmd request")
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

    private fun storedChat(msgId: String): TChatMessage? =
        IMDatabaseHelper.query(DaoKeys.ChatMessageColumns.ChatMessageTable, TChatMessage::class.java, DaoKeys.toSessionId(friend))
            .firstOrNull { it.msgId == msgId }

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

        // The app's transport: publishes what the SDK sends, hands on what arrives for the user.
        binder = TimCoreServiceBinder()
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
        binder.setDebugEnabled(true)

        TimSdk.login2<LoginData?>(user, "imei-1", "token-1", 0, null)
        await("login") { if (MqttLoginServer.isLogined()) true else null }
    }

    @After
    fun tearDown() {
        appClient.disconnect()
        server.disconnect()
    }

    @Test
    fun sentChatMessageIsPublishedAndStored() {
        val results = LinkedBlockingQueue<Int>()
        TimSdk.sendMessage(friend, TMessageType.Text, "hello watch", object : RequestCallback<Any>() {
            override fun onResultOnUiThread(errorCode: Int, o: Any?) {
                results.add(errorCode)
            }
        })

        val published = request("Send_User_Message")
        assertTrue(published.data.contains("hello watch"))
        push("Send_User_Message_Rev", published.Msg_Id, "{\"result\":{\"result_id\":10000}}")

        assertEquals(10000, await("send result") { results.poll() })
        val stored = await("stored message") { storedChat(published.Msg_Id)?.takeIf { it.state == BaseTMessage.MSG_SENT } }
        assertEquals("hello watch", stored.content)
    }

    @Test
    fun arrivingChatMessageIsStoredAndReachesTheListener() {
        val received = LinkedBlockingQueue<BaseTMessage>()
        TimSdk.addMessageListener(object : MessageCallback {
            override fun onMessageReceived(baseTMessage: BaseTMessage) {
                received.add(baseTMessage)
            }

            override fun onMessageUpdated(baseTMessage: BaseTMessage) {}
        })

        push("Message_User", "in-1", "{\"result_data\":{\"msgId\":\"in-1\",\"from\":\"$friend\",\"to\":\"$user\",\"type\":\"Text\",\"content\":\"hi parent\"}}")

        val message = await("listener") { received.poll() } as TChatMessage
        assertEquals("hi parent", message.content)
        assertEquals("hi parent", await("stored message") { storedChat("in-1") }.content)
    }

    @Test
    fun sessionsAndFriendsSurviveARestart() {
        val done = LinkedBlockingQueue<Int>()
        TimSdk.getFriendGroups(object : RequestCallback<List<FriendGroup>>() {
            override fun onResult(errorCode: Int, o: List<FriendGroup>?) {
                super.onResult(errorCode, o)
                done.add(errorCode)
            }
        })
        TimSdk.getChatGroupList(object : RequestCallback<List<GroupChat>>() {
            override fun onResult(errorCode: Int, o: List<GroupChat>?) {
                super.onResult(errorCode, o)
                done.add(errorCode)
            }
        })
        val friends = request("IM_Get_Friend_List")
        push("IM_Get_Friend_List_Rev", friends.Msg_Id, "{\"result\":{\"result_id\":10000},\"result_data\":" +
                "{\"GroupList\":[{\"GroupName\":\"Family\",\"FriendList\":[{\"fr_Friend_id\":\"$friend\",\"fr_State\":1}]}]}}")
        val groups = request("IM_Get_Group_List")
        push("IM_Get_Group_List_Rev", groups.Msg_Id, "{\"result\":{\"result_id\":10000},\"result_data\":" +
                "{\"GroupList\":[{\"_id\":\"G_family\",\"GroupName\":\"Family\",\"CreatUserId\":\"$user\"}]}}")
        assertEquals(listOf(10000, 10000), listOf(await("friends") { done.poll() }, await("groups") { done.poll() }))

        // Restart: the cache and the open database go, the SDK loads the user's sessions again.
        TSessionManager.clearSessions()
        IMDatabaseHelper.closeDatabase()
        IMDatabaseHelper.initDatabase(user)
        TSessionManager.loadSessions(true, 0, false)

        assertEquals(listOf(friend), TSessionManager.getFriends(true).map { it.fr_Friend_id })
        assertEquals("Family", (TSessionManager.getSession("G_family") as GroupChat).GroupName)
    }
}
