/*
 * Drives the family feed screens against the stub API server and a simulated watch, checking each
 * step both in the app's adapters and in the server's stored posts. Screens are built one after
 * another with Robolectric from the intents their predecessors start, and results for pickers and
 * contact lists are handed back by hand. The first test publishes a pictured post to the watch,
 * comments on it, praises it, and follows a watch notification back to the post. The second
 * records a voice clip from a fake microphone. The third seeds the parent's posts on the server
 * and checks that the my-posts list keeps the server's praise and orders newest first.
 */
package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.ViewConfiguration
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.entity.SNSNotification
import com.jalvifen.zenvafen3.ParentSession
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.ui.adapters.TSessionAdapter
import com.zenvafen.timsdk.dao.TSession
import com.jalvifen.zenvafen3.widgets.MyXhsEmoticonsKeyBoard
import com.zhihu.matisse.Matisse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stubs.server.ApiServer
import stubs.server.ServerSettings
import java.awt.image.BufferedImage
import java.io.File
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.TimeZone
import javax.imageio.ImageIO

/** Taps the settings row titled [title] on page [page] (0 the watch's) and gives the screen it starts. */
internal fun openFromSettings(page: Int, title: Int): Intent {
    // Builds a fresh settings screen each time; page 0 is the watch's page. Every row is bound
    // into a new view holder, and single requires exactly one row whose tv_function shows the
    // title. The intent returned is the one that row's click started.
    val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    val rv = settings.recyclerViews[page]!!
    val a = rv.adapter!!
    (0 until a.itemCount).map { a.createViewHolder(rv, a.getItemViewType(it)).also { h -> a.bindViewHolder(h, it) }.itemView }
        .single { it.findViewById<TextView>(R.id.tv_function).text == settings.getString(title) }.performClick()
    return shadowOf(settings).nextStartedActivity
}

/**
 * The family feed: from the settings' feed row the parent picks a picture, writes a text, lets the
 * watch see it and publishes the post; comments on it and praises it on the dashboard; the watch
 * comments and praises too, and the notifications screen lists those two, and a tap on one opens
 * the post.
 */
@RunWith(RobolectricTestRunner::class)
class SnsTest {

    /**
     * The watch's IM id is "D_" followed by this serial, and that id is what the audience, the
     * praise and the notifications are checked against.
     */
    private val email = "feed@family.test"
    private val serial = "860000000000083"

    /** Runs the main looper (its clock too) until [get] gives a value. */
    private fun <T> await(what: String, get: () -> T?): T = ParentSession.await(15000, 100, what, get)

    /**
     * Every tap in this test waits 400 ms of wall-clock time before the click.
     */
    private fun click(v: View) {
        Thread.sleep(400)
        v.performClick()
    }

    /** The server's copy of the one post. */
    private fun post(): JsonObject? = synchronized(ApiServer.shared().state) { ApiServer.shared().state.snsPosts.values.firstOrNull()?.deepCopy() }

