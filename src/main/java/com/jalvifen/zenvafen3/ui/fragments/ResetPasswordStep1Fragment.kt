/*
 * Runs the first step of password reset: the user picks email or phone mode, types an account, and
 * a valid submit passes the account (plus the country code in phone mode) to
 * ResetPasswordStep2Fragment. Text watchers on the account field and the country-code view keep
 * validityBits up to date, and those bits decide whether Next is enabled. setAccountMode swaps the
 * field's look and its per-mode text between the two tabs. A KeyboardHeightPopup created in
 * onViewCreated shifts the view above the keyboard and is dismissed in onDestroyView, while the
 * mode and phone code survive recreation through the saved-state bundle.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.MarginLayoutParams
import android.view.inputmethod.InputMethodManager
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ExpandProtocol_582
import com.jalvifen.zenvafen3.ui.CountryCodePickActivity
import com.jalvifen.zenvafen3.ui.ResetPasswordActivity
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.ClearButtonHelper
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.applyInsets
import com.jalvifen.zenvafen3.utils.addHintView
import com.jalvifen.zenvafen3.utils.commitSafely
import com.jalvifen.zenvafen3.utils.formatPhoneCode
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.postponeRunnable
import com.jalvifen.zenvafen3.utils.setHintText
import com.jalvifen.zenvafen3.utils.setHorizontalPadding
import com.jalvifen.zenvafen3.utils.setIconDrawable
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.setAutoMoveCursorListener
import com.jalvifen.zenvafen3.widgets.KeyboardHeightPopup
import com.ralvarex.activitylauncher.ActivityLauncher
import kotlinx.android.synthetic.main.fragment_register_accounts.*
import kotlin.experimental.and

class ResetPasswordStep1Fragment : BaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?)
    = inflater.inflate(R.layout.fragment_register_accounts, null)

    /**
     * Per-mode text buffers: index 0 holds the email text and index 1 the phone text, so switching
     * tabs can bring back what was typed in each mode.
     */
    val accountInputs = arrayOf("", "")
    /**
     * One bit per watched view, set by ExpandProtocol.changeBitValue at the view's index: index 0
     * is et_user and index 1 is tv_country_code.
     */
    var validityBits: Byte = 0
    /**
     * Email mode needs only the lowest bit (the account field) to be non-blank before Next is
     * enabled.
     */
    val emailMask = 1.toByte()
    /**
     * Phone mode needs the two lowest bits, so both the account field and the country code must be
     * non-blank.
     */
    val phoneMask = 3.toByte()
    var isAccountEmail = true
    private var phoneCode = ""
        /**
         * Created in onViewCreated and set back to null in onDestroyView, so a recreated view
         * always gets a fresh popup.
         */
        private var keyboardPopup: KeyboardHeightPopup? = null

    override fun onDestroyView() {
        keyboardPopup?.dismiss()
        keyboardPopup = null
        super.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        keyboardPopup?.prepareClearState()
    }

    override fun onSaveInstanceState(savedBundle: Bundle) {
        savedBundle.putBoolean("isUserAccountEmail", isAccountEmail)
        // The key is the property's own name, "phoneCode", and onViewCreated reads it back under
        // that same key.
        savedBundle.putString(::phoneCode.name, phoneCode)

        super.onSaveInstanceState(savedBundle)
    }

    override fun onViewCreated(view: View, savedBundle: Bundle?) {
        super.onViewCreated(view, savedBundle)
        val activity = baseActivity!!
        val outDestView = activity.findViewById<View>(R.id.frag_container)
        val outDestLP = outDestView.layoutParams as MarginLayoutParams
        // The view's resting offset is the container's bottom margin minus 16 dp. For example, a
        // 200 px margin at density 3 gives 200 − 48 = 152.
        val targetMarginBottom = outDestLP.bottomMargin - DisplayUtils.dpToPx(activity, 16f)

        // 设置键盘显示监听
        keyboardPopup = KeyboardHeightPopup(activity)
        .show()
        .setKeyboardHeightListener {
            adjustForKeyboard(view, targetMarginBottom, it)
        }

        // Only the mode is read here. The phone code is read further down, and only when the
        // restored mode is phone.
        savedBundle?.let {
            isAccountEmail = it.getBoolean("isUserAccountEmail", true)
        }

        // Next starts disabled. From then on, only the text watcher turns it on or off, whenever a
        // watched view's text changes.
        btn_next.isEnabled = false

        et_user.setAutoMoveCursorListener()
        // The order of the arguments sets the bit indexes: et_user is index 0 and tv_country_code
        // is index 1, which matches emailMask and phoneMask.
        addInputWatchers(et_user, tv_country_code)

        // 保存原生paddinLeft值
        val paddingLeft = et_user.paddingLeft
        // The state_unselected tag keeps the original left padding, because phone mode puts it
        // back after email mode has replaced it.
        et_user.setTag(R.id.state_unselected, paddingLeft)

        // 设置清除按钮功能
        ClearButtonHelper.attach(et_user).apply {
            enableFocusTracking()
            clearButton.setOnClickListener(::onClearClicked)
        }

        tv_account_tips.setOnClickListener(::onAccountTipsClicked)
        tv_country_code.setOnClickListener(::onCountryCodeClicked)

        btn_select_email.applyInsets(DisplayUtils.dpToPx(activity, 12f))
        val emailIconNotSelected = ContextCompat.getDrawable(activity, R.drawable.frame_m_24) as BitmapDrawable
        val emailIconSelected = BitmapDrawable(resources, BitmapUtils.tintBitmap(emailIconNotSelected.bitmap, Color.WHITE))

        btn_select_email.setTag(R.id.state_selected, emailIconSelected)
        btn_select_email.setTag(R.id.state_unselected, emailIconNotSelected)
        btn_select_email.setOnClickListener(::onEmailTabClicked)

        btn_select_phone.applyInsets(DisplayUtils.dpToPx(activity, 12f))
        val phoneIconNotSelected = ContextCompat.getDrawable(activity, R.drawable.frame_l_24) as BitmapDrawable
        val phoneIconSelected = BitmapDrawable(resources, BitmapUtils.tintBitmap(phoneIconNotSelected.bitmap, Color.WHITE))

        btn_select_phone.setTag(R.id.state_selected, phoneIconSelected)
        btn_select_phone.setTag(R.id.state_unselected, phoneIconNotSelected)
        btn_select_phone.setOnClickListener(::onPhoneTabClicked)

        // On a fresh start the first setAccountMode call happens here. On recreation it is left to
        // onViewStateRestored, after the EditText has restored its text.
        if (savedBundle == null) {
            setAccountMode(isAccountEmail, "")
        }
        if (!isAccountEmail) {
            if (savedBundle != null) {
                phoneCode = savedBundle.getString(::phoneCode.name, "")
            }
            if (phoneCode.isNotEmpty()) {
                tv_country_code.text = formatPhoneCode(phoneCode)
            }
        }
        // The hint view gets half of the field's original left padding on each side.
        val padding = paddingLeft / 2
        et_user.addHintView(true).setHorizontalPadding(padding, padding)
            .setGravity(Gravity.CENTER)
        et_user.setHintText(
            if(isAccountEmail) R.string.unknow_email else R.string.unknow_phone
        )

        btn_next.setOnClickListener(::onNextClicked)
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        // This runs after the view hierarchy has restored et_user's text. If the view is new, the
        // state_selected tag is still empty, so that restored text is stored in the current mode's
        // buffer. On a fresh start the tag already matches the mode, so nothing changes.
        setAccountMode(isAccountEmail, et_user.text.toString())
    }

    // 添加输入监听
    private fun addInputWatchers(vararg views: TextView) {
        for ((index:Int, view:TextView) in views.withIndex())
            view.addTextChangedListener(object: TextWatcher{
                override fun afterTextChanged(s: Editable?) {
                    // A text that is null, empty or only whitespace counts as invalid.
                    val isValid = s?.run {
                        trim().isEmpty().not()
                    } ?: false

                    // Only the account field updates the buffer, and only the slot for the current
                    // mode.
                    if (et_user == view) {
                        if (isAccountEmail) {
                            accountInputs[0] = et_user.text.toString()
                        } else {
                            accountInputs[1] = et_user.text.toString()
                        }
                    }

                    validityBits = ExpandProtocol_582.changeBitValue(validityBits, index, if (isValid) 1 else 0)
                    val validityMask = if (isAccountEmail) emailMask else phoneMask
                    // For example, in phone mode with text only in et_user the bits are 01, and 01
                    // and 11 = 01 ≠ 11, so Next stays disabled until a country code is set.
                    if (validityBits and validityMask == validityMask) {
                        // The button's background is only changed when its enabled state flips, so
                        // the drawable is not reset on every keystroke.
                        if (btn_next.isEnabled.not()) {
                            btn_next.isEnabled = true
                            btn_next.createStateDrawableFromRes(R.drawable.gradient_btn_01, R.drawable.gradient_btn_01_hover)
                        }
                    } else {
                        if (btn_next.isEnabled) {
                            btn_next.isEnabled = false
                            btn_next.setBackgroundResource(R.drawable.btn_disabled)
                        }
                    }
                }

                override fun beforeTextChanged(
                    s: CharSequence?,
                    start: Int,
                    count: Int,
                    after: Int
                ) {}

                override fun onTextChanged(
                    s: CharSequence?,
                    start: Int,
                    before: Int,
                    count: Int
                ) {}

            })
    }

    /*** 键盘高度变化回调*/
    private fun adjustForKeyboard(rootView: View, targetMarginBottom: Int, offset: Int) {
        (baseActivity as? ResetPasswordActivity)?.setDescriptionDimmed(offset != 0)
        if (offset == 0) {
            rootView.translationY = 0f
        } else {
            // The view moves up by the keyboard height, less the resting offset. For example, an
            // 800 px keyboard with an offset of 152 gives translationY = −648.
            rootView.translationY = -offset.toFloat() + targetMarginBottom
        }
        DebugLog.i("gyTest", "translationY ${rootView.translationY}")
    }

    private fun onEmailTabClicked(view: View) {
        // Tapping the tab that is already active does nothing, so the typed text is neither
        // swapped nor lost.
        if (!isAccountEmail) {
            setAccountMode(true, "")
        }
    }

    private fun onPhoneTabClicked(view: View) {
        if (isAccountEmail) {
            setAccountMode(false, "")
        }
    }

    private fun onNextClicked(view: View) {
        if (view.releaseLock()) return

        val account = et_user.text.trim().toString()
        val bundle = Bundle()

        if (isAccountEmail) {
            if (!Regex("^[a-zA-Z0-9][a-zA-Z0-9\\._-]*[a-zA-Z0-9]@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$").matches(account)) {
                baseActivity?.showSimpleDialogTipsDefaults(R.string.prompts, R.string.email_format_error)
                return
            }
        } else {
            // matches() checks the entire string, so a phone account must be 4 to 18 digits with
            // nothing else.
            if (!Regex("[0-9]{4,18}").matches(account)) {
                baseActivity?.showSimpleDialogTipsDefaults(R.string.prompts, R.string.phone_format_error)
                return
            }
            val recheck = Regex("[\\d\\s()-]").replace(account, "")
            if (recheck.length > 1 || (recheck.length == 1 && recheck != "+")) {
                baseActivity?.showSimpleDialogTipsDefaults(
                    R.string.prompts,
                    R.string.phone_format_error,
                    R.string.phone_format_hint
                )
                return
            }
            // The country code is added only in phone mode. Key_Account is always added.
            bundle.putString("Key_Phone_Code", phoneCode)
        }
        baseActivity?.hideInputMethodDefaults(view)
        bundle.putString("Key_Account", account)

        // The step-2 fragment replaces this one in frag_container and is added to the back stack,
        // so pressing Back returns here with the current input.
        baseActivity?.supportFragmentManager?.let {
            it.beginTransaction()
                .replace(R.id.frag_container, ResetPasswordStep2Fragment().apply {
                    arguments = bundle
                })
                .addToBackStack(null)
                .commitSafely(it)
        }
    }

    private fun onClearClicked(view: View) {
        // Clearing the text fires both watchers, which clears bits 0 and 1 and disables Next. Both
        // mode buffers are also wiped, so switching tabs brings back no text.
        et_user.setText("")
        tv_country_code.text = ""
        accountInputs[0] = ""
        accountInputs[1] = ""
        phoneCode = ""
    }

    private fun onAccountTipsClicked(view: View) {
        // Returns early whenever releaseLock(1000) returns true.
        if (view.releaseLock(1000)) return
        baseActivity?.showSimpleDialogTipsDefaults(-1, R.string.account_tips)
    }

    private fun onCountryCodeClicked(view: View) {
        if (view.releaseLock()) return

        val task = Runnable { launchCountryPicker(view) }
        val inputMethodManager = baseActivity?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // When the input method is active, the keyboard is hidden first and the picker opens 300
        // ms later. Otherwise the picker opens at once.
        if (inputMethodManager != null && inputMethodManager.isActive) {
            baseActivity?.hideInputMethodDefaults(view)
            view.postDelayed(task, 300)
            view.postponeRunnable(1000)
        } else {
            task.run()
        }
    }

    private fun launchCountryPicker(view: View) {
        // The lambda passed to i forwards the picker's result code and data to onCountryPicked.
        ActivityLauncher.init(this)
        .startActivityForResult(Intent(requireContext(), CountryCodePickActivity::class.java)) { resultCode, data ->
            onCountryPicked(resultCode, data)
        }
        view.postponeRunnable(1000)
    }

    /**
     * resultCode is ignored: any non-null data is used. A missing PhoneCode extra gives an empty
     * code, which clears bit 1 through the watcher.
     */
    private fun onCountryPicked(resultCode: Int, data: Intent?) {
        if (data != null) {
            phoneCode = data.getStringExtra("PhoneCode") ?: ""
            tv_country_code.text = formatPhoneCode(phoneCode)
        }
    }

    /**
     * The state_selected tag on et_user holds the previous mode as a Boolean. It is null only the
     * first time this runs for the current view.
     */
    private fun setAccountMode(isEmail: Boolean, recover: String?) {
        var last = (et_user.getTag(R.id.state_selected) as? Boolean)
        et_user.setTag(R.id.state_selected, isEmail)
        isAccountEmail = isEmail

        // When the mode changes, the current text is saved to the buffer of the mode being left,
        // and the buffer of the new mode is loaded. setText then runs the watcher again under the
        // new mode's mask.
        if (last != isEmail) {
            if (last != null) {
                if (isEmail) {
                    accountInputs[1] = et_user.text.toString()
                    et_user.setText(accountInputs[0])
                } else {
                    accountInputs[0] = et_user.text.toString()
                    et_user.setText(accountInputs[1])
                }
            } else {
                if (isEmail) {
                    accountInputs[0] = et_user.text.toString()
                } else {
                    accountInputs[1] = et_user.text.toString()
                }
            }
        }

        // recover is applied only on the first call for the view and only when it is not empty.
        // Later calls ignore it.
        if (recover.isNullOrEmpty().not() && null == last) {
            if (isEmail) {
                accountInputs[0] = recover.toString()
            } else {
                accountInputs[1] = recover.toString()
            }
            et_user.setText(recover)
        }

        if (isEmail) {
            et_user.gravity = Gravity.CENTER
            // Email mode centers the text and uses the right padding on both sides.
            et_user.setHorizontalPadding(et_user.paddingRight, et_user.paddingRight)
            et_user.setHintText(R.string.unknow_email)

            btn_select_email.setIconDrawable(btn_select_email.getTag(R.id.state_selected) as? Drawable)
            btn_select_phone.setIconDrawable(btn_select_phone.getTag(R.id.state_unselected) as? Drawable)

            tv_country_code.visibility = View.GONE
            line_login_account_input.visibility = View.GONE
            et_user.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        } else {
            et_user.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            // Phone mode puts back the original left padding saved in onViewCreated, leaving room
            // for the country-code view.
            et_user.setHorizontalPadding(et_user.getTag(R.id.state_unselected) as Int, et_user.paddingRight)
            et_user.setHintText(R.string.unknow_phone)

            btn_select_email.setIconDrawable(btn_select_email.getTag(R.id.state_unselected) as? Drawable)
            btn_select_phone.setIconDrawable(btn_select_phone.getTag(R.id.state_selected) as? Drawable)

            tv_country_code.visibility = View.VISIBLE
            line_login_account_input.visibility = View.VISIBLE
            et_user.inputType = InputType.TYPE_CLASS_PHONE
        }
    }

    companion object

}
