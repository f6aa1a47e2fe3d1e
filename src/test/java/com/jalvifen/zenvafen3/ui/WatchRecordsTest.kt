package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jalvifen.zenvafen3.ParentSession.await
import com.jalvifen.zenvafen3.ParentSession.post
import com.jalvifen.zenvafen3.ParentSession.withBoundWatch
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.PageData
import com.jalvifen.zenvafen3.entity.WatchCallLog
import com.jalvifen.zenvafen3.entity.WatchSMS
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Watch records job: an SMS and a call the watch reports show on the SMS and call-log screens. */
@RunWith(RobolectricTestRunner::class)
class WatchRecordsTest {
    @Test
    fun reportedSmsAndCallAreListed() {
        val serial = "860000000000031"
        // firmware before TOS 4.4.4: the first user becomes administrator without asking the child
        val watch = withBoundWatch("parent@records.test", serial, "TOS 4.4.3")
        try {
            watch.sms("5550100", "hello", 1)
            watch.call("5550101", 3, 0)
            // Waiting on the server's call history before opening any screen gives the reported
            // records time to be stored; the SMS list is then awaited on its own through its
            // adapter.
            await {
                post<PageData<WatchCallLog>>(ZenvafenApi.searchTelCallHistory, "Serialnumber" to serial)?.items?.takeIf { it.isNotEmpty() }
            }

            val sms = Robolectric.buildActivity(DeviceSMSListActivity::class.java,
                Intent().putExtra("Key_SelectedDevice", serial)).setup().get()
            await { sms.adapter.data.takeIf { it.isNotEmpty() } }
            // Exactly one entry is expected, from the number that sent the SMS.
            assertEquals(listOf("5550100"), sms.adapter.data.map { it.telNo })

            val calls = Robolectric.buildActivity(DeviceCallLogListActivity::class.java,
                Intent().putExtra("Key_SelectedDevice", serial)).setup().get()
            val list = calls.findViewById<RecyclerView>(R.id.mRecyclerView)
            // The call-log screen only has to list at least one row.
            await { list.adapter?.itemCount?.takeIf { it > 0 } }
        } finally {
            watch.stop()
        }
    }
}

/** An SMS conversation opened from the list shows the watch's messages; leaving it reports them read. */
@RunWith(RobolectricTestRunner::class)
class WatchSmsConversationTest {
    @Test
    fun conversationShownAndMarkedRead() {
        val email = "parent@sms-read.test"
        val serial = "860000000000032"
        val watch = withBoundWatch(email, serial, "TOS 4.4.3")
        try {
            watch.sms("5550200", "see you at four", 1)
            // A local function, so each await pass posts the query again and sees the server's
            // latest state.
            fun server() = post<PageData<WatchSMS>>(ZenvafenApi.searchSmsHistory, "Serialnumber" to serial)?.items
            await { server()?.takeIf { it.isNotEmpty() } }
            val sms = Robolectric.buildActivity(DeviceSMSListActivity::class.java,
                Intent().putExtra("Key_SelectedDevice", serial)).setup().get()
            await { sms.adapter.data.takeIf { it.isNotEmpty() } }
            val list = sms.findViewById<RecyclerView>(R.id.mRecyclerView)
            // The list is measured at an exact 360 px width and laid out 2000 px tall so the
            // RecyclerView attaches holders for its first rows; without a layout,
            // findViewHolderForAdapterPosition(0) returns null.
            list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), 0); list.layout(0, 0, 360, 2000)
            list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.device_sms_last_send).performClick()

            // The controller is kept rather than the activity, so that the screen can later be
            // paused, stopped and destroyed.
            val chat = Robolectric.buildActivity(DeviceSMSChatHistoryActivity::class.java, shadowOf(sms).nextStartedActivity).setup()
            val rv = chat.get().findViewById<RecyclerView>(R.id.mRecyclerView)
            @Suppress("UNCHECKED_CAST") val a = rv.adapter as BaseQuickAdapter<WatchSMS, BaseViewHolder>
            await { a.data.takeIf { it.isNotEmpty() } }
            // Binding a fresh holder for position 0 reads the first message without laying the
            // chat list out.
            val row = a.createViewHolder(rv, a.getItemViewType(0)).also { a.bindViewHolder(it, 0) }.itemView
            assertEquals("see you at four", row.findViewById<TextView>(R.id.bodyText).text.toString())
            chat.pause().stop().destroy()
            // Tearing the screen down is what reports the messages read; the server is polled
            // until every message lists the parent's email in readUsers.
            await { server()?.takeIf { l -> l.all { it.readUsers.contains(email) } } }
        } finally {
            watch.stop()
        }
    }
}
