package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.content.Intent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.view.forEach
import com.jalvifen.zenvafen3.ParentSession.await
import com.jalvifen.zenvafen3.ParentSession.binding
import com.jalvifen.zenvafen3.ParentSession.post
import com.jalvifen.zenvafen3.ParentSession.withBoundWatch
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.DeviceFunctionSwitchData
import com.jalvifen.zenvafen3.ui.fragments.DigitalKeyboardDialogFragment
import com.kyleduo.switchbutton.SwitchButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** Waits until the screen's loading overlay (a clickable cover over the content) is gone. */
private fun loaded(screen: Activity) {
    val content = screen.findViewById<ViewGroup>(android.R.id.content)
    // takeIf turns false into null so that await keeps polling; only the direct children of the
    // content view are checked.
    await { (0 until content.childCount).none { content.getChildAt(it).run { isClickable && visibility == View.VISIBLE } }.takeIf { it } }
}

/**
 * Watch settings: location mode, power save (Wi-Fi auto-connect + location mode), music limit,
 * video-call options, touch lock and touch password, each set through its screen and checked on the
 * watch stand-in, the server and the app's stored binding. One class per screen: the app starts once
 * per JVM (run them with -Dtest='WatchSettings*Test').
 */
@RunWith(RobolectricTestRunner::class)
class WatchSettingsTest {
    @Test
    fun accurateModeSetsWorkMode2() {
        val watch = withBoundWatch("a@w.test", "860000000000031")
        try {
            val list = Robolectric.buildActivity(LocationModeActivity::class.java).setup().get()
                .findViewById<ListView>(R.id.lv_menu_items)
            // Waits until the loaded state shows item 1 selected, then taps item 0.
            await { list.adapter.getView(1, null, list).findViewById<CheckBox>(R.id.cb_select).isChecked.takeIf { it } }
            list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
            // The app's current binding is checked first, then the command the watch received.
            await { AppConfig.getCurrentDeviceBind().Dev.SHX520Device_Config.WorkMode.takeIf { it == 2 } }
            assertEquals(2, await { watch.applied["SHX520SetWorkMode"] }["Mode"].asInt)
        } finally {
            watch.stop()
        }
    }
}

/**
 * Power save turns on Wi-Fi auto-connect and then switches the location mode, on a watch that has
 * already reported a location.
 */
@RunWith(RobolectricTestRunner::class)
class WatchSettingsPowerSaveTest {
    @Test
    fun powerSaveSetsWifiAutoConnectAndLocationMode() {
        val serial = "860000000000081"
        val watch = withBoundWatch("ps@settings.test", serial, "TOS 4.4.0")
        try {
            watch.reportLocation()
            // The screen opens only after the server binding has a last location.
            await { binding(serial).Dev.LastLocation }
            val screen = Robolectric.buildActivity(PowerSaveModeActivity::class.java).setup().get()
            loaded(screen)
            screen.findViewById<View>(R.id.rb_wifi_auto_connect_on).performClick()
            // Wi-Fi auto-connect reaches the watch as one item in a function switch list; single
            // fails unless it appears exactly once.
            val dfs = await { watch.applied["Set_Device_function_Switch"] }
            assertTrue(dfs["Items"].asJsonArray.single { it.asJsonObject["Function_Name"].asString == "Key_WifiAutoConnect" }
                .asJsonObject["IsEnable"].asBoolean)
            // The server's stored switches must agree, looked up with the serial as _id.
            val stored = post<DeviceFunctionSwitchData>(ZenvafenApi.getDeviceFunctionSwitch, "_id" to serial)!!
            assertTrue(stored.Items!!.single { it.Function_Name == "Key_WifiAutoConnect" }.IsEnable)
            screen.findViewById<View>(R.id.rb_location_all_direction).performClick()
            assertEquals(2, await { watch.applied["SHX520SetWorkMode"] }["Mode"].asInt)
            assertEquals(2, binding(serial).Dev.SHX520Device_Config.WorkMode)
            assertEquals(2, await { AppConfig.getCurrentDeviceBind().Dev.SHX520Device_Config.WorkMode.takeIf { it == 2 } })
        } finally {
            watch.stop()
        }
    }
}

/**
 * The music limit screen saves play on all networks.
 */
