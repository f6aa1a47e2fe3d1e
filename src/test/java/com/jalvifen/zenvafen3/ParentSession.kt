package com.jalvifen.zenvafen3

import android.os.Looper
import com.google.gson.JsonObject
import com.lorrerel.qutts.RequestSender
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.LoginResult
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer
import stubs.server.FakeWatch

/**
 * Test helper shared by the job tests: a parent signed up and logged in through the API stand-in,
 * with a watch stand-in bound and made the app's current watch, as the login and pairing screens
 * leave the app.
 */
object ParentSession {
    /** Runs the main looper until [get] gives a value (15 s at most). */
    fun <T> await(get: () -> T?): T {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    inline fun <reified T> post(api: ZenvafenApi.ApiRequest, vararg p: Pair<String, Any?>): T? =
        RequestSender.execute(api.api.body(p.toMap()), object : ZenvafenApi.ResultCallback<T>() {})?.data

    /** Registers [email] with the mailed code (once) and logs it in as the app's user. */
    fun signIn(email: String, pwd: String = "pw-1") {
        val server = ApiServer.shared()
        post<String>(ZenvafenApi.verifyEmail, "Email" to email)
        post<String>(ZenvafenApi.registerUser, "P" to mapOf("Email" to email, "Pwd" to pwd,
            "Email_Code" to server.lastVerificationCode(email)))
        val login = post<LoginResult>(ZenvafenApi.loginUserV5, "LoginName" to email, "PassWord" to pwd, "Key" to Constant.SERVER_KEY)!!
        AppConfig.put(AppConfig.ConfigKey.appUser, login.user!!.apply { setIsLogined(true) })
    }

    /** Asks to bind [serial] for the logged-in user; the bind state code (6 bound, 5 waiting for the admin). */
    fun bind(serial: String): Int = post<JsonObject>(ZenvafenApi.bindDeviceV4,
        "Serialnumber" to serial, "LoginName" to AppConfig.getCurrentUser().LoginName)!!["StateCode"].asInt

    /** The logged-in user's binding of [serial], fresh from the server. */
    fun binding(serial: String): Device_Bind = post<List<Device_Bind>>(ZenvafenApi.getBindDevicesByLoginName,
        "LoginName" to AppConfig.getCurrentUser().LoginName)!!.single { it.Serialnumber == serial }

    /** Signs [email] in, starts a watch stand-in, binds it as administrator and makes it the current watch. */
    fun withBoundWatch(email: String, serial: String, tos: String = "TOS 4.0.0"): FakeWatch {
        signIn(email)
        val watch = FakeWatch.start(ApiServer.shared().brokerUrl(), serial, FakeWatch.DEFAULT_TYPE, tos)
        await { bind(serial).takeIf { it == 6 } }
        AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, binding(serial))
        return watch
    }
}
