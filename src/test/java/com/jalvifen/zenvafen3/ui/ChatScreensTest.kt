package com.jalvifen.zenvafen3.ui

import android.os.Looper
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import com.jalvifen.zenvafen3.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Date

/**
 * Chat job, system messages: a system notice stored for the signed-in user is read back from the
 * system session and listed by SystemMsgListActivity.
 */
@RunWith(RobolectricTestRunner::class)
class ChatScreensTest {

    private fun <T> await(what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    @Test
    fun storedSystemNoticeIsListed() {
        TimSdk.initialize(RuntimeEnvironment.getApplication())
        TimSdk.curUserId = "U_parent"
        IMDatabaseHelper.initDatabase("U_parent")
        var saved: Boolean? = null
        val notice = TChatMessage("sys-1", "System", "U_parent", TMessageType.Sys_Notice, Date(), "watch updated")
        IMDaoHelper.saveSystemMessage(notice) { saved = it }
        assertEquals(true, await("notice saved") { saved })

        val activity = Robolectric.buildActivity(SystemMsgListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.mRecyclerView)
        await("notice listed") { list.adapter?.itemCount?.takeIf { it > 0 } }
        assertEquals(1, list.adapter!!.itemCount)
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        assertEquals("watch updated", list.getChildAt(0).findViewById<TextView>(R.id.tvContent).text.toString())
    }
}
