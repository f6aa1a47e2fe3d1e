/*
 * Runs the parent-consent screen in two modes chosen by the "Key_IsForRegister" extra: consent
 * during registration, or consent to collect a child's info for an existing account. At load it
 * reads the intent extras, then shows either the step-1 fragment or the step-2 fragment in
 * cv_main, passing step 2 the parent email and a countdown budget. The fragments call back into
 * sendEmailCode and submitEmailCode, which build the JSON body, post it through RequestSender and
 * turn the server state into an ApiResponse<Boolean>. During registration the send count and
 * timestamps are kept in the RegisterData singleton, which both limits resends and lets a reopened
 * screen resume step 2 with the time that is left.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.zenvafen.timsdk.SystemTimeAdjuster
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.config.ZenvafenApi.ApiResponse
import com.jalvifen.zenvafen3.config.ZenvafenApi.ResultCallback
import com.jalvifen.zenvafen3.entity.RegisterData
import com.jalvifen.zenvafen3.entity.ZenvafenUser
import com.jalvifen.zenvafen3.ui.fragments.ParentConsentForChildStep1Fragment
import com.jalvifen.zenvafen3.ui.fragments.ParentConsentForChildStep2Fragment
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.asString
import com.jalvifen.zenvafen3.utils.commitSafely
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.toJsonTree
import com.jalvifen.zenvafen3.utils.setVerticalPadding
import com.jalvifen.zenvafen3.utils.startActivityWith
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

/**
 * Every request and dialog below branches on isForRegister, which is set once from the intent
 * during loading and is false until then.
 */
class ParentConsentActivity : BaseActivity() {
    private var loginName: String = ""

    private var ttid: String = ""//点击收集信息需要携带此参数
    var isForRegister: Boolean = false

    /**
     * Countdown budget in milliseconds: 3,600,000 (60 minutes) when registering, 300,000 (5
     * minutes) otherwise.
     */
    val remainTimeLimit: Long
        get() = if (isForRegister) 60 * 60 * 1000L else 5 * 60 * 1000L

    /**
     * Getters expose the private state that is filled in during loading.
     */
    fun getLoginName() = loginName

    fun getIsForRegister() = isForRegister

    override fun setupToolbar() {
        initToolbarInternal(false)
        getTitleView()?.setText(if (isForRegister) R.string.teenager else R.string.app_name)
        getImmersionBar()?.keyboardEnable(true, 48)
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        // Logs every intent extra before any of them is parsed.
        DebugLog.i("gyTest", "printIntent $TAG ${intent.extras?.asString()}")

        val intent = intent
        isForRegister = intent.getBooleanExtra("Key_IsForRegister", false)
        loginName = intent.getStringExtra("LoginName") ?: ""
        // The parent-child info is split on ':' and only its first part is kept, so "abc:def"
        // gives "abc"; a value without ':' is kept whole, and an empty value leaves ttid empty.
        intent.getStringExtra("Key_ParentChildInfo")?.let { parentChildInfo ->
            if (parentChildInfo.isNotEmpty()) ttid = parentChildInfo.split(":")[0]
        }

        // Outside registration, a missing LoginName extra falls back to the logged-in user's
        // LoginName and stays empty if nobody is logged in.
        if (!isForRegister && loginName.isEmpty()) {
            val curUser = AppConfig.getCurrentUser()
            if (curUser != null && curUser.isLogined) loginName = curUser.LoginName
        }

        disableAppLockCheck()

        setContentView(R.layout.bottom_finish_select_bot_activity_layout)
        setupToolbar()
        // The description image starts empty and is only set later through setDescImage.
        findViewById<ImageView>(R.id.iv_desc).setImageDrawable(null)
        val fragmentManager = supportFragmentManager
        fragmentManager?.let { manager ->

            if (isForRegister) {
                val regData = RegisterData.getInstance()
                // Step 2 is resumed only when an earlier send was recorded and the saved parent
                // email is non-empty and equal to the trimmed email currently typed; otherwise
                // registration restarts at step 1.
                if (regData.firstParentEmailActiveTime > 0 &&
                    regData.parentEmail == regData.tempParentEmail.trim() &&
                    regData.parentEmail.isNotEmpty()
                ) {
                    val step2Fragment = ParentConsentForChildStep2Fragment().apply {
                        arguments = Bundle().apply {
                            // Time already spent is the last countdown record minus the last send.
                            // With a record 20 minutes after the send, 3,600,000 - 1,200,000
                            // leaves 2,400,000 ms for "LastRemainTime".
                            val costTime =
                                regData.parentEmailSentCodeCountDownTimerRecordTime - regData.parentEmailActiveTime
                            putLong("LastRemainTime", remainTimeLimit - costTime)
                            putLong(
                                "LastRecordTime",
                                regData.parentEmailSentCodeCountDownTimerRecordTime
                            )
                            putString("ParentEmail", regData.parentEmail)
                        }
                    }
                    manager.beginTransaction().replace(R.id.cv_main, step2Fragment)
                        .commitSafely(manager)
                } else {
                    manager.beginTransaction().replace(R.id.cv_main, ParentConsentForChildStep1Fragment())
                        .commitSafely(manager)
                }
            } else {
                // Outside registration the "Email" extra is required, and the double-bang throws
                // if it is absent.
                val parentEmail = intent!!.getStringExtra("Email")!!
                val step2Fragment = ParentConsentForChildStep2Fragment().apply {
                    arguments = Bundle().apply {
                        putString("ParentEmail", parentEmail)
                        // A fresh full budget starts at the current synchronized time.
                        putLong("LastRemainTime", remainTimeLimit)
                        putLong("LastRecordTime", SystemTimeAdjuster.computeSynchronizedTime())
                    }
                }
                manager.beginTransaction()
                    .replace(R.id.cv_main, step2Fragment)
                    .commitSafely(manager)
            }
        }

        // The flag is cleared before the dialog is posted, so it shows at most once per
        // setShowRegisterLimitDialog(true). The 800 ms delay runs after the fragment commit.
        if (pendingDialogFlag) {
            pendingDialogFlag = false
            ThreadPools.getMainExecutor().handler.postDelayed({
                showSimpleDialog(-1, R.string.register_limit_dialog)
            }, 800)
        }
    }

