package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.jalvifen.zenvafen3.ParentSession
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import org.eclipse.paho.android.service.MqttService
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import stubs.server.ApiServer
import stubs.server.FakeWatch
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/** The phone's part for the start and account tests: the launcher, the screens it hands on to, taps and typing. */
internal object Phone {
    val app get() = RuntimeEnvironment.getApplication()
    private val pending = ArrayList<Intent>()

    /** Runs the main looper (and its clock) while the other threads work. */
    fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    fun <T> await(get: () -> T?): T = ParentSession.await(25000, 50, get = get)

    /** Screens started since the last look, oldest first. */
    fun started(): List<Intent> {
        pending += generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()
        return pending.toList().also { pending.clear() }
    }

    /** The app's request to start the screen [cls]. */
    fun intentOf(cls: Class<*>): Intent = await {
        pending += generateSequence { shadowOf(app).nextStartedActivity }.toList().reversed()
        pending.firstOrNull { it.component?.className == cls.name }
    }.also { pending.remove(it) }

    /** Starts (as Android would) the screen of [cls] that the app asked for. */
    fun <A : Activity> open(cls: Class<A>): A = Robolectric.buildActivity(cls, intentOf(cls)).setup().get().also { run(300) }

    /** The short name of the next screen the app starts. */
    fun next(): String = await { started().firstOrNull()?.component?.shortClassName?.substringAfterLast('.') }

    /** A request to the stand-in as another phone sends it: the reply and the session cookie. */
    fun http(api: String, json: String, cookie: String? = null): Pair<String, String?> {
        val conn = URL("http://localhost:${ApiServer.shared().port}/zenvafen/robot/$api").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        cookie?.let { conn.setRequestProperty("Cookie", it) }
        conn.outputStream.use { it.write(json.toByteArray()) }
        return conn.inputStream.use { String(it.readBytes()) } to conn.getHeaderField("Set-Cookie")?.substringBefore(';')
    }

    /** An account made (with the mailed code) on another phone, with the watch [serial] bound to it there. */
    fun account(email: String, pwd: String, serial: String? = null): FakeWatch? {
        val server = ApiServer.shared()
        http("R_VailEmail_V2", "{\"Email\":\"$email\"}")
        http("R_registerUser_V1", "{\"_id\":\"$email\",\"Pwd\":\"$pwd\",\"Email\":\"$email\",\"Email_Code\":\"${server.lastVerificationCode(email)}\"}")
        if (serial == null) return null
        val watch = FakeWatch.start(server.brokerUrl(), serial)
        val cookie = http("R_loginUser_V5", "{\"LoginName\":\"$email\",\"PassWord\":\"$pwd\",\"Key\":\"${Constant.SERVER_KEY}\"}").second
        await { http("R_BindDevice_V4", "{\"Serialnumber\":\"$serial\",\"LoginName\":\"$email\"}", cookie).first.takeIf { Regex("\"StateCode\":[67]").containsMatchIn(it) } }
        return watch
    }