    @Test
    fun postWithPictureIsPublishedCommentedPraisedAndNotified() {
        val watch = ParentSession.withBoundWatch(email, serial)
        ParentSession.logIn(email)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
        try {
            val dash = Robolectric.buildActivity(SNSDashBoardActivity::class.java, openFromSettings(0, R.string.title_sns_dashboard)).setup().get()
            click(dash.findViewById(R.id.btn_add_sns))
            val pick = shadowOf(dash).nextStartedActivityForResult
            val picture = File(app.filesDir, "picnic.png")
            // Writes a real 64×48 PNG, with one pixel set, so the upload has a file to read.
            ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { setRGB(3, 4, 0x33aa55) }, "png", picture)
            // Hands the dashboard both the path list and the Uri list in Matisse's result extras,
            // as the picker would. The dashboard then starts the editor.
            shadowOf(dash).receiveResult(pick.intent, Activity.RESULT_OK, Intent()
                .putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, arrayListOf(picture.path))
                .putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, arrayListOf(Uri.fromFile(picture))))

            val edit = Robolectric.buildActivity(EditSNSActivity::class.java, shadowOf(dash).nextStartedActivity).setup().get()
            await("the picture on the post") { edit.findViewById<View>(R.id.btn_del_sns_pic).takeIf { it.visibility == View.VISIBLE } }
            edit.findViewById<EditText>(R.id.et_input).setText("Picnic in the park")
            // the audience: the watch, picked in the contact list
            edit.findViewById<View>(R.id.tv_access_users).performClick()
            val forResult = shadowOf(edit).nextStartedActivityForResult
            val contacts = Robolectric.buildActivity(IMContactListActivity::class.java, forResult.intent).setup().get()
            val people = contacts.findViewById<RecyclerView>(R.id.mRecyclerView)
            // Waits until the contact adapter lists the watch's session and takes its position.
            val pos = await("the watch offered") { (people.adapter as TSessionAdapter).data.indexOfFirst { (it as? TSession)?.id == "D_$serial" }.takeIf { it >= 0 } }
            // RecyclerView makes view holders only in a layout pass, so without it
            // findViewHolderForAdapterPosition below would return null.
            people.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            people.layout(0, 0, 1080, 1920)
            click(people.findViewHolderForAdapterPosition(pos)!!.itemView)
            // The toolbar's left button ends the contact list; its result is then passed back to
            // the editor.
            contacts.onToolbarLeftButtonClick(View(contacts))
            shadowOf(edit).receiveResult(forResult.intent, shadowOf(contacts).resultCode, shadowOf(contacts).resultIntent)
            val publish = edit.findViewById<View>(R.id.title_button)
            assertTrue(publish.isEnabled)
            click(publish)

            val sent = await("the post on the server") { post() }
            assertEquals("Picnic in the park", sent["Content"].asString)
            assertEquals("D_$serial", sent.getAsJsonArray("Allow_Uid_List").single().asString)
            val media = sent.getAsJsonArray("Media_List").single().asJsonObject
            assertEquals("Picture", media["Type"].asString)
            val content = media["content"].asString.split(",")
            // A media's content is the stored file's name and its size, joined by a comma. For
            // example, "x,812" means the download of x from the stub server must be 812 bytes.
            assertEquals(content[1].toInt(), URL("http://${ServerSettings.HOST}/zenvafen/download/${content[0]}").readBytes().size)
            // the tip's one button closes the editor
            ParentSession.clickRight(edit)
            assertTrue(edit.isFinishing)

            // the post shows on the dashboard; the parent comments on it and praises it there
            val rv = dash.findViewById<RecyclerView>(R.id.mRecyclerView)
            val snsId = sent["_id"].asString
            val board = await("the post on the dashboard") { dash.mSNSBoardAdapter.data.firstOrNull { it._id == snsId } }
            // IM knows the parent: the strip no longer says that the app is connecting
            await("the strip hidden") { dash.findViewById<View>(R.id.tv_connection_tips).takeIf { !it.isShown } }
            // Binds position 0 into a new view holder on each call, so every click acts on a row
            // built from the adapter's current data.
            fun row() = rv.adapter!!.let { a -> a.createViewHolder(rv, a.getItemViewType(0)).also { a.bindViewHolder(it, 0) }.itemView }
            click(row().findViewById(R.id.sns_comment_title))
            val keyboard = dash.findViewById<MyXhsEmoticonsKeyBoard>(R.id.rootView)
            keyboard.etChat!!.setText("We had fun")
            click(keyboard.btnSend!!)
            await("the comment on the dashboard") { board.snsEntity!!.Comment_List.firstOrNull { it.Content == "We had fun" } }
            click(row().findViewById(R.id.iv_sns_praise_state))
            await("the praise on the dashboard") { board.snsEntity!!.Praise_List.firstOrNull { it.UserId == TimSdk.userId } }
            // The server must hold exactly one comment and one praise, since single throws
            // otherwise, and the praise must be by the parent's IM user.
            val onServer = post()!!
            assertEquals("We had fun", onServer.getAsJsonArray("Comment_List").single().asJsonObject["Content"].asString)
            assertEquals(TimSdk.userId, onServer.getAsJsonArray("Praise_List").single().asJsonObject["UserId"].asString)

            // the watch comments and praises: the notifications screen lists both
            click(dash.findViewById(R.id.container_btn_sns_notify))
            // The notifications screen is open before the watch acts, so the two notifications
            // must arrive while it is showing.
            val notes = Robolectric.buildActivity(SNSNotificationsActivity::class.java, shadowOf(dash).nextStartedActivity).setup().get()
            watch.snsComment(snsId, "Yummy!")
            watch.snsPraise(snsId)
            val notesRv = notes.findViewById<RecyclerView>(R.id.mRecyclerView)
            val list = notesRv.adapter as NotificationAdapter
            // Waits for exactly two entries. The next checks require one comment and one praise,
            // both from the watch and both on this post.
            await("two notifications") { list.data.takeIf { it.size == 2 } }
            assertEquals(setOf(SNSNotification.TargetType_SNS_Comment, SNSNotification.TargetType_SNS_Praise), list.data.map { it.target }.toSet())
            assertTrue(list.data.all { it.operateUserId == "D_$serial" && it.snsId == snsId })
            // a tap on a notification opens its post
            notesRv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            notesRv.layout(0, 0, 1080, 1920)
            // The first row's info button opens the list screen, which must then show the post.
            click(notesRv.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.btn_info))
            val opened = Robolectric.buildActivity(SNSListActivity::class.java, shadowOf(notes).nextStartedActivity).setup().get()
            await("the post opened from a notification") { opened.mSNSBoardAdapter.data.firstOrNull { it._id == snsId } }
        } finally {
            watch.stop()
        }
    }
}

