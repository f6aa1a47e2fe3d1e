package com.jalvifen.zenvafen3

import android.Manifest
import android.content.Context
import android.content.ContextWrapper
import android.content.Intent
import android.content.ServiceConnection
import android.os.Looper
import android.view.View
import android.widget.EditText
import com.jalvifen.zenvafen3.ui.LoginActivity
import androidx.fragment.app.FragmentActivity
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.obb.AppResourceLoadService
import org.robolectric.Robolectric
import com.google.gson.JsonObject
import com.lorrerel.qutts.RequestSender
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.LoginResult
import com.zenvafen.timsdk.MqttLoginServer
import com.zenvafen.timsdk.utils.Base64Cipher
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer
import java.time.Duration
import stubs.server.FakeWatch

/**
 * Test helper shared by the job tests: a parent signed up and logged in through the API stand-in,
 * with a watch stand-in bound and made the app's current watch, as the login and pairing screens
 * leave the app; for the jobs riding on IM, the parent then logs in on the login screen (logIn).
 */
object ParentSession {
    /**
     * Runs the main looper, its clock going on as time passes on a phone (the MQTT engine takes a
     * reply only after its request's send time), [step] ms a turn, until [get] gives a value ([ms],
     * 15 s unless told); a failure names [what].
     */
    fun <T> await(ms: Long = 15000, step: Long = 20, what: String = "", get: () -> T?): T {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out" + if (what.isEmpty()) "" else " waiting for $what")
    }

    inline fun <reified T> post(api: ZenvafenApi.ApiRequest, vararg p: Pair<String, Any?>): T? =
        RequestSender.execute(api.api.body(p.toMap()), object : ZenvafenApi.ResultCallback<T>() {})?.data

    /** Waits for the newest dialog on [activity], taps its right button and waits for it to close. */
    fun clickRight(activity: FragmentActivity) {
        val dialog = await {
            activity.supportFragmentManager.fragments.filterIsInstance<ZenvafenStyleDialog>().lastOrNull { it.view != null && it.isAdded }
        }
        Thread.sleep(600)
        dialog.requireView().findViewById<View>(R.id.btnRight).performClick()
        await { dialog.takeIf { !it.isAdded } }
    }

    /** Registers [email] with the mailed code (once) and logs it in as the app's user. */
    fun signIn(email: String, pwd: String = "pw-1") {
        val server = ApiServer.shared()
        post<String>(ZenvafenApi.verifyEmail, "Email" to email)
        post<String>(ZenvafenApi.registerUser, "P" to mapOf("Email" to email, "Pwd" to pwd,
            "Email_Code" to server.lastVerificationCode(email)))
        val login = post<LoginResult>(ZenvafenApi.loginUserV5, "LoginName" to email, "PassWord" to pwd, "Key" to Constant.SERVER_KEY)!!
        // stored as the login screen stores it: logged in, with the password Base64Cipher-encoded
        AppConfig.put(AppConfig.ConfigKey.appUser, login.user!!.apply { setIsLogined(true); password = Base64Cipher.encryptToString(pwd, null as ByteArray?) })
    }

    /** Asks to bind [serial] for the logged-in user; the bind state code (6 bound, 5 waiting for the admin). */
    fun bind(serial: String): Int = post<JsonObject>(ZenvafenApi.bindDeviceV4,
        "Serialnumber" to serial, "LoginName" to AppConfig.getCurrentUser().LoginName)!!["StateCode"].asInt

    /** The logged-in user's binding of [serial], fresh from the server. */
    fun binding(serial: String): Device_Bind = post<List<Device_Bind>>(ZenvafenApi.getBindDevicesByLoginName,
        "LoginName" to AppConfig.getCurrentUser().LoginName)!!.single { it.Serialnumber == serial }

    /**
     * The parent logs in on the login screen (the account as signIn left it): the app stores the
     * user and logs in to IM over its own MQTT link. Returns once IM is logged in.
     */
    fun logIn(email: String, pwd: String = "pw-1"): LoginActivity {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.et_user).setText(email)
        login.findViewById<EditText>(R.id.et_password).setText(pwd)
        login.findViewById<View>(R.id.btn_login).performClick()
        val end = System.currentTimeMillis() + 60000
        while (!MqttLoginServer.isLogined()) {
            check(System.currentTimeMillis() < end) { "IM not logged in after the login screen" }
            // the privacy policy, when one waits, is agreed to
            login.supportFragmentManager.fragments.filterIsInstance<ZenvafenStyleDialog>().lastOrNull { it.view != null }
                ?.view?.findViewById<View>(R.id.btnRight)?.performClick()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
        return login
    }

    /** Runs the resource unpacking the app starts at launch (Android would create the service it binds), as GreetingCardsTest does. */
    fun unpackResources() {
        var bound: Intent? = null
        AppResourceLoadService.startLoading(object : ContextWrapper(RuntimeEnvironment.getApplication()) {
            override fun getApplicationContext(): Context = this
            override fun bindService(service: Intent, conn: ServiceConnection, flags: Int): Boolean {
                bound = service
                return true
            }
        })
        Robolectric.buildService(AppResourceLoadService::class.java, bound).create().get().onBind(bound)
        await { if (AppResourceLoadService.isBusy()) null else true }
    }

    /** Signs [email] in, starts a watch stand-in, binds it as administrator and makes it the current watch. */
    fun withBoundWatch(email: String, serial: String, tos: String = "TOS 4.0.0"): FakeWatch {
        signIn(email)
        val watch = FakeWatch.start(ApiServer.shared().brokerUrl(), serial, FakeWatch.DEFAULT_TYPE, tos)
        await { bind(serial).takeIf { it == 6 } }
        AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, binding(serial))
        return watch
    }
}