    /** The user taps the app's icon (Android creates the MQTT service the app binds; Robolectric needs it handed over). */
    fun launch(): Activity {
        ApiServer.shared()
        val mqtt = ComponentName(app, MqttService::class.java)
        shadowOf(app).setComponentNameAndServiceForBindService(mqtt, Robolectric.buildService(MqttService::class.java).create().get().onBind(Intent().setComponent(mqtt)))
        val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setComponent(ComponentName(app, WelcomeActivity::class.java)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        return Robolectric.buildActivity(WelcomeActivity::class.java, main).setup().get()
    }

    /** From the launcher on a fresh install: splash, the guide paged to its end, the privacy policy page. */
    fun toPolicy(): PrivacyPolicyActivity {
        launch()
        val guide = open(GuideActivity::class.java)
        val pager = (guide.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0) as ViewPager
        pager.setCurrentItem(pager.adapter!!.count - 1, false)
        run(300)
        (0 until pager.childCount).map(pager::getChildAt).first { it.left == pager.scrollX }
            .findViewById<View>(R.id.next_guide_btn).performClick()
        return open(PrivacyPolicyActivity::class.java)
    }

    /** ...then the policy accepted and the login screen beneath it. */
    fun toLogin(): LoginActivity {
        val policy = toPolicy()
        tap(await { text(policy, app.getString(2131820850)) })
        await { policy.isFinishing.takeIf { it } }
        return open(LoginActivity::class.java)
    }

    fun text(a: Activity, text: String): View? = find(a.window.decorView) { it is TextView && it.text.toString() == text }

    fun find(v: View, pred: (View) -> Boolean): View? = when {
        v.visibility != View.VISIBLE -> null
        pred(v) -> v
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), pred) }
        else -> null
    }

    /** A tap a moment after the previous one (buttons drop taps that come too fast). */
    fun tap(v: View) {
        run(1100)
        v.performClick()
    }

    fun type(a: Activity, vararg fields: Pair<Int, String>) = fields.forEach { (id, s) -> a.findViewById<EditText>(id).setText(s) }

    /** The newest dialog shown on [a]. */
    fun dialog(a: FragmentActivity): ZenvafenStyleDialog = await {
        a.supportFragmentManager.fragments.filterIsInstance<ZenvafenStyleDialog>().lastOrNull { it.isAdded && it.view != null }
    }

    fun message(d: ZenvafenStyleDialog): String = d.requireView().findViewById<TextView?>(R.id.tvMsg)?.text?.toString() ?: ""

    /** Taps a button of the newest dialog on [a] and waits for it to close; the dialog's message. */
    fun answer(a: FragmentActivity, button: Int): String {
        val d = dialog(a)
        val msg = message(d)
        tap(d.requireView().findViewById(button))
        await { if (d.isAdded) null else true }
        return msg
    }
}

/**
 * First start: the launcher's splash hands on to the guide; its end opens the login screen with
 * the privacy policy over it. Declined, the page closes and agrees to nothing; at the next start
 * the guide and policy come again, and accepting stores the agreement.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class FirstStartTest {
    @Test
    fun policyDeclinedThenAcceptedAtTheNextStart() {
        ApiServer.shared()
        ParentSession.unpackResources()
        val policy = Phone.toPolicy()
        val login = Phone.started().single { it.component!!.className == LoginActivity::class.java.name }
        assertTrue(login.hasExtra("Key_SuggestedWatchType"))
        assertTrue(Phone.await { Phone.find(policy.window.decorView) { it is TextView && it.text.contains("We keep your account") } } != null)
        Phone.tap(Phone.text(policy, Phone.app.getString(R.string.dialog_button_decline))!!)
        Phone.await { policy.isFinishing.takeIf { it } }
        assertFalse(AppConfig.get(AppConfig.ConfigKey.allowPrivacyPolicyState, Boolean::class.javaObjectType) ?: false)

        Phone.started()
        Phone.toLogin()
        assertTrue(AppConfig.get(AppConfig.ConfigKey.allowPrivacyPolicyState, Boolean::class.javaObjectType))
        assertEquals("privacy-policy-1", AppConfig.get(AppConfig.ConfigKey.lastAgreedPrivacyPolicyId, String::class.java))
    }
}

/** An app older than the server's minimum version is held at the start by the update notice. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ForcedUpdateTest {
    @Test
    fun outdatedAppIsToldToUpdateAtStart() {
        ApiServer.shared().setMinVersionCode(Int.MAX_VALUE)
        ParentSession.unpackResources()
        Phone.launch()
        val guide = Phone.open(GuideActivity::class.java)
        val notice = Phone.dialog(guide).requireView()
        assertTrue(Phone.find(notice) { it is TextView && it.text.toString() == guide.getString(R.string.tips_force_update) } != null)
    }
}
