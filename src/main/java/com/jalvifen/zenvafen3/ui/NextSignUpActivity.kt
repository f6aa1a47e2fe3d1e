/*
 * Second step of sign-up: it collects the email or phone and the password, posts the registration
 * to ZenvafenApi, and on success hands off to the device-pairing tips flow. The incoming extras
 * supply the account fields, and one shared text watcher enables the pair button only when both
 * inputs have text. The `registered` flag decides whether a tap submits the registration or goes
 * straight to pairing. That flag is written back into the intent, so a recreated screen keeps it.
 * The user's photo is Base64-encoded on a background thread and sent with the request.
 */
package com.jalvifen.zenvafen3.ui

import android.annotation.SuppressLint
import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.gyf.immersionbar.ImmersionBar
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.RegisterData
import com.jalvifen.zenvafen3.obb.AppResourceId
import com.jalvifen.zenvafen3.ui.fragments.BaseTipsFragment
import com.jalvifen.zenvafen3.ui.fragments.SwitchWatchTypeFragment
import com.jalvifen.zenvafen3.ui.fragments.TipsNetworkConnectFragment
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.formatPhoneCode
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.utils.postponeRunnable
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.toJsonTree
import com.jalvifen.zenvafen3.utils.toJsonString
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.StatedButton
import java.io.File
import java.util.concurrent.CountDownLatch

