/*
 * Asks a parent to approve collecting a child's data by entering a parent email, then sends that
 * email to the server and opens the consent screen. The agree button opens an input dialog, checks
 * the address and calls sendEmailCode. That call builds a request from intent extras and moves on
 * according to the response state. The disagree button instead sends the user to the main or login
 * screen. The activity intent is shared state: it supplies the email, login name, nickname and
 * child info, and its extras are passed on to the next screens.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.view.isVisible

import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.google.gson.JsonElement
import com.gyf.immersionbar.ImmersionBar
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.ZenvafenUser
import com.jalvifen.zenvafen3.utils.AFontHandler
import com.jalvifen.zenvafen3.utils.ClearButtonHelper
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.TextWatcherAdapter
import com.jalvifen.zenvafen3.utils.addTextWatcher
import com.jalvifen.zenvafen3.utils.asString
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.setHorizontalPadding
import com.jalvifen.zenvafen3.utils.setHtmlText
import com.jalvifen.zenvafen3.utils.setMaxLength
import com.jalvifen.zenvafen3.utils.setVerticalPadding
import com.jalvifen.zenvafen3.utils.startActivityWith
import com.jalvifen.zenvafen3.utils.toJsonTree
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.StatedButton

/**
 * Screen shown before a child account's information is collected. Every input comes from the
 * launching intent, and the "Email" and "Key_ParentChildInfo" extras must be present or the agree
 * flow throws.
 */
class CollectChildInfoRequireParentAgreeActivity : BaseActivity() {

    /**
     * Runs from loadViewAndDataAfterOnCreate after setContentView, so the toolbar views it looks
     * up already exist.
     */
    override fun setupToolbar() {
        initToolbarInternal(false)
        getTitleView()?.run {
            setText(R.string.text_zenvafenForKids)
        }
    }

    /**
     * Lets the toolbar title wrap onto a second line instead of being cut at one.
     */
    override fun setupTitleView(
        tbWidth: Int,
        tbHeight: Int,
        titleView: TextView,
        toolbar: Toolbar
    ) {
        titleView.maxLines = 2
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_collect_child_info_require_agree)
        // Debug trace of every launch extra, tagged with this activity's logTag.
        DebugLog.i("gyTest", "printIntent $logTag ${intent.extras?.let { it.asString() }}")
        setupToolbar()

        // Links in the tips text open the privacy policy at the clicked anchor
        val fontHandler = AFontHandler(this).attachTo(findViewById<TextView>(R.id.tv_tips))
        // The clicked anchor is passed as "Key_Anchor", so the policy screen opens at that section
        // in read-only mode.
        fontHandler.setLinkListener { _, url ->
            startActivityWith(PrivacyPolicyActivity::class.java) {
                this.putExtra("Key_Anchor", url)
                this.putExtra("Key_IsReadOnly", true)
            }
        }
        findViewById<TextView>(R.id.tv_tips)
            .setHtmlText(getString(R.string.text_child_under_13_tips), null, fontHandler)
        // A highlight colour of 0 stops the tapped link from being tinted while it is pressed.
        findViewById<TextView>(R.id.tv_tips).setHighlightColor(0)
        // Without LinkMovementMethod the spans in the tips text would not respond to clicks, and
        // the handler above would never run.
        findViewById<TextView>(R.id.tv_tips).setMovementMethod(LinkMovementMethod.getInstance())