/**
 * A post with a picture and a voice clip: the parent holds the record button, the clip enables
 * Publish, and the post reaches the server with the picture and the clip.
 */
@RunWith(RobolectricTestRunner::class)
class SnsVoicePostTest {

    private fun <T> await(get: () -> T?): T = ParentSession.await(15000, 100, get = get)

    @Test
    fun clipHeldOnTheRecordButtonIsPublishedWithThePicture() {
        val watch = ParentSession.withBoundWatch("voice@family.test", "860000000000084")
        ParentSession.logIn("voice@family.test")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.RECORD_AUDIO")
        // the microphone hears a steady tone
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(1)
                // Fills each read with the repeating values i * 53 % 241; for example, i = 5 gives
                // 265 % 241 = 24. Every read returns full, and the 1 ms sleep paces the reads.
                for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = (i * 53 % 241).toByte()
                return sizeInBytes
            }
        })
        try {
            val dash = Robolectric.buildActivity(SNSDashBoardActivity::class.java, openFromSettings(0, R.string.title_sns_dashboard)).setup().get()
            dash.findViewById<View>(R.id.btn_add_sns).performClick()
            val pick = shadowOf(dash).nextStartedActivityForResult
            val picture = File(app.filesDir, "puddle.png")
            ImageIO.write(BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB).apply { setRGB(5, 6, 0x2266cc) }, "png", picture)
            shadowOf(dash).receiveResult(pick.intent, Activity.RESULT_OK, Intent()
                .putStringArrayListExtra(Matisse.EXTRA_RESULT_SELECTION_PATH, arrayListOf(picture.path))
                .putParcelableArrayListExtra(Matisse.EXTRA_RESULT_SELECTION, arrayListOf(Uri.fromFile(picture))))
            val edit = Robolectric.buildActivity(EditSNSActivity::class.java, shadowOf(dash).nextStartedActivity).setup().get()

            // held past the long press, which starts the recorder, and for 2.5 s of recording
            val record = edit.findViewById<View>(R.id.btn_record)
            val down = SystemClock.uptimeMillis()
            record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
            // Advances the main looper's clock past the long-press timeout, so the long press that
            // starts the recorder fires.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100L))
            // Real time passes for the recording before the finger lifts; the up event carries the
            // current uptime.
            Thread.sleep(2500)
            record.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10f, 10f, 0))
            // The voice delete button shows once a clip is kept.
            await { edit.findViewById<View>(R.id.btn_voice_delete).takeIf { it.visibility == View.VISIBLE } }
            val publish = edit.findViewById<View>(R.id.title_button)
            assertTrue(publish.isEnabled)
            publish.performClick()

            val sent = await { synchronized(ApiServer.shared().state) { ApiServer.shared().state.snsPosts.values.firstOrNull()?.deepCopy() } }
            // The picture comes first and the clip second in the posted media list.
            assertEquals(listOf("Picture", "Voice"), sent.getAsJsonArray("Media_List").map { it.asJsonObject["Type"].asString })
        } finally {
            watch.stop()
        }
    }
}