@SuppressLint("SetTextI18n")
class NextSignUpActivity : BaseActivity() {
    /**
     * Becomes true after the server accepts the registration, and is then mirrored into the intent
     * as "isRegistered". While true, the button opens pairing instead of registering again.
     */
    var registered = false
    /**
     * Written once from the IO executor in onAttachedToWindow and read when the request JSON is
     * built. It stays empty if encoding returned null.
     */
    private var userImageBase64 = ""
    private val userImageLatch = CountDownLatch(1)
    override fun setupToolbar() {
        super.setupToolbar()
        getTitleView()?.setText(R.string.sign_up_title)
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        disableAppLockCheck()
        setContentView(R.layout.next_sign_up_layout)
        setupToolbar()
        findViewById<TextView>(R.id.tv_tips)?.let { tipsView ->
            val start = tipsView.text.indexOf('[')
            // The end index is shifted back by one because removing '[' moves every later
            // character left. For example, in "ab[cd]e" '[' is at 2 and ']' at 5, so end is 4, and
            // the stripped "abcde" gets spans over 2..4, which is "cd".
            val end = tipsView.text.indexOf(']') - 1
            val t = SpannableString(
                tipsView.text.replace("\\[".toRegex(), "").replace("]".toRegex(), "")
            )
            // Tapping the bracketed words closes this screen. updateDrawState paints them in the
            // link color with no underline.
            val warmSpan: ClickableSpan = object : ClickableSpan() {
                override fun onClick(widget: View) {
                    finish()
                }

                override fun updateDrawState(ds: TextPaint) {
                    ds.color = ds.linkColor
                    ds.isUnderlineText = false
                }
            }
            t.setSpan(warmSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            t.setSpan(
                ForegroundColorSpan(ContextCompat.getColor(thisActivity, R.color.colorPrimary)),
                start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            // A ClickableSpan gets no taps unless the TextView uses LinkMovementMethod. The
            // transparent highlight hides the press background.
            findViewById<TextView>(R.id.tv_tips)?.movementMethod = LinkMovementMethod.getInstance()
            findViewById<TextView>(R.id.tv_tips)?.highlightColor = Color.TRANSPARENT
            tipsView.text = t
        }

        // Every input comes from the extras. When there are no extras the screen closes.
        intent.extras?.let { bundle ->
            registered = intent.getBooleanExtra("isRegistered", false)
            val loginName = bundle.getString("LoginName", "")
            val email = bundle.getString("Email", "")
            val nickName = bundle.getString("NickName", "")
            val phone = bundle.getString("Phone", "")
            val vercode = bundle.getString("Code", "")
            val countryCode = bundle.getString("CountryCode", "")
            // -1 is the fallback when no birth date was passed, and it is sent as-is in the
            // request.
            val birthday = bundle.getLong("BirthDate", -1)
            val textWatcher = object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence, start: Int, count: Int, after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence, start: Int, before: Int, count: Int
                ) {
                }

                // The email and password fields share this watcher, so each edit checks both
                // trimmed values. The button is enabled and given pressed and normal drawables
                // only when neither is empty.
                override fun afterTextChanged(s: Editable) {
                    val email = findViewById<EditText>(R.id.et_email).text.toString().trim()
                    val password = findViewById<EditText>(R.id.et_password).text.toString().trim()
                    if (TextUtils.isEmpty(password) || TextUtils.isEmpty(email)) {
                        findViewById<StatedButton?>(R.id.btn_pair)?.isEnabled = false
                        findViewById<StatedButton?>(R.id.btn_pair)?.setBackgroundResource(R.drawable.big_disabled_button)
                    } else {
                        findViewById<StatedButton?>(R.id.btn_pair)?.isEnabled = true
                        findViewById<StatedButton?>(R.id.btn_pair)?.createStateDrawableFromRes(
                            R.drawable.big_normal_button,
                            R.drawable.big_pressed_button
                        )
                    }
                }
            }
            // Watchers are attached before the fields are prefilled, so the setText calls below
            // already set the button's starting state.
            findViewById<EditText>(R.id.et_email)!!.addTextChangedListener(textWatcher)
            findViewById<EditText>(R.id.et_password)!!.addTextChangedListener(textWatcher)
            // A login name equal to the country code followed by the phone marks a phone login.
            // For example, code "86" and phone "123" give "86123", and the field then shows the
            // formatted code, a space and the phone.
            if (loginName == countryCode + phone) findViewById<EditText>(R.id.et_email)?.setText(
                formatPhoneCode(countryCode) + " " + phone
            )
            else findViewById<EditText>(R.id.et_email)?.setText(email)
            // Prefilling the password runs the watcher again, so a complete pair of values arrives
            // with the button enabled.
            findViewById<EditText>(R.id.et_password)?.setText(bundle.getString("Password"))
            if (ImmersionBar.getNavigationBarHeight(this) > 0) {
                (findViewById<StatedButton>(R.id.btn_pair)?.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
                    AppContextHolder.ToolbarDimens.textPadding
            }
            findViewById<StatedButton>(R.id.btn_pair)?.setOnClickListener { v ->
                val password = findViewById<EditText>(R.id.et_password).text.toString().trim()
                // A tap is ignored while the view reports a request lock.
                if (v.tryLock()) {
                    return@setOnClickListener
                }
                // Before registration succeeds, a tap goes through the permission-checking
                // wrapper. After it succeeds, a tap opens the pairing tips directly.
                if (!registered) {
                    requestSignUp(
                        loginName,
                        email,
                        nickName,
                        password,
                        phone,
                        countryCode,
                        vercode,
                        birthday
                    )
                } else {
                    showPairingTips(loginName, email, countryCode, nickName, password)
                    v.postponeRunnable(1000)
                }
            }
        } ?: finish()
    }

    /**
     * Encoding runs on the IO executor to keep file reading and Base64 work off the main thread.
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        ThreadPools.ioExecutor.execute {
            try {
                userImageBase64 = BitmapUtils.encodeFileBase64(
                    File(intent.getStringExtra("UserImgPath"))
                ) ?: ""
            } finally {
                userImageLatch.countDown()
            }
        }
    }

    override fun onDestroy() {
        // Clearing the text drops the clickable span, whose handler holds a reference to this
        // activity.
        findViewById<TextView>(R.id.tv_tips)?.text = null
        super.onDestroy()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Permission results are forwarded so the permission-checked registration can continue or
        // stop.
        handlePermissionResult(requestCode, grantResults)
    }

    /**
     * Builds the registration JSON under key "P" and sends it through ZenvafenApi. The two
     * payloads differ only in where the code goes: when the login name equals the email, the code
     * goes in Email_Code and Tel_Code is empty; otherwise the code goes in Tel_Code. CountryCode
     * is sent as an integer.
     */
    fun submitRegistration(
        loginName: String, email: String, nickName: String, password: String, phone: String,
        countryCode: String, vercode: String, birthday: Long
    ) {
        showProgressBar()
        userImageLatch.await()
        val requestJson: String = if (loginName == email) {
            toJsonString(
                "P" to toJsonTree(
                    "_id" to loginName,
                    "Pwd" to password,
                    "TelMo" to phone,
                    "CountryCode" to countryCode.toInt(),
                    "Tel_Code" to "",
                    "Email" to email,
                    "Email_Code" to vercode,
                    "NickName" to nickName,
                    "Birthday" to birthday,
                    "AppId" to AppConfig.getImei(),
                    "Address" to "NewYork",
                    "UserImage_base64" to userImageBase64
                )
            )
        } else {
            toJsonString(
                "P" to toJsonTree(
                    "_id" to loginName,
                    "Pwd" to password,
                    "TelMo" to phone,
                    "CountryCode" to countryCode.toInt(),
                    "Tel_Code" to vercode,
                    "Email" to email,
                    "Email_Code" to "",
                    "NickName" to nickName,
                    "Birthday" to birthday,
                    "AppId" to AppConfig.getImei(),
                    "Address" to "NewYork",
                    "UserImage_base64" to userImageBase64
                )
            )
        }
        // The callback is wrapped by createActivityProxy together with this activity before the
        // call is handed to RequestSender.
        val call = ZenvafenApi.registerUser.api.request(requestJson)
        RequestSender.send(
            call, createActivityProxy(this, object : ZenvafenApi.ResultCallback<String>() {
                override fun onSuccess(call: ApiCall, response: ZenvafenApi.ApiResponse<String>) {
                    dismissLoading()
                    // Called on the button with 500 after every response, whether registration
                    // succeeded or failed.
                    findViewById<StatedButton?>(R.id.btn_pair)?.postponeRunnable(500)
                    if (isValidResponse(response)) {
                        // The first character of the response data picks the outcome. '0' is
                        // success. '1' looks at the two-character prefix, so "18…" maps to the
                        // repeated email/phone message. Any other leading character maps to a
                        // specific message or to the generic failure text.
                        when (response.data[0]) {
                            '0' -> {
                                // On success the screen is marked registered, and the flag is
                                // stored in the intent. Both inputs are locked so the credentials
                                // passed to pairing match what was registered. The shared
                                // RegisterData is reset before pairing opens.
                                setRegisteredFlag(false)
                                registered = true
                                intent.putExtra("isRegistered", registered)
                                findViewById<EditText>(R.id.et_email)?.isEnabled = false
                                findViewById<EditText>(R.id.et_password)?.isEnabled = false
                                RegisterData.instance.reset()
                                showPairingTips(
                                    loginName, email, countryCode, nickName, password
                                )
                                // Returns from onSuccess, so the error-dialog step below runs only
                                // for non-zero codes.
                                return
                            }

                            '1' -> when (response.data.substring(0, 2)) {
                                "17" -> R.string.text_error_password_2
                                "18" -> R.string.text_email_phone_repeated
                                "19" -> R.string.string_zenvafen_id_tip
                                else -> R.string.text_reg_failed_tip_2
                            }

                            '2' -> R.string.text_error_password
                            '3' -> R.string.text_code_failed_tip
                            '4' -> R.string.text_error_code
                            '5' -> R.string.text_reg_failed_tip_1
                            '6', '8' -> R.string.text_email_phone_repeated
                            '7' -> R.string.text_error_phone
                            '9' -> R.string.string_zenvafen_id_tip
                            else -> R.string.text_reg_failed_tip_2
                        }.let { tipsResId ->
                            if (tipsResId != 0) {
                                // Closing the error dialog finishes the activity, which sends the
                                // user back to the earlier sign-up step.
                                showSimpleDialogTips(
                                    R.string.text_sign_up_tips,
                                    tipsResId,
                                    callback = object : ZenvafenStyleDialog.DialogCallback() {
                                        override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                            super.onCloseClick(dialog)
                                            try {
                                                finish()
                                            } catch (e: Exception) {
                                                e.printStackTrace()
                                            }
                                        }
                                    })
                            }
                        }
                    } else {
                        // A response that fails isValidResponse is shown as a network-style
                        // failure, and closing the dialog also finishes the screen.
                        showSimpleDialogTips(
                            R.string.no_net_title,
                            R.string.text_reg_failed_tip_2,
                            callback = object : ZenvafenStyleDialog.DialogCallback() {
                                override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                    super.onCloseClick(dialog)
                                    try {
                                        finish()
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            })
                    }
                }

                // The dialog and loading dismissal are posted to the main executor. Unlike the
                // success path, this dialog has no close callback, so the screen stays open for a
                // retry.
                override fun handleFailure(call: ApiCall, error: Throwable) {
                    super.handleFailure(call, error)
                    findViewById<StatedButton?>(R.id.btn_pair)?.postponeRunnable(500)
                    ThreadPools.mainExecutor.execute {
                        dismissLoading()
                        showSimpleDialogTips(
                            R.string.no_net_title, R.string.text_reg_failed_tip_2
                        )
                    }
                }
            })
        )
    }

    /**
     * Packs the account details into a bundle for ScanningDevQRCodeActivity. It launches
     * TipsActivity with a sequence of tip pages: an introduction with thanks text,
     * network-connection tips tied to the ZenvaFen 4G watch type, then QR-code tips. The agreed
     * policy id list is forwarded unchanged from this screen's intent.
     */
    fun showPairingTips(
        loginName: String, email: String, countryCode: String, nickName: String, password: String
    ) {
        val bundle = Bundle()
        bundle.putString("LoginName", loginName)
        bundle.putString("Email", email)
        bundle.putString("Password", password)
        bundle.putString("PhoneCode", countryCode)
        bundle.putString("RegisterNickName", nickName)
        bundle.putBoolean("IsPairFirstDev", true)
        bundle.putStringArray(
            "Key_RegisterAgreePolicyIdList",
            intent.getStringArrayExtra("Key_RegisterAgreePolicyIdList")
        )

        val introductionFragment = SwitchWatchTypeFragment().apply { hasThanksTips = true }
        // This config flag is set to true before the pairing flow starts.
        AppConfig.put(AppConfig.ConfigKey.isCurrentAppUserWithoutValidateDevice, true)
        thisActivity.startActivity(
            TipsActivity.createIntent(
                thisActivity, ScanningDevQRCodeActivity::class.java, bundle, true,
                introductionFragment,
                BaseTipsFragment.newTips(
                    R.string.title_activity_login_verify,
                    R.string.introduction_message_tick_talk,
                    R.string.battery_percent, AppResourceId.Gif.gif_connect_network_tt3,
                    Gravity.TOP or Gravity.START, R.string.action_done, TipsNetworkConnectFragment()
                ).setForceWatchType(AppConfig.SupportDeviceType.ZenvaFen_4G_Watch.type),
                BaseTipsFragment.newTipsFragment(
                    R.string.zenvafen_app_tips3, 0, R.string.set_up_network_connection,
                    AppResourceId.Gif.gif_find_qr_code_tt3, Gravity.TOP or Gravity.CENTER_HORIZONTAL,
                    R.string.action_done
                ).setTipsFont(
                    AppContextHolder.TextStyles.mediumFont, AppContextHolder.ToolbarDimens.cornerRadius
                )
            )
        )
    }

    companion object {
        /**
         * Called with false when the server reports a successful registration. It forwards the
         * value to onRegisteredFlagSet.
         */
        fun setRegisteredFlag(registered: Boolean) {
            onRegisteredFlagSet(registered)
        }

        private fun onRegisteredFlagSet(registered: Boolean) {
        }
    }
}