        findViewById<StatedButton>(R.id.btn_agree)
            .setOnClickListener(fun(view: View) {
                // When tryLock returns true the click is ignored, which keeps quick repeated taps
                // from stacking several dialogs.
                if (view.tryLock()) return

                // Fills the dialog with the email already held in the intent and throws if that
                // extra is missing.
                val curEmail = intent.getStringExtra("Email")!!
                val dlg = showSimpleTwoButtonsDialogTips(

                    R.string.text_fill_your_email_tips,
                    confirmTextId = R.string.text_email_collect_info_dialog_msg,
                    rightTextId = R.string.Action_Next,
                    leftTextId = R.string.Action_Cancel,
                )
                // The dialog is built as a two-button tip, so its input field and message are
                // turned on here and the message is aligned to the start.
                dlg.showInput()
                dlg.getMessageView().isVisible = true
                dlg.setMessageGravityStart()

                dlg.getInputView().run {

                    // Addresses longer than 50 characters cannot be typed into the field.
                    setMaxLength(50)
                    gravity = Gravity.START or Gravity.CENTER_VERTICAL
                    setHorizontalPadding(
                        AppContextHolder.ToolbarDimens.textPadding,
                        AppContextHolder.ToolbarDimens.textPadding
                    )
                    ClearButtonHelper.attach(this)
                    maxLines = 1
                    inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                    setHint(R.string.text_enter_email)
                    // The prefill is set before the watcher is added, so it does not toggle the
                    // confirm button. Only later edits do.
                    setText(curEmail)
                    addTextWatcher(object : TextWatcherAdapter() {
                        override fun notifyAfterTextChanged(textView: TextView, s: Editable) {
                            // An input of only whitespace counts as empty and disables Next. For
                            // example, "  " trims to "" and stays disabled.
                            if (s.trim().isEmpty()) {
                                dlg.disableButton()
                            } else {
                                dlg.enableButton()
                            }
                        }
                    })
                }
                dlg.callback = object : ZenvafenStyleDialog.DialogCallback() {
                    override fun onImmersionBarCreated(mImmersionBar: ImmersionBar) {
                        mImmersionBar.keyboardEnable(true, WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
                        // Clears the root layout's bottom padding while keeping its top padding.
                        dlg.getRootView()?.let { it.setVerticalPadding(it.paddingTop, 0) }
                        val navBarHeight = ImmersionBar.getNavigationBarHeight(thisActivity)
                        // The lambda passes the keyboard's visibility and height, along with the
                        // navigation bar height taken earlier, to adjustForKeyboard.
                        mImmersionBar.setOnKeyboardListener { isPopup, keyboardHeight ->
                            dlg.adjustForKeyboard(navBarHeight, isPopup, keyboardHeight)
                        }
                    }

                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                        super.onRightClick(dialog)
                        val email = dialog?.getInputText()!!.trim().toString()
                        if (!Regex("^[a-zA-Z0-9]([a-zA-Z0-9\\._-]*[a-zA-Z0-9])?@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+$").matches(email)) {
                            showSimpleDialogTips(
                                -1,
                                R.string.error_invalid_email,
                                bottomTextId = R.string.Action_OK
                            )
                            return
                        }
                        // The comparison ignores case. A new address is written back into the
                        // intent, so the extras passed on after a successful send carry it.
                        if (!email.equals(curEmail, true)) {
                            intent.putExtra("Email", email)
                        }
                        sendEmailCode(email)
                    }
                }
            })

