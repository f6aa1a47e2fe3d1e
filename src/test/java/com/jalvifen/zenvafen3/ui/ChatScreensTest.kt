package com.jalvifen.zenvafen3.ui

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.os.Bundle
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.JsonObject
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.push.MyFirebaseMessagingService
import com.jalvifen.zenvafen3.ui.ParentLogin.await
import com.zenvafen.timsdk.TimSdk
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.FakeWatch
import java.util.Date

/**
 * Notices and notifications: a system notice from the server shows its dialog, which leads to the
 * system message list; with the app in the background (Home pressed), a new SMS on the watch posts
 * its notification, a chat push's notification, tapped, opens the chat through WelcomeActivity, and
 * a system notice's push posts a notification that opens the system message list.
 */
@RunWith(RobolectricTestRunner::class)
class ChatScreensTest {
    private val email = "notices@example.com"
    private val nm get() = ParentLogin.app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    private fun text(n: Notification) = n.extras.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""

    /** A system message the server relays (FakeWatch sends it as the server's backup notices are sent). */
    private fun notice(watch: FakeWatch, text: String) = FakeWatch::class.java
        .getDeclaredMethod("system", String::class.java, String::class.java, JsonObject::class.java)
        .apply { isAccessible = true }.invoke(watch, "U_$email", "Notice", JsonObject().apply { addProperty("Text", text) })

    @Test
    fun noticesSmsAndChatPushesReachTheUser() {
        val (watch, main) = ParentLogin.mainScreen(email, "356000000000333")
        notice(watch, "Watch firmware 4.1 arrives tonight")
        ParentLogin.confirm(main as FragmentActivity)
        val list = ParentLogin.next(main)
        assertEquals(SystemMsgListActivity::class.java, list.javaClass)
        await("the notice listed") { list.findViewById<RecyclerView>(R.id.mRecyclerView).adapter?.itemCount?.takeIf { it > 0 } }

        ParentLogin.background()
        watch.sms("+447700900123", "Practice moved to 5pm", 1)
        await("the SMS notification") { shadowOf(nm).allNotifications.firstOrNull { text(it).contains("+447700900123") } }

        // Firebase hands the app a chat push for the parent
        push("Message_User", "fcm-chat-1", watch.topic, "Text")
        val note = await("the chat notification") { shadowOf(nm).allNotifications.firstOrNull { text(it) == main.getString(R.string.new_message) } }
        note.contentIntent.send()
        val welcome = ParentLogin.next(null)
        assertEquals(WelcomeActivity::class.java, welcome.javaClass)
        val chat = ParentLogin.next(welcome)
        assertEquals(IMChatActivity::class.java, chat.javaClass)
        assertEquals(watch.topic, (chat as IMChatActivity).chatId)

        // a system notice pushed while the app is in the background posts a notification that opens the list
        ParentLogin.background()
        nm.cancelAll()
        push("Message_System", "fcm-sys-1", "System", "Notice")
        await("the notice's notification") { shadowOf(nm).allNotifications.firstOrNull() }.contentIntent.send()
        val welcome2 = ParentLogin.next(null)
        assertEquals(WelcomeActivity::class.java, welcome2.javaClass)
        assertEquals(SystemMsgListActivity::class.java, ParentLogin.next(welcome2).javaClass)
    }

    /** What Firebase hands the app's service for a [cmd] push to the parent. */
    private fun push(cmd: String, msgId: String, from: String, type: String) {
        val data = JsonObject().apply {
            addProperty("cmd", cmd); addProperty("Msg_Id", msgId); addProperty("To", "U_$email")
            add("d", JsonObject().apply { addProperty("from", from); addProperty("to", "U_$email"); addProperty("type", type) })
        }
        val push = Bundle().apply {
            putString("type", "TIM"); putString("time", TimSdk.getDateFormatterHolder().get()!!.format(Date()))
            putString("DataStr", data.toString()); putString("To", "U_$email")
        }
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(push))
    }
}
