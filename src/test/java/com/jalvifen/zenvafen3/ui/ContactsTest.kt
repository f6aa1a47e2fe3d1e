package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.jalvifen.zenvafen3.ui.AsUser.await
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
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Stores [names] and [numbers] as the watch's phone book and gives the rows the contacts screen lists. */
private fun listedContacts(serial: String, names: List<String>, numbers: List<String>): List<Contact> {
    post<String>(ZenvafenApi.setPhoneBookV2520, "Serialnumber" to serial, "entity" to mapOf("Name" to names, "PL" to numbers))
    val list = Robolectric.buildActivity(ContactsActivity::class.java).setup().get()
        .findViewById<RecyclerView>(R.id.mRecyclerView)
    @Suppress("UNCHECKED_CAST")
    return await { (list.adapter as BaseQuickAdapter<Contact, *>).data.takeIf { it.isNotEmpty() } }
}

/** Watch contacts: the phone book stored for the bound watch is listed on the contacts screen. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    @Test
    fun boundWatchPhoneBookIsListed() {
        val serial = "860000000000041"
        val watch = withBoundWatch("c@w.test", serial)
        try {
            val rows = listedContacts(serial, listOf("Mum", "Dad", "SOS", "Gran"), listOf("5550001", "5550002", "5550110", "5550003"))
            assertEquals(listOf("Mum", "Dad", "SOS", "Gran"), rows.map { it.name })
            assertEquals("5550003", rows[3].number)
        } finally {
            watch.stop()
        }
    }
}

/** A phone book of one contact: that contact keeps the first row, and blanks fill the rest up to three. */
@RunWith(RobolectricTestRunner::class)
class ContactsShortListTest {
    @Test
    fun singleContactKeepsTheFirstRow() {
        val serial = "860000000000042"
        val watch = withBoundWatch("one@w.test", serial)
        try {
            val rows = listedContacts(serial, listOf("Mum"), listOf("5550001"))
            assertEquals(listOf("Mum", "", ""), rows.map { it.name })
            assertEquals("5550001", rows[0].number)
        } finally {
            watch.stop()
        }
    }
}

/**
 * Watch contacts edited on the phone, logged in from the login screen: a row changed and two rows
 * added in a row through EditContactActivity reach the watch and stay on the server (one class per
 * job: the app starts once per JVM).
 */
@RunWith(RobolectricTestRunner::class)
class ContactsEditTest {
    @Test
    fun editedAndAddedContactsAreSentAndKept() {
        val serial = "860000000000141"
        val watch = withBoundWatch("edit@contacts.test", serial)
        try {
            post<String>(ZenvafenApi.setPhoneBookV2520, "Serialnumber" to serial, "entity" to mapOf(
                "Name" to listOf("Mum", "Dad", "SOS", "Gran"), "PL" to listOf("5550001", "5550002", "5550110", "5550003")))
            val settings = AsUser.settings("edit@contacts.test")
            val screen = AsUser.open<ContactsActivity>(settings, R.string.settings_contacts)
            val list = screen.findViewById<RecyclerView>(R.id.mRecyclerView)
            @Suppress("UNCHECKED_CAST")
            fun rows(rv: RecyclerView) = (rv.adapter as BaseQuickAdapter<Contact, *>).data
            await { rows(list).takeIf { it.isNotEmpty() } }
            fun editor(open: View, name: String, number: String) {
                open.performClick()
                val started = await { shadowOf(screen).nextStartedActivityForResult }
                val edit = Robolectric.buildActivity(EditContactActivity::class.java, started.intent).setup().get()
                edit.findViewById<EditText>(R.id.et_contact_name).setText(name)
                edit.findViewById<EditText>(R.id.et_contact_number).setText(number)
                edit.findViewById<View>(R.id.btn_contact_save).performClick()
                await { edit.isFinishing.takeIf { it } }
                shadowOf(screen).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(edit).resultIntent)
            }
            list.measure(0, 0); list.layout(0, 0, 1080, 4000)
            editor(list.findViewHolderForAdapterPosition(3)!!.itemView.findViewById(R.id.actTextView), "Granny", "5550009")
            editor(screen.findViewById(R.id.id_ivRight), "Aunt", "5550004")
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100)) // the add button's click lock
            editor(screen.findViewById(R.id.id_ivRight), "Uncle", "5550005")
            val sent = await { watch.applied["SHX520SetPhoneBook_V2"]?.takeIf { it["Name"].asJsonArray.size() == 6 } }
            assertEquals(listOf("Mum", "Dad", "SOS", "Granny", "Aunt", "Uncle"), sent["Name"].asJsonArray.map { it.asString })
            assertEquals(listOf("5550001", "5550002", "5550110", "5550009", "5550004", "5550005"), sent["PL"].asJsonArray.map { it.asString })
            // Back to settings, and the same row tapped again
            val reopened = AsUser.open<ContactsActivity>(settings, R.string.settings_contacts).findViewById<RecyclerView>(R.id.mRecyclerView)
            val kept = await { rows(reopened).takeIf { it.isNotEmpty() } }
            assertEquals(listOf("Mum", "Dad", "SOS", "Granny", "Aunt", "Uncle"), kept.map { it.name })
            assertEquals("5550009", kept[3].number)
        } finally {
            watch.stop()
        }
    }
}
