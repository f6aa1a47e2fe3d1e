package com.jalvifen.zenvafen3.ui

import android.content.Intent
import androidx.recyclerview.widget.RecyclerView
import com.jalvifen.zenvafen3.ParentSession.await
import com.jalvifen.zenvafen3.ParentSession.post
import com.jalvifen.zenvafen3.ParentSession.withBoundWatch
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.PageData
import com.jalvifen.zenvafen3.entity.WatchCallLog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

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
            await {
                post<PageData<WatchCallLog>>(ZenvafenApi.searchTelCallHistory, "Serialnumber" to serial)?.items?.takeIf { it.isNotEmpty() }
            }

            val sms = Robolectric.buildActivity(DeviceSMSListActivity::class.java,
                Intent().putExtra("Key_SelectedDevice", serial)).setup().get()
            await { sms.adapter.data.takeIf { it.isNotEmpty() } }
            assertEquals(listOf("5550100"), sms.adapter.data.map { it.telNo })

            val calls = Robolectric.buildActivity(DeviceCallLogListActivity::class.java,
                Intent().putExtra("Key_SelectedDevice", serial)).setup().get()
            val list = calls.findViewById<RecyclerView>(R.id.mRecyclerView)
            await { list.adapter?.itemCount?.takeIf { it > 0 } }
        } finally {
            watch.stop()
        }
    }
}
