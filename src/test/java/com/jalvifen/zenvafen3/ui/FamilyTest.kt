package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.gson.JsonObject
import com.lorrerel.qutts.RequestSender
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

/** Family job: the first parent to bind a watch is admin; a second one waits and is listed. */
@RunWith(RobolectricTestRunner::class)
class FamilyTest {
    private fun <T> await(get: () -> T?): T {
        val end = System.currentTimeMillis() + 15000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out")
    }

    private fun <T> post(api: ZenvafenApi.ApiRequest, cb: ZenvafenApi.ResultCallback<T>, vararg p: Pair<String, Any?>): T? =
        RequestSender.execute(api.api.body(p.toMap()), cb)?.data

    private fun signIn(email: String) {
        post(ZenvafenApi.verifyEmail, object : ZenvafenApi.ResultCallback<String>() {}, "Email" to email)
        val code = ApiServer.shared().lastVerificationCode(email)
        post(ZenvafenApi.registerUser, object : ZenvafenApi.ResultCallback<String>() {},
            "P" to mapOf("Email" to email, "Pwd" to "pw-1", "Email_Code" to code))
        val login = post(ZenvafenApi.loginUserV5, object : ZenvafenApi.ResultCallback<LoginResult>() {},
            "LoginName" to email, "PassWord" to "pw-1", "Key" to Constant.SERVER_KEY)!!
        AppConfig.put(AppConfig.ConfigKey.appUser, login.user!!.apply { setIsLogined(true) })
    }

    private fun bind(serial: String) = post(ZenvafenApi.bindDeviceV4, object : ZenvafenApi.ResultCallback<JsonObject>() {},
        "Serialnumber" to serial, "LoginName" to AppConfig.getCurrentUser().LoginName)!!["StateCode"].asInt

    @Test
    fun adminAndWaitingMemberAreShown() {
        val serial = "860000000000024"
        val a = "admin@family.test"
        val b = "second@family.test"
        val watch = FakeWatch.start(ApiServer.shared().brokerUrl(), serial, FakeWatch.DEFAULT_TYPE, "TOS 4.0.0")
        try {
            signIn(b)
            signIn(a)
            await { bind(serial).takeIf { it == 6 } }
            signIn(b)
            assertEquals(5, bind(serial))
            signIn(a)
            val activity = Robolectric.buildActivity(DeviceUsersActivity::class.java,
                Intent().putExtra("Key_Selected_Device", serial)).setup().get()
            val list = activity.findViewById<RecyclerView>(R.id.rv_dev_users)
            await { list.adapter?.itemCount?.takeIf { it > 0 } }
            @Suppress("UNCHECKED_CAST")
            val rows = (list.adapter as BaseQuickAdapter<Device_Bind, *>).data
            assertEquals(listOf(b), rows.map { it.LoginName })
            assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.btn_admin_unbound_self).visibility)
        } finally {
            watch.stop()
        }
    }
}
