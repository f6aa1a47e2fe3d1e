package com.jalvifen.zenvafen3.ui

import android.os.Looper
import android.widget.CheckBox
import android.widget.ListView
import com.lorrerel.qutts.RequestSender
import com.google.gson.JsonObject
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.LoginResult
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer
import stubs.server.FakeWatch

/** Watch settings: accurate location mode sets work mode 2 on watch and app. */
@RunWith(RobolectricTestRunner::class)
class WatchSettingsTest {
    private fun <T> await(get: () -> T?): T {
        repeat(750) { shadowOf(Looper.getMainLooper()).idle(); get()?.let { return it }; Thread.sleep(20) }
        throw AssertionError()
    }

    private fun <T> post(api: ZenvafenApi.ApiRequest, cb: ZenvafenApi.ResultCallback<T>, vararg p: Pair<String, Any?>) =
        RequestSender.execute(api.api.body(p.toMap()), cb)?.data

    @Test
    fun accurateModeSetsWorkMode2() {
        val (serial, email) = "860000000000031" to "a@w.test"
        val watch = FakeWatch.start(ApiServer.shared().brokerUrl(), serial, FakeWatch.DEFAULT_TYPE, "TOS 4.0.0")
        try {
            val s = object : ZenvafenApi.ResultCallback<String>() {}
            post(ZenvafenApi.verifyEmail, s, "Email" to email)
            post(ZenvafenApi.registerUser, s, "P" to mapOf("Email" to email, "Pwd" to "pw", "Email_Code" to ApiServer.shared().lastVerificationCode(email)))
            AppConfig.put(AppConfig.ConfigKey.appUser, post(ZenvafenApi.loginUserV5, object : ZenvafenApi.ResultCallback<LoginResult>() {},
                "LoginName" to email, "PassWord" to "pw", "Key" to Constant.SERVER_KEY)!!.user!!.apply { setIsLogined(true) })
            await { post(ZenvafenApi.bindDeviceV4, object : ZenvafenApi.ResultCallback<JsonObject>() {},
                "Serialnumber" to serial, "LoginName" to email)!!["StateCode"].asInt.takeIf { it == 6 } }
            AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, post(ZenvafenApi.getBindDevicesByLoginName,
                object : ZenvafenApi.ResultCallback<List<Device_Bind>>() {}, "LoginName" to email)!!.single())
            val list = Robolectric.buildActivity(LocationModeActivity::class.java).setup().get()
                .findViewById<ListView>(R.id.lv_menu_items)
            await { list.adapter.getView(1, null, list).findViewById<CheckBox>(R.id.cb_select).isChecked.takeIf { it } }
            list.performItemClick(list.adapter.getView(0, null, list), 0, 0)
            await { AppConfig.getCurrentDeviceBind().Dev.SHX520Device_Config.WorkMode.takeIf { it == 2 } }
            assertEquals(2, await { watch.applied["SHX520SetWorkMode"] }["Mode"].asInt)
        } finally {
            watch.stop()
        }
    }
}
