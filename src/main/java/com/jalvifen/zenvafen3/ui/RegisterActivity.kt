/*
 * Runs the first registration screen. It collects a nickname, email, dialing code, phone, a
 * password typed twice, a verification code, a birth date and a head picture, and mirrors each
 * edit into the RegisterData singleton with a debounced save. When the screen is recreated it
 * restores those values and any running code countdown from RegisterData. Each non-empty input
 * sets one bit of inputState and the head picture sets bit 7, so the next step needs all eight
 * bits plus a birth date. Most checks run 60 ms after a touch, focus change or editor action, and
 * messages go through showDelayDialog so they can wait for the soft keyboard to close. A form that
 * passes every check starts NextSignUpActivity with the collected values as extras.
 */
package com.jalvifen.zenvafen3.ui

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.hbb20.InternationalPhoneTextWatcher
import com.zenvafen.timsdk.SystemTimeAdjuster
import com.weigan.loopview.LoopView
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ExpandProtocol_582
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.MyAppJavaMemoryTools
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.config.UiStyle
import com.jalvifen.zenvafen3.debug.CrashManager
import com.jalvifen.zenvafen3.entity.RegisterData
import com.jalvifen.zenvafen3.ui.fragments.EditUserHeadFragment
import com.jalvifen.zenvafen3.utils.AFontHandler
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.PhoneNumberFormatter
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.addCharacterCounter
import com.jalvifen.zenvafen3.utils.applyIfLocaleMatches
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.calculateAge
import com.jalvifen.zenvafen3.utils.expandTouchArea
import com.jalvifen.zenvafen3.utils.formatPhoneCode
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setButtonState
import com.jalvifen.zenvafen3.utils.setCompoundDrawableBounds
import com.jalvifen.zenvafen3.utils.setHorizontalPadding
import com.jalvifen.zenvafen3.utils.setHtmlText
import com.jalvifen.zenvafen3.utils.setLeftPadding
import com.jalvifen.zenvafen3.utils.setAutoMoveCursorListener
import com.jalvifen.zenvafen3.utils.listenWheelScrollState
import com.jalvifen.zenvafen3.utils.setPhoneHint
import com.jalvifen.zenvafen3.utils.setTextColorFromBuilder
import com.jalvifen.zenvafen3.utils.withParams
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.CalendarWheels
import com.jalvifen.zenvafen3.widgets.MyLoopView
import io.michaelrocks.libphonenumber.android.PhoneNumberUtil
import kotlinx.android.synthetic.main.activity_register.*
import java.io.File
import java.util.Calendar
import java.util.Date

/**
 * Implements OnHeadPicChangedListener so EditUserHeadFragment reports a picked picture through
 * onHeadPicChanged, which sets bit 7 of inputState.
 */
class RegisterActivity : BaseActivity(), EditUserHeadFragment.OnHeadPicChangedListener {

    /**
     * Request code for CountryCodePickActivity. loadViewAndDataAfterOnCreate also passes it to
     * onActivityResult when it restores the saved country.
     */
    private val requestCountryCode = 103
    /**
     * Dialing code of the chosen country, empty until one is picked. It is sent as the literal
     * "null" to the send-code dialog while empty, and it prefixes the phone number in LoginName
     * when accountType is 0.
     */
    private var countryCode = ""
    /**
     * The watcher currently formatting et_phone. It is kept so setCountry can remove it before
     * adding the next one, so only one formatter runs on the field.
     */
    private var phoneWatcher: TextWatcher? = null
    /**
     * Created on the first setCountry call and reused for every later country change.
     */
    private var phoneNumberUtil: PhoneNumberUtil? = null
    /**
     * 0 makes LoginName the dialing code plus the number; any other value uses the email. It is
     * restored from RegisterData and from the saved instance state.
     */
    var accountType = 0
    /**
     * Chosen birth date in epoch milliseconds, or -1 while none is set. Every age check and the
     * get-code and next buttons require it to be set, and it is sent to the next screen in
     * seconds.
     */
    var birthDate = -1L

    // One bit per date wheel that is still scrolling
    private var birthFlags: Byte = 0
    /**
     * Assigned in loadViewAndDataAfterOnCreate before the keyboard listener set up in setupToolbar
     * can fire, since that listener reads it.
     */
    lateinit var mEditUserHeadFragment: EditUserHeadFragment
    /**
     * Pending work is keyed by message code: 4 for the debounced save, 100 for delayed messages,
     * 101 and 102 for taps deferred until the keyboard closes, and 103 for the email dialog.
     * removeMessages on a code keeps at most one pending task of that kind.
     */
    private val handler = LifecycleTaskHandler()
    /**
     * Updated by the keyboard listener. Taps on buttons are deferred or replayed while it is true.
     */
    private var isKeyboardOpen = false
    /**
     * Policy ids passed on to NextSignUpActivity. The first one is stored in RegisterData as
     * privacyPolicyId so a later launch without the extra can rebuild the list.
     */
    private lateinit var agreePolicyIdList: Array<String>
    /**
     * Month names indexed by Calendar.MONTH, where 0 is the first month. Used by the picker and by
     * every birthday label.
     */
    private lateinit var months: Array<String>

    // The input that lost focus last
    private var focusedView: View? = null

    // -1: nothing pending, -2: send code, -3: next step, else a message resource to show
    private var msgResId = -1
    /**
     * Picked head picture. It is set only by onHeadPicChanged and read when the next screen is
     * launched.
     */
    private var userImgFile: File? = null

    // One bit per filled input, bit 7 for the head picture
    var inputState: Byte = 0
    /**
     * Non-null only while a code countdown is running. It is cancelled in onDestroy.
     */
    var countDownTimer: MyAppJavaMemoryTools.MyCountDownTimer? = null

