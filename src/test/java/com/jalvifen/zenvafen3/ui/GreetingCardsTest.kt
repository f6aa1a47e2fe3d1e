package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.ParentSession.clickRight
import com.jalvifen.zenvafen3.ParentSession.unpackResources
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import com.zenvafen.timsdk.PushMessageHandler
import com.zenvafen.timsdk.entity.GreetingCard
import com.jalvifen.zenvafen3.ParentSession
import com.jalvifen.zenvafen3.ParentSession.await
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.obb.AppResourceLoadService
import com.jalvifen.zenvafen3.view.dialog.GreetingCardDialog
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer

/**
 * Greeting cards: from the settings' card row, the parent picks a holiday, fills in the card and
 * sends it; the watch receives it through the server and the card is listed among the sent ones.
 */
@RunWith(RobolectricTestRunner::class)
class GreetingCardsTest {

    private val email = "card@cards.test"
    private val serial = "860000000000061"

    @Test
    fun cardSentFromTheEditorReachesTheWatchAndIsListedAsSent() {
        unpackResources()
        val watch = ParentSession.withBoundWatch(email, serial)
        ParentSession.logIn(email)
        try {
            val cardsController = Robolectric.buildActivity(GreetingCardsActivity::class.java,
                openFromSettings(0, R.string.greeting_cards)).setup()
            val cards = cardsController.get()

            // the toolbar's button offers the holidays; the first is Birthday
            cards.findViewById<View>(R.id.id_ivRight).performClick()
            val picker = await {
                cards.supportFragmentManager.fragments.filterIsInstance<ZenvafenStyleDialog>()
                    .firstNotNullOfOrNull { d -> d.view?.let { findList(it) } }
            }
            picker.performItemClick(picker.adapter.getView(0, null, picker), 0, 0)
            val editIntent = shadowOf(cards).nextStartedActivity
            assertEquals("Birthday", editIntent.getStringExtra("HolidayType"))
            cardsController.pause().stop()

            val edit = Robolectric.buildActivity(EditGreetingCardActivity::class.java, editIntent).setup().get()
            assertFalse(edit.isFinishing)
            // the title takes 14 characters at most, as its counter tells
            edit.findViewById<EditText>(R.id.et_title).setText("Happy birthday, Leo")
            assertEquals("14/14", edit.findViewById<TextView>(R.id.tv_title_words).text.toString())
            edit.findViewById<EditText>(R.id.et_content).setText("Have a great day")
            edit.findViewById<EditText>(R.id.et_signature).setText("Mum")
            edit.findViewById<View>(R.id.tv_date).performClick()
            clickRight(edit)
            val done = edit.findViewById<View>(R.id.btn_done)
            assertTrue(done.isEnabled)
            done.performClick()

            // the watch gets the card as a chat message of type GreetingCard
            val chat = await { synchronized(watch.chats) { watch.chats.firstOrNull { it.get("type")?.asString == "GreetingCard" } } }
            assertEquals("U_$email", chat.get("from").asString)
            val sent = PushMessageHandler.gson.fromJson(chat.get("content").asString, GreetingCard::class.java)
            assertEquals("Happy birthday", sent.Title)
            assertEquals("Mum", sent.Signature)

            // the success tip closes the editor
            clickRight(edit)
            assertTrue(edit.isFinishing)

            cardsController.restart().start().resume()
            val list = cards.findViewById<RecyclerView>(R.id.mRecyclerView)
            val rows = await { laidOutRows(list).takeIf { it.size >= 2 } }
            assertEquals(cards.getString(R.string.sent), rows[0].findViewById<TextView>(R.id.lbl_tip).text.toString())
            assertEquals(cards.getString(R.string.birthday), rows[1].findViewById<TextView>(R.id.lbl_theme_name).text.toString())
        } finally {
            watch.stop()
        }
    }

    private fun findList(v: View): ListView? = when (v) {
        is ListView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findList(v.getChildAt(it)) }
        else -> null
    }
}

/**
 * A card the watch sends while the parent has the cards open: it is shown in a dialog and listed
 * among the received ones.
 */
@RunWith(RobolectricTestRunner::class)
class GreetingCardReceivedTest {

    @Test
    fun cardFromTheWatchIsShownAndListedAsReceived() {
        // Android creates the unpacking service the app binds and destroys it once the app unbinds it
        var bound: Intent? = null
        AppResourceLoadService.startLoading(object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getApplicationContext(): Context = this
            override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean {
                bound = service
                return true
            }
        })
        val service = Robolectric.buildService(AppResourceLoadService::class.java, bound).create()
        service.get().onBind(bound)
        await { shadowOf(RuntimeEnvironment.getApplication()).unboundServiceConnections.firstOrNull() }
        service.destroy()

        val watch = ParentSession.withBoundWatch("cardin@cards.test", "860000000000062")
        ParentSession.logIn("cardin@cards.test")
        try {
            val cards = Robolectric.buildActivity(GreetingCardsActivity::class.java, openFromSettings(0, R.string.greeting_cards)).setup().get()
            watch.greetingCard("U_cardin@cards.test", "Thank you", "The cake was great", "Leo", "theme_birthday")
            val dialog = await { cards.supportFragmentManager.fragments.firstOrNull { it is GreetingCardDialog && it.isAdded } }
            // the card's message is laid out on the dialog with room for its line
            await { dialog.requireView().findViewById<TextView>(R.id.tv_greeting_card_content)
                .takeIf { it.isShown && it.text.toString() == "The cake was great" && it.width > 0 && it.height >= it.lineHeight } }
            val list = cards.findViewById<RecyclerView>(R.id.mRecyclerView)
            val rows = await { laidOutRows(list).takeIf { it.size >= 2 } }
            assertEquals(cards.getString(R.string.received), rows[0].findViewById<TextView>(R.id.lbl_tip).text.toString())
            assertEquals(cards.getString(R.string.birthday), rows[1].findViewById<TextView>(R.id.lbl_theme_name).text.toString())
        } finally {
            watch.stop()
        }
    }
}

/** The rows [list] shows once laid out on a phone's screen. */
private fun laidOutRows(list: RecyclerView): List<View> {
    list.measure(0, 0)
    list.layout(0, 0, 1080, 1920)
    return (0 until list.childCount).map { list.getChildAt(it) }
}
