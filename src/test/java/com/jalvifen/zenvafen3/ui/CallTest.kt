package com.jalvifen.zenvafen3.ui

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.Chronometer
import app.agora.LocalRtcEngine
import com.zenvafen.timsdk.VoipCall
import com.jalvifen.zenvafen3.ParentSession
import com.jalvifen.zenvafen3.ParentSession.await
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import io.agora.rtc.Constants
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import stubs.server.ApiServer
import java.time.Duration

/**
 * A voice call to the watch: the call screen, opened as MainActivity.startVoipCall opens it,
 * rings the watch through the server, the watch answers, the parent hangs up; the call engine is
 * in the channel while the call lasts and out of it once the screen is gone.
 */
@RunWith(RobolectricTestRunner::class)
class CallTest {

    private val email = "call@calls.test"
    private val serial = "860000000000051"


    @Test
    fun parentCallsTheWatchWhichAnswersAndTheParentHangsUp() {
        val watch = ParentSession.withBoundWatch(email, serial)
        ParentSession.logIn(email)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        // the phone plays the ringtones (a second of sound each)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

        // the call MainActivity.startVoipCall places to the current watch
        VoipConverseActivity.startVoipCall(app, VoipCall("D_" + AppConfig.getCurrentDeviceBind().Serialnumber, true, 0, false))
        val controller = Robolectric.buildActivity(VoipConverseActivity::class.java, shadowOf(app).nextStartedActivity).setup()
        val screen = controller.get()

        val invitation = await { synchronized(watch.applied) { watch.applied["Voip_Call"] } }
        assertEquals("U_$email", invitation["from"].asString)
        val engine = LocalRtcEngine.create(app, "", null)
        assertEquals(Constants.CONNECTION_STATE_CONNECTED, engine.connectionState)

        // the watch answered: the screen counts the call's time
        val timer = screen.findViewById<Chronometer>(R.id.tv_call_time)
        await { timer.takeIf { it.alpha == 1f } }

        screen.findViewById<View>(R.id.btn_hang_up).performClick()
        val end = await { synchronized(watch.applied) { watch.applied["Voip_Call_End"] } }
        assertEquals("D_$serial", end["to"].asString)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(screen.isFinishing)
        controller.pause().stop().destroy()
        assertEquals(Constants.CONNECTION_STATE_DISCONNECTED, engine.connectionState)
    }
}

/** The call the other way (one class per job: the app starts once per JVM; run both with -Dtest='Call*Test'). */
@RunWith(RobolectricTestRunner::class)
class CallIncomingTest {
    /**
     * The watch calls the parent while the app is open: the app's call listener opens the call screen, the
     * parent answers by voice, the app joins the call's channel and the watch hears the voice
     * answer; the parent hangs up and the screen leaves the channel.
     */
    @Test
    fun watchCallsTheParentWhoAnswersOnTheScreen() {
        val watch = ParentSession.withBoundWatch("incoming@calls.test", "860000000000052")
        ParentSession.logIn("incoming@calls.test")
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }

        // the parent has the app open (its settings) when the watch calls
        Robolectric.buildActivity(SettingsActivity::class.java).setup()
        watch.call("U_incoming@calls.test", false)
        val started = await { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == VoipConverseActivity::class.java.name } }
        val controller = Robolectric.buildActivity(VoipConverseActivity::class.java, started).setup()
        val screen = controller.get()
        screen.findViewById<View>(R.id.btn_voice_call).performClick()

        val answer = await { synchronized(watch.applied) { watch.applied["Voip_Call_Agree"] } }
        assertEquals("D_860000000000052", answer["to"].asString)
        assertEquals("Voice", answer["type"].asString)
        val engine = LocalRtcEngine.create(app, "", null)
        await { engine.takeIf { it.connectionState == Constants.CONNECTION_STATE_CONNECTED } }
        await { screen.findViewById<Chronometer>(R.id.tv_call_time).takeIf { it.alpha == 1f } }

        screen.findViewById<View>(R.id.btn_hang_up).performClick()
        await { synchronized(watch.applied) { watch.applied["Voip_Call_End"] } }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertTrue(screen.isFinishing)
        controller.pause().stop().destroy()
        assertEquals(Constants.CONNECTION_STATE_DISCONNECTED, engine.connectionState)
    }
}