@RunWith(RobolectricTestRunner::class)
class WatchSettingsMusicLimitTest {
    @Test
    fun musicLimitAllNetworksIsSaved() {
        val serial = "860000000000082"
        val watch = withBoundWatch("ml@settings.test", serial)
        try {
            val screen = Robolectric.buildActivity(MusicLimitActivity::class.java).setup().get()
            // Waits until the screen's own request is done before tapping.
            await { (!screen.requesting).takeIf { it } }
            screen.findViewById<View>(R.id.fl_play_all_network).performClick()
            screen.findViewById<Button>(R.id.btn_done).performClick()
            val sent = await { watch.applied["SHX520_Set_Music_Config"] }["music_Config"].asJsonObject
            assertEquals(0, sent["OnlyWifiModel"].asInt)
            // The test never sets 120 minutes, so this checks that the screen sends back the limit
            // it already holds.
            assertEquals(120, sent["Limit_Music_Minute"].asInt)
            assertEquals(0, binding(serial).Dev.Music_Config.getOnlyWifiModel())
            assertEquals(0, await { AppConfig.getCurrentDeviceBind().Dev.Music_Config.getOnlyWifiModel().takeIf { it == 0 } })
        } finally {
            watch.stop()
        }
    }
}

/**
 * Video calls are turned off with the availability switch.
 */
@RunWith(RobolectricTestRunner::class)
class WatchSettingsVideoCallTest {
    @Test
    fun videoCallCanBeTurnedOff() {
        val serial = "860000000000083"
        val watch = withBoundWatch("ft@settings.test", serial)
        try {
            val screen = Robolectric.buildActivity(FaceTalkSetupActivity::class.java).setup().get()
            val available = screen.findViewById<SwitchButton>(R.id.switch_available)
            // Waits until the switch shows the loaded on state, so the click turns it off.
            await { available.isChecked.takeIf { it } }
            available.performClick()
            val sent = await { watch.applied["Set_FaceTimeOptions"] }
            assertFalse(sent["CanFaceTime"].asBoolean)
            assertFalse(binding(serial).Dev.SHX520Device_Config.CanFaceTime)
            await { AppConfig.getCurrentDeviceBind().Dev.SHX520Device_Config.takeIf { !it.CanFaceTime } }
        } finally {
            watch.stop()
        }
    }
}

/**
 * Touch lock is turned on from the dial pad screen.
 */
@RunWith(RobolectricTestRunner::class)
class WatchSettingsTouchLockTest {
    @Test
    fun touchLockIsTurnedOn() {
        val serial = "860000000000084"
        val watch = withBoundWatch("tl@settings.test", serial)
        try {
            val screen = Robolectric.buildActivity(DialPadActivity::class.java).setup().get()
            loaded(screen)
            screen.switchButton!!.performClick()
            assertTrue(await { watch.applied["SHXSetDeviceTouchLock"] }["IsTouchLockState"].asBoolean)
            assertTrue(binding(serial).Dev.SHX520Device_Config.isTouchLockState)
            await { AppConfig.getCurrentDeviceBind().Dev.SHX520Device_Config.takeIf { it.isTouchLockState } }
        } finally {
            watch.stop()
        }
    }
}

/**
 * A four-digit touch password is typed on the in-app keypad and saved.
 */
@RunWith(RobolectricTestRunner::class)
class WatchSettingsTouchPasswordTest {
    @Test
    fun touchPasswordIsSetFromKeypad() {
        val serial = "860000000000085"
        val watch = withBoundWatch("tp@settings.test", serial)
        try {
            val screen = Robolectric.buildActivity(DeviceLockScreenActivity::class.java,
                Intent().putExtra("Key_DeviceSerialNumber", serial)).setup().get()
            loaded(screen)
            val pins = screen.findViewById<LinearLayout>(R.id.container_pin)
            // A down touch on the first pin box opens the keypad dialog fragment that the next
            // line finds by its tag.
            pins.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))
            val keys = (screen.supportFragmentManager.findFragmentByTag("Fragment_DigitalKeyboardDialogFragment")
                as DigitalKeyboardDialogFragment).requireView().findViewById<ViewGroup>(R.id.layout_digital_keyboard)
            for (digit in "2580") {
                // For each digit, every row of the keypad is scanned and the button with that
                // digit as its text is pressed.
                keys.forEach { row -> (row as ViewGroup).forEach { if (it is Button && it.text.toString() == digit.toString()) it.performClick() } }
            }
            // The four pin boxes must then read the typed digits in order.
            assertEquals("2580", (0..3).joinToString("") { (pins.getChildAt(it) as TextView).text })
            screen.findViewById<Button>(R.id.btn_done).performClick()
            assertEquals("2580", await { watch.applied["SHXSetDeviceTouchPassword"] }["TouchPassword"].asString)
            assertEquals("2580", binding(serial).Dev.SHX520Device_Config.TouchPassword)
            await { AppConfig.getCurrentDeviceBind().Dev.SHX520Device_Config.takeIf { it.TouchPassword == "2580" } }
        } finally {
            watch.stop()
        }
    }
}
