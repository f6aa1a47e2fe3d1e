package com.jalvifen.zenvafen3.ui

import android.Manifest
import android.os.Looper
import android.app.Activity
import android.view.View
import android.widget.Chronometer
import app.agora.LocalRtcEngine
import androidx.fragment.app.FragmentActivity
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.ui.ParentLogin.await
import io.agora.rtc.Constants
import androidx.test.platform.app.InstrumentationRegistry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import stubs.server.FakeWatch
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import java.time.Duration

/**
 * A voice call to the watch from the main screen's call button: the call screen rings the watch
 * through the server, the watch answers, the parent hangs up; the call engine is in the channel
 * while the call lasts and out of it once the screen is gone.
 */
@RunWith(RobolectricTestRunner::class)
class CallTest {

    private val email = "call@calls.test"
    private val serial = "860000000000051"

    @Test
    fun parentCallsTheWatchWhichAnswersAndTheParentHangsUp() {
        val (watch, main) = ParentLogin.mainScreen(email, serial)
        val app = RuntimeEnvironment.getApplication()
        // the phone plays the ringtones (a second of sound each)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

        main.findViewById<View>(R.id.btn_call).performClick()
        val screen = ParentLogin.next(main)
        assertEquals(VoipConverseActivity::class.java, screen.javaClass)

        val invitation = await("the call at the watch") { synchronized(watch.applied) { watch.applied["Voip_Call"] } }
        assertEquals("U_$email", invitation["from"].asString)
        val engine = LocalRtcEngine.create(app, "", null)
        assertEquals(Constants.CONNECTION_STATE_CONNECTED, engine.connectionState)

        // the watch answered: the screen counts the call's time
        val timer = screen.findViewById<Chronometer>(R.id.tv_call_time)
        await("answered") { timer.takeIf { it.alpha == 1f } }

        screen.findViewById<View>(R.id.btn_hang_up).performClick()
        val end = await("the end at the watch") { synchronized(watch.applied) { watch.applied["Voip_Call_End"] } }
        assertEquals("D_$serial", end["to"].asString)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(screen.isFinishing)
        ParentLogin.destroy(screen)
        assertEquals(Constants.CONNECTION_STATE_DISCONNECTED, engine.connectionState)
    }
}

/**
 * A video call from the main screen's video-call button, confirmed: the watch agrees and the
 * screen turns to the video layout (the ringing line and the call time give way to the videos and
 * their camera and mute buttons); the parent hangs up.
 */
@RunWith(RobolectricTestRunner::class)
class CallVideoTest {
    @Test
    fun videoCallIsAnsweredByTheWatch() {
        val (watch, main) = ParentLogin.mainScreen("video@calls.test", "860000000000053")
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)

        main.findViewById<View>(R.id.btn_video_call).performClick()
        ParentLogin.confirm(main as FragmentActivity)
        val screen = ParentLogin.next(main)
        assertEquals("Video", await("the call at the watch") { synchronized(watch.applied) { watch.applied["Voip_Call"] } }["type"].asString)
        await("answered") { screen.findViewById<View>(R.id.tv_call_state_small).takeIf { it.alpha == 0f } }
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.btn_video_mute).visibility)

        screen.findViewById<View>(R.id.btn_hang_up).performClick()
        await("the end at the watch") { synchronized(watch.applied) { watch.applied["Voip_Call_End"] } }
    }
}

