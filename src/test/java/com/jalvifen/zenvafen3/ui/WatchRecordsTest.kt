package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.os.Looper
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.lorrerel.qutts.RequestSender
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.config.ZenvafenApi.ResultCallback
import com.jalvifen.zenvafen3.entity.LoginResult
import com.jalvifen.zenvafen3.entity.PageData
import com.jalvifen.zenvafen3.entity.WatchCallLog
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer
import stubs.server.FakeWatch

/** Watch records job: an SMS and a call the watch reports show on the SMS and call-log screens. */
@RunWith(RobolectricTestRunner::class)
class WatchRecordsTest {
    private fun <T> await(get: () -> T?): T {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun <T> post(api: ZenvafenApi.ApiRequest, cb: ResultCallback<T>, vararg p: Pair<String, Any?>): T? =
        RequestSender.execute(api.api.body(p.toMap()), cb)?.data

    @Test
    fun reportedSmsAndCallAreListed() {
        val serial = "860000000000031"
        val mail = "parent@records.test"
        // firmware before TOS 4.4.4: the first user becomes administrator without asking the child
        val watch = FakeWatch.start(ApiServer.shared().brokerUrl(), serial, FakeWatch.DEFAULT_TYPE, "TOS 4.4.3")
        try {
            post(ZenvafenApi.verifyEmail, object : ResultCallback<String>() {}, "Email" to mail)
            post(ZenvafenApi.registerUser, object : ResultCallback<String>() {}, "P" to mapOf("Email" to mail,
                "Pwd" to "pw-1", "Email_Code" to ApiServer.shared().lastVerificationCode(mail)))
            val login = post(ZenvafenApi.loginUserV5, object : ResultCallback<LoginResult>() {},
                "LoginName" to mail, "PassWord" to "pw-1", "Key" to Constant.SERVER_KEY)!!
            AppConfig.put(AppConfig.ConfigKey.appUser, login.user!!.apply { setIsLogined(true) })
            await {
                post(ZenvafenApi.bindDeviceV4, object : ResultCallback<JsonObject>() {},
                    "Serialnumber" to serial, "LoginName" to mail)?.get("StateCode")?.asInt?.takeIf { it == 6 }
            }

            watch.sms("5550100", "hello", 1)
            watch.call("5550101", 3, 0)
            await {
                post(ZenvafenApi.searchTelCallHistory, object : ResultCallback<PageData<WatchCallLog>>() {},
                    "Serialnumber" to serial)?.items?.takeIf { it.isNotEmpty() }
            }

            val sms = Robolectric.buildActivity(DeviceSMSListActivity::class.java,
                Intent().putExtra("Key_SelectedDevice", serial)).setup().get()
            await { sms.adapter.data.takeIf { it.isNotEmpty() } }
            assertEquals(listOf("5550100"), sms.adapter.data.map { it.telNo })

            val calls = Robolectric.buildActivity(DeviceCallLogListActivity::class.java,
                Intent().putExtra("Key_SelectedDevice", serial)).setup().get()
            val list = calls.findViewById<RecyclerView>(R.id.mRecyclerView)
            await { list.adapter?.itemCount?.takeIf { it > 0 } }
        } finally {
            watch.stop()
        }
    }
}
