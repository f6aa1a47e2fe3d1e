package com.jalvifen.zenvafen3.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.chad.library.adapter.base.BaseQuickAdapter
import com.jalvifen.zenvafen3.ParentSession
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.zenvafen.timsdk.MqttLoginServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer
import stubs.server.FakeWatch
import java.time.Duration

/** The screens a user goes through, as the pairing and main-screen tests walk them. */
internal object Walk {
    val app get() = RuntimeEnvironment.getApplication()

    fun idle(ms: Long = 50) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun <T> await(get: () -> T?): T = try { ParentSession.await(25000, 50, get = get) } catch (e: AssertionError) {
        throw AssertionError("timed out on ${screen?.javaClass?.simpleName}: " + texts(screen?.window?.decorView) +
            (screen as? FragmentActivity)?.supportFragmentManager?.fragments?.filterIsInstance<ZenvafenStyleDialog>()?.map { texts(it.view) })
    }

    fun next(cls: Class<*>): Intent = await { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == cls.name } }

    /** The screen opened last, whose texts a failure reports. */
    var screen: Activity? = null

    fun texts(v: View?): List<String> = when {
        v == null || v.visibility != View.VISIBLE -> emptyList()
        v is TextView -> listOf(v.text.toString()).filter { it.isNotBlank() }
        v is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /** As [next], one main-thread task at a time: the screen is opened before anything queued after its start runs, as on a phone. */
    fun <A : Activity> openAtOnce(cls: Class<A>): A {
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + 25000
        while (System.currentTimeMillis() < end) {
            if (looper.isIdle) Thread.sleep(10) else looper.runOneTask()
            shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == cls.name }?.let { return open(it) }
        }
        throw AssertionError("${cls.simpleName} not started")
    }

    @Suppress("UNCHECKED_CAST")
    fun <A : Activity> open(i: Intent): A = Robolectric.buildActivity(Class.forName(i.component!!.className) as Class<A>, i).setup().get().also { screen = it }

    /** The newest dialog shown on [a] whose texts hold [text]. */
    fun dialog(a: FragmentActivity, text: String = ""): ZenvafenStyleDialog = await {
        a.supportFragmentManager.fragments.filterIsInstance<ZenvafenStyleDialog>()
            .lastOrNull { it.isAdded && it.view?.findViewById<TextView>(R.id.tvMsg)?.text?.contains(text) == true }
    }

    fun tap(d: ZenvafenStyleDialog, right: Boolean, after: Long = 600) {
        Thread.sleep(600)
        d.requireView().findViewById<View>(if (right) R.id.btnRight else R.id.btnLeft).performClick()
        idle(after)
    }

    fun register(email: String, pwd: String) {
        ParentSession.post<String>(ZenvafenApi.verifyEmail, "Email" to email)
        ParentSession.post<String>(ZenvafenApi.registerUser, "P" to mapOf("Email" to email, "Pwd" to pwd,
            "Email_Code" to ApiServer.shared().lastVerificationCode(email)))
        prepare()
    }

    /** What the phone has by then: the permissions granted and the bundled resources unpacked. */
    fun prepare() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CAMERA,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        ParentSession.unpackResources()
    }

    /** Logs in on the login screen; the screen it goes on to. */
    fun login(email: String, pwd: String): Intent {
        ParentSession.logIn(email, pwd)
        return await { shadowOf(app).nextStartedActivity }
    }

    /** Picks the stand-in's watch type and follows each tips page's button to the scan screen. */
    fun throughTips(tipsIntent: Intent): ScanningDevQRCodeActivity {
        val tips = open<TipsActivity>(tipsIntent)
        val frags = tips.fragments!!
        val types = frags[0].requireView().findViewById<RecyclerView>(R.id.mRecyclerView)
        val pos = AppConfig.SupportDeviceType.values().indexOfFirst { it.type == FakeWatch.DEFAULT_TYPE }
        types.scrollToPosition(pos)
        await { types.findViewHolderForAdapterPosition(pos) }.itemView.performClick()
        for (i in 1 until frags.size) {
            await { tips.findViewById<ViewPager>(R.id.mViewPager).currentItem.takeIf { it == i } }
            idle(1100)
            frags[i].requireView().findViewById<ViewGroup>(R.id.activity_fragment_bottom_button_container).getChildAt(0).performClick()
        }
        return open(next(ScanningDevQRCodeActivity::class.java))
    }

    /** Types [serial] on the bind screen the scan screen's pair button opens, and pairs. */
    fun bind(scan: ScanningDevQRCodeActivity, serial: String): BindDeviceActivity {
        idle(1100)
        scan.findViewById<View>(R.id.btn_pair).performClick()
        val bind = open<BindDeviceActivity>(next(BindDeviceActivity::class.java))
        bind.findViewById<EditText>(R.id.et_imei).setText(serial)
        idle(1100)
        bind.findViewById<View>(R.id.btn_pair).performClick()
        return bind
    }
}

