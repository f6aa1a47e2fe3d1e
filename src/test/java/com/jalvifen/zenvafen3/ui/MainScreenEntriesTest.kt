package com.jalvifen.zenvafen3.ui

import android.Manifest
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.google.gson.Gson
import com.jalvifen.zenvafen3.ParentSession
import com.jalvifen.zenvafen3.ParentSession.await
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.ZenvafenUser
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

/** The family feed is reached from the watch page of the main screen's settings. */
@RunWith(RobolectricTestRunner::class)
class MainScreenEntriesTest {

    @Test
    fun snsRowOpensFamilyFeed() {
        AppConfig.put(AppConfig.ConfigKey.appUser, ZenvafenUser().apply { LoginName = "p@home.test"; setIsLogined(true) })
        AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, Gson().fromJson(
            """{"Serialnumber":"860000000000077","LoginName":"p@home.test","IsEnable":true}""", Device_Bind::class.java))
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        val rv = settings.recyclerViews[0]!!
        val a = rv.adapter!!
        val title = settings.getString(R.string.title_sns_dashboard)
        val row = (0 until a.itemCount).map { a.createViewHolder(rv, a.getItemViewType(it)).also { h -> a.bindViewHolder(h, it) }.itemView }
            .single { it.findViewById<TextView>(R.id.tv_function).text == title }
        row.performClick()
        val started = shadowOf(settings).nextStartedActivity
        assertEquals(SNSDashBoardActivity::class.java.name, started.component!!.className)
        assertFalse(Robolectric.buildActivity(SNSDashBoardActivity::class.java, started).setup().get().isFinishing)
    }
}

/**
 * The map home of a parent with full access: its call button rings the watch through the call
 * screen, its chat button opens the conversation list (one class per job: the app starts once per JVM).
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenCallAndChatTest {

    @Test
    fun callButtonRingsTheWatchAndChatButtonOpensTheConversations() {
        val email = "home@entries.test"
        val watch = ParentSession.withBoundWatch(email, "860000000000131")
        // the watch is online: it has reported a fix
        watch.moveTo(48.85, 2.35)
        AppConfig.put(AppConfig.ConfigKey.currentDeviceBind,
            await { ParentSession.binding("860000000000131").takeIf { it.Dev?.LastLocation?.isOnline == true } })
        ParentSession.logIn(email)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        fun started(cls: Class<*>) = await { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == cls.name } }

        main.findViewById<View>(R.id.btn_call).performClick()
        Robolectric.buildActivity(VoipConverseActivity::class.java, started(VoipConverseActivity::class.java)).setup()
        val invitation = await { synchronized(watch.applied) { watch.applied["Voip_Call"] } }
        assertEquals("U_$email", invitation["from"].asString)

        main.findViewById<View>(R.id.btn_msg).performClick()
        val chats = started(IMConversationListActivity::class.java)
        assertFalse(chats.getBooleanExtra("isGroupChat", true))
        assertFalse(Robolectric.buildActivity(IMConversationListActivity::class.java, chats).setup().get().isFinishing)
    }
}

/**
 * The map home's video-call button: the watch is online, so the app asks for confirmation; once
 * confirmed, the call screen rings the watch with a video call.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenVideoCallTest {

    @Test
    fun videoCallButtonConfirmsThenRingsTheWatchByVideo() {
        val email = "video@entries.test"
        val watch = ParentSession.withBoundWatch(email, "860000000000132")
        watch.moveTo(48.85, 2.35)
        AppConfig.put(AppConfig.ConfigKey.currentDeviceBind,
            await { ParentSession.binding("860000000000132").takeIf { it.Dev?.LastLocation?.isOnline == true } })
        ParentSession.logIn(email)
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()

        fun dialogs() = main.supportFragmentManager.fragments.filterIsInstance<ZenvafenStyleDialog>().filter { it.view != null && it.isAdded }
        Thread.sleep(600)
        shadowOf(Looper.getMainLooper()).idle()
        val shownBefore = dialogs()
        main.findViewById<View>(R.id.btn_video_call).performClick()
        // the watch is online: the app asks to confirm the video call
        val confirm = await { (dialogs() - shownBefore).lastOrNull() }
        Thread.sleep(600)
        shadowOf(Looper.getMainLooper()).idle()
        confirm.requireView().findViewById<View>(R.id.btnRight).performClick()
        val started = await { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == VoipConverseActivity::class.java.name } }
        Robolectric.buildActivity(VoipConverseActivity::class.java, started).setup()
        val invitation = await { synchronized(watch.applied) { watch.applied["Voip_Call"] } }
        assertEquals("U_$email", invitation["from"].asString)
        assertEquals("Video", invitation["type"].asString)
    }
}