/**
 * The parent's own posts, opened from the dashboard's button: the list fetches the parent's
 * history from the server, keeps the praises it brings in the store, and lists the newest post
 * first, even a month apart.
 */
@RunWith(RobolectricTestRunner::class)
class SnsMyPostsTest {

    @Test
    fun myPostsKeepTheServersPraiseAndListTheNewestFirst() {
        val serial = "860000000000086"
        val watch = ParentSession.withBoundWatch("mine@family.test", serial)
        ParentSession.logIn("mine@family.test")
        val state = ApiServer.shared().state
        val utc = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").apply { timeZone = TimeZone.getTimeZone("UTC") }
        // two posts of the parent's on the server, a month apart
        val posts = listOf("older" to 30L, "newer" to 0L).associate { (id, daysAgo) ->
            id to JsonObject().apply {
                addProperty("_id", id)
                addProperty("UserId", TimSdk.userId)
                addProperty("Content", id)
                // A day is 86,400,000 ms, so the older post is dated 30 × 86,400,000 =
                // 2,592,000,000 ms back. daysAgo is a Long, so the product is computed in Long.
                // Dates are written in UTC.
                addProperty("Pub_Time", utc.format(Date(System.currentTimeMillis() - daysAgo * 86_400_000L)))
                listOf("Media_List", "Praise_List", "Comment_List").forEach { add(it, JsonArray()) }
            }
        }
        // The parent's two posts go into the server state under its lock before any screen opens.
        synchronized(state) { state.snsPosts.putAll(posts) }
        try {
            val dash = Robolectric.buildActivity(SNSDashBoardActivity::class.java, openFromSettings(0, R.string.title_sns_dashboard)).setup().get()
            // The dashboard loads before the praise is added, so the app has not yet seen that
            // praise.
            ParentSession.await(what = "the dashboard loaded") { dash.mSNSBoardAdapter.data.takeIf { it.isNotEmpty() } }
            // the watch's praise, which the app did not hear of, is on the server when the parent opens their posts
            synchronized(state) {
                // The praise goes into the JsonObject that was handed to the server state, so the
                // server serves it on the next fetch.
                posts.getValue("newer").getAsJsonArray("Praise_List").add(JsonObject().apply {
                    addProperty("_id", 7L); addProperty("UserId", "D_$serial"); addProperty("Time", utc.format(Date()))
                })
            }
            Thread.sleep(400)
            dash.findViewById<View>(R.id.btn_my_sns).performClick()
            val mine = Robolectric.buildActivity(SNSListActivity::class.java, shadowOf(dash).nextStartedActivity).setup().get()
            // The my-posts list must bring in the praise from the server.
            ParentSession.await(what = "the watch's praise on my posts") {
                mine.mSNSBoardAdapter.data.firstOrNull { it._id == "newer" }?.snsEntity?.Praise_List?.firstOrNull { it.UserId == "D_$serial" }
            }
            // The list must order the newer post before the one 30 days older.
            assertEquals(listOf("newer", "older"), mine.mSNSBoardAdapter.data.map { it._id })
        } finally {
            watch.stop()
        }
    }
}
