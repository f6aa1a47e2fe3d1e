package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.jalvifen.zenvafen3.ParentSession.await
import com.jalvifen.zenvafen3.ParentSession.bind
import com.jalvifen.zenvafen3.ParentSession.signIn
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.entity.Device_Bind
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import stubs.server.ApiServer
import stubs.server.FakeWatch

/** Family job: the first parent to bind a watch is admin; a second one waits and is listed. */
@RunWith(RobolectricTestRunner::class)
class FamilyTest {
    @Test
    fun adminAndWaitingMemberAreShown() {
        val serial = "860000000000024"
        val a = "admin@family.test"
        val b = "second@family.test"
        val watch = FakeWatch.start(ApiServer.shared().brokerUrl(), serial, FakeWatch.DEFAULT_TYPE, "TOS 4.0.0")
        try {
            signIn(b)
            signIn(a)
            await { bind(serial).takeIf { it == 6 } }
            signIn(b)
            assertEquals(5, bind(serial))
            signIn(a)
            val activity = Robolectric.buildActivity(DeviceUsersActivity::class.java,
                Intent().putExtra("Key_Selected_Device", serial)).setup().get()
            val list = activity.findViewById<RecyclerView>(R.id.rv_dev_users)
            await { list.adapter?.itemCount?.takeIf { it > 0 } }
            @Suppress("UNCHECKED_CAST")
            val rows = (list.adapter as BaseQuickAdapter<Device_Bind, *>).data
            assertEquals(listOf(b), rows.map { it.LoginName })
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_admin_unbound_self).visibility)
        } finally {
            watch.stop()
        }
    }
}
