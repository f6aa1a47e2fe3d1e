package com.jalvifen.zenvafen3.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.database.sqlite.SQLiteDatabase
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.GridView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.zenvafen.timsdk.MqttLoginServer
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import com.jalvifen.zenvafen3.ParentSession
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.LoginResult
import com.jalvifen.zenvafen3.uscim.UCSIMContentProvider
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowChoreographer
import stubs.server.ApiServer
import stubs.server.FakeWatch
import stubs.server.ServerSettings
import java.io.File
import java.net.URL
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger

/**
 * The parent's way in for the chat, call and notification tests: an account with a watch bound (as
 * the sign-up and pairing screens leave them), logged in from LoginActivity, which opens the main
 * screen and the app's own IM link.
 */
object ParentLogin {
    val app get() = RuntimeEnvironment.getApplication()

    /** Runs the main looper, its clock going on [step] ms a turn, until [get] gives a value ([secs] at most). */
    fun <T> await(what: String, step: Long = 50, secs: Int = 20, get: () -> T?): T = ParentSession.await(secs * 1000L, step, what, get)

    private val controllers = ArrayList<ActivityController<out Activity>>()

    /** The screen [from] (or the app) started next, built and resumed. */
    fun next(from: Activity?): Activity {
        fun started() = from?.let { shadowOf(it).nextStartedActivity } ?: shadowOf(app).nextStartedActivity
        val intent = await("the next screen") { started() }.let { first -> generateSequence { started() }.lastOrNull() ?: first }
        val cls = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
        val c = Robolectric.buildActivity(cls, intent).setup()
        controllers.add(c)
        return c.get()
    }

    /** The user presses Home: the app's screens are paused and stopped. */
    fun background() = controllers.filter { !it.get().isFinishing }.forEach { runCatching { it.pause().stop() } }

    /** The dialog on [screen] confirmed with its one or right button. */
    fun confirm(screen: FragmentActivity) {
        val dialog = await("a dialog") { screen.supportFragmentManager.fragments.filterIsInstance<ZenvafenStyleDialog>().lastOrNull { it.view != null && it.isAdded } }
        Thread.sleep(600)
        listOf(R.id.btnRight, R.id.btnCenter).mapNotNull { dialog.requireView().findViewById<View>(it) }.let { b -> b.firstOrNull { it.isShown } ?: b.first { it.visibility == View.VISIBLE && (it.parent as View).visibility == View.VISIBLE } }.performClick()
    }

    /** The screen goes away as Android ends a finished one. */
    fun destroy(screen: Activity) {
        controllers.first { it.get() === screen }.pause().stop().destroy()
    }

    /** The watch stand-in [serial] started and bound to [email] (signed in on the API), as pairing leaves it. */
    fun bindWatch(email: String, serial: String): FakeWatch {
        ParentSession.post<LoginResult>(ZenvafenApi.loginUserV5, "LoginName" to email, "PassWord" to "pw-1", "Key" to Constant.SERVER_KEY)
        val watch = FakeWatch.start(ApiServer.shared().brokerUrl(), serial, FakeWatch.DEFAULT_TYPE, "TOS 4.0.0")
        await("the binding") { ParentSession.post<JsonObject>(ZenvafenApi.bindDeviceV4, "Serialnumber" to serial, "LoginName" to email)?.get("StateCode")?.asInt?.takeIf { it == 6 || it == 7 } }
        watch.moveTo(51.5072, -0.1276)
        return watch
    }

    /**
     * Unpacks the bundled resources as at launch, signs [email] up, binds [serial] (and [others])
     * and logs in from LoginActivity: the main screen.
     */
    fun mainScreen(email: String, serial: String, vararg others: String): Pair<FakeWatch, Activity> {
        ParentSession.unpackResources()
        val server = ApiServer.shared()
        ParentSession.post<String>(ZenvafenApi.verifyEmail, "Email" to email)
        ParentSession.post<String>(ZenvafenApi.registerUser, "P" to mapOf("Email" to email, "Pwd" to "pw-1",
            "Email_Code" to server.lastVerificationCode(email)))
        others.forEach { bindWatch(email, it) }
        val watch = bindWatch(email, serial)
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, "android.permission.POST_NOTIFICATIONS")
        val login = ParentSession.logIn(email)
        val main = next(login)
        assertEquals(MainActivity::class.java, main.javaClass)
        await("IM logged in", secs = 45) { MqttLoginServer.isLogined().takeIf { it } }
        return watch to main
    }

    /** The rows of a screen's list, laid out, once it shows [count]. */
    fun rows(screen: Activity, count: Int = 1): List<View> = await("$count rows") {
        val list = screen.findViewById<RecyclerView>(R.id.mRecyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1080, 1920)
        (0 until list.childCount).map { list.getChildAt(it) }.takeIf { it.size >= count }
    }

    fun firstRow(screen: Activity): View = rows(screen).first()

    /** The chat with the watch, opened from [main]'s chat button and the conversation list. */
    fun openChat(main: Activity): IMChatActivity {
        main.findViewById<View>(R.id.btn_msg).performClick()
        val list = next(main)
        firstRow(list).performClick()
        return next(list) as IMChatActivity
    }
}

