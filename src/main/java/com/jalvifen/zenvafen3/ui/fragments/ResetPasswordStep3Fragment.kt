/*
 * Runs the last step of the password reset, where the user picks and confirms a new password and
 * sends it to the server. The Next button is enabled only once both fields hold non-blank text. On
 * click, the two entries are checked against each other and against the length range, then sent
 * through either the email or the phone request, depending on whether the fragment arguments carry
 * a phone code. The first character of the server's reply picks the dialog to show. Each dialog
 * gets a callback object from the files below, which decides where the user goes once it is
 * closed.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.os.Bundle
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ExpandProtocol_582
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.ui.ResetPasswordActivity
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.clearRequestLock
import com.jalvifen.zenvafen3.utils.createFragmentProxy
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.setCompoundDrawableBounds
import com.jalvifen.zenvafen3.utils.setLeftPadding
import com.jalvifen.zenvafen3.utils.setPasswordFilter
import com.jalvifen.zenvafen3.utils.withParams
import com.jalvifen.zenvafen3.widgets.KeyboardHeightPopup
import com.jalvifen.zenvafen3.widgets.StatedButton

/**
 * Reads "Key_Account", "Key_Phone_Code" and "Key_Verification_Code" from its arguments, which
 * earlier steps must supply.
 */
class ResetPasswordStep3Fragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_reset_password_step3, null)
    }

    // One bit per password field; 3 means both fields are filled.
    var fillMask = 0.toByte()

    /**
     * Watches the keyboard height for as long as the view exists; it is created in onViewCreated
     * and dismissed and nulled in onDestroyView.
     */
    private var loadingDialog: KeyboardHeightPopup? = null

    override fun onDestroyView() {
        loadingDialog?.dismiss()
        loadingDialog = null
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        loadingDialog?.prepareClearState()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        val bottomBar = baseActivity!!.findViewById<View>(R.id.linearLayout_bottom)
        // Worked example: a bottom bar margin of 100px with 16dp = 48px gives 52. Keyboard
        // translation later adds this back.
        val bottomMargin = (bottomBar.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin.minus(DisplayUtils.dpToPx(baseActivity, 16f))

        // Shift the content up while the soft keyboard is shown.
        loadingDialog = KeyboardHeightPopup(baseActivity).show().setKeyboardHeightListener { keyboardHeight ->
            (baseActivity as? ResetPasswordActivity)?.setDescriptionDimmed(keyboardHeight != 0)
            // A keyboard of 800px with bottomMargin 52 gives translationY -748. A height of 0
            // resets the view, and the same value dims or undims the activity description.
            view.translationY = if (keyboardHeight == 0) {
                0f
            } else {
                -keyboardHeight.toFloat() + bottomMargin
            }
        }

        // Both fields get the same icon sizing and the same text watcher; the array index (0 or 1)
        // becomes each field's bit in fillMask.
        arrayOf<TextView>(requireView().findViewById(R.id.et_password), requireView().findViewById(R.id.et_password_again)).also { views ->
            val h = DisplayUtils.spToPx(appActivity, 20f)
            val margin = DisplayUtils.spToPx(appActivity, 10f)
            // With h = 60 and margin = 30, ofs = 60 is the x position where the left icon's centre
            // sits. drawableRight = 60*1.2+30+30 = 132 is where the text starts.
            val ofs = h / 2 + margin
            val drawableRight = (h * 1.2 + margin + margin).toInt()
            views.forEachIndexed { ids, view ->
                val d = view.compoundDrawables[0]
                val r = d.intrinsicHeight * 1f / d.intrinsicWidth
                // A tall icon (height/width at least 1.2) is limited to height h and its width is
                // scaled. Any other icon gets width h and its height scaled. A 40x80 icon becomes
                // 30 wide and 60 high.
                val iconSize = if (r >= 1.2f) {
                    Pair(h * d.intrinsicWidth / d.intrinsicHeight, h)
                } else {
                    Pair(h, h * d.intrinsicHeight / d.intrinsicWidth)
                }
                view.setCompoundDrawableBounds(0, iconSize.first, iconSize.second)
                // Left padding plus half the icon width always equals ofs, so icons of different
                // widths share one centre line. A 60-wide icon gets padding 30 and drawable
                // padding 132-60-30 = 42, which puts the text at 132.
                view.compoundDrawablePadding = drawableRight - ofs - iconSize.first / 2
                view.setLeftPadding((ofs - iconSize.first / 2).toInt())

                view.addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                    }

                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    }

                    override fun afterTextChanged(s: Editable?) {
                        val filled = s != null && s.trim().isNotEmpty()
                        // A field that holds only whitespace counts as empty, because the text is
                        // trimmed before the check.
                        fillMask = ExpandProtocol_582.changeBitValue(fillMask, ids, if (filled) 1 else 0)
                        // The button is changed only when its enabled state actually flips, so
                        // extra keystrokes don't reapply the background.
                        if (fillMask.toInt() == 3) {
                            if (!requireView().findViewById<StatedButton>(R.id.btn_next).isEnabled) {
                                requireView().findViewById<StatedButton>(R.id.btn_next).isEnabled = true
                                requireView().findViewById<StatedButton>(R.id.btn_next).createStateDrawableFromRes(R.drawable.selector_btn_highlight_round_bg, R.drawable.shape_round_press_bg)
                            }
                        } else {
                            if (requireView().findViewById<StatedButton>(R.id.btn_next).isEnabled) {
                                requireView().findViewById<StatedButton>(R.id.btn_next).isEnabled = false
                                requireView().findViewById<StatedButton>(R.id.btn_next).setBackgroundResource(R.drawable.selector_btn_round_bg)
                            }
                        }
                    }

                })
            }
        }

        requireView().findViewById<EditText>(R.id.et_password).setPasswordFilter()
        requireView().findViewById<EditText>(R.id.et_password_again).setPasswordFilter()

        // Starts disabled until the watchers see both fields filled.
        requireView().findViewById<StatedButton>(R.id.btn_next).isEnabled = false
        requireView().findViewById<StatedButton>(R.id.btn_next).setOnClickListener { v ->
            if (v.tryLock()) return@setOnClickListener
            val password = requireView().findViewById<EditText>(R.id.et_password).text.toString().trim()
            // Both entries are compared after trimming, and the trimmed first entry is the one
            // sent.
            if (password != requireView().findViewById<EditText>(R.id.et_password_again).text.toString().trim()) {
                baseActivity?.showSimpleDialogTipsDefaults(R.string.title_notice, R.string.message_string_inconsistent_password, R.string.ok)
                v.clearRequestLock()
                return@setOnClickListener
            }
            // The length must be 6 to 20 characters inclusive, so a 5-character password shows the
            // incorrect-password dialog.
            if (password.length !in 6..20) {
                baseActivity?.showSimpleDialogTipsDefaults(R.string.title_password_error, R.string.msg_incorrect_password, R.string.ok)
                v.clearRequestLock()
                return@setOnClickListener
            }

            val args = requireArguments()
            val account = args.getString("Key_Account")
            baseActivity?.hideInputMethodDefaults(v)
            // with holds the result of let. If arguments is null, no request is sent, with stays
            // null and the lock is released below.
            val with = arguments?.let {
                val phoneCode = args.getString("Key_Phone_Code")
                val verificationCode = args.getString("Key_Verification_Code")
                val callback: ZenvafenApi.ResultCallback<String> = this@ResetPasswordStep3Fragment.createFragmentProxy(object : ZenvafenApi.ResultCallback<String>() {
                    override fun onStart() {
                        baseActivity?.showProgressBarDefaults()
                    }

                    override fun onFailure(call: ApiCall?, e: Throwable?) {
                        super.onFailure(call, e)
                        // The failure UI is posted to the main executor, which keeps dialog and
                        // view work on the UI thread.
                        Schedulers.mainExecutor.execute {
                            onFailureUi()
                        }
                    }

                    private fun onFailureUi() {
                        baseActivity?.dismissLoading()
                        baseActivity?.showSimpleDialogTipsDefaults(R.string.title_notice, R.string.message_network_request_failed, R.string.ok)
                        v.clearRequestLock()
                    }

                    override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<String>?) {
                        v.clearRequestLock()
                        baseActivity?.dismissLoading()
                        val callback1 = PopToStepOneCallback(this@ResetPasswordStep3Fragment)
                        // An invalid response, empty data, or an unlisted first character all show
                        // the network-failed dialog, which pops back to step one when closed.
                        if (isValidResponse(response)) {
                            if (!TextUtils.isEmpty(response!!.data)) {
                                // The first character of the response data is the result code.
                                when (response.data[0]) {
                                    '0' -> {
                                        // This dialog's callback blanks the saved password of the
                                        // matching stored user and logs out, or finishes the
                                        // activity when no user matches.
                                        baseActivity?.showSimpleDialogTipsDefaults(R.string.title_password_error, R.string.msg_password_error, R.string.ok, ClearAccountPasswordCallback(this@ResetPasswordStep3Fragment, phoneCode, account))
                                    }
                                    '2' -> {
                                        baseActivity?.showSimpleDialogTipsDefaults(R.string.title_notice, R.string.message_network_request_failed, R.string.ok, callback1)
                                    }
                                    '3' -> {
                                        baseActivity?.showSimpleDialogTipsDefaults(R.string.title_notice, R.string.message_user_not_exist, R.string.ok, ExitOnBackCallback(this@ResetPasswordStep3Fragment))
                                    }
                                    '4' -> {
                                        // The email or SMS wording is chosen by whether a phone
                                        // code exists, the same test that chose the request.
                                        baseActivity?.showSimpleDialogTipsDefaults(R.string.title_notice, if (phoneCode.isNullOrEmpty()) R.string.message_verification_code_error else R.string.msg_sms_verification_code_error, R.string.ok, callback1)
                                    }
                                    '1', '5' -> {
                                        baseActivity?.showSimpleDialogTipsDefaults(R.string.title_notice, R.string.msg_network_error_retry, R.string.ok, ExitOnBackRetryCallback(this@ResetPasswordStep3Fragment))
                                    }
                                    '7' -> {
                                        baseActivity?.showSimpleDialogTipsDefaults(R.string.title_notice, if (phoneCode.isNullOrEmpty()) R.string.message_verification_code_expired else R.string.msg_sms_verification_code_expired, R.string.ok, callback1)
                                    }
                                    else -> {
                                        baseActivity?.showSimpleDialogTipsDefaults(R.string.title_notice, R.string.message_network_request_failed, R.string.ok, callback1)
                                    }
                                }
                            } else {
                                baseActivity?.showSimpleDialogTipsDefaults(R.string.title_notice, R.string.message_network_request_failed, R.string.ok, callback1)

                            }
                        } else {
                            baseActivity?.showSimpleDialogTipsDefaults(R.string.title_notice, R.string.message_network_request_failed, R.string.ok, callback1)

                        }
                    }
                })
                // With no phone code, the account is treated as an email address and the code is
                // sent as RG_Code. Otherwise the phone request sends it as telCode.
                if (phoneCode.isNullOrEmpty()) {
                    RequestSender.send(ZenvafenApi.findPwdByEmail.api.withParams(
                        "_id" to account,
                        "email" to account,
                        "RG_Code" to verificationCode,
                        "newpassword" to password
                    ), callback)
                } else {
                    RequestSender.send(ZenvafenApi.findPwdByTel.api.withParams(
                        "_id" to "$phoneCode$account",
                        "email" to account,
                        "telCode" to verificationCode,
                        "newpassword" to password,
                    ), callback)
                }
            }
            if (with == null) {
                v.clearRequestLock()
            }
        }
    }
}
