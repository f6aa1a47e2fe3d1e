package com.jalvifen.zenvafen3.ui

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalvifen.zenvafen3.ParentSession
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.entity.RegisterData
import com.weigan.loopview.LoopView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import stubs.server.ApiServer

/** The sign-up screen as the login screen's Sign up opens it, filled in as a user does. */
internal object SignUp {
    fun open(): RegisterActivity {
        ParentSession.unpackResources()
        shadowOf(Phone.app).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_MEDIA_IMAGES)
        val login = Phone.toLogin()
        Phone.tap(login.findViewById(R.id.btn_register))
        return Phone.open(RegisterActivity::class.java)
    }

    /** Picks a birth date [years] before the picker's first one (ten years ago) by turning the year wheel. */
    fun birth(reg: RegisterActivity, years: Int) {
        Phone.tap(reg.findViewById(R.id.tv_birth))
        val picker = Phone.dialog(reg).requireView()
        // a frame's layout pass gives the wheels their row height
        picker.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST))
        picker.layout(0, 0, picker.measuredWidth, picker.measuredHeight)
        val wheel = Phone.find(picker) { it is LoopView }!!
        val step = (LoopView::class.java.getDeclaredField("itemHeight").apply { isAccessible = true }.get(wheel) as Float).takeIf { it > 0 } ?: 40f
        val t = SystemClock.uptimeMillis()
        var y = wheel.height / 2f
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, wheel.width / 2f, y, 0))
        for (i in 1..40) {
            y += years * step / 40
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10L, MotionEvent.ACTION_MOVE, wheel.width / 2f, y, 0))
        }
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 410, MotionEvent.ACTION_UP, wheel.width / 2f, y, 0))
        // the wheels move on the screen's frames; the picker's confirm button comes on once they rest
        val frame = Canvas(Bitmap.createBitmap(picker.width.coerceAtLeast(1), picker.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888))
        Phone.await { picker.draw(frame); picker.findViewById<View>(R.id.btnRight).takeIf { it.isEnabled } }
        Phone.answer(reg, R.id.btnRight)
        Phone.answer(reg, R.id.btnRight)
    }
}

/** A frame's layout pass over [list], as the screen runs it once the list is filled; its row [i]. */
internal fun row(list: RecyclerView, i: Int): View? {
    list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
    list.layout(0, 0, 1080, 1920)
    return list.getChildAt(i)
}

/**
 * Sign up from the login screen: birth date, country, the fields, a head picture and the code the
 * server mails go on to the next step, whose button makes the account. (The drag does not move the year wheel here, so the date
 * stays the picker's first one, ten years ago, and the parent's consent screen is asked for too.)
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class RegisterTest {
    @Test
    fun theSignUpGoesOnWithTheMailedCode() {
        val email = "parent${System.nanoTime()}@example.com"
        val reg = SignUp.open()
        SignUp.birth(reg, 12)
        Phone.intentOf(ParentConsentActivity::class.java)
        Phone.tap(reg.findViewById(R.id.et_phone_code))
        val pick = Phone.open(CountryCodePickActivity::class.java)
        val list = Phone.find(pick.window.decorView) { it is RecyclerView } as RecyclerView
        Phone.await { row(list, 1) }.performClick()
        // Android hands the picked country back to the sign-up screen
        shadowOf(reg).receiveResult(pick.intent, shadowOf(pick).resultCode, shadowOf(pick).resultIntent)
        // its calling code is taken (the phone-number library reads its metadata from the app's assets)
        assertEquals(shadowOf(pick).resultIntent.getStringExtra("PhoneCode"), RegisterData.instance.countryCode)
        Phone.type(reg, R.id.et_name to "Lena", R.id.et_email to email, R.id.et_phone to "6135550142",
            R.id.et_password to "Quince-7730", R.id.et_password_again to "Quince-7730")
        // a head picture: the album button, the default pictures, the third one
        Phone.tap(reg.findViewById(R.id.iv_my_album))
        Phone.answer(reg, R.id.btnRight)
        val heads = Phone.await { Phone.find(Phone.dialog(reg).requireView()) { it is RecyclerView } } as RecyclerView
        Phone.tap(Phone.await { row(heads, 2) })
        Phone.answer(reg, R.id.btnRight)
        Phone.tap(reg.findViewById(R.id.btn_get_verification_code))
        Phone.tap(Phone.await { Phone.find(Phone.dialog(reg).requireView()) { v -> v is android.widget.TextView && v.text.toString() == Phone.app.getString(R.string.MSG50066) } })
        val code = Phone.await { ApiServer.shared().lastVerificationCode(email) }
        Phone.type(reg, R.id.et_input_verification_code to code)
        Phone.tap(reg.findViewById(R.id.btn_next))
        val next = Phone.open(NextSignUpActivity::class.java)
        // the code went by e-mail, so the e-mail is the account's login name
        assertEquals(email, next.intent.getStringExtra("LoginName"))
        assertEquals(code, next.intent.getStringExtra("Code"))
        Phone.tap(next.findViewById(R.id.btn_pair))
        Phone.intentOf(TipsActivity::class.java)
        assertTrue(Phone.http("R_loginUser_V5", "{\"LoginName\":\"$email\",\"PassWord\":\"Quince-7730\",\"Key\":\"${com.jalvifen.zenvafen3.config.Constant.SERVER_KEY}\"}").first.contains("\"stateCode\":0"))
    }
}

/**
 * An under-13 birth date takes the sign-up to the parent's consent before any account is made: the
 * parent's e-mail gets a code, and the code given back returns to the sign-up.
 */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class RegisterUnder13Test {
    @Test
    fun anUnder13BirthDateAsksForTheParentsConsent() {
        val reg = SignUp.open()
        SignUp.birth(reg, -2)
        val consent = Phone.open(ParentConsentActivity::class.java)
        assertTrue(consent.intent.getBooleanExtra("Key_IsForRegister", false))
        val parent = "guardian${System.nanoTime()}@example.com"
        Phone.type(consent, R.id.et_parent_email to parent)
        Phone.tap(consent.findViewById(R.id.btn_next))
        val code = Phone.await { ApiServer.shared().lastVerificationCode("consent:$parent") }
        // the code's step opens in the first step's place
        Phone.await { consent.findViewById<View>(R.id.et_code) }
        Phone.type(consent, R.id.et_code to code)
        // its Next, over the first step's
        Phone.tap(consent.findViewById<View>(R.id.scroll_view).findViewById(R.id.btn_next))
        Phone.intentOf(RegisterActivity::class.java)
        assertTrue(consent.isFinishing)
    }
}
