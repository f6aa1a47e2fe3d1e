package com.jalvifen.zenvafen3.ui

import android.Manifest
import android.content.ComponentName
import android.os.Looper
import android.widget.EditText
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.zenvafen.timsdk.MqttLoginServer
import com.zenvafen.timsdk.TimSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration

/**
 * Job 1, login: an account registered on the stand-in server logs in from LoginActivity; the user
 * is stored as logged in, the app logs in to IM and, with no watch bound yet, the app goes on to
 * pairing (TipsActivity).
 */
@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private fun post(server: ApiServer, api: String, json: String): String {
        val conn = URL("http://localhost:${server.port}/zenvafen/robot/$api").openConnection() as HttpURLConnection
        conn.requestMethod = "POST"
        conn.doOutput = true
        conn.setRequestProperty("Content-Type", "application/json")
        conn.outputStream.use { it.write(json.toByteArray()) }
        return conn.inputStream.use { String(it.readBytes()) }
    }

    private fun <T> await(what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + 20000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    @Test
    fun registeredAccountLogsInAndGoesOnToPairing() {
        val server = ApiServer.shared()
        val email = "parent${System.nanoTime()}@example.com"
        post(server, "R_VailEmail_V2", "{\"Email\":\"$email\"}")
        val code = server.lastVerificationCode(email)
        post(server, "R_registerUser_V1", "{\"_id\":\"$email\",\"Pwd\":\"secret12\",\"Email\":\"$email\",\"Email_Code\":\"$code\"}")

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val activity = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        activity.findViewById<EditText>(R.id.et_user).setText(email)
        activity.findViewById<EditText>(R.id.et_password).setText("secret12")
        activity.findViewById<android.view.View>(R.id.btn_login).performClick()

        await("login finished") { activity.isFinishing.takeIf { it } }
        val user = AppConfig.getCurrentUser()
        assertEquals(email, user.loginName)
        assertTrue(user.isLogined)
        // the app logs in to IM over its own MQTT link (the server stand-in answers on mosquitto)
        await("IM logged in") { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); MqttLoginServer.isLogined().takeIf { it } }
        assertEquals("U_$email", TimSdk.curUserId)
        assertEquals(ComponentName(activity, TipsActivity::class.java),
            shadowOf(activity).nextStartedActivity.component)
    }
}