/**
 * Pairing after login with no watch: tips, a typed serial (a short one refused), the watch's
 * confirmation on the verify screen, then the main screen on the new watch with its position.
 */
@RunWith(RobolectricTestRunner::class)
class PairingTest {

    @Test
    fun loginWithNoWatchPairsOneConfirmedOnTheWatchAndOpensItsMainScreen() {
        val serial = "862740319056401"
        val watch = FakeWatch.start(ApiServer.shared().brokerUrl(), serial)
        watch.moveTo(52.52, 13.40)
        Walk.register("ada@pairing.test", "pw-pair1")
        val tips = Walk.login("ada@pairing.test", "pw-pair1")
        Walk.await { MqttLoginServer.isLogined().takeIf { it } }
        val scan = Walk.throughTips(tips)

        val bind = Walk.bind(scan, "86274031905")
        Walk.dialog(bind, bind.getString(R.string.tips_serial_number_invalid)).dismissAllowingStateLoss()
        bind.findViewById<EditText>(R.id.et_imei).setText(serial)
        Walk.idle(1100)
        bind.findViewById<View>(R.id.btn_pair).performClick()

        val verify = Walk.openAtOnce(VerifyOnWatchActivity::class.java)
        Walk.tap(Walk.dialog(verify, verify.getString(2131821703)), true) // verification succeeded
        Walk.tap(Walk.dialog(verify, verify.getString(2131821688)), true) // bound as administrator
        Walk.tap(Walk.dialog(verify, verify.getString(2131821572)), false) // no lock screen now
        Walk.tap(Walk.dialog(verify, verify.getString(2131821516)), false, 0) // to the main screen
        Walk.openAtOnce(MainActivity::class.java)
        val current = Walk.await { AppConfig.getCurrentDeviceBind()?.takeIf { it.Serialnumber == serial } }
        assertEquals(52.52, current.Dev.LastLocation.offsetLat, 1e-6)
        watch.stop()
    }
}

/** A second watch added through the watch list's "add a watch", then switched to in that list. */
@RunWith(RobolectricTestRunner::class)
class AddWatchTest {

    @Test
    fun secondWatchIsAddedFromTheWatchListAndSwitchedTo() {
        val first = "862740319056402"
        val second = "862740319056403"
        ParentSession.withBoundWatch("ben@pairing.test", first)
        FakeWatch.start(ApiServer.shared().brokerUrl(), second, FakeWatch.DEFAULT_TYPE, "TOS 4.0.0")
        Walk.prepare()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = main.findViewById<RecyclerView>(R.id.rv_my_dev_list)
        @Suppress("UNCHECKED_CAST")
        val adapter = list.adapter as BaseQuickAdapter<Device_Bind, *>
        Walk.idle(1100)
        adapter.footerLayout!!.getChildAt(0).performClick()

        Walk.bind(Walk.throughTips(Walk.next(TipsActivity::class.java)), second)
        Walk.next(MainActivity::class.java)
        Walk.await { AppConfig.getCurrentDeviceBind()?.takeIf { it.Serialnumber == second } }
        Walk.await { adapter.data.takeIf { it.size == 2 } }
        list.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(640, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 360, 640)
        Walk.idle(1100)
        list.findViewHolderForAdapterPosition(adapter.data.indexOfFirst { it.Serialnumber == first })!!.itemView.performClick()
        assertTrue(Walk.await { AppConfig.getCurrentDeviceBind()?.takeIf { it.Serialnumber == first } } != null)
    }
}
