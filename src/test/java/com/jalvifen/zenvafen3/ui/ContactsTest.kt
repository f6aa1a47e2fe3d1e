package com.jalvifen.zenvafen3.ui

import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.JsonObject
import com.lorrerel.qutts.RequestSender
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Contact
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

/** Watch contacts: the phone book stored for the bound watch is listed on the contacts screen. */
@RunWith(RobolectricTestRunner::class)
class ContactsTest {
    private fun <T> await(get: () -> T?): T {
        repeat(750) { shadowOf(Looper.getMainLooper()).idle(); get()?.let { return it }; Thread.sleep(20) }
        throw AssertionError()
    }

    private fun <T> post(api: ZenvafenApi.ApiRequest, cb: ZenvafenApi.ResultCallback<T>, vararg p: Pair<String, Any?>) =
        RequestSender.execute(api.api.body(p.toMap()), cb)?.data

    @Test
    fun boundWatchPhoneBookIsListed() {
        val (serial, email) = "860000000000041" to "c@w.test"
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
            post(ZenvafenApi.setPhoneBookV2520, s, "Serialnumber" to serial, "entity" to mapOf(
                "Name" to listOf("Mum", "Dad", "SOS", "Gran"), "PL" to listOf("5550001", "5550002", "5550110", "5550003")))
            val list = Robolectric.buildActivity(ContactsActivity::class.java).setup().get()
                .findViewById<RecyclerView>(R.id.mRecyclerView)
            val rows = await { (list.adapter as BaseQuickAdapter<Contact, *>).data.takeIf { it.isNotEmpty() } }
            assertEquals(listOf("Mum", "Dad", "SOS", "Gran"), rows.map { it.name })
            assertEquals("5550003", rows[3].number)
        } finally {
            watch.stop()
        }
    }
}
