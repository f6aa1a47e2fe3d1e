package com.zenvafen.timsdk

import android.app.Application
import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.FriendGroup
import com.zenvafen.timsdk.entity.GroupChat
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.util.concurrent.LinkedBlockingQueue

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
    private lateinit var im: ImTestClient

    private fun push(cmd: String, msgId: String, json: String) = im.push(cmd, msgId, json)
    private fun request(cmd: String) = im.request(cmd)
    private fun <T> await(what: String, get: () -> T?): T = im.await(what, get)

    private fun storedChat(msgId: String): TChatMessage? =
        IMDatabaseHelper.query(DaoKeys.ChatMessageColumns.ChatMessageTable, TChatMessage::class.java, DaoKeys.toSessionId(friend))
            .firstOrNull { it.msgId == msgId }

    @Before
    fun setUp() {
        im = ImTestClient(user)
    }

    @After
    fun tearDown() {
        im.close()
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