/**
 * Job 11 through the chat screen with the watch, reached from the main screen's chat button and
 * the conversation list: a text, a voice take and a picture go through the server stand-in (media
 * through its upload service) to the watch stand-in, whose reply shows in the conversation. One
 * class a job: the app starts once a JVM.
 */
abstract class ChatWithWatch {

    protected val email = "chat-parent@example.com"
    private val serial = "356000000000311"
    protected lateinit var watch: FakeWatch
    protected lateinit var main: Activity
    protected lateinit var activity: IMChatActivity

    @Before
    fun setUp() {
        val (w, m) = ParentLogin.mainScreen(email, serial)
        watch = w
        main = m
        activity = ParentLogin.openChat(main)
    }

    /** The chat message of that type the watch received. */
    protected fun received(type: String): JsonObject =
        ParentLogin.await("$type at the watch") { synchronized(watch.chats) { watch.chats.firstOrNull { it["type"].asString == type } } }

    /** The file the upload service keeps under the id a media message carries. */
    protected fun uploaded(content: String): ByteArray =
        URL("http://${ServerSettings.HOST}/zenvafen/download/${content.substringBefore(',')}").readBytes()

    protected fun replyShown() = ParentLogin.await("the watch's reply") {
        activity.messageAdapter.data.firstOrNull { (it as? TChatMessage)?.content == "OK, got your message" }
    }
}

@RunWith(RobolectricTestRunner::class)
class IMChatActivityTest : ChatWithWatch() {
    @Test
    fun textSentFromTheChatScreenReachesTheWatchAndTheReplyIsShown() {
        // typed emoji stay in the text
        activity.findViewById<EditText>(R.id.et_chat_input).setText("time for dinner \uD83C\uDF5D")
        activity.findViewById<View>(R.id.btn_send).performClick()

        assertEquals("time for dinner \uD83C\uDF5D", received("Text")["content"].asString)
        replyShown()
        assertEquals(true, activity.messageAdapter.data.any { (it as? TChatMessage)?.content == "time for dinner \uD83C\uDF5D" })
    }
}


@RunWith(RobolectricTestRunner::class)
class IMChatHistoryTest : ChatWithWatch() {
    /** Older messages, pulled down into a chat longer than a page (20), sit above the newer ones, oldest first. */
    @Test
    fun olderMessagesPulledDownShowInTimeOrder() {
        (1..25).forEach { watch.chat("U_$email", "note $it"); Thread.sleep(5) }
        ParentLogin.await("the notes") { activity.messageAdapter.data.takeIf { it.size >= 25 } }
        // the user goes back and opens the chat again: its newest page, then a pull for the older one
        activity.finish()
        ParentLogin.destroy(activity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)) // past the chat button's double-tap guard
        val chat = ParentLogin.openChat(main)
        ParentLogin.await("the newest page") { chat.messageAdapter.data.takeIf { it.size == 20 } }
        chat.onRefreshing()
        val times = ParentLogin.await("the older page") { chat.messageAdapter.data.takeIf { it.size == 25 } }.map { it.createTime!!.time }
        assertEquals(times.sorted(), times)
    }
}


@RunWith(RobolectricTestRunner::class)
class IMChatEmojiTest : ChatWithWatch() {
    /** The emoji keyboard shows the themes the server serves; a tap on an emoji sends it to the watch. */
    @Test
    fun emojiTappedOnTheKeyboardReachesTheWatch() {
        activity.findViewById<View>(R.id.btn_switch_emoji).performClick()
        val cell = ParentLogin.await("the emoji keyboard") {
            activity.findViewById<GridView>(R.id.gv_keyboard)?.apply {
                measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
                layout(0, 0, 1080, 800)
            }?.getChildAt(0)
        }
        cell.performClick()

        // the emoji's id is its GIF among the server's files
        val sent = received("Internal_Image")["content"].asString
        assertEquals("GIF8", String(uploaded(sent), 0, 4))
    }
}


@RunWith(RobolectricTestRunner::class)
class IMChatVoiceTest : ChatWithWatch() {
    @Test
    fun voiceHeldOnTheVoiceButtonReachesTheWatch() {
        // The microphone: 16-bit sound, a 320-byte (one AMR frame's) read a millisecond at most.
        val reads = AtomicInteger()
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                Thread.sleep(1)
                reads.incrementAndGet()
                for (i in 0 until sizeInBytes) audioData[offsetInBytes + i] = (i * 37 % 251).toByte()
                return sizeInBytes
            }
        })
        // Frames come as the looper's clock goes on, as on a phone; Robolectric's default moves the
        // clock a frame on at each frame asked for, so the take's animations raced it past the
        // stop's 250 ms looks for the saved file.
        ShadowChoreographer.setPaused(true)
        val button = activity.findViewById<View>(R.id.btn_voice_input)
        val down = SystemClock.uptimeMillis()
        button.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
        assertEquals(IMChatActivity.RECORD_STATE_RECORDING, activity.recordState)
        // held for a second of sound (50 frames of 32 bytes in MR122), over the 1000 bytes the app sends
        while (reads.get() < 50) Thread.sleep(50)
        button.dispatchTouchEvent(MotionEvent.obtain(down, down + 1800, MotionEvent.ACTION_UP, 10f, 10f, 0))

        // the release stops the take, which the recorder saves off the main thread (the looper's
        // clock goes on slowly, so that the stop's 250 ms looks for the file do not outrun it)
        val sent = ParentLogin.await("the take sent", 2) {
            activity.messageAdapter.data.firstOrNull { it.type == TMessageType.Voice } as? TChatMessage
        }
        val take = File(sent.localFilePath).readBytes()
        assertEquals("#!AMR\n", String(take, 0, 6))
        assertArrayEquals(take, uploaded(received("Voice")["content"].asString))
    }
}


