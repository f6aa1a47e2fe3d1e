package com.jalvifen.zenvafen3.ui

import android.Manifest
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.google.gson.JsonObject
import com.jalvifen.zenvafen3.ParentSession
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.iot.MqttHelper
import com.zenvafen.timsdk.MqttLoginServer
import com.zenvafen.timsdk.TimSdk
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import stubs.server.ApiServer

/**
 * Login from the launcher: a wrong password is answered and the tip closes; the right one, typed
 * on the same screen, logs in a parent whose watch is bound and opens the main screen; after the
 * parent left the app, the next start from the launcher lands on the main screen, logged in to IM.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class LoginTest {
    @Test
    fun wrongPasswordThenTheRightOneThenTheNextStartOpensTheMainScreen() {
        ParentSession.unpackResources()
        shadowOf(Phone.app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val email = "parent${System.nanoTime()}@example.com"
        val watch = Phone.account(email, "Larch-4417", "86900${System.nanoTime() % 100000 + 10000}12345")!!
        val login = Phone.toLogin()
        Phone.type(login, R.id.et_user to email, R.id.et_password to "Larch-0000")
        Phone.tap(login.findViewById(R.id.btn_login))
        assertEquals(Phone.app.getString(R.string.Authentication_failure_please_try_again_), Phone.answer(login, R.id.btnRight))

        Phone.type(login, R.id.et_password to "Larch-4417")
        Phone.tap(login.findViewById(R.id.btn_login))
        assertEquals("MainActivity", Phone.next())
        assertTrue(AppConfig.getCurrentUser().isLogined)
        // the app logs in to IM over its own MQTT link (the server stand-in answers on mosquitto)
        ParentSession.await(60000) { MqttLoginServer.isLogined().takeIf { it } }
        assertEquals("U_$email", TimSdk.curUserId)

        // the parent leaves the app and Android ends its screens; the start from the launcher logs in to IM again
        val ins = InstrumentationRegistry.getInstrumentation()
        ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).toList()
            .forEach { ins.callActivityOnPause(it); ins.callActivityOnStop(it); ins.callActivityOnDestroy(it) }
        Phone.launch()
        Phone.open(MainActivity::class.java)
        // (a reply landing at its request's send time on the test's stepped clock waits for the SDK's 30 s resend)
        ParentSession.await(60000) { MqttLoginServer.isLogined().takeIf { it } }
        assertTrue(MqttHelper.isEngineRunning)
        watch.stop()
    }
}

/**
 * A parent without a watch logs in (and goes on to pairing); the server then publishes a newer
 * privacy policy. At the next login, from the screen the launcher opens, the app asks about it
 * and agreeing posts it before going on.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class LoginNewPolicyTest {
    @Suppress("UNCHECKED_CAST")
    private fun <T> stateOf(name: String): T = ApiServer.shared().state.let { s ->
        s.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(s) as T
    }

    @Test
    fun aNewPolicyIsAskedAboutAtTheNextLogin() {
        ParentSession.unpackResources()
        shadowOf(Phone.app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val email = "parent${System.nanoTime()}@example.com"
        Phone.account(email, "Rowan-2231")
        val login = Phone.toLogin()
        Phone.type(login, R.id.et_user to email, R.id.et_password to "Rowan-2231")
        Phone.tap(login.findViewById(R.id.btn_login))
        assertEquals("TipsActivity", Phone.next())

        val policies = stateOf<MutableList<JsonObject>>("privacyPolicies")
        synchronized(ApiServer.shared().state) { policies += policies[0].deepCopy().apply { addProperty("_id", "privacy-policy-2") } }
        Phone.launch()
        val again = Phone.open(LoginActivity::class.java)
        Phone.tap(again.findViewById(R.id.btn_login))
        assertEquals(Phone.app.getString(R.string.tips_agree_privacy_policy), Phone.answer(again, R.id.btnRight))
        assertEquals("TipsActivity", Phone.next())
        assertTrue(stateOf<Map<String, Set<String>>>("agreedPolicies")[email]!!.contains("privacy-policy-2"))
    }
}
