package com.jalvifen.zenvafen3.ui

import android.Manifest
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.Gson
import com.jalvifen.zenvafen3.ParentSession
import com.jalvifen.zenvafen3.ParentSession.await
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.ui.fragments.BasicPermissionUserMainFragment
import com.jalvifen.zenvafen3.ui.fragments.HistoryRoutePlaybackFragment
import com.jalvifen.zenvafen3.ui.fragments.MainFragment
import com.zenvafen.timsdk.MqttLoginServer
import android.view.MotionEvent
import org.junit.Assert.assertTrue
import stubs.gms.StandInMap
import stubs.server.ApiServer
import stubs.server.FakeWatch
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

/** A member the administrator let in keeps basic rights: the main screen is the basic one, not the map. */
@RunWith(RobolectricTestRunner::class)
class MainScreenBasicMemberTest {

    @Test
    fun approvedMemberSeesTheBasicMainScreen() {
        val serial = "860000000000141"
        ParentSession.withBoundWatch("admin@basic.test", serial)
        ParentSession.signIn("member@basic.test")
        assertEquals(5, ParentSession.bind(serial))
        ParentSession.signIn("admin@basic.test")
        ParentSession.post<String>(ZenvafenApi.updateBindDeviceEnableV3, "Serialnumber" to serial, "LoginName" to "member@basic.test", "IsEnable" to true)
        ParentSession.signIn("member@basic.test")
        AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, ParentSession.binding(serial))
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val basic = await { main.supportFragmentManager.fragments.filterIsInstance<BasicPermissionUserMainFragment>().firstOrNull { it.view != null } }
        assertTrue(basic.isVisible)
        assertTrue(main.supportFragmentManager.fragments.none { it is MainFragment && it.isVisible })
    }
}

/** The map home after login, with a watch that has reported a fix. */
private fun mapAfterLogin(email: String, serial: String): Pair<MainFragment, FakeWatch> {
    val watch = FakeWatch.start(ApiServer.shared().brokerUrl(), serial, FakeWatch.DEFAULT_TYPE, "TOS 4.0.0")
    watch.moveTo(51.5033, -0.1196)
    ParentSession.signIn(email, "pw-map1")
    assertEquals(6, ParentSession.bind(serial))
    AppConfig.setLogined(false)
    Walk.prepare()
    val main = Walk.open<MainActivity>(Walk.login(email, "pw-map1"))
    return Walk.await { main.supportFragmentManager.fragments.filterIsInstance<MainFragment>().firstOrNull { it.view != null } } to watch
}

/** Locate now: the watch, moved since its last report, is asked for a fix and its new position reaches the app. */
@RunWith(RobolectricTestRunner::class)
class MainScreenLocateTest {

    @Test
    fun locateNowBringsTheWatchsNewPosition() {
        val (map, watch) = mapAfterLogin("locate@map.test", "860000000000151")
        Walk.await { MqttLoginServer.isLogined().takeIf { it } }
        watch.moveTo(51.5079, -0.0877)
        Walk.idle(1100)
        map.requireView().findViewById<View>(R.id.btn_locate_dev).performClick()
        Walk.await { AppConfig.getCurrentDeviceBind()?.Dev?.LastLocation?.takeIf { Math.abs(it.offsetLat - 51.5079) < 1e-6 } }
        // the map shows the watch's one marker at that fix, and moves it when the watch moves
        val shown = StandInMap.of(map.requireView().findViewById(R.id.map_view))
        fun markerAt(lat: Double, lng: Double) = Walk.await {
            shown.markers.singleOrNull()?.takeIf { it.visible && Math.abs(it.position.latitude - lat) < 1e-6 && Math.abs(it.position.longitude - lng) < 1e-6 }
        }
        markerAt(51.5079, -0.0877)
        watch.moveTo(51.5101, -0.0820)
        markerAt(51.5101, -0.0820)
    }
}

/** Super hear: the number typed in its dialog (a too short one refused) reaches the watch, which calls it. */
@RunWith(RobolectricTestRunner::class)
class MainScreenSuperHearTest {

