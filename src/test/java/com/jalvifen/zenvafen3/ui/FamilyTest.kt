package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.view.View
import android.widget.ListView
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.jalvifen.zenvafen3.ParentSession.clickRight
import com.jalvifen.zenvafen3.ParentSession.await
import com.jalvifen.zenvafen3.ParentSession.bind
import com.jalvifen.zenvafen3.ParentSession.post
import com.jalvifen.zenvafen3.ParentSession.signIn
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device_Bind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer
import stubs.server.FakeWatch

/**
 * Family job: the first parent to bind a watch is admin; a second one waits and is listed; the admin
 * lets him in with full access, changes it to read only, then unbinds him.
 */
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
            accessChangedThenUnbound(activity, list, serial, a, b)
        } finally {
            watch.stop()
        }
    }

    /** The admin lets the waiting member in with full access, makes it read only, then unbinds him. */
    private fun accessChangedThenUnbound(users: DeviceUsersActivity, list: RecyclerView, serial: String, a: String, b: String) {
        // the waiting member's button opens the access screen: full access lets him in
        setAccess(users, row(list).findViewById(R.id.btn_status), 0)
        var member = post<List<Device_Bind>>(ZenvafenApi.getBindUsersBySerialNumber, "Serialnumber" to serial)!!
            .single { it.LoginName == b }
        assertTrue(member.IsEnable)
        assertEquals(true, member.permissions?.hasAll)
        // once in, his authorize button changes it to read only; he stays listed
        setAccess(users, row(list).findViewById(R.id.btn_1_permit_authorize), 1)
        member = post<List<Device_Bind>>(ZenvafenApi.getBindUsersBySerialNumber, "Serialnumber" to serial)!!
            .single { it.LoginName == b }
        assertEquals(listOf(true, false), listOf(member.permissions?.hasBase, member.permissions?.hasAll))
        assertEquals(listOf(b), (list.adapter as BaseQuickAdapter<*, *>).data.map { (it as Device_Bind).LoginName })
        // his unbind button removes him
        row(list).findViewById<View>(R.id.btn_status).performClick()
        clickRight(users)
        await { list.adapter!!.itemCount.takeIf { it == 0 } }
        assertEquals(listOf(a), post<List<Device_Bind>>(ZenvafenApi.getBindUsersBySerialNumber, "Serialnumber" to serial)!!
            .map { it.LoginName })
    }

    /** Clicks [button] of a member's row and picks option [option] on the access screen it opens. */
    private fun setAccess(users: DeviceUsersActivity, button: View, option: Int) {
        button.performClick()
        val started = shadowOf(users).nextStartedActivityForResult
        val perms = Robolectric.buildActivity(UserPermissionsSettingsActivity::class.java, started.intent).setup().get()
        val menu = perms.findViewById<ListView>(R.id.lv_menu_items)
        menu.performItemClick(menu.adapter.getView(option, null, menu), option, option.toLong())
        perms.findViewById<View>(R.id.btn_done).performClick()
        clickRight(perms)
        assertTrue(perms.isFinishing)
        shadowOf(users).receiveResult(started.intent, shadowOf(perms).resultCode, shadowOf(perms).resultIntent)
    }

    private fun row(list: RecyclerView): View = await {
        list.measure(0, 0)
        list.layout(0, 0, 1080, 1920)
        list.findViewHolderForAdapterPosition(0)?.itemView
    }

    /** Presses the right button of the newest dialog the screen shows. */
}