@RunWith(RobolectricTestRunner::class)
class IMChatPictureTest : ChatWithWatch() {
    @Test
    fun pictureChosenFromTheGalleryReachesTheWatch() {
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
        val bubble = ParentLogin.await("the picture shown") {
            list.measure(0, 0)
            list.layout(0, 0, 1080, 1920)
            (0 until list.childCount).map { list.getChildAt(it).findViewById<View>(R.id.textStView) }
                .firstOrNull { it != null && it.hasOnClickListeners() }
        }
        bubble.performClick()
        val viewer = shadowOf(activity).nextStartedActivity
        assertEquals(IMShowImageActivity::class.java.name, viewer.component!!.className)
        val shown = Robolectric.buildActivity(IMShowImageActivity::class.java, viewer).setup().get()
        assertEquals(sent["msgId"].asString, ParentLogin.await("the viewer's picture") { IMShowImageActivity.getCurrentMessage(shown) }.msgId)
    }
}


@RunWith(RobolectricTestRunner::class)
class IMChatReceivedVoiceTest : ChatWithWatch() {
    /** A voice take from the watch, shown in the chat, is fetched from the server into the message's file. */
    @Test
    fun voiceFromTheWatchIsDownloaded() {
        // an AMR take of a second: 50 MR122 frames (a 0x3C header and 31 bytes each)
        val take = "#!AMR\n".toByteArray() + ByteArray(50 * 32) { (if (it % 32 == 0) 0x3C else it * 37 % 251).toByte() }
        watch.voice("U_$email", take, 1)

        // the row shown queues the download; its end gives the message its state
        val list = activity.findViewById<RecyclerView>(R.id.mRecyclerView)
        val voice = ParentLogin.await("the voice downloaded") {
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
            list.layout(0, 0, 1080, 1920)
            (activity.messageAdapter.data.firstOrNull { it.type == TMessageType.Voice } as? TChatMessage)
                ?.takeIf { it.state == BaseTMessage.MSG_DOWNED || it.state == BaseTMessage.MSG_DOWN_FAIL }
        }
        assertEquals(BaseTMessage.MSG_DOWNED, voice.state)
        assertArrayEquals(take, File(voice.localFilePath).readBytes())
    }
}


/**
 * Job 28: the chat with the watch that the old IM app left on the phone moves into the app's chat
 * when the main screen's chat button runs the history sync.
 */
@RunWith(RobolectricTestRunner::class)
class IMHistorySyncTest {
    @Test
    fun oldChatWithTheWatchShowsInTheChat() {
        val email = "history-parent@example.com"
        val serial = "356000000000312"
        val self = UCSIMContentProvider.buildTableName(email)
        SQLiteDatabase.openOrCreateDatabase(ParentLogin.app.getDatabasePath("YZXIM_$self.db").apply { parentFile!!.mkdirs() }, null).use { db ->
            db.execSQL("create table conversation (targetId text, categoryId integer)")
            db.execSQL("insert into conversation values ('$serial', 1)")
            db.execSQL("create table discussionInfo (discussionId text, discussionName text, ownerId text, discussionMembers text)")
            db.execSQL("create table singlechat_$serial (msgId text, content text, path text, senderId text, targetId text, sendTime text, msgType integer)")
            db.execSQL("insert into singlechat_$serial values ('old-1', 'Remember your scarf', '', '$self', '$serial', '1546952645000', 1)")
            db.execSQL("insert into singlechat_$serial values ('old-2', 'Got it, thanks', '', '$serial', '$self', '1546952705000', 1)")
        }
        val (watch, main) = ParentLogin.mainScreen(email, serial)
        // Android starts the app's provider of the old IM's data; Robolectric starts none
        Robolectric.setupContentProvider(UCSIMContentProvider::class.java, "com.ucsrtc.im")
        val chat = ParentLogin.openChat(main)
        ParentLogin.await("the old messages") {
            chat.messageAdapter.data.mapNotNull { (it as? TChatMessage)?.content }.takeIf { it.containsAll(listOf("Remember your scarf", "Got it, thanks")) }
        }
        watch.stop()
    }
}
