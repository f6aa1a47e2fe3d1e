package com.jalvifen.zenvafen3.ui

import android.Manifest
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.ApiServer

/**
 * Register job: the get-code dialog has the server mail a code to the address, and the sign-up
 * screen registers the account with that code (R_VailEmail_V2, then R_registerUser_V1).
 */
@RunWith(RobolectricTestRunner::class)
class RegisterTest {

    private fun <T> await(what: String, get: () -> T?): T {
        val end = System.currentTimeMillis() + 10000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(20)
        }
        throw AssertionError("timed out waiting for $what")
    }

    private fun findText(view: View, text: String): View? = when {
        view is TextView && view.text.toString() == text -> view
        view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
        else -> null
    }

    @Test
    fun registersWithTheMailedCode() {
        val server = ApiServer.shared()
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val email = "kid.parent@example.com"
        val intent = Intent(app, NextSignUpActivity::class.java)
            .putExtra("LoginName", email).putExtra("Email", email).putExtra("NickName", "Sam")
            .putExtra("Password", "secret12").putExtra("Phone", "").putExtra("CountryCode", "1")
            .putExtra("BirthDate", 946684800L).putExtra("UserImgPath", "")
        val activity = Robolectric.buildActivity(NextSignUpActivity::class.java, Intent(intent)).setup().get()

        // The get-code chooser: tapping its e-mail row sends the code request.
        ZenvafenStyleDialog.showGetVerificationCodeDialog(activity, arrayOf(email)) { _, _ -> }
        val row: View = await("code chooser") {
            activity.supportFragmentManager.fragments.filterIsInstance<ZenvafenStyleDialog>()
                .firstNotNullOfOrNull { d -> d.rootView?.let { findText(it, app.getString(R.string.MSG50066)) } }
        }
        row.performClick()
        val code = await("code mailed") { server.lastVerificationCode(email) }

        val signUp = Robolectric.buildActivity(NextSignUpActivity::class.java, intent.putExtra("Code", code)).setup().get()
        signUp.findViewById<View>(R.id.btn_pair).performClick()
        await("registered") { signUp.registered.takeIf { it } }
        assertTrue(signUp.registered)
    }
}
