package com.jalvifen.zenvafen3.ui

import android.os.Bundle
import android.os.Looper
import android.widget.Button
import com.google.gson.JsonObject
import com.lorrerel.qutts.RequestSender
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.LoginResult
import com.jalvifen.zenvafen3.ui.fragments.StepsGoalFragment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer
import stubs.server.FakeWatch

/** Steps job: the goal picked in StepsGoalFragment is saved to the watch and the server. */
@RunWith(RobolectricTestRunner::class)
class StepsTest {
    private fun <T> await(get: () -> T?): T {
        repeat(750) { shadowOf(Looper.getMainLooper()).idle(); get()?.let { return it }; Thread.sleep(20) }
        throw AssertionError()
    }

    private fun <T> post(api: ZenvafenApi.ApiRequest, cb: ZenvafenApi.ResultCallback<T>, vararg p: Pair<String, Any?>) =
        RequestSender.execute(api.api.body(p.toMap()), cb)?.data

    private fun bind(email: String) = post(ZenvafenApi.getBindDevicesByLoginName,
        object : ZenvafenApi.ResultCallback<List<Device_Bind>>() {}, "LoginName" to email)!!.single()

    @Test
    fun goalIsSavedToWatch() {
        val (serial, email) = "860000000000041" to "a@steps.test"
        val watch = FakeWatch.start(ApiServer.shared().brokerUrl(), serial, FakeWatch.DEFAULT_TYPE, "TOS 4.0.0")
        try {
            val s = object : ZenvafenApi.ResultCallback<String>() {}
            post(ZenvafenApi.verifyEmail, s, "Email" to email)
            post(ZenvafenApi.registerUser, s, "P" to mapOf("Email" to email, "Pwd" to "pw", "Email_Code" to ApiServer.shared().lastVerificationCode(email)))
            AppConfig.put(AppConfig.ConfigKey.appUser, post(ZenvafenApi.loginUserV5, object : ZenvafenApi.ResultCallback<LoginResult>() {},
                "LoginName" to email, "PassWord" to "pw", "Key" to Constant.SERVER_KEY)!!.user!!.apply { setIsLogined(true) })
            await { post(ZenvafenApi.bindDeviceV4, object : ZenvafenApi.ResultCallback<JsonObject>() {},
                "Serialnumber" to serial, "LoginName" to email)!!["StateCode"].asInt.takeIf { it == 6 } }
            AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, bind(email))
            val host = Robolectric.buildActivity(LocationModeActivity::class.java).setup().get()
            val goal = StepsGoalFragment().apply {
                arguments = Bundle().apply { putString("Key_SelectedDevice", serial); putInt("Key_GoalSteps", 12345) }
            }
            host.supportFragmentManager.beginTransaction().add(android.R.id.content, goal).commitNow()
            goal.requireView().findViewById<Button>(R.id.btn_done).performClick()
            assertEquals(12345, await { watch.applied["SHX520_Set_Pedometer_Config"] }["p_Config"].asJsonObject["Task_steps_today"].asInt)
            assertEquals(12345, bind(email).Dev.Pedometer_Config.Task_steps_today)
        } finally {
            watch.stop()
        }
    }
}