    @Test
    fun superHearSendsTheGivenNumberToTheWatch() {
        val serial = "860000000000152"
        val (map, _) = mapAfterLogin("hear@map.test", serial)
        val main = map.requireActivity() as MainActivity
        Walk.idle(1100)
        map.requireView().findViewById<View>(R.id.btn_reminder).performClick()
        val dialog = Walk.dialog(main, main.getString(R.string.enter_a_phone_number))
        val input = dialog.getInputView()
        input.setText("12")
        Walk.tap(dialog, true)
        assertTrue(dialog.isAdded)
        input.setText("+44 20 7946 0321")
        Walk.idle(1100)
        Walk.tap(dialog, true)
        val calls = ApiServer.shared().state.javaClass.getDeclaredField("calls").apply { isAccessible = true }
        Walk.await { synchronized(ApiServer.shared().state) { (calls.get(ApiServer.shared().state) as Map<*, *>)[serial]?.toString()?.takeIf { it.contains("+442079460321") } } }
    }
}

/** Route history: the start moved back a day on the date wheel, the end moved on to today, and the traces in between replayed. */
@RunWith(RobolectricTestRunner::class)
class MainScreenRouteTest {

    private fun drag(v: View, dy: Float) {
        val t = android.os.SystemClock.uptimeMillis()
        fun ev(dt: Long, action: Int, y: Float) = v.dispatchTouchEvent(MotionEvent.obtain(t, t + dt, action, v.width / 2f, y, 0))
        ev(0, MotionEvent.ACTION_DOWN, v.height / 2f)
        for (k in 1..10) ev(k * 30L, MotionEvent.ACTION_MOVE, v.height / 2f + dy * k / 10)
        ev(400, MotionEvent.ACTION_UP, v.height / 2f + dy)
        Walk.idle(1500)
    }

    @Test
    fun aPickedRangeReplaysTheRoute() {
        val (map, watch) = mapAfterLogin("route@map.test", "860000000000153")
        for (k in 1..4) watch.moveTo(51.5 + k * 0.002, -0.09 + k * 0.003)
        Walk.idle(1100)
        map.requireView().findViewById<View>(R.id.btn_history_trace).performClick()
        val history = Walk.open<HistoryRouteActivity>(Walk.next(HistoryRouteActivity::class.java))
        Walk.idle(1100)
        history.findViewById<View>(R.id.selector_history_start).performClick()
        Walk.idle(500)
        val day = history.findViewById<View>(R.id.loopView_date)
        drag(day, day.height / 7f)
        Walk.idle(1100)
        history.findViewById<View>(R.id.selector_history_end).performClick()
        drag(day, -day.height / 7f)
        Walk.idle(1100)
        history.findViewById<View>(R.id.btn_playback).performClick()
        val playback = Walk.await { history.supportFragmentManager.fragments.filterIsInstance<HistoryRoutePlaybackFragment>().firstOrNull() }
        val points = HistoryRoutePlaybackFragment::class.java.getDeclaredField("points").apply { isAccessible = true }
        val route = points.get(playback) as List<*>
        assertTrue(route.size >= 5)
        // the map plays the route: it starts at once, each point a marker joined by the line
        val shown = StandInMap.of(playback.requireView().findViewById<ViewGroup>(R.id.mMapViewContainer).getChildAt(0))
        val play = playback.requireView().findViewById<View>(R.id.btn_play)
        Walk.await { shown.markers.takeIf { it.size == 1 } }
        play.performClick()
        assertEquals(route[0], shown.markers[0].position)
        // paused and at the slowest (4 s a point), one more point in 3 s; at the fastest (1/8 s), three in 1/3 s
        // (a user's taps, apart by more than the click throttle's real-time 350 ms)
        fun tap(id: Int, times: Int) = repeat(times) { playback.requireView().findViewById<View>(id).performClick(); Thread.sleep(400) }
        tap(R.id.history_slowly, 2)
        play.performClick()
        Walk.idle(3000)
        assertEquals(2, shown.markers.size)
        play.performClick()
        tap(R.id.history_quickly, 5)
        play.performClick()
        Walk.idle(300)
        assertEquals(5, shown.markers.size)
        Walk.await { shown.markers.takeIf { it.size == route.size } }
        assertEquals(route, shown.markers.map { it.position })
        assertEquals(route, shown.lines.single().points)
        assertTrue(shown.markers.last().infoWindow != null)
    }
}
