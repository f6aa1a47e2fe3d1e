package com.jalvifen.zenvafen3.ui

import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.jalvifen.zenvafen3.ParentSession.await
import com.jalvifen.zenvafen3.ParentSession.post
import com.jalvifen.zenvafen3.ParentSession.withBoundWatch
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Contact
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Watch contacts: the phone book stored for the bound watch is listed on the contacts screen. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @Test
    fun boundWatchPhoneBookIsListed() {
        val serial = "860000000000041"
        val watch = withBoundWatch("c@w.test", serial)
        try {
            post<String>(ZenvafenApi.setPhoneBookV2520, "Serialnumber" to serial, "entity" to mapOf(
                "Name" to listOf("Mum", "Dad", "SOS", "Gran"), "PL" to listOf("5550001", "5550002", "5550110", "5550003")))
            val list = Robolectric.buildActivity(ContactsActivity::class.java).setup().get()
                .findViewById<RecyclerView>(R.id.mRecyclerView)
            @Suppress("UNCHECKED_CAST")
            val rows = await { (list.adapter as BaseQuickAdapter<Contact, *>).data.takeIf { it.isNotEmpty() } }
            assertEquals(listOf("Mum", "Dad", "SOS", "Gran"), rows.map { it.name })
            assertEquals("5550003", rows[3].number)
        } finally {
            watch.stop()
        }
    }
}
