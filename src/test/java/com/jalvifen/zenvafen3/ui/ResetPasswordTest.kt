/*
 * Drives the password screens against the stub API server and checks each result on the server
 * itself. The reset test walks the reset screen's three step fragments twice, first with a wrong
 * code and then with the mailed one, and then logs in with the new password both over the API and
 * from the login screen. The change test logs in with a bound watch, reaches the change-password
 * screen through the settings list and answers a wrong old password before giving the right one.
 */
package com.jalvifen.zenvafen3.ui

import android.Manifest
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.jalvifen.zenvafen3.ParentSession
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.Constant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import stubs.server.ApiServer

/**
 * Logs in over the API without the screens. Only the first part of Phone.http's pair is kept, and
 * callers search it for "stateCode":0 to tell that the password was accepted.
 */
private fun loginOnServer(email: String, pwd: String) =
    Phone.http("R_loginUser_V5", "{\"LoginName\":\"$email\",\"PassWord\":\"$pwd\",\"Key\":\"${Constant.SERVER_KEY}\"}").first

/**
 * A forgotten password, from the login screen's Forgot password: the account, the code the server
 * mails (a wrong one first, whose tip goes back to the account step), the new password twice (first
 * two that differ, answered); the new password then logs in on the login screen.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ResetPasswordTest {
    @Test
    fun aForgottenPasswordIsResetAndUsed() {
        ParentSession.unpackResources()
        shadowOf(Phone.app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val email = "parent${System.nanoTime()}@example.com"
        Phone.account(email, "Rowan-1180")
        val login = Phone.toLogin()
        Phone.tap(login.findViewById(R.id.btn_forgot_password))
        val reset = Phone.open(ResetPasswordActivity::class.java)
        // Waits until a fragment of the named step class has a view, then returns that view.
        // Taking the last match picks the newest one when the manager holds more than one.
        fun step(name: String) = Phone.await {
            reset.supportFragmentManager.fragments.lastOrNull { it.javaClass.simpleName == name && it.view != null }?.requireView()
        }
        // a wrong code first: its tip's button goes back to step one; then the mailed code
        for (wrong in listOf(true, false)) {
            val s1 = step("ResetPasswordStep1Fragment")
            s1.findViewById<EditText>(R.id.et_user).setText(email)
            Phone.tap(s1.findViewById(R.id.btn_next))
            val s2 = step("ResetPasswordStep2Fragment")
            val code = Phone.await { ApiServer.shared().lastVerificationCode(email) }
            // Phone.answer closes the sent-code tip and gives back its text, which must be the
            // code-sent message before the code is typed.
            assertEquals(Phone.app.getString(R.string.tips_verification_code_sent), Phone.answer(reset, R.id.btnRight))
            // The wrong code is 000000 unless the mailed code happens to be 000000, in which case
            // 111111 is used. This way the first pass always sends a code that differs from the
            // mailed one.
            s2.findViewById<EditText>(R.id.et_input_verification_code).setText(if (wrong) "000000".takeIf { it != code } ?: "111111" else code)
            Phone.tap(s2.findViewById(R.id.btn_next))
            val s3 = step("ResetPasswordStep3Fragment")
            if (!wrong) {
                s3.findViewById<EditText>(R.id.et_password).setText("Hazel-6624")
                s3.findViewById<EditText>(R.id.et_password_again).setText("Hazel-6642")
                Phone.tap(s3.findViewById(R.id.btn_next))
                assertEquals(Phone.app.getString(R.string.message_string_inconsistent_password), Phone.answer(reset, R.id.btnRight))
            }
            s3.findViewById<EditText>(R.id.et_password).setText("Hazel-6624")
            s3.findViewById<EditText>(R.id.et_password_again).setText("Hazel-6624")
            Phone.tap(s3.findViewById(R.id.btn_next))
            // On the wrong pass the code is judged only here, at step three's Next, so step three
            // still opens after a false code.
            val answer = Phone.answer(reset, R.id.btnRight)
            if (wrong) {
                assertEquals(Phone.app.getString(R.string.message_verification_code_error), answer)
                // Once the error tip is answered, the back stack holds one entry, and the next
                // pass starts again from step one.
                assertEquals(1, reset.supportFragmentManager.backStackEntryCount)
            }
        }
        assertTrue(loginOnServer(email, "Hazel-6624").contains("\"stateCode\":0"))

        Phone.type(login, R.id.et_user to email, R.id.et_password to "Hazel-6624")
        Phone.tap(login.findViewById(R.id.btn_login))
        assertEquals("TipsActivity", Phone.next())
    }
}

/**
 * Changing one's password: a parent logged in with a watch opens Settings from the main screen,
 * its change-password row, types a wrong old password (answered) and then the right one.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ChangePasswordTest {
    @Test
    fun thePasswordIsChangedFromSettings() {
        ParentSession.unpackResources()
        shadowOf(Phone.app).grantPermissions(Manifest.permission.READ_PHONE_STATE)
        val email = "parent${System.nanoTime()}@example.com"
        // The serial is 86411, then a number taken from nanoTime, then 77001. For example,
        // nanoTime % 100000 = 4321 gives 14321 and the serial 864111432177001. The !! requires
        // that an account made with a serial gives back its watch.
        val watch = Phone.account(email, "Elder-3391", "86411${System.nanoTime() % 100000 + 10000}77001")!!
        val login = Phone.toLogin()
        Phone.type(login, R.id.et_user to email, R.id.et_password to "Elder-3391")
        Phone.tap(login.findViewById(R.id.btn_login))
        val main = Phone.open(MainActivity::class.java)
        Phone.tap(main.findViewById(R.id.id_ivRight))
        val settings = Phone.open(SettingsActivity::class.java)
        val title = Phone.app.getString(R.string.settings_change_password)
        // Binds every row of each settings list into a fresh view holder and looks for a TextView
        // showing the change-password title. firstNotNullOf throws if no list has such a row.
        settings.recyclerViews.filterNotNull().firstNotNullOf { rv ->
            val a = rv.adapter!!
            (0 until a.itemCount).map { a.createViewHolder(rv, a.getItemViewType(it)).also { h -> a.bindViewHolder(h, it) }.itemView }
                .firstOrNull { Phone.find(it) { v -> v is TextView && v.text == title } != null }
        }.performClick()
        val change = Phone.open(ResetMyPasswordActivity::class.java)
        Phone.type(change, R.id.et_old_password to "Rowan-0000", R.id.et_new_password to "Aspen-5512", R.id.et_new_password_again to "Aspen-5512")
        Phone.tap(change.findViewById(R.id.btn_next))
        assertEquals(Phone.app.getString(R.string.tips_old_password_not_match), Phone.answer(change, R.id.btnRight))
        Phone.type(change, R.id.et_old_password to "Elder-3391")
        Phone.tap(change.findViewById(R.id.btn_next))
        assertEquals(Phone.app.getString(R.string.tips_reset_password_success), Phone.answer(change, R.id.btnRight))
        // The success tip alone proves nothing on the server's side, so the new password must also
        // log in there.
        assertTrue(loginOnServer(email, "Aspen-5512").contains("\"stateCode\":0"))
        watch.stop()
    }
}
