package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.ParentSession.clickRight
import com.jalvifen.zenvafen3.ParentSession.unpackResources
import android.graphics.SurfaceTexture
import android.os.Looper
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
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
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import stubs.server.ApiServer
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration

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
            // the templates show their cover pictures
            val themes = edit.findViewById<RecyclerView>(R.id.mGreetingCardThemesList)
            await { laidOutRows(themes).firstOrNull()?.findViewById<View>(R.id.iv_theme)?.background }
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
 * A card the watch sends while the parent has the cards open: it is shown in a dialog, its texts
 * fade in once its theme has played 8 s, and it is listed among the received ones.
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

        // the host's part: Robolectric's MediaPlayer decodes no file, so a source plays for the length
        // its MP4 header (mvhd) gives, and one that is no MP4 is refused, as a phone does
        ShadowMediaPlayer.setMediaInfoProvider { ds ->
            val path = DataSource::class.java.getDeclaredField("dataSource").also { it.isAccessible = true }.get(ds) as String
            mp4Millis(File(path.removePrefix("file:")))?.let { ShadowMediaPlayer.MediaInfo(it, 0) }
        }
        val watch = ParentSession.withBoundWatch("cardin@cards.test", "860000000000062")
        val login = ParentSession.logIn("cardin@cards.test")
        try {
            val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(login).nextStartedActivity).setup().get()
            giveSurfaces(main.window.decorView)
            val cards = Robolectric.buildActivity(GreetingCardsActivity::class.java, openFromSettings(0, R.string.greeting_cards)).setup().get()
            watch.greetingCard("U_cardin@cards.test", "Thank you", "The cake was great", "Leo", "theme_birthday")
            val dialog = await { cards.supportFragmentManager.fragments.firstOrNull { it is GreetingCardDialog && it.isAdded } }
            // the card's message is laid out on the dialog with room for its line
            await { dialog.requireView().findViewById<TextView>(R.id.tv_greeting_card_content)
                .takeIf { it.isShown && it.text.toString() == "The cake was great" && it.width > 0 && it.height >= it.lineHeight } }
            // its theme starts (the cover gives way to the video) and its texts are there to read
            // once the theme has played 8 s
            giveSurfaces(dialog.requireView())
            await { dialog.requireView().findViewById<View>(R.id.mVideoCover).takeIf { it.visibility == View.GONE } }
            // the host's part for the player the app picks here (ExoPlayer, which plays on a thread of
            // its own): time passes for that thread too, as on a phone
            repeat(20) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
                ShadowLooper.getAllLoopers().filter { it.thread.name == "ExoPlayer:Playback" }.forEach { shadowOf(it).idle() }
            }
            assertEquals(1f, dialog.requireView().findViewById<View>(R.id.watch_content_container).alpha)
            val list = cards.findViewById<RecyclerView>(R.id.mRecyclerView)
            val rows = await { laidOutRows(list).takeIf { it.size >= 2 } }
            assertEquals(cards.getString(R.string.received), rows[0].findViewById<TextView>(R.id.lbl_tip).text.toString())
            assertEquals(cards.getString(R.string.birthday), rows[1].findViewById<TextView>(R.id.lbl_theme_name).text.toString())
        } finally {
            watch.stop()
        }
    }
}

/** The host's part for each TextureView under [root]: a phone gives it its surface once its window draws it. */
private fun giveSurfaces(root: View) {
    if (root is TextureView && root.surfaceTexture == null) {
        val st = SurfaceTexture(0)
        TextureView::class.java.getDeclaredField("mSurface").also { it.isAccessible = true }.set(root, st)
        root.surfaceTextureListener?.onSurfaceTextureAvailable(st, root.width, root.height)
    }
    if (root is ViewGroup) for (i in 0 until root.childCount) giveSurfaces(root.getChildAt(i))
}

/** The length in ms that an MP4 file's movie header (mvhd) gives, or null for a file that has none. */
private fun mp4Millis(f: File): Int? {
    val b = if (f.isFile) f.readBytes() else return null
    val i = (0..b.size - 32).firstOrNull { String(b, it, 4, Charsets.ISO_8859_1) == "mvhd" } ?: return null
    val buf = ByteBuffer.wrap(b)
    return if (b[i + 4].toInt() == 1) (buf.getLong(i + 28) * 1000 / buf.getInt(i + 24)).toInt()
    else (buf.getInt(i + 20).toLong() * 1000 / buf.getInt(i + 16)).toInt()
}

/** The rows [list] shows once laid out on a phone's screen. */
private fun laidOutRows(list: RecyclerView): List<View> {
    list.measure(0, 0)
    list.layout(0, 0, 1080, 1920)
    return (0 until list.childCount).map { list.getChildAt(it) }
}
