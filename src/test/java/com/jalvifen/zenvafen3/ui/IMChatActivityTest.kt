package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import com.jalvifen.zenvafen3.ParentSession
import com.jalvifen.zenvafen3.R
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import stubs.server.FakeWatch
import stubs.server.ServerSettings
import java.io.File
import java.net.URL
import java.time.Duration

/**
 * Job 11 through the chat screen with the watch, opened from the conversation list after the login: a text, a voice take and a picture sent from
 * IMChatActivity go through the server stand-in (media through its upload service) to the watch
 * stand-in, whose reply shows in the conversation. One class a job: the app starts once a JVM.
 */
abstract class ChatWithWatch {

    private val email = "chat-parent@example.com"
    private val serial = "356000000000311"
    private lateinit var watch: FakeWatch
    protected lateinit var activity: IMChatActivity

    /** Logged in on the login screen; the watch's conversation is opened from the conversation list. */
    @Before
    fun setUp() {
        watch = ParentSession.withBoundWatch(email, serial)
        ParentSession.logIn(email)
        val list = Robolectric.buildActivity(IMConversationListActivity::class.java).setup().get()
        val rv = list.findViewById<RecyclerView>(R.id.mRecyclerView)
        await("the watch listed") {
            rv.measure(0, 0)
            rv.layout(0, 0, 1080, 1920)
            rv.getChildAt(0)
        }.performClick()
        activity = Robolectric.buildActivity(IMChatActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
    }

    protected fun <T> await(what: String, get: () -> T?): T = ParentSession.await(get)

    /** The chat message of that type the watch received. */
    protected fun received(type: String): JsonObject =
        await("$type at the watch") { synchronized(watch.chats) { watch.chats.firstOrNull { it["type"].asString == type } } }

    /** The file the upload service keeps under the id a media message carries. */
    protected fun uploaded(content: String): ByteArray =
        URL("http://${ServerSettings.HOST}/zenvafen/download/${content.substringBefore(',')}").readBytes()

    protected fun replyShown() = await("the watch's reply") {
        activity.messageAdapter.data.firstOrNull { (it as? TChatMessage)?.content == "OK, got your message" }
    }
}

@RunWith(RobolectricTestRunner::class)
class IMChatActivityTest : ChatWithWatch() {
    @Test
    fun textSentFromTheChatScreenReachesTheWatchAndTheReplyIsShown() {
        activity.findViewById<EditText>(R.id.et_chat_input).setText("time for dinner")
        activity.findViewById<View>(R.id.btn_send).performClick()

        assertEquals("time for dinner", received("Text")["content"].asString)
        replyShown()
        assertEquals(true, activity.messageAdapter.data.any { (it as? TChatMessage)?.content == "time for dinner" })
    }
}

@RunWith(RobolectricTestRunner::class)
class IMChatVoiceTest : ChatWithWatch() {
    @Test
    fun voiceHeldOnTheVoiceButtonReachesTheWatch() {
        // The microphone: 16-bit sound, a 320-byte frame a millisecond. The AMR encoder stand-in
        // writes one byte a frame, and the chat sends takes over 1000 bytes only.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(1)
                for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = (i * 37 % 251).toByte()
                return sizeInBytes
            }
        })
        val button = activity.findViewById<View>(R.id.btn_voice_input)
        val down = SystemClock.uptimeMillis()
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(IMChatActivity.RECORD_STATE_RECORDING, activity.recordState)
        Thread.sleep(2000)
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + 2300, MotionEvent.ACTION_UP, 10f, 10f, 0))

        // The release stops the take, which the recorder saves off the main thread; the stop
        // looks for the saved file again 250 ms later and sends it.
        val sent = await("the take sent") {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            activity.messageAdapter.data.firstOrNull { it.type == TMessageType.Voice } as? TChatMessage
        }
        val voice = received("Voice")
        val take = File(sent.localFilePath).readBytes()
        assertEquals("#!AMR\n", String(take, 0, 6))
        assertArrayEquals(take, uploaded(voice["content"].asString))
        replyShown()
    }
}

@RunWith(RobolectricTestRunner::class)
class IMChatPictureTest : ChatWithWatch() {
    @Test
    fun pictureChosenFromTheGalleryReachesTheWatch() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE")
        activity.findViewById<View>(R.id.btn_picture).performClick()

        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.action)
        val picture = File(RuntimeEnvironment.getApplication().filesDir, "garden.png")
        picture.outputStream().use { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }.compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picture)))

        val sent = received("Picture")
        assertArrayEquals(picture.readBytes(), uploaded(sent["content"].asString))
        replyShown()

        // A tap on the picture in the conversation opens it in the viewer.
        val list = activity.findViewById<RecyclerView>(R.id.mRecyclerView)
        val bubble = await("the picture shown") {
            list.measure(0, 0)
            list.layout(0, 0, 1080, 1920)
            (0 until list.childCount).map { list.getChildAt(it).findViewById<View>(R.id.textStView) }
                .firstOrNull { it != null && it.hasOnClickListeners() }
        }
        bubble.performClick()
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(IMShowImageActivity::class.java.name, viewer.component!!.className)
        val shown = Robolectric.buildActivity(IMShowImageActivity::class.java, viewer).setup().get()
        assertEquals(sent["msgId"].asString, await("the viewer's picture") { IMShowImageActivity.getCurrentMessage(shown) }.msgId)
    }
}
