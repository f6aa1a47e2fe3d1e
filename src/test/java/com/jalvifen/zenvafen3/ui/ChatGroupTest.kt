package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import android.widget.EditText
import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.entity.TGroupChatMessage
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.GroupChat
import com.jalvifen.zenvafen3.ParentSession
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer
import stubs.server.FakeWatch
import java.time.Duration

/**
 * Job 11, groups: from the group list, "create group" picks two friends in IMContactListActivity
 * and names the group; the server stand-in keeps it and the app lists it with its members.
 */
@RunWith(RobolectricTestRunner::class)
class ChatGroupTest {

    private val email = "group-parent@example.com"

    /** Waits with the main looper's clock going on, for the screens' delayed loads. */
    private fun <T> await(what: String, get: () -> T?): T = ParentSession.await {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        get()
    }

    private fun dialog(activity: FragmentActivity): ZenvafenStyleDialog = await("dialog") {
        activity.supportFragmentManager.fragments.filterIsInstance<ZenvafenStyleDialog>().lastOrNull { it.view != null && it.isAdded }
    }

    @Test
    fun groupOfTwoFriendsIsCreatedAndListed() {
        val watch = ParentSession.withBoundWatch(email, "356000000000322")
        // a second watch of the parent's: the two watches are the parent's friends
        val second = FakeWatch.start(ApiServer.shared().brokerUrl(), "356000000000323", FakeWatch.DEFAULT_TYPE, "TOS 4.0.0")
        ParentSession.await { ParentSession.bind("356000000000323").takeIf { it == 6 } }
        ParentSession.logIn(email)
        val friends = listOf(watch.topic, second.topic)

        val groups = Robolectric.buildActivity(IMConversationListActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), IMConversationListActivity::class.java).putExtra("isGroupChat", true)).setup().get()
        groups.findViewById<View>(R.id.btn_create_group).performClick()
        val started = shadowOf(groups).nextStartedActivity
        val picker = Robolectric.buildActivity(IMContactListActivity::class.java, started).setup().visible().get()

        val list = picker.findViewById<RecyclerView>(R.id.mRecyclerView)
        await("friends listed") { list.adapter?.itemCount?.takeIf { it >= 2 } }
        (0 until 2).forEach {
            list.measure(0, 0)
            list.layout(0, 0, 1080, 1920)
            list.getChildAt(it).performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        }
        val next = picker.findViewById<View>(R.id.btn_next)
        assertTrue(next.isEnabled)
        next.performClick()
        val name = dialog(picker)
        name.inputView.setText("Family")
        name.requireView().findViewById<View>(R.id.btnRight).performClick()

        val group = await("the group") {
            TSessionManager.getGroupChats().firstOrNull { it.GroupName == "Family" && !it.Member.isNullOrEmpty() }
        } as GroupChat
        assertEquals(setOf("U_$email") + friends, group.Member!!.map { it.UserId }.toSet())
        assertEquals("U_$email", group.CreatUserId)
        val rows = groups.findViewById<RecyclerView>(R.id.mRecyclerView)
        await("the group listed") { rows.adapter?.itemCount?.takeIf { it == 1 } }
    }
}

/**
 * Job 11, group chat: a text sent in the group's chat screen (opened from the group list) reaches
 * the watch member through the server stand-in, and the watch's answer to the group shows there.
 * A class of its own: the app starts once a JVM.
 */
@RunWith(RobolectricTestRunner::class)
class GroupChatMessageTest {
    @Test
    fun textInTheGroupReachesTheWatchAndItsAnswerIsShown() {
        val watch = ParentSession.withBoundWatch("group-chat-parent@example.com", "860000000000121")
        ParentSession.logIn("group-chat-parent@example.com")
        TimSdk.createChatGroup("Kids", listOf(watch.topic), object : RequestCallback<Any>() {})
        val groups = Robolectric.buildActivity(IMConversationListActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), IMConversationListActivity::class.java).putExtra("isGroupChat", true)).setup().visible().get()
        val rows = groups.findViewById<RecyclerView>(R.id.mRecyclerView)
        val row = ParentSession.await {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            rows.measure(0, 0)
            rows.layout(0, 0, 1080, 1920)
            rows.getChildAt(0)
        }
        row.performClick()
        val chat = Robolectric.buildActivity(IMChatActivity::class.java, shadowOf(groups).nextStartedActivity).setup().get()
        assertTrue(chat.isGroupChat)

        chat.findViewById<EditText>(R.id.et_chat_input).setText("who is home?")
        chat.findViewById<View>(R.id.btn_send).performClick()

        val got = ParentSession.await { synchronized(watch.chats) { watch.chats.firstOrNull { it["content"]?.asString == "who is home?" } } }
        val group = TSessionManager.getGroupChats().single { it.GroupName == "Kids" } as GroupChat
        assertEquals(group._id, got["groupid"].asString)
        ParentSession.await {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            chat.messageAdapter.data.firstOrNull { it is TGroupChatMessage && it.content == "OK, got your message" && it.from == watch.topic }
        }
    }
}