    /**
     * Shows the matching email dialog unless [email] is the already activated one.
     * @return false if [email] is the activated email
     */
    private fun checkEmail24Hour(email: String): Boolean {
        // The limit branch applies only when a different address is entered within 86,400,000 ms
        // (24 hours) of activating the stored email. It counts the attempt and persists the count
        // at once.
        val runnable: Runnable? = if (RegisterData.instance.email.isNotEmpty()
            && RegisterData.instance.firstEmailActiveTime > 0L
            && !email.equals(RegisterData.instance.email, true)
            && SystemTimeAdjuster.computeSynchronizedTime() - RegisterData.instance.firstEmailActiveTime <= 86400000L
        ) {
            val data = RegisterData.instance
            // Example: with emailErrorTimes at 1 this makes it 2, which is below 3, so the plain
            // tip is shown. The third attempt reaches 3, and dismissing that dialog sets the
            // register limit in AppConfig.
            data.emailErrorTimes = data.emailErrorTimes + 1
            RegisterData.instance.save()
            if (RegisterData.instance.emailErrorTimes < 3) {
                Runnable { showTipsDialog(R.string.dialog_title_failed, R.string.register_email_code_wrong) }
            } else {
                Runnable {
                    showTipsDialog(R.string.dialog_title_failed, R.string.register_email_code_failed, listener = object : ZenvafenStyleDialog.DialogCallback() {
                        override fun onDismiss(dialog: ZenvafenStyleDialog) {
                            super.onDismiss(dialog)
                            ParentConsentActivity.setShowRegisterLimitDialog(true)
                        }
                    })
                }
            }
        } else {
            null
        }
        // Typing the already activated address again, in any letter case, needs no dialog, so the
        // method returns false. The limit branch above cannot have run here because it needs a
        // different address.
        if (RegisterData.instance.email.equals(email, true) && RegisterData.instance.firstEmailActiveTime > 0L) {
            return false
        }
        // With no limit to report, a confirm dialog shows the address and asks before the server
        // call.
        val task = runnable ?: Runnable {
            val messageView = showConfirmDialog(R.string.dialog_title_attention, -1, R.string.dialog_button_cancel, R.string.dialog_button_yes, object : ZenvafenStyleDialog.DialogCallback() {
                override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                    super.onLeftClick(dialog)
                }

                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                    dialog?.showLoading()
                    val startTime = SystemClock.elapsedRealtime()
                    val trimmedName = RegisterData.instance.nickName.trim()
                    // A blank nickname is sent as "Customer" so the request always carries a name.
                    val nickName = if (trimmedName.isEmpty()) "Customer" else trimmedName
                    // On the response, the email and the server-adjusted activation time are
                    // saved. Later calls with the same address then take the false return above,
                    // and calls with a different address within 24 hours take the limit branch.
                    RequestSender.send(
                        ZenvafenApi.isEmailWithin24Hour.api.withParams("Email" to email, "NickName" to nickName, "AppId" to AppConfig.getImei()),
                        createActivityProxy(object : ZenvafenApi.ResultCallback<Any>() {
                            override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<Any>?) {
                            LogUtil.i("gyTest", "Is_Email_24Hour cost " + (SystemClock.elapsedRealtime() - startTime))
                            dialog?.dismissAllowingStateLoss()
                            val data = RegisterData.instance
                            data.email = email
                            data.firstEmailActiveTime = SystemTimeAdjuster.computeSynchronizedTime()
                            data.save()
                            }
                        })
                    )
                }
            }).getMessageView()
            messageView.setHtmlText(getString(R.string.register_email_sent_html, email), null, AFontHandler(this))
        }
        // Drops any dialog still pending under code 103, so quick repeated calls show one dialog.
        // The 300 ms delay leaves time for the keyboard to close first.
        handler.removeMessages(103)
        handler.sendRunnableDelayed(103, 300L, task)
        // Clears focus from the current input and hides its cursor for 200 ms, so no blinking
        // caret shows behind the dialog.
        val focused = currentFocus as? EditText
        if (focused != null) {
            focused.clearFocus()
            focused.isCursorVisible = false
            focused.postDelayed({ focused.isCursorVisible = true }, 200L)
        }
        hideKeyboard(currentFocus ?: et_email)
        // True tells the touch listener to consume the tap.
        return true
    }

    /**
     * Starts the verification-code countdown from millis and keeps the get-code button disabled
     * until it finishes.
     */
    private fun startCountDown(millis: Long) {
        val btnGetCode = btn_get_verification_code
        // Shows whole seconds with a '' suffix. For example, 300000 ms shows 300''.
        tv_remain_time.text = "${millis / 1000}''"
        MyAppJavaMemoryTools.MyCountDownTimer(millis, 1000L,
            InnerClassHelper.createProxyInnerClassInstance(true, thisActivity,
                object : MyAppJavaMemoryTools.MyCountDownTimer.TickCallback {
                    override fun onTick2(millisUntilFinished: Long) {
                        tv_remain_time.text = "${millisUntilFinished / 1000}''"
                        // Each tick persists both server-adjusted and local time.
                        // loadViewAndDataAfterOnCreate compares these records with codeSentTime
                        // and codeSentLocalTime to resume the countdown after a restart.
                        RegisterData.instance.sentCodeCountDownTimerRecordTime = SystemTimeAdjuster.computeSynchronizedTime()
                        RegisterData.instance.sentCodeCountDownTimerRecordLocalTime = System.currentTimeMillis()
                        RegisterData.instance.save()
                    }

                    override fun onFinish() {
                        // On finish the label goes back to the full 300'', the typed code is
                        // cleared and all four stored times are zeroed, so a restart does not
                        // resume an expired countdown.
                        tv_remain_time.text = "300''"
                        et_input_verification_code.setText("")
                        val data = RegisterData.instance
                        data.sentCodeCountDownTimerRecordTime = 0L
                        data.sentCodeCountDownTimerRecordLocalTime = 0L
                        data.CodeSentTime = 0L
                        data.CodeSentLocalTime = 0L
                        data.save()
                        countDownTimer = null
                        tv_remain_time.setBackgroundResource(R.drawable.code_countdown_background)
                        // mask 63 (0x3f) covers input bits 0 to 5. When any of those is empty,
                        // mask drops to 2, the email bit alone. Example: inputState 0b00000010
                        // with a birth date gives mask 2, and the button is enabled.
                        var mask = 63
                        if (63 == (inputState.toInt() and 0x3f) && birthDate != -1L) {
                            btnGetCode.isEnabled = true
                            btnGetCode.setButtonState(R.drawable.button_primary_pressed, R.drawable.button_primary_normal)
                        } else {
                            mask = 2
                            btnGetCode.isEnabled = 2 == (inputState.toInt() and 2)
                                    && (data.email != data.tempEmail.trim() || data.firstEmailActiveTime <= 0L)
                            btnGetCode.setBackgroundResource(R.drawable.button_background_disabled)
                        }
                        // This assignment decides the final enabled state: the masked bits must
                        // all be set and a birth date must be chosen.
                        btnGetCode.isEnabled = mask == (inputState.toInt() and mask) && birthDate != -1L
                        if (!btnGetCode.isEnabled) {
                            btnGetCode.setBackgroundResource(R.drawable.button_background_disabled)
                        }
                    }
                })).also { countDownTimer = it }.start()
        // Disabled right after start, so the button cannot request another code while the
        // countdown runs.
        btnGetCode.isEnabled = false
        btnGetCode.setBackgroundResource(R.drawable.button_background_disabled)
        tv_remain_time.setBackgroundResource(R.drawable.code_countdown_background_done)
    }

    /**
     * Reads both password fields fresh and trimmed on every access. Index 0 is the first field and
     * index 1 is the repeat.
     */
    private val passwords: Array<String>
        get() = arrayOf(et_password.text.toString().trim(), et_password_again.text.toString().trim())

    /**
     * Sizes each view's left compound drawable to iconSize along its longer side and pads the view
     * so every icon is centred at iconCenter and all text starts at textStart. Every view passed
     * must have a left drawable. The position of each view in the arguments becomes its bit in
     * inputState.
     */
    private fun setupInputViews(vararg textViews: TextView) {
        val iconSize = DisplayUtils.sp2px(thisActivity, 20.0F)
        val margin = DisplayUtils.sp2px(thisActivity, 10.0F)
        val iconCenter = iconSize / 2 + margin
        // Example: with iconSize 60 px and margin 30 px, iconCenter is 60 and textStart is 72 + 60
        // = 132.
        val textStart = (iconSize * 1.2 + margin + margin).toInt()
        for (index in textViews.indices) {
            val view = textViews[index]
            val drawable = view.compoundDrawables[0]
            val height: Int
            val width: Int
            // An icon at least 1.2 times taller than wide is fitted by height; any other icon is
            // fitted by width.
            if (drawable.intrinsicHeight * 1.0F / drawable.intrinsicWidth >= 1.2F) {
                width = drawable.intrinsicWidth * iconSize / drawable.intrinsicHeight
                height = iconSize
            } else {
                height = drawable.intrinsicHeight * iconSize / drawable.intrinsicWidth
                width = iconSize
            }
            view.setCompoundDrawableBounds(0, width, height)
            // Continuing the example, a 30×60 icon is fitted to 30×60. halfWidth is 15, the left
            // padding is 45 and the drawable padding is 57, so the icon spans 45 to 75 with its
            // centre at 60 and the text starts at 45 + 30 + 57 = 132.
            val halfWidth = width / 2
            view.compoundDrawablePadding = textStart - iconCenter - halfWidth
            view.setLeftPadding(iconCenter - halfWidth)
            // Only tv_birth gets no watcher, so its bit is never changed here.
            if (view.id != R.id.tv_birth) {
                val viewId = view.id
                view.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

                    override fun afterTextChanged(s: Editable?) {
                        val text = s.toString().trim()
                        // The bit for this view is 1 when its trimmed text is non-empty and 0 when
                        // it is empty.
                        inputState = ExpandProtocol_582.changeBitValue(inputState, index, if (text.isEmpty()) 0 else 1)
                        val data = RegisterData.instance
                        when (viewId) {
                            R.id.et_name -> data.nickName = text
                            R.id.et_email -> data.tempEmail = text
                            R.id.et_phone -> data.inputPhone = text
                            R.id.et_password -> data.password = text
                            R.id.et_input_verification_code -> data.Code = text
                        }
                        // Every keystroke schedules a save through the 200 ms debounce instead of
                        // writing at once.
                        saveRegisterData()
                    }
                })
            }
        }
    }

    /**
     * Debounces persistence: each call cancels the pending code-4 save and schedules a new one 200
     * ms later, so a burst of edits ends in a single save.
     */
    private fun saveRegisterData() {
        handler.removeMessages(4)
        handler.sendTaskDelayed(4, 200L) { RegisterData.instance.save() }
    }

    @SuppressLint("ClickableViewAccessibility")
    private fun setTouchListeners(vararg views: TextView) {
        for (i in views.indices) {
            views[i].setOnTouchListener { view, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    // No input may be used before a birth date is shown. The keyboard is hidden 60
                    // ms later, after the view may have opened it.
                    if (tv_birth.text.isEmpty()) {
                        showDelayDialog(R.string.register_birthday_empty)
                        handler.postDelayed({ hideKeyboard(view) }, 60L)
                        return@setOnTouchListener true
                    }
                    when (view.id) {
                        // For these fields, a user under 13 with a well-formed email address first
                        // goes through checkEmail24Hour, and the tap is consumed when a dialog is
                        // scheduled.
                        R.id.et_input_verification_code, R.id.et_password, R.id.et_password_again, R.id.et_phone, R.id.et_phone_code -> {
                            if (birthDate != -1L) {
                                val date = Date()
                                date.time = birthDate
                                if (calculateAge(date) < 13) {
                                    val email = RegisterData.instance.tempEmail.trim()
                                    if (Regex("^[a-zA-Z0-9][a-zA-Z0-9\\._-]*[a-zA-Z0-9]@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+\$").matches(email)) {
                                        return@setOnTouchListener checkEmail24Hour(email)
                                    }
                                }
                            }
                        }
                    }
                    // Touching et_password_again requires the first password to be 6 to
                    // 20 characters long.
                    if (view.id == R.id.et_password_again) {
                        if (passwords[0].length !in 6..20) {
                            showDelayDialog(R.string.register_password_length)
                            handler.postDelayed({ hideKeyboard(view) }, 60L)
                            return@setOnTouchListener true
                        }
                    }
                }
                // False lets the touch reach the view as usual.
                false
            }
        }
    }

    /**
     * Applies a chosen country: it shows the formatted dialing code, sets a phone hint and swaps
     * the formatting watcher. phoneCode.toInt() throws on non-numeric input, and onActivityResult
     * catches that.
     */
    private fun setCountry(nameCode: String, phoneCode: String, flagID: Int, name: String?) {
        et_phone_code.text = formatPhoneCode(phoneCode).toString()
        if (phoneNumberUtil == null) {
            phoneNumberUtil = PhoneNumberUtil.createInstance(this)
        }
        et_phone.setPhoneHint(phoneNumberUtil!!, nameCode, phoneCode)
        et_phone.removeTextChangedListener(phoneWatcher)
        // When no hint could be set, InternationalPhoneTextWatcher formats by country. Otherwise
        // PhoneNumberFormatter follows the hint's pattern.
        phoneWatcher = if (et_phone.hint.toString().isEmpty()) {
            InternationalPhoneTextWatcher(this, nameCode, phoneCode.toInt())
        } else {
            PhoneNumberFormatter(et_phone, et_phone.hint.toString())
        }
        et_phone.addTextChangedListener(phoneWatcher)
        val hint = et_phone.hint
        // The pattern hint is shown only while the field has focus. On focus loss a different
        // string resource is shown and the field is recorded as focusedView.
        et_phone.setAutoMoveCursorListener { v, hasFocus ->
            if (hasFocus) {
                et_phone.hint = hint
            } else {
                et_phone.hint = getString(R.string.register_phone_hint)
                focusedView = v
            }
        }
        et_phone.hint = getString(R.string.register_phone_hint)
    }

    /**
     * Shows the date-wheel picker. Its confirm button starts disabled and is enabled only after
     * the wheels have been scrolled and all have come to rest. Confirming then asks for a second
     * confirmation before birthDate is stored.
     */
    private fun showBirthDateDialog() {
        val dateSelector = resources.getIntArray(R.array.format_date_selector)
        val formatYear = getString(R.string.format_year)
        val formatDay = getString(R.string.format_day)
        val calendar = Calendar.getInstance()
        val currentYear = calendar.get(Calendar.YEAR)
        val birth = birthDate
        // Starts at the stored birth date, or ten years before today when there is none.
        if (birth != -1L) {
            calendar.timeInMillis = birth
        } else {
            calendar.add(Calendar.YEAR, -10)
        }
        val wheels = CalendarWheels.Builder<LoopView>(thisActivity)
            .setDate(calendar.time)
            .setShowDate(true)
            .setShowTime(false)
            .setYearRange(currentYear - 160, currentYear)
            .setMaxDate(Date().time)
            .setColumns(*dateSelector)
            .setFormatter(object : CalendarWheels.ValueFormatter() {
                // Wheel 0 shows years and wheel 1 month names; every other wheel is formatted as a
                // day.
                override fun format2(value: Int, wheel: Int): String = when (wheel) {
                    0 -> String.format(formatYear, value)
                    1 -> months[value - 1]
                    else -> String.format(formatDay, value)
                }
            })
            .build()
        (wheels.getColumnView(0) as MyLoopView).setNotLoop()
        var dialog: ZenvafenStyleDialog? = null
        // Clears the flags left by an earlier dialog so the new dialog starts with all wheels
        // idle.
        birthFlags = 0
        val centerColor = ContextCompat.getColor(this, R.color.wheel_center_text)
        val outerColor = ContextCompat.getColor(this, R.color.wheel_outer_text)
        var canEnableButton = false
        for ((index, type) in dateSelector.withIndex()) {
            val loopView = wheels.getColumnView(type) as LoopView
            loopView.setOuterTextColor(outerColor)
            loopView.setCenterTextColor(centerColor)
            loopView.setTag(R.id._customId_0_, index)
            // Bit index is set while that wheel scrolls and cleared when it is idle. The first
            // scroll arms canEnableButton; once all bits are clear again the button is enabled.
            // Example: scrolling the year wheel gives flags 1, and when it stops the flags return
            // to 0 and the button turns on.
            loopView.listenWheelScrollState(type == 6) { idle ->
                birthFlags = ExpandProtocol_582.changeBitValue(birthFlags, index, if (!idle) 1 else 0)
                if (birthFlags.toInt() != 0) {
                    canEnableButton = true
                } else if (canEnableButton) {
                    dialog?.enableButton()
                }
            }
        }
        val container = wheels.wheelContainer
        // Fixes the wheel area at 228 dp tall, with a divider 10 dp below it.
        container.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, DisplayUtils.dp2px(thisActivity, 228.0F)
        )
        val content = LinearLayout(container.context)
        content.orientation = LinearLayout.VERTICAL
        content.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        )
        content.addView(container)
        val divider = View(container.context)
        divider.setBackgroundColor(UiStyle.Colors.divider)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UiStyle.Dimens.dividerHeight)
        params.topMargin = UiStyle.Dimens.dp(10.0F)
        divider.layoutParams = params
        content.addView(divider)
        // Second dialog that repeats the chosen date. Only its positive button commits the value.
        val confirmDialog = ZenvafenStyleDialog.createDialog(this, R.string.dialog_title_tips, -1)
        confirmDialog.setButtonTexts(R.string.dialog_button_cancel, rightBtn = R.string.dialog_button_confirm)
        // Confirming stores the date; an under-13 date goes on to the parent's consent.
        confirmDialog.setListener(BirthDatePickedCallback(wheels, this))
        // dialog is assigned here, after the scroll listeners that use it were created. They run
        // only once the user scrolls.
        val pickerDialog = ZenvafenStyleDialog.createDialog(this, R.string.dialog_title_select_birthday, -1)
        dialog = pickerDialog
        pickerDialog.setButtonTexts(R.string.dialog_button_cancel, rightBtn = R.string.dialog_button_confirm)
        pickerDialog.setContentView(content)
        pickerDialog.setListener(object : ZenvafenStyleDialog.DialogCallback() {
            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                dialog?.dismissAllowingStateLoss()
                // If any wheel is still moving, the tap dismisses the picker without asking for
                // confirmation.
                if (birthFlags.toInt() == 0) {
                    val birthday = String.format(
                        getString(R.string.format_birthday),
                        wheels.year, months[wheels.month], wheels.day
                    )
                    val tips = String.format(getString(R.string.register_confirm_birthday), birthday)
                    confirmDialog.getMessageView().setHtmlText(tips, null, AFontHandler(confirmDialog.context))
                    confirmDialog.showWithTag()
                }
            }
        })
        pickerDialog.disableButton()
        pickerDialog.showWithTag()
    }

    /**
     * Stores resId as the pending action and runs it after delay under code 100, cancelling any
     * earlier one. -2 and -3 replay the get-code and next buttons, -1 does nothing, and any other
     * value is shown as a tip. Example: tapping next with the keyboard open stores -3; when the
     * keyboard closes, the next button is clicked 100 ms later.
     */
    private fun showDelayDialog(resId: Int, delay: Long = 200L) {
        msgResId = resId
        handler.removeMessages(100)
        handler.sendTaskIfAlive(100, delay, this) {
            if (msgResId != -1) {
                if (msgResId == -2) {
                    btn_get_verification_code.callOnClick()
                } else if (msgResId == -3) {
                    btn_next.callOnClick()
                } else {
                    showTipsDialog(R.string.dialog_title_tips, msgResId, R.string.dialog_button_ok)
                }
                // Reset to -1 so the same action does not run twice.
                msgResId = -1
            }
        }
    }

    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.setText(R.string.title_register)
        // The keyboard listener keeps isKeyboardOpen current. On close it flushes any pending
        // msgResId, so actions stored while typing run once the keyboard is gone.
        immersionBar?.keyboardEnable(true, 34)?.setOnKeyboardListener { isPopup, _ ->
            isKeyboardOpen = isPopup
            LogUtil.i("gyTest", "isKeyboardOpen $isKeyboardOpen msgResId $msgResId")
            // When the head fragment handles the keyboard change, the pending action is dropped
            // instead of run.
            if (mEditUserHeadFragment.resumeAlbumOpen(isKeyboardOpen)) {
                msgResId = -1
                LogUtil.i("gyTest", "isKeyboardOpen $isKeyboardOpen break")
                return@setOnKeyboardListener
            }
            if (!isPopup) {
                showDelayDialog(msgResId, 100L)
            }
        }
    }

    /**
     * Accepts a picture only when its file is non-empty; a missing file has length 0 and is
     * ignored. It is also called on restore with the saved path.
     */
    override fun onHeadPicChanged(picPath: String) {
        userImgFile = File(picPath)
        if (0L < userImgFile!!.length()) {
            if (InnerClassHelper.isActivityDestroyed(thisActivity)) {
                return
            }
            // inputState is a Byte, so -1 means all eight bits are set: every input filled and a
            // picture chosen.
            inputState = ExpandProtocol_582.changeBitValue(inputState, 7, 1)
            if (inputState.toInt() == -1 && birthDate != -1L) {
                btn_next.setButtonState(R.drawable.button_primary_pressed, R.drawable.button_primary_normal)
            } else {
                btn_next.setBackgroundResource(R.drawable.button_background_disabled)
            }
            RegisterData.instance.userImgPath = picPath
            saveRegisterData()
        }
    }

    /**
     * Builds the screen and wires all listeners. Restoring saved values comes after
     * setupInputViews, so the restored text also passes through the watchers and rebuilds
     * inputState.
     */
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        // Uses the policy ids from the intent and stores the first one. Without the extra, the
        // stored id is used. When there is none, the activity finishes before any view is set up.
        intent.getStringArrayExtra("Key_RegisterAgreePolicyIdList")?.let {
            agreePolicyIdList = it
            val data = RegisterData.instance
            data.privacyPolicyId = it[0]
            RegisterData.instance.save()
        } ?: run {
            if (RegisterData.instance.privacyPolicyId.isEmpty()) {
                finish()
                return
            }
            agreePolicyIdList = arrayOf(RegisterData.instance.privacyPolicyId)
        }
        if (savedInstanceState != null) {
            accountType = savedInstanceState.getInt("AccountType")
        }
        months = resources.getStringArray(R.array.months)
        disableAppLockCheck()
        setContentView(R.layout.activity_register)
        // Tapping the area that contains the head picture hides the keyboard.
        val group = headsContainer.getParentGroup()!!
        group.setOnClickListener { hideKeyboard(it) }
        setupToolbar()
        // Formatter used until a country is chosen; setCountry replaces it.
        phoneWatcher = PhoneNumberFormatter(et_phone, getString(R.string.register_phone_mask))
        et_phone.addTextChangedListener(phoneWatcher)
        et_name.addCharacterCounter(20, 16.22F, UiStyle.Colors.counterNormal, UiStyle.Colors.counterLimit, et_name.paddingLeft)
        val nameRightPadding = et_name.paddingRight
        et_email.setTextColorFromBuilder {
            addState(intArrayOf(-android.R.attr.state_enabled), 0xffa9b9c1.toInt())
            addState(intArrayOf(), 0xff4e616b.toInt())
            build()
        }
        tv_birth.setTextColorFromBuilder {
            addState(intArrayOf(android.R.attr.state_selected), 0xffa9b9c1.toInt())
            addState(intArrayOf(), 0xff4e616b.toInt())
            build()
        }
        tv_birth.isSelected = true
        // The argument order sets the inputState bits: et_name 0, et_email 1, et_phone_code 2,
        // et_phone 3, et_password 4, et_password_again 5, et_input_verification_code 6, tv_birth
        // 7.
        setupInputViews(et_name, et_email, et_phone_code, et_phone, et_password, et_password_again, et_input_verification_code, tv_birth)
        setTouchListeners(et_email, et_phone_code, et_phone, et_password, et_password, et_password_again, et_input_verification_code)
        val codeInput = et_input_verification_code
        // Computes the padding so the touch-expanded code field keeps its text at the same start
        // position as before.
        val codeStartPadding = codeInput.paddingLeft + codeInput.compoundDrawablePadding + codeInput.compoundDrawables[0]!!.intrinsicWidth
        codeInput.expandTouchArea()
        codeInput.setHorizontalPadding(codeStartPadding, codeInput.paddingRight)
        et_name.setHorizontalPadding(et_name.paddingLeft, nameRightPadding)
        mEditUserHeadFragment = EditUserHeadFragment.newInstance(this, headsContainer.id, false, "", false, true)
        mEditUserHeadFragment.setHeadPicChangedListener(this)
        val data = RegisterData.instance
        // Restores only a RegisterData marked validated.
        if (data.isValidated()) {
            et_name.setText(data.nickName)
            if (!data.isNew) {
                et_email.setText(data.tempEmail)
                // An address that is already activated and unchanged is locked; any other stored
                // address stays editable.
                et_email.isEnabled = data.firstEmailActiveTime == 0L || data.tempEmail != data.email
            } else {
                et_email.isEnabled = true
                data.isNew = false
                saveRegisterData()
            }
            if (data.countryCode.isNotEmpty()) {
                val result = Intent().putExtra("NameCode", data.countryNameCode)
                    .putExtra("PhoneCode", data.countryCode).putExtra("FromRegisterData", true)
                // Replays a country pick with FromRegisterData set, so onActivityResult applies
                // the country without saving again.
                onActivityResult(requestCountryCode, RESULT_OK, result)
            }
            et_phone.setText(data.inputPhone)
            et_password.setText(data.password)
            accountType = data.accountTyp
            // A stored code is restored only within 300,000 ms (5 minutes) of being sent, the same
            // span as the countdown.
            if (SystemTimeAdjuster.computeSynchronizedTime() - data.CodeSentTime < 300000L) {
                et_input_verification_code.setText(data.Code)
            } else {
                et_input_verification_code.setText("")
            }
            if (data.userImgPath.isNotEmpty()) {
                mEditUserHeadFragment.setHeadImage(data.userImgPath)
                onHeadPicChanged(data.userImgPath)
            }
            if (data.birthDate > 0L) {
                val calendar = Calendar.getInstance()
                calendar.timeInMillis = data.birthDate
                birthDate = data.birthDate
                tv_birth.text = String.format(
                    getString(R.string.format_birthday),
                    calendar.get(Calendar.YEAR), months[calendar.get(Calendar.MONTH)], calendar.get(Calendar.DAY_OF_MONTH)
                )
                tv_birth.isSelected = false
            }
            // Resume the code countdown, preferring local time when it agrees with server time
            if (data.CodeSentTime > 0L && data.sentCodeCountDownTimerRecordTime > 0L && data.accountTyp != -1) {
                // Example: sent at server time T and last recorded at T+120000 gives elapsed
                // 120000. If the local elapsed is 119000, the difference is under 40000, so local
                // time is used. With 30000 ms since the local record, remain is 181000 and the
                // countdown restarts at 151000.
                val serverNow = SystemTimeAdjuster.computeSynchronizedTime()
                val localNow = System.currentTimeMillis()
                var elapsed = data.sentCodeCountDownTimerRecordTime - data.CodeSentTime
                val localElapsed = data.sentCodeCountDownTimerRecordLocalTime - data.CodeSentLocalTime
                var sinceRecord = serverNow - data.sentCodeCountDownTimerRecordTime
                // Server-adjusted times are used only when the two clocks disagree on the elapsed
                // time by 40 s or more.
                if (Math.abs(elapsed - localElapsed) < 40000L) {
                    sinceRecord = localNow - data.sentCodeCountDownTimerRecordLocalTime
                    elapsed = localElapsed
                }
                val remain = 300000L - elapsed
                // Nothing resumes once the code has expired. A negative time since the record,
                // caused by a clock moving backwards, counts as 0.
                if (remain > 0L && sinceRecord < remain) {
                    startCountDown(remain - if (sinceRecord < 0L) 0L else sinceRecord)
                }
            }
        }
        // Shows one hint string while the phone field has focus and another when it loses focus.
        // Losing focus also records it as focusedView. A country restored above has already set
        // its own listener with its pattern hint, which stays.
        if (et_phone.onFocusChangeListener == null) {
            et_phone.setAutoMoveCursorListener { v, hasFocus ->
                if (hasFocus) {
                    et_phone.hint = getString(R.string.register_phone_mask)
                } else {
                    et_phone.hint = getString(R.string.register_phone_hint)
                    focusedView = v
                }
            }
        }
        // When the email field loses focus and the user is under 13 with a well-formed address,
        // the address goes through checkEmail24Hour.
        et_email.setAutoMoveCursorListener { v, hasFocus ->
            if (!hasFocus) {
                focusedView = v
                if (birthDate != -1L) {
                    val date = Date()
                    date.time = birthDate
                    if (calculateAge(date) < 13) {
                        val email = RegisterData.instance.tempEmail.trim()
                        if (Regex("^[a-zA-Z0-9][a-zA-Z0-9\\._-]*[a-zA-Z0-9]@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+\$").matches(email)) {
                            checkEmail24Hour(email)
                        }
                    }
                }
            }
        }
        // The Done key runs the same under-13 check 60 ms later, and only if the field still has
        // focus. Returning false keeps the IME's default handling.
        et_email.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                handler.postDelayed({
                    if (currentFocus == view && birthDate != -1L) {
                        val date = Date()
                        date.time = birthDate
                        if (calculateAge(date) < 13) {
                            val email = RegisterData.instance.tempEmail.trim()
                            if (Regex("^[a-zA-Z0-9][a-zA-Z0-9\\._-]*[a-zA-Z0-9]@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+\$").matches(email)) {
                                checkEmail24Hour(email)
                            }
                        }
                    }
                }, 60L)
            }
            false
        }
        // When focus leaves the first password and nothing else takes it within 60 ms, a mismatch
        // is reported first; otherwise a length outside 6 to 20 is reported. Nothing is checked
        // until a birth date is shown.
        et_password.setAutoMoveCursorListener { v, hasFocus ->
            if (!hasFocus) {
                focusedView = v
                handler.postDelayed({
                    if (currentFocus == null) {
                        if (tv_birth.text.isNotEmpty()) {
                            val ss = passwords
                            var msg = if (ss[0].isNotEmpty() && ss[1].isNotEmpty() && ss[1] != ss[0]) R.string.register_passwords_differ else -1
                            if (msg == -1) {
                                if (ss[0].length !in 6..20) {
                                    msg = R.string.register_password_length
                                }
                            }
                            if (msg != -1) {
                                showDelayDialog(msg)
                                hideKeyboard(v)
                            }
                        }
                    }
                }, 60L)
            }
        }
        // Gaining focus straight from the first password checks that password's length. Losing
        // focus checks both fields when nothing is focused and a birth date is shown, or when
        // focus moved to the code field.
        et_password_again.setAutoMoveCursorListener { v, hasFocus ->
            if (hasFocus) {
                val ss = passwords
                if (focusedView != null && focusedView == et_password) {
                    if (ss[0].length !in 6..20) {
                        showDelayDialog(R.string.register_password_length)
                        handler.postDelayed({ hideKeyboard(v) }, 60L)
                    }
                }
            } else {
                focusedView = v
                handler.postDelayed({
                    val focus = currentFocus
                    if ((focus == null && tv_birth.text.isNotEmpty()) || focus == et_input_verification_code) {
                        val ss = passwords
                        // A mismatch is reported only when both fields are non-empty. Either
                        // password outside 6 to 20 characters reports the length message.
                        var msg = if (ss[0].isNotEmpty() && ss[1].isNotEmpty() && ss[1] != ss[0]) R.string.register_passwords_differ else -1
                        if (msg == -1) {
                            if (ss[0].length in 6..20) {
                                if (ss[1].length !in 6..20) {
                                    msg = R.string.register_password_length
                                }
                            } else {
                                msg = R.string.register_password_length
                            }
                        }
                        if (msg != -1) {
                            showDelayDialog(msg)
                            hideKeyboard(v)
                        }
                    }
                }, 60L)
            }
        }
        // The Done key on the repeat field runs the same two-field check, provided the field still
        // has focus 60 ms later.
        et_password_again.setOnEditorActionListener { view, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                handler.postDelayed({
                    if (currentFocus == view) {
                        val ss = passwords
                        var msg = if (ss[0].isNotEmpty() && ss[1].isNotEmpty() && ss[1] != ss[0]) R.string.register_passwords_differ else -1
                        if (msg == -1) {
                            if (ss[0].length in 6..20) {
                                if (ss[1].length !in 6..20) {
                                    msg = R.string.register_password_length
                                }
                            } else {
                                msg = R.string.register_password_length
                            }
                        }
                        if (msg != -1) {
                            showDelayDialog(msg)
                            hideKeyboard(view)
                        }
                    }
                }, 60L)
            }
            false
        }
        et_name.setAutoMoveCursorListener { v, hasFocus ->
            if (!hasFocus) {
                focusedView = v
            }
        }
        et_input_verification_code.setAutoMoveCursorListener { v, hasFocus ->
            if (!hasFocus) {
                focusedView = v
            }
        }
        // Opens the country picker. While the keyboard is open, it is hidden first and the picker
        // opens 300 ms later under code 101. The view is locked for 1000 ms against repeated taps.
        et_phone_code.setOnClickListener { view ->
            if (view.releaseLock()) {
                return@setOnClickListener
            }
            val task = Runnable {
                startActivityForResult(Intent(thisActivity, CountryCodePickActivity::class.java), requestCountryCode)
                view.releaseLock(1000)
            }
            if (isKeyboardOpen) {
                hideKeyboard(currentFocus ?: view)
                handler.sendRunnableDelayed(101, 300L, task)
                view.releaseLock(1000)
            } else {
                task.run()
            }
        }
        // Done or an action of NONE on the code field presses next when it is enabled. Other
        // actions are left to the IME.
        et_input_verification_code.setOnEditorActionListener { _, actionId, _ ->
            if (actionId != EditorInfo.IME_ACTION_NONE && actionId != EditorInfo.IME_ACTION_DONE) {
                return@setOnEditorActionListener false
            }
            if (btn_next.isEnabled) {
                btn_next.performClick()
            }
            true
        }
        LogUtil.d("gyTest", "tv_birth isEnable " + tv_birth.isEnabled)
        // Opens the birth-date picker while tv_birth is selected, that is before a date is
        // confirmed, and shows a tip otherwise. The keyboard deferral and 1000 ms lock work as for
        // the country picker.
        tv_birth.setOnClickListener { view ->
            if (view.releaseLock()) {
                LogUtil.d("gyTest", "tv_birth onclick locked")
                return@setOnClickListener
            }
            LogUtil.d("gyTest", "tv_birth onclick")
            val task = Runnable {
                if (tv_birth.isSelected) {
                    showBirthDateDialog()
                } else {
                    showTipsDialog(R.string.dialog_title_attention, R.string.register_birthday_required)
                }
                view.releaseLock(1000)
            }
            if (isKeyboardOpen) {
                hideKeyboard(currentFocus ?: view)
                handler.sendRunnableDelayed(102, 300L, task)
                view.releaseLock(1000)
            } else {
                task.run()
            }
        }
        btn_get_verification_code.applyIfLocaleMatches(Constant.Locale_SIMPLIFIED_CHINESE) { }
        btn_get_verification_code.setOnClickListener { view ->
            if (isKeyboardOpen) {
                hideKeyboard(currentFocus ?: view)
                msgResId = -2
                return@setOnClickListener
            }
            if (view.releaseLock(400)) {
                return@setOnClickListener
            }
            val email = et_email.text.toString().trim()
            if (!Regex("^[a-zA-Z0-9][a-zA-Z0-9\\._-]*[a-zA-Z0-9]@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+\$").matches(email)) {
                showTipsDialog(R.string.dialog_title_tips, R.string.register_invalid_email, R.string.dialog_button_ok)
                return@setOnClickListener
            }
            val phone = et_phone.text.toString().trim()
            // Strips digits, whitespace, parentheses and hyphens. What remains must be empty or a
            // single "+", else the final tip is shown. Example: "(555) 12-34" leaves "", while
            // "555abc" leaves "abc".
            val rest = Regex("[\\d\\s()-]").replace(phone, "")
            if (rest.length <= 1 && (rest.length != 1 || rest == "+")) {
                // The phone may contain only digits, whitespace (including U+3000), parentheses
                // and hyphens.
                if (!Regex("[\\u3000\\s0-9\\(\\)-]+").matches(phone)) {
                    showTipsDialog(R.string.dialog_title_tips, R.string.register_invalid_phone, R.string.dialog_button_ok)
                    return@setOnClickListener
                }
                // The unformatted number must be 3 to 24 digits, with an optional leading "+".
                var mobile = PhoneNumberFormatter.digitsOnly(phone)
                if (!Regex("\\+?[0-9]{3,24}").matches(mobile)) {
                    showTipsDialog(R.string.dialog_title_tips, R.string.register_invalid_phone, R.string.dialog_button_ok)
                    return@setOnClickListener
                }
                if (TextUtils.isEmpty(tv_birth.text)) {
                    showTipsDialog(R.string.dialog_title_tips, R.string.register_birthday_empty, R.string.dialog_button_ok)
                    return@setOnClickListener
                }
                val ss = passwords
                if (ss[0] != ss[1]) {
                    showTipsDialog(R.string.dialog_title_tips, R.string.register_passwords_differ, R.string.dialog_button_ok)
                    return@setOnClickListener
                }
                if (ss[0].length !in 6..20) {
                    showTipsDialog(R.string.dialog_title_tips, R.string.register_password_length, R.string.dialog_button_ok)
                    return@setOnClickListener
                }
                // Converting through Long drops leading zeros and a leading "+". Example: "0123"
                // becomes "123".
                try {
                    mobile = mobile.toLong().toString()
                } catch (e: NumberFormatException) {
                    // Drop leading zeros of numbers too long for a Long
                    var start = -1
                    // Finds the first non-zero digit. An all-zero string leaves start at -1 and
                    // stays unchanged, and start 0 means there are no leading zeros.
                    for (i in mobile.indices) {
                        if (mobile[i] != '0') {
                            start = i
                            break
                        }
                    }
                    if (start > 0) {
                        mobile = mobile.substring(start)
                    }
                }
                val data = RegisterData.instance
                // The email is left out, as an empty string, only when it already exists as a
                // login name and equals the stored address.
                val emailParam = if (!data.isEmailExistAsLoginName || !email.equals(data.email, true)) {
                    et_email.text.trim().toString()
                } else {
                    ""
                }
                // The dialog receives email, dialing code and number; SendCodeResultCallback
                // starts the 300,000 ms countdown and records the channel the code went by.
                ZenvafenStyleDialog.showGetVerificationCodeDialog(
                    thisActivity,
                    arrayOf(emailParam, if (countryCode.isEmpty()) "null" else countryCode, mobile),
                    SendCodeResultCallback(this, view)
                )
                return@setOnClickListener
            }
            // Reached when the phone text had leftover characters other than a single "+".
            showTipsDialog(R.string.dialog_title_tips, R.string.register_invalid_phone, R.string.dialog_button_ok)
        }
        btn_next.applyIfLocaleMatches(Constant.Locale_SIMPLIFIED_CHINESE) { }
        // Validates the whole form and opens NextSignUpActivity. A 1000 ms fast-click guard
        // applies, and with the keyboard open the click is deferred by storing -3.
        btn_next.setOnClickListener { view ->
            if (view.releaseLock(1000)) {
                return@setOnClickListener
            }
            if (isKeyboardOpen) {
                hideKeyboard(currentFocus ?: view)
                msgResId = -3
                return@setOnClickListener
            }
            LogUtil.i("gyTest", "inputState = " + Integer.toBinaryString(inputState.toInt()))
            val email = et_email.text.toString().trim()
            if (!Regex("^[a-zA-Z0-9][a-zA-Z0-9\\._-]*[a-zA-Z0-9]@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+\$").matches(email)) {
                showTipsDialog(R.string.dialog_title_tips, R.string.register_invalid_email, R.string.dialog_button_ok)
                return@setOnClickListener
            }
            val phone = et_phone.text.toString().trim()
            val rest = Regex("[\\d\\s()-]").replace(phone, "")
            if (rest.length <= 1 && (rest.length != 1 || rest == "+")) {
                if (!Regex("[\\u3000\\s0-9\\(\\)-]+").matches(phone)) {
                    showTipsDialog(R.string.dialog_title_tips, R.string.register_invalid_phone, R.string.dialog_button_ok)
                    return@setOnClickListener
                }
                var mobile = PhoneNumberFormatter.digitsOnly(phone)
                // Stricter than the get-code check: 4 to 18 digits with no "+".
                if (!Regex("[0-9]{4,18}").matches(mobile)) {
                    showTipsDialog(R.string.dialog_title_tips, R.string.register_invalid_phone, R.string.dialog_button_ok)
                    return@setOnClickListener
                }
                val password = et_password.text.toString().trim()
                if (password != et_password_again.text.toString().trim()) {
                    showTipsDialog(R.string.dialog_title_failed, R.string.register_passwords_differ, R.string.dialog_button_ok)
                    return@setOnClickListener
                }
                if (password.length !in 6..20) {
                    showTipsDialog(R.string.dialog_title_tips, R.string.register_password_length, R.string.dialog_button_ok)
                    return@setOnClickListener
                }
                // Every input bit and the picture bit must be set, so inputState must equal -1.
                if (inputState.toInt() != -1) {
                    LogUtil.i(TAG, "inputState " + inputState.toInt())
                    showTipsDialog(R.string.dialog_title_tips, R.string.register_input_invalid, R.string.dialog_button_ok).getMessageView()
                    return@setOnClickListener
                }
                if (birthDate == -1L) {
                    showTipsDialog(R.string.dialog_title_tips, R.string.register_birthday_empty, R.string.dialog_button_ok)
                    return@setOnClickListener
                }
                val nickName = et_name.text.toString().trim()
                val code = et_input_verification_code.text.toString().trim()
                // Same leading-zero removal as in the get-code handler.
                try {
                    mobile = mobile.toLong().toString()
                } catch (e: NumberFormatException) {
                    var start = -1
                    for (i in mobile.indices) {
                        if (mobile[i] != '0') {
                            start = i
                            break
                        }
                    }
                    if (start > 0) {
                        mobile = mobile.substring(start)
                    }
                }
                val intent = Intent()
                intent.setClassName(thisActivity.packageName, NextSignUpActivity::class.java.name)
                intent.putExtra("Key_RegisterAgreePolicyIdList", agreePolicyIdList)
                intent.putExtra("Email", email)
                // For accountType 0 the login name is the dialing code and number joined without a
                // separator. Example: "1" and "5551234" give "15551234".
                intent.putExtra("LoginName", if (accountType == 0) countryCode + mobile else email)
                intent.putExtra("NickName", nickName)
                intent.putExtra("Password", password)
                intent.putExtra("Phone", mobile)
                intent.putExtra("Code", code)
                // Sent in seconds, not milliseconds.
                intent.putExtra("BirthDate", birthDate / 1000)
                intent.putExtra("CountryCode", countryCode)
                intent.putExtra("UserImgPath", userImgFile!!.absolutePath)
                // The flag is set before launch and cleared again in onDestroy.
                NextSignUpActivity.setRegisteredFlag(true)
                startActivity(intent)
                return@setOnClickListener
            }
            showTipsDialog(R.string.dialog_title_tips, R.string.register_invalid_phone, R.string.dialog_button_ok)
        }
        // A one-shot tip: the companion flag is cleared as soon as it is read, and the tip appears
        // 800 ms after setup.
        if (showTipsOnCreate) {
            showTipsOnCreate = false
            ThreadPools.mainHandler.postDelayed({ showTipsDialog(-1, R.string.register_welcome_tips, R.string.dialog_button_ok) }, 800L)
        }
    }

    /**
     * Only results with data and RESULT_OK are handled. A country pick is applied here; any other
     * request goes to the superclass.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (data != null && resultCode == RESULT_OK) {
            if (requestCode == requestCountryCode) {
                val otherConfig = data.getStringExtra("OtherConfig") ?: ""
                val nameCode = data.getStringExtra("NameCode") ?: ""
                val phoneCode = data.getStringExtra("PhoneCode") ?: ""
                val name = data.getStringExtra("Name")
                val flagId = data.getIntExtra("FlagId", 0)
                // True only for the replay from loadViewAndDataAfterOnCreate, where saving again
                // is skipped.
                val fromRegisterData = data.getBooleanExtra("FromRegisterData", false)
                try {
                    // countryCode and the stored codes are updated only after setCountry succeeds.
                    setCountry(nameCode, phoneCode, flagId, name)
                    countryCode = phoneCode
                    RegisterData.instance.countryCode = countryCode
                    RegisterData.instance.countryNameCode = nameCode
                } catch (e: Exception) {
                    // If setCountry throws, the previous code is kept, or "1" is used when there
                    // was none. The failure is reported with all inputs for diagnosis.
                    val isOldPhoneCodeEmpty = countryCode.isEmpty()
                    if (isOldPhoneCodeEmpty) {
                        countryCode = "1"
                    }
                    RegisterData.instance.countryCode = countryCode
                    et_phone_code.text = formatPhoneCode(countryCode).toString()
                    CrashManager.report(
                        RuntimeException(
                            "RegisterActivity.setCountry() Error: nameCode $nameCode PhoneCode $phoneCode isOldPhoneCodeEmpty $isOldPhoneCodeEmpty phoneCode $countryCode name $name flagID $flagId otherConfig $otherConfig",
                            e
                        )
                    )
                }
                if (!fromRegisterData) {
                    RegisterData.instance.save()
                }
                return
            }
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Cancelling the timer stops ticks from writing to views and RegisterData after the screen is
     * gone.
     */
    override fun onDestroy() {
        countDownTimer?.cancel()
        NextSignUpActivity.setRegisteredFlag(false)
        super.onDestroy()
    }

    /**
     * Saved so accountType survives recreation; loadViewAndDataAfterOnCreate reads it back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("AccountType", accountType)
        super.onSaveInstanceState(outState)
    }

    override fun onToolbarLeftButtonClick(v: View) {
        super.onToolbarLeftButtonClick(v)
    }

    /**
     * Always returns false.
     */
    override fun shouldInterceptTouch(view: View?, ev: MotionEvent): Boolean {
        return false
    }

    companion object {
        /**
         * Set through setShowTipsOnCreate before launch and consumed by the next screen setup.
         */
        private var showTipsOnCreate = false

        fun setShowTipsOnCreate(show: Boolean) {
            showTipsOnCreate = show
        }

        /** Set by PrivacyPolicyActivity when the policies were agreed on the way to sign-up. */
        private var privacyPolicyAgreed = false

        fun setPrivacyPolicyAgreed(agreed: Boolean) {
            privacyPolicyAgreed = agreed
        }

        // The helpers below reach the activity's own members for its callbacks.
        fun getMonths(activity: RegisterActivity): Array<String> = activity.months

        fun startCountDownFromOutside(activity: RegisterActivity, millis: Long) = activity.startCountDown(millis)

        fun triggerSaveRegisterData(activity: RegisterActivity) = activity.saveRegisterData()
    }
}