        // Both flags are read once here and captured by the disagree handler below.
        val hasLogin = intent.getBooleanExtra("HasLogin", false)
        val isPairFirstDev = intent.getBooleanExtra("IsPairFirstDev", false)
        findViewById<StatedButton>(R.id.btn_disagree)
            .setOnClickListener(fun(view: View) {
                if (view.tryLock()) return
                showSimpleDialogTips(
                    -1,
                    R.string.text_agree_disagree_tips,
                    callback = object : ZenvafenStyleDialog.DialogCallback() {
                        override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                            super.onCloseClick(dialog)

                            // A logged-in user who is not pairing a first device goes back to an
                            // existing MainActivity, and this screen is finished.
                            if (hasLogin && !isPairFirstDev) {
                                startActivityWith(MainActivity::class.java) {
                                    this.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                }
                                finish()
                            } else {
                                val curUser = AppConfig.getCurrentUser()
                                // This branch runs when hasLogin is false or the first device is
                                // being paired. Only a logged-in current user who also has
                                // hasLogin goes to MainActivity.
                                if (curUser?.isLogined == true && hasLogin) {
                                    startActivityWith(MainActivity::class.java) {
                                        this.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    }
                                } else {
                                    // Clears the local session without calling the server, then
                                    // opens login with this screen's extras so it can pick up
                                    // where it left off.
                                    AppConfig.logout(false)
                                    startActivityWith(LoginActivity::class.java) {
                                        this.putExtras(intent)
                                        this.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                                    }
                                }
                            }
                        }
                    }
                )
            })
    }

    private fun sendEmailCode(email: String) {
        // The TTID is the text before the first ":" in "Key_ParentChildInfo". A value with no ":"
        // is used whole.
        val parentChildInfo = intent.getStringExtra("Key_ParentChildInfo")!!.split(":")
        val ttid = parentChildInfo.first()

        val loginName = intent.getStringExtra("LoginName")
        // The nickname is chosen from these sources in order: the registration nickname, the
        // parcelled "CurUser", then the current user if its login name matches. If all are empty,
        // "Customer" is used.
        var username: String? = intent.getStringExtra("RegisterNickName")
        if (username.isNullOrEmpty()) {
            val curUser = intent.getParcelableExtra<ZenvafenUser>("CurUser")
            if (curUser != null) {
                username = curUser.Username
            }
        }
        if (username.isNullOrEmpty()) {
            val curUser = AppConfig.getCurrentUser()
            if (curUser != null && curUser.loginName == loginName) {
                username = curUser.Username
            }
        }
        if (username.isNullOrEmpty()) {
            username = "Customer"
        }

        val jsonObj: JsonElement = toJsonTree(
            "Email" to email,
            "LoginName" to loginName,
            "NickName" to username,
            "TTID" to ttid
        )
        // Hides the keyboard for whichever view has focus before the progress bar covers the
        // screen.
        currentFocus?.let { hideInputMethod(it) }
        showProgressBar()
        RequestSender.send(
            ZenvafenApi.getApiService().parentConsentCollectInfoEmail(jsonObj.toString()),
            createActivityProxy(this, object : ZenvafenApi.ResultCallback<String>() {

                // Every failure shows the same "parent account exist" tip. That includes transport
                // errors and, through the calls below, valid responses with an unknown state.
                override fun onError(call: ApiCall?, error: Throwable?) {
                    super.onError(call, error)

                    // Switches to the main thread before touching the UI, since the error callback
                    // may run elsewhere.
                    Schedulers.mainExecutor
                        .execute {
                            dismissLoading()
                            showSimpleDialogTips(-1, R.string.error_parent_account_exist)
                        }
                }

                override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>?): Boolean {
                    // A response counts as valid only if the base check passes and its code is
                    // exactly 200.
                    return super.isValidResponse(response) && (response?.code == 200)
                }

                override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<String>?) {
                    if (isValidResponse(response)) {
                        dismissLoading()

                        // State 0 opens the consent screen at once. State 23 first shows a tip
                        // that the info already exists, then opens the same screen when that tip
                        // is closed. Any other state is treated as an error.
                        when (response!!.state) {
                            0 -> {
                                ParentConsentActivity.setFromCollectInfo(true)
                                startActivityWith(ParentConsentActivity::class.java) {
                                    // The consent screen receives every extra of this intent,
                                    // including any email updated in the dialog.
                                    this.putExtras(intent.extras!!)
                                }
                            }

                            23 -> {
                                showSimpleDialogTips(
                                    -1,
                                    R.string.input_info_exist_for_parent_email,
                                    callback = object : ZenvafenStyleDialog.DialogCallback() {
                                        override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                            super.onCloseClick(dialog)

                                            ParentConsentActivity.setFromCollectInfo(true)
                                            startActivityWith(ParentConsentActivity::class.java) {
                                                this.putExtras(intent.extras!!)
                                            }
                                        }
                                    }
                                )
                            }

                            else -> {
                                onError(call, null)
                            }
                        }
                    } else {
                        // An invalid response reaches onError with a null error, so loading is
                        // dismissed there rather than here.
                        onError(call, null)
                    }
                }
            })
        )
    }

    // Moves the dialog up while the keyboard is shown, resets it when hidden
    private fun ZenvafenStyleDialog.adjustForKeyboard(navBarHeight: Int, isPopup: Boolean, kbHeight: Int) {
        if (isPopup) {
            getDialogLayout()?.let { layout ->
                layout.post {
                    layout.offsetAboveKeyboard(kbHeight, navBarHeight)
                }
            }
        } else {
            // Once the keyboard hides, any offset applied earlier is removed.
            getDialogLayout()?.translationY = 0f
        }
    }

    private fun ViewGroup.offsetAboveKeyboard(
        kbHeight: Int, navBarHeight: Int) {

        // The gap is the screen height minus the keyboard and the layout's bottom. From API 30 on,
        // the navigation bar height is also subtracted. With a 2400 screen, a 900 keyboard, an 80
        // navigation bar and a bottom of 1600, delta is -180.
        val delta = DisplayUtils.getScreenHeightMetrics(context, true) - kbHeight -
                (if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) 0 else navBarHeight) - bottom
        // Only a negative gap moves the layout, so the -180 above shifts it up by 180 px. A
        // positive gap leaves the translation unchanged.
        if (delta < 0) translationY = delta.toFloat()
    }
}