    override fun onBackPressed() {
        // During registration back never pops fragments. It asks for confirmation, and only the
        // right button leaves.
        if (isForRegister) {
            showSimpleTwoButtonsDialog(
                R.string.need_to_cancel_register,
                R.string.cancel_register_message,
                R.string.keep_me_register,
                R.string.cancel_register,
                object : ZenvafenStyleDialog.DialogCallback() {
                    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                        super.onLeftClick(dialog)
                    }

                    // Leaving returns to an existing LoginActivity with CLEAR_TOP and SINGLE_TOP
                    // and then finishes this screen.
                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                        super.onRightClick(dialog)
                        this@ParentConsentActivity.startActivityWith(
                            LoginActivity::class.java
                        ) { this.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP }
                        finish()
                    }
                })
            return
        }

        val fragmentManager = supportFragmentManager
        // With one or no back-stack entries the activity finishes instead of popping back to an
        // empty container.
        if ((fragmentManager?.backStackEntryCount ?: 0) <= 1) {
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Only lets the title wrap to two lines. The title, description and toolbar arguments are not
     * used here.
     */
    override fun setupTitleView(
        titleResId: Int,
        desc: Int,
        titleView: TextView,
        toolbar: Toolbar
    ) {
        titleView.maxLines = 2
    }

    /**
     * The callback receives data=true only for server state 0. If the local resend limit hits, the
     * method returns early without a request and without calling the callback.
     */
    fun sendEmailCode(email: String, callback: ResultCallback<Boolean>) {
        val nickName = if (isForRegister) {
            val regData = RegisterData.getInstance()
            // The local limit blocks a fourth send within 24 hours (86,400,000 ms) of the first
            // send to the current email. After that window, sending is allowed again.
            if (regData.parentEmailSentCodeTimes >= 3) {
                val diff = SystemTimeAdjuster.computeSynchronizedTime() - regData.firstParentEmailActiveTime
                if (diff <= 1000 * 60 * 60 * 24L) {
                    showSendEmailCodeReachLimitDialog()
                    return
                }
            }

            // The registration nickname comes only from "RegisterNickName", with "Customer" as the
            // default.
            intent.getStringExtra("RegisterNickName")?.takeIf { s -> s.isNotEmpty() } ?: "Customer"
        } else {
            // Nickname fallback order: the "RegisterNickName" extra, then the "CurUser" parcel's
            // Username, then the logged-in user's Username, then "Customer". Empty strings are
            // skipped at each step.
            intent.getStringExtra("RegisterNickName")?.takeIf { s -> s.isNotEmpty() }
                ?: (intent.getParcelableExtra("CurUser") as ZenvafenUser?)?.Username?.takeIf {
                    it.isNotEmpty()
                } ?: AppConfig.getCurrentUser()?.takeIf { it.isLogined }?.Username?.takeIf { it.isNotEmpty() }
                        ?: "Customer"
        }

        // Closes the keyboard for the focused view before the progress bar covers the screen.
        currentFocus?.let { hideInputMethod(it) }
        showProgressBar()

        RequestSender.send(
            (if (isForRegister) ZenvafenApi.parentConsent13YearOldEmail else ZenvafenApi.parentConsentCollectInfoEmail).api
                .apply {
                    // Registration identifies the device by AppConfig.getImei(), while the collect-info
                    // mode sends loginName plus TTID.
                    val bodyObj = toJsonTree(
                        "Email" to email,
                        "LoginName" to (if (isForRegister) AppConfig.getImei() else loginName),
                        "NickName" to nickName
                    )
                    if (!isForRegister) bodyObj.addProperty("TTID", ttid)
                    body(bodyObj.toString())
                },
            createActivityProxy(this, object : ResultCallback<String>() {
                override fun onSuccess(call: ApiCall?, response: ApiResponse<String>?) {
                    // A response counts as valid only if the base check passes and its code is
                    // 200. Anything else is treated as a failure with no exception.
                    if (isValidResponse(response)) {
                        response!!
                        dismissLoading()
                        // State 23 shows the limit dialog and is reported to the callback as -1.
                        // Every other state is passed through unchanged.
                        val state = if (response.state == 23) {
                            showSendEmailCodeReachLimitDialog()
                            -1
                        } else if (response.state == 0){
                            if (isForRegister) {
                                val curTime = SystemTimeAdjuster.computeSynchronizedTime()
                                val localTime = System.currentTimeMillis()
                                val regData = RegisterData.getInstance()

                                // A different email resets the first-send times and the counter,
                                // so it starts again at 1 after the increment below. For the same
                                // email, three successes bring it to 3, which blocks further sends
                                // in sendEmailCode.
                                if (regData.parentEmail != email) {
                                    regData.parentEmail = email
                                    regData.firstParentEmailActiveTime = curTime
                                    regData.firstParentEmailLocalActiveTime = localTime
                                    regData.parentEmailSentCodeTimes = 0
                                }

                                regData.parentEmailActiveTime = curTime
                                regData.parentEmailLocalActiveTime = localTime

                                regData.parentEmailSentCodeTimes += 1

                                // Saving keeps the counter and times, so the resume check in
                                // loading and the send limit still apply if the screen is
                                // reopened.
                                RegisterData.getInstance().save()

                                showSimpleDialog(-1, R.string.register_parent_email_ok_tip)
                            }

                            response.state
                        } else{
                            response.state
                        }

                        // data is based on the raw server state, while state may be the -1 that
                        // marks a case already handled here.
                        callback.onResult(call, ApiResponse<Boolean>().apply {
                            data = response.state == 0
                            this.state = state
                        })

                    } else handleFailure(call, null)
                }

                // The dialog work is posted to the main executor, so the progress bar is dismissed
                // and the retry message shown there whatever thread reported the failure.
                override fun handleFailure(call: ApiCall?, e: Throwable?) {
                    super.handleFailure(call, e)
                    ThreadPools.getMainExecutor().execute {
                        dismissLoading()
                        showSimpleDialog(-1, R.string.require_failed_try_again)
                    }
                }

                override fun isValidResponse(response: ApiResponse<String>?): Boolean {
                    return (super.isValidResponse(response) && response?.code == 200)
                }
            })
        )
    }

    /**
     * The loginName parameter goes into the body and takes the place of the field. Only the
     * collect-info mode adds TTID, and each mode uses its own code key.
     */
    fun submitEmailCode(
        loginName: String,
        email: String,
        code: String,
        callback: ResultCallback<Boolean>
    ) {
        val nickName = if (isForRegister) {
            intent.getStringExtra("RegisterNickName")?.takeIf { s -> s.isNotEmpty() } ?: "Customer"
        } else {
            intent.getStringExtra("RegisterNickName")?.takeIf { s -> s.isNotEmpty() }
                ?: (intent.getParcelableExtra("CurUser") as ZenvafenUser?)?.Username?.takeIf {
                    it.isNotEmpty()
                } ?: AppConfig.getCurrentUser()?.takeIf { it.isLogined }?.Username?.takeIf { it.isNotEmpty() }
                        ?: "Customer"
        }
        showProgressBar()
        RequestSender.send(
            (if (isForRegister) ZenvafenApi.parentConsent13YearOldValid else ZenvafenApi.parentConsentCollectInfoValid).api
                .apply {
                    val bodyObj = toJsonTree(
                        "Email" to email,
                        "LoginName" to loginName,
                        "NickName" to nickName
                    )
                    if (isForRegister) {
                        bodyObj.addProperty("EmailCode_13YearOld", code)
                    } else {
                        bodyObj.addProperty("TTID", ttid)
                        bodyObj.addProperty("EmailCode_CollectInfo", code)
                    }
                    body(bodyObj.toString())
                },
            createActivityProxy(this, object : ResultCallback<String>() {
                override fun onSuccess(call: ApiCall?, response: ApiResponse<String>?) {
                    if (isValidResponse(response)) {
                        response!!
                        dismissLoading()

                        // States 8 and 9 each show their own dialog and are reported as -1. State
                        // 0 and any other state are returned unchanged.
                        val state = when (response.state) {
                            0 -> {
                                response.state
                            }

                            8 -> {
                                showSimpleDialog(-1, R.string.check_email_wrong_tip)
                                -1
                            }

                            9 -> {
                                showSimpleDialog(-1, R.string.check_verify_code_reach_limit)
                                -1
                            }

                            else -> {
                                response.state
                            }
                        }

                        callback.onResult(call, ApiResponse<Boolean>().apply {
                            data = response.state == 0
                            this.state = state
                        })

                    } else handleFailure(call, null)
                }

                override fun handleFailure(call: ApiCall?, e: Throwable?) {
                    super.handleFailure(call, e)
                    ThreadPools.getMainExecutor().execute {
                        dismissLoading()
                        showSimpleDialog(-1, R.string.require_failed_try_again)
                    }
                }

                override fun isValidResponse(response: ApiResponse<String>?): Boolean {
                    return (super.isValidResponse(response) && response?.code == 200)
                }
            })
        )
    }

    /**
     * Closing the dialog ends the flow. If registering or logged out, the session is cleared and
     * LoginActivity is opened with this intent's extras. Otherwise MainActivity is brought to the
     * top.
     */
    private fun showSendEmailCodeReachLimitDialog() {
        showSimpleDialogTipsDefaults(
            -1,
            R.string.register_send_email_code_limit_tip,
            0,
            object : ZenvafenStyleDialog.DialogCallback() {
                override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                    super.onCloseClick(dialog)
                    if (isForRegister || AppConfig.getCurrentUser()?.isLogined != true) {

                        AppConfig.logout(false)

                        this@ParentConsentActivity.startActivityWith(
                            LoginActivity::class.java
                        ) {
                            this.putExtras(intent)
                            this.flags =
                                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        }
                    } else this@ParentConsentActivity.startActivityWith(
                        MainActivity::class.java
                    ) {
                        this.flags =
                            Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                    }

                }
            }, null
        )
    }

    /**
     * Shows the toolbar's navButton when it exists.
     */
    fun showDescView() {
        navButton?.visibility = View.VISIBLE
    }

    /**
     * Sets the description image that was cleared at load, along with its vertical padding.
     */
    fun setDescImage(drawable: Drawable, descImgPaddingTop: Int) {
        findViewById<ImageView>(R.id.iv_desc).setImageDrawable(drawable)
        findViewById<ImageView>(R.id.iv_desc).setVerticalPadding(descImgPaddingTop, 0)
    }

    /**
     * The toolbar's left button follows the same path as the system back key, including the
     * registration confirmation.
     */
    override fun onToolbarLeftButtonClick(view: View) {
        onBackPressed()
    }

    companion object {
        // When set, the register limit dialog is shown once on the next load
        private var pendingDialogFlag = false

        /**
         * Stored in the companion, so it is read by the next instance that loads, not only by the
         * current one.
         */
        fun setShowRegisterLimitDialog(show: Boolean) {
            pendingDialogFlag = show
        }

        /** Set by CollectChildInfoRequireParentAgreeActivity before it opens this screen. */
        private var fromCollectInfo = false

        fun setFromCollectInfo(fromCollectInfo: Boolean) {
            this.fromCollectInfo = fromCollectInfo
        }
    }
}
