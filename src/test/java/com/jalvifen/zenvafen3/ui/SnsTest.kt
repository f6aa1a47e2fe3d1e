package com.jalvifen.zenvafen3.ui

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.entity.SNSNotification
import com.jalvifen.zenvafen3.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * SNS job: notifications stored for the signed-in user (a friend commented on the user's post)
 * are read back from the user's database and listed by SNSNotificationsActivity.
 */
@RunWith(RobolectricTestRunner::class)
class SnsTest {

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
    fun storedNotificationsAreListed() {
        TimSdk.initialize(RuntimeEnvironment.getApplication())
        IMDatabaseHelper.initDatabase("U_parent")
        var saved: Boolean? = null
        IMDaoHelper.saveData(
            SNSNotification(
                operateUserId = "U_friend", snsId = "sns-1", snsPubUser = "U_parent",
                target = SNSNotification.TargetType_SNS_Comment, commentId = "c-1",
                targetOwner = "U_parent", operate = SNSNotification.Operate_Add,
                time = System.currentTimeMillis()
            )
        ) { saved = it }
        assertEquals(true, await("notification saved") { saved })

        val activity = Robolectric.buildActivity(SNSNotificationsActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.mRecyclerView)
        await("notification listed") { list.adapter?.itemCount?.takeIf { it > 0 } }
        assertEquals(1, list.adapter!!.itemCount)
    }
}