/** The call the other way (one class per job: the app starts once per JVM; run both with -Dtest='Call*Test'). */
@RunWith(RobolectricTestRunner::class)
class CallIncomingTest {
    /**
     * The watch calls the parent while the main screen is open: the app's call listener opens the
     * call screen, the parent answers by voice, the app joins the call's channel and the watch
     * hears the voice answer; the parent hangs up and the screen closes and leaves the channel.
     */
    @Test
    fun watchCallsTheParentWhoAnswersOnTheScreen() {
        val (watch, _, screen) = watchCalls("incoming@calls.test", "860000000000052")
        val app = RuntimeEnvironment.getApplication()
        assertEquals(VoipConverseActivity::class.java, screen.javaClass)
        screen.findViewById<View>(R.id.btn_voice_call).performClick()

        val answer = await("the answer at the watch") { synchronized(watch.applied) { watch.applied["Voip_Call_Agree"] } }
        assertEquals("D_860000000000052", answer["to"].asString)
        assertEquals("Voice", answer["type"].asString)
        val engine = LocalRtcEngine.create(app, "", null)
        await("in the channel") { engine.takeIf { it.connectionState == Constants.CONNECTION_STATE_CONNECTED } }
        await("answered") { screen.findViewById<Chronometer>(R.id.tv_call_time).takeIf { it.alpha == 1f } }

        screen.findViewById<View>(R.id.btn_hang_up).performClick()
        await("the end at the watch") { synchronized(watch.applied) { watch.applied["Voip_Call_End"] } }
        await("the screen closed") { screen.takeIf { it.isFinishing } }
        ParentLogin.destroy(screen)
        assertEquals(Constants.CONNECTION_STATE_DISCONNECTED, engine.connectionState)
    }
}

/**
 * The watch calls and the parent rejects the call: it is settled, so when the main screen is back
 * at the front the app does not offer the rejected call again as one left ringing.
 */
@RunWith(RobolectricTestRunner::class)
class CallRejectedTest {
    @Test
    fun aRejectedCallIsNotOfferedAgain() {
        val (watch, main, screen) = watchCalls("rejected@calls.test", "860000000000054")
        screen.findViewById<View>(R.id.btn_hang_up).performClick()
        await("the reject at the watch") { synchronized(watch.applied) { watch.applied["Voip_Call_Reject"] } }
        // the server's answer comes back in real time (a phone's clock runs with it)
        repeat(150) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1)); Thread.sleep(20) }
        notOfferedAgain(main, screen)
    }
}

/** The watch calls, the parent answers and the watch hangs up: the parent's call screen closes and leaves the channel. */
@RunWith(RobolectricTestRunner::class)
class CallEndedByWatchTest {
    @Test
    fun watchHangsUpTheCallTheParentAnswered() {
        val (watch, _, screen) = watchCalls("ended@calls.test", "860000000000055")
        screen.findViewById<View>(R.id.btn_voice_call).performClick()
        await("answered") { screen.findViewById<Chronometer>(R.id.tv_call_time).takeIf { it.alpha == 1f } }

        watch.hangUp()
        await("the screen closed") { screen.takeIf { it.isFinishing } }
        ParentLogin.destroy(screen)
        assertEquals(Constants.CONNECTION_STATE_DISCONNECTED, LocalRtcEngine.create(RuntimeEnvironment.getApplication(), "", null).connectionState)
    }
}

/** The watch calls and cancels before the parent answers: the screen closes, and the app back at the front offers the call no more. */
@RunWith(RobolectricTestRunner::class)
class CallCancelledTest {
    @Test
    fun aCallTheWatchCancelledIsNotOfferedAgain() {
        val (watch, main, screen) = watchCalls("cancelled@calls.test", "860000000000056")
        watch.cancel()
        notOfferedAgain(main, screen)
    }
}

/** [email] on the main screen with its watch [serial], which calls the parent: the watch, the main screen and the call screen the app opens. */
private fun watchCalls(email: String, serial: String): Triple<FakeWatch, Activity, Activity> {
    val (watch, main) = ParentLogin.mainScreen(email, serial)
    ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    watch.call("U_$email", false)
    return Triple(watch, main, ParentLogin.next(null))
}

/** The call screen closes, and with the main screen back at the front the app offers that call no more. */
private fun notOfferedAgain(main: Activity, screen: Activity) {
    await("the screen closed") { screen.takeIf { it.isFinishing } }
    ParentLogin.destroy(screen)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
    // Android brings the main screen beneath back to the front
    InstrumentationRegistry.getInstrumentation().run { callActivityOnPause(main); callActivityOnResume(main) }
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    assertNull(generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity ?: shadowOf(main).nextStartedActivity }
        .firstOrNull { it.component?.className == VoipConverseActivity::class.java.name })
}
