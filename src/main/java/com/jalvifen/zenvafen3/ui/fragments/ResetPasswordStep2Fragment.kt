/*
 * Drives the second reset-password screen, where the user requests a verification code for the
 * account in the arguments and types it in before moving on. A tap on the get-code button sends an
 * email or phone request. That request's start callback launches a five-minute countdown that
 * keeps the button disabled. The remaining milliseconds live in the tag of the remaining-time
 * TextView. onDestroyView and onSaveInstanceState copy that tag and an elapsedRealtime stamp into
 * the arguments or saved state, and onViewCreated and onResume subtract the time since the stamp
 * to resume. A keyboard-height popup shifts the whole view upward while the keyboard is open.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.os.Bundle
import android.os.SystemClock
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.MyAppJavaMemoryTools
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.ui.ResetPasswordActivity
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.buildRequest
import com.jalvifen.zenvafen3.utils.clearRequestLock
import com.jalvifen.zenvafen3.utils.commitSafely
import com.jalvifen.zenvafen3.utils.createFragmentProxy
import com.jalvifen.zenvafen3.utils.addHintView
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setAutoMoveCursorListener
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.setHorizontalPadding
import com.jalvifen.zenvafen3.widgets.KeyboardHeightPopup
import com.jalvifen.zenvafen3.widgets.StatedButton

class ResetPasswordStep2Fragment : BaseFragment() {
    /**
     * Created in onViewCreated and dismissed in onDestroyView, so it exists only while the view
     * does.
     */
    private var keyboardPopup: KeyboardHeightPopup? = null
    /**
     * Non-null while a countdown runs, or after onSaveInstanceState has cancelled it; onFinish,
     * request failure and an expired restore reset it to null, and onResume restores only when it
     * is non-null.
     */
    var countDownTimer: MyAppJavaMemoryTools.MyCountDownTimer? = null
    /**
     * Set on every view creation and consumed by the first onResume that finds no stored time.
     * onViewCreated has just removed the timing keys, so without this flag that first onResume
     * would re-enable the get-code button during a fresh countdown.
     */
    private var skipNextResume = true

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        // Inflated with no parent, so the container's layout params are not applied to the root.
        return inflater.inflate(R.layout.fragment_reset_password_step2, null)
    }

    override fun onDestroyView() {
        countDownTimer?.cancel()
        countDownTimer = null
        keyboardPopup?.dismiss()
        keyboardPopup = null

        // onTick2 stores a Long here, but onFinish stores the Int 0, so after the countdown ends
        // this safe cast yields null and no time is saved.
        val remainTime = requireView().findViewById<TextView>(R.id.tv_remain_time).tag as? Long
        if (remainTime != null) {
            requireArguments().putLong("LastRemainTime", remainTime)
            // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so the
            // gap measured on restore is real elapsed time.
            requireArguments().putLong("LastRecordTime", SystemClock.elapsedRealtime())
            LogUtil.i("gyTest", "onDestroyView lastRemainTime $remainTime")
        }
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        keyboardPopup?.prepareClearState()
    }

    override fun onResume() {
        super.onResume()

        // A non-null timer here was cancelled by onSaveInstanceState or is still running; the keys
        // read below are the ones that method wrote into the arguments.
        if (countDownTimer != null) {
            val args = requireArguments()
            val lastRemainTime = args.getLong("LastRemainTime", -1)
            val lastRecordTime = args.getLong("LastRecordTime", 0)
            LogUtil.i("gyTest", "onResume lastRemainTime $lastRemainTime")
            // Used once: a later pause and resume without a save must not act on them again.
            args.remove("LastRemainTime")
            args.remove("LastRecordTime")

            // Resumes only if time is left: 120000 ms saved at stamp T and resumed at T+30000
            // gives 30000 < 120000, so counting restarts at 90000; resumed at T+130000 the check
            // fails.
            if (lastRemainTime > 0
                && lastRecordTime > 0
                && SystemClock.elapsedRealtime() - lastRecordTime < lastRemainTime
            ) {
                val codeButton = requireView().findViewById<StatedButton>(R.id.btn_get_verification_code)
                val remainTimeView = requireView().findViewById<TextView>(R.id.tv_remain_time)
                // startCountDown replaces the field with a new timer; the earlier one is cancelled
                // first.
                countDownTimer?.cancel()
                startCountDown(lastRemainTime - (SystemClock.elapsedRealtime() - lastRecordTime), codeButton, remainTimeView)
            } else {
                if (skipNextResume) {
                    skipNextResume = false
                } else if (lastRemainTime > 0) {
                    // Reaching this means the time ran out while paused; the cancelled timer never
                    // fired onFinish, so the button is re-enabled here instead.
                    countDownTimer = null
                    requireView().findViewById<TextView>(R.id.tv_remain_time).tag = null
                    requireView().findViewById<StatedButton>(R.id.btn_get_verification_code)
                        .isEnabled = true
                    requireView().findViewById<StatedButton>(R.id.btn_get_verification_code)
                        .createStateDrawableFromRes(R.drawable.button_bg_selector, R.drawable.button_press)
                }
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        if (countDownTimer != null) {
            // Stops ticking while the fragment is not visible; onResume or onViewCreated restarts
            // it from the stored remainder.
            countDownTimer!!.cancel()

            // A hard cast, so it depends on onTick2 having stored a Long in the tag.
            val remainTime = requireView().findViewById<TextView>(R.id.tv_remain_time).tag as Long
            val recordTime = SystemClock.elapsedRealtime()

            outState.putLong("LastRemainTime", remainTime)
            outState.putLong("LastRecordTime", recordTime)
            // Also written to the arguments because onResume reads only the arguments when the
            // view survives.
            requireArguments().putLong("LastRemainTime", remainTime)
            requireArguments().putLong("LastRecordTime", recordTime)
        }
        super.onSaveInstanceState(outState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        skipNextResume = true
        LogUtil.i(TAG, "onViewCreated  savedInstanceState $savedInstanceState")
        val activity = baseActivity!!
        // Container bottom margin minus 16dp, later added to the negated keyboard height. Margin
        // 200 px with 16dp = 48 px at density 3 gives 152, so an 800 px keyboard yields
        // translationY -648.
        val bottomMargin =
            (activity.findViewById<View>(R.id.fragment_container).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin -
                    DisplayUtils.dpToPx(activity, 16f)

        keyboardPopup = KeyboardHeightPopup(activity)
            .show()
            .setKeyboardHeightListener { keyboardHeight ->
                (baseActivity as? ResetPasswordActivity)?.setDescriptionDimmed(keyboardHeight != 0)

                // A height of 0 means the keyboard closed, so the view returns to its original
                // place.
                if (keyboardHeight == 0) {
                    view.translationY = 0f
                } else {
                    view.translationY = -keyboardHeight.toFloat() + bottomMargin
                }
            }

        // Stays disabled until the text watcher sees a non-blank code.
        view.findViewById<StatedButton>(R.id.btn_next).isEnabled = false
        view.findViewById<StatedButton>(R.id.btn_next).setOnClickListener {
            baseActivity?.hideInputMethodDefaults(it)
            baseActivity?.supportFragmentManager?.let { fm ->
                val transaction = fm.beginTransaction().replace(
                    R.id.fragment_container,
                    ResetPasswordStep3Fragment().apply {
                        // Copies every argument of this step, including the account, phone code
                        // and any timing keys, and adds the trimmed code for step three.
                        arguments = Bundle(this@ResetPasswordStep2Fragment.arguments).apply {
                            putString(
                                "Key_Verification_Code",
                                view.findViewById<EditText>(R.id.et_input_verification_code).text.trim().toString()
                            )
                        }
                    }
                ).addToBackStack(null)
                // The back stack entry means pressing back returns here, after onDestroyView has
                // stored the remaining time.
                transaction.commitSafely(fm)
            }
        }

        view.findViewById<StatedButton>(R.id.btn_get_verification_code)
            .createStateDrawableFromRes(R.drawable.button_bg_selector, R.drawable.button_press)
        LogUtil.i("gyTest", "btn_get_verification_code  ${view.findViewById<StatedButton>(R.id.btn_get_verification_code)}" )
        view.findViewById<EditText>(R.id.et_input_verification_code).setAutoMoveCursorListener()
        view.findViewById<EditText>(R.id.et_input_verification_code).run {
            // Requires a left compound drawable for the !!; the sum is where typed text begins,
            // e.g. 12 px padding + 48 px drawable + 8 px gap = 68 px.
            val paddingStart = compoundDrawablePadding + paddingLeft +
                    compoundDrawables[0]!!.intrinsicWidth
            val centerHintView = addHintView()
                .setHorizontalPadding(paddingStart, paddingRight)
        }

        view.findViewById<EditText>(R.id.et_input_verification_code)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                }

                override fun afterTextChanged(s: Editable?) {
                    if (s == null || s.trim().isEmpty()) {
                        view.findViewById<StatedButton>(R.id.btn_next).run {
                            // Checking isEnabled first resets the background only when the state
                            // actually changes, not on every keystroke.
                            if (isEnabled) {
                                isEnabled = false
                                setBackgroundResource(R.drawable.button_gray)
                            }
                        }
                    } else {
                        view.findViewById<StatedButton>(R.id.btn_next).run {
                            if (isEnabled.not()) {
                                isEnabled = true
                                createStateDrawableFromRes(
                                    R.drawable.button_bg_selector,
                                    R.drawable.button_press
                                )
                            }
                        }
                    }
                }
            })

        view.findViewById<StatedButton>(R.id.btn_get_verification_code).setOnClickListener {
            // Taps that releaseLock reports are ignored, so rapid taps send one request.
            if (it.releaseLock()) {
                return@setOnClickListener
            }

            val account = requireArguments().getString("Key_Account")
            val phoneCode = requireArguments().getString("Key_Phone_Code", null)
            // A missing or empty phone code selects the email endpoint; otherwise the account is
            // sent as a phone number with this country code.
            val request = if (phoneCode == null || phoneCode.isEmpty()) {
                val api = ZenvafenApi.verifyEmail.api
                api.buildRequest(
                    "Email" to account,
                    "ext" to "",
                    "IsVerifyUserExists" to "true"
                )
            } else {
                // toInt throws NumberFormatException if the stored country code is not a decimal
                // integer.
                val api2 = ZenvafenApi.verifyTel.api
                api2.buildRequest(
                    "Tel" to account,
                    "CountryCode" to phoneCode.toInt(),
                    "ext" to "",
                    "appid" to "",
                    "IsVerifyUserExists" to "true"
                )
            }

            RequestSender.send(
                request,
                createFragmentProxy(object : ZenvafenApi.ResultCallback<String>() {
                    override fun onStart() {
                        it.clearRequestLock()
                        baseActivity?.showDefaultProgressBar()
                        // 5 * 60 * 1000 = 300000 ms, shown as 300 seconds; counting starts when
                        // the request starts, not when it succeeds.
                        startCountDown(
                            5 * 60 * 1000L,
                            requireView().findViewById(R.id.btn_get_verification_code),
                            requireView().findViewById(R.id.tv_remain_time)
                        )
                    }

                    override fun isValidResponse(result: ZenvafenApi.ApiResponse<String>?): Boolean {
                        // Beyond the base check, the data must be non-empty and begin with the
                        // character '0'.
                        return super.isValidResponse(result) && result!!.data.isNotEmpty() && result.data[0] == '0'
                    }

                    override fun onSuccess(call: ApiCall?, result: ZenvafenApi.ApiResponse<String>) {
                        baseActivity?.dismissLoading()
                        if (isValidResponse(result)) {
                            baseActivity?.showSimpleDialogTipsDefaults(R.string.tips, R.string.tips_verification_code_sent)
                        } else {
                            // An invalid response takes the same path as a transport error, with a
                            // null Throwable.
                            handleFailure(call, null)
                        }
                    }

                    override fun handleFailure(call: ApiCall?, error: Throwable?) {
                        // Runs on the main executor because it touches views and dialogs, and does
                        // nothing once the activity is destroyed.
                        ThreadPools.mainExecutor.execute {
                            if (!InnerClassHelper.isActivityDestroyed(baseActivity)) {
                                baseActivity?.dismissLoading()
                                // Stopping and clearing the timer lets the user request again at
                                // once and keeps onResume from restoring a countdown.
                                countDownTimer?.cancel()
                                countDownTimer = null
                                view.findViewById<TextView>(R.id.tv_remain_time).tag = null
                                // it is the clicked button captured by the click lambda.
                                it.isEnabled = true
                                it.createStateDrawableFromRes(
                                    R.drawable.button_bg_selector,
                                    R.drawable.button_press
                                )
                                baseActivity?.showSimpleDialogTipsDefaults(
                                    R.string.tips,
                                    R.string.tips_verification_code_resend
                                )
                            }
                        }
                    }
                })
            )
        }

        // Saved state takes priority; otherwise the arguments carry what onDestroyView stored when
        // this screen comes back from the back stack.
        val args = savedInstanceState ?: requireArguments()
        val lastRemainTime = args.getLong("LastRemainTime", -1)
        val lastRecordTime = args.getLong("LastRecordTime", 0)
        LogUtil.i("gyTest", "onViewCreated lastRemainTime $lastRemainTime")

        if (lastRemainTime > 0
            && lastRecordTime > 0
            && SystemClock.elapsedRealtime() - lastRecordTime < lastRemainTime
        ) {
            val codeButton = view.findViewById<StatedButton>(R.id.btn_get_verification_code)
            val remainTimeView = view.findViewById<TextView>(R.id.tv_remain_time)
            // Same remainder arithmetic as in onResume.
            startCountDown(lastRemainTime - (SystemClock.elapsedRealtime() - lastRecordTime), codeButton, remainTimeView)
        } else {
            // No live remainder, so the button is usable immediately.
            view.findViewById<StatedButton>(R.id.btn_get_verification_code).run {
                isEnabled = true
                createStateDrawableFromRes(R.drawable.button_bg_selector, R.drawable.button_press)
            }
        }

        // Cleared so a later view creation does not restore an old countdown; onResume relies on
        // onSaveInstanceState writing them again.
        requireArguments().remove("LastRemainTime")
        requireArguments().remove("LastRecordTime")

        // 第一次进来执行这里
        if (savedInstanceState == null && lastRemainTime == -1L) {
            // Neither source held a time, so the first code is requested through the same click
            // handler; this also happens on return after a finished countdown, since nothing was
            // stored then.
            view.findViewById<StatedButton>(R.id.btn_get_verification_code).performClick()
        }
    }

    /**
     * Disables the button and counts time milliseconds down in one-second steps; only onFinish or
     * a request failure enables it again.
     */
    private fun startCountDown(time: Long, button: StatedButton, tvTime: TextView) {
        tvTime.setBackgroundResource(R.drawable.background_reset_password_remain_time)
        button.run {
            isEnabled = false
            setBackgroundResource(R.drawable.button_gray)
        }
        // Ticks every 1000 ms; the callback is wrapped by
        // InnerClassHelper.createProxyInnerClassInstance with appActivity.
        countDownTimer = MyAppJavaMemoryTools.MyCountDownTimer(time, 1000, InnerClassHelper.createProxyInnerClassInstance(true, appActivity,
                object : MyAppJavaMemoryTools.MyCountDownTimer.TickCallback {
                    override fun onTick2(millisUntilFinished: Long) {
                        // Whole seconds, truncated: 299999 ms shows 299.
                        tvTime.text = "${millisUntilFinished / 1000}”"
                        // These raw milliseconds are what onDestroyView and onSaveInstanceState
                        // save.
                        tvTime.tag = millisUntilFinished
                        LogUtil.i("gyTest", "mCountDownTimer onTick ${tvTime.text}")
                    }

                    override fun onFinish() {
                        LogUtil.i("gyTest", "mCountDownTimer onFinish")
                        // Restores the label to the full 300-second span for the next request.
                        tvTime.text = "300”"
                        tvTime.tag = 0
                        button.isEnabled = true
                        button.createStateDrawableFromRes(
                            R.drawable.button_bg_selector,
                            R.drawable.button_press
                        )
                        tvTime.setBackgroundResource(
                            R.drawable.background_reset_password_remain_time_disabled
                        )
                        // Clearing the field makes onResume and onSaveInstanceState skip any
                        // restore.
                        countDownTimer = null
                    }
                })
        )
        // Started after the field is assigned, so every later callback and lifecycle method sees
        // this timer.
        countDownTimer!!.start()
    }
}
