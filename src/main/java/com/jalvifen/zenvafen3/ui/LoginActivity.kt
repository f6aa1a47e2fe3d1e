/*
 * Login screen. Account and password go through requestPhoneStatePermission to verifyAndLogin,
 * which fetches the FCM token and runs GetFcmTokenTask (R_loginUser_V5). Its result reaches
 * LoginResultHandler, which starts the IM login and LoadDevicesTask; LoadDevicesCallback then calls
 * back completeLogin, callShowPrivacyConfirm or callCheckDevices. The nested node classes feed
 * ServerNodeAdapter in the server-switch dialog opened from btn_switch_server.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.entity.node.BaseExpandNode
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.google.firebase.messaging.FirebaseMessaging
import com.lorrerel.qutts.RequestSender
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.utils.Base64Cipher
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.RegisterData
import com.jalvifen.zenvafen3.entity.ServerArea
import com.jalvifen.zenvafen3.entity.ServerInfo
import com.jalvifen.zenvafen3.entity.ZenvafenUser
import com.jalvifen.zenvafen3.business.DeviceBindUsersScheduler
import com.jalvifen.zenvafen3.iot.MqttHelper
import com.jalvifen.zenvafen3.obb.AppResourceId
import com.jalvifen.zenvafen3.ui.fragments.BaseTipsFragment
import com.jalvifen.zenvafen3.ui.fragments.SwitchWatchTypeFragment
import com.jalvifen.zenvafen3.ui.fragments.TipsNetworkConnectFragment
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.withParams
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import java.lang.ref.WeakReference
import java.util.TimeZone
import kotlin.jvm.internal.Ref

class LoginActivity : BaseActivity() {

    companion object {
        /** Set by PrivacyPolicyDialogListener: the logout came from declining a policy. */
        @JvmField
        var showPrivacyDialogOnStart = false

        /** Set by AppConfig.logoutWithExtras when a logged-in user was sent back here. */
        @JvmField
        var needsRelogin = false

        @JvmStatic
        fun callCancelLogin(activity: LoginActivity) = activity.callCancelLogin()

        @JvmStatic
        fun resetSdkAndRun(activity: LoginActivity, task: () -> Unit) = activity.resetSdkAndRun(task)
    }

    /** FCM token of this install; read by GetFcmTokenTask and LoginResultHandler. */
    var pushToken: String? = null

    /** Last policy agreed from this screen (AppConfig lastAgreedPrivacyPolicyId). */
    var privacyPolicyId: String? = null

    /** Login name of the stored user, if any. */
    var savedLoginName: String? = null

    /** Privacy confirmation dialog shown by callShowPrivacyConfirm. */
    var privacyDialogRef: WeakReference<ZenvafenStyleDialog>? = null

    /** Distance from the login button to the bottom of the root layout, set by LoginButtonPreDrawListener. */
    var bottomGap: Float = 0f

    private var logoTopMargin = 0
    private var loginMaskOffset = 0
    private var isLoggingIn = false

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        disableAppLockCheck()
        setContentView(R.layout.activity_login)

        val savedUser = AppConfig.getCurrentUser()
        savedLoginName = savedUser?.loginName
        privacyPolicyId = AppConfig.get(AppConfig.ConfigKey.lastAgreedPrivacyPolicyId, String::class.java)
        intent.getIntExtra("Key_SuggestedWatchType", -1).takeIf { it >= 0 }?.let {
            AppConfig.put(AppConfig.ConfigKey.loginInitWatchType, it)
        }

        val accountView = findViewById<EditText>(R.id.et_user)
        val passwordView = findViewById<EditText>(R.id.et_password)
        if (savedUser != null) {
            accountView.setText(savedUser.loginName)
            // Logins stored by version <= 29 (or sent back by logout) must type the password again
            if (!needsRelogin && savedUser.password != null) {
                passwordView.setText(Base64Cipher.decrypt(savedUser.password, null))
            }
        }

        val logo = findViewById<ImageView>(R.id.iv_zenvafen3)
        logoTopMargin = (logo.layoutParams as ViewGroup.MarginLayoutParams).topMargin
        val logoRes = Ref.IntRef().apply { element = R.drawable.login_logo }
        logo.viewTreeObserver.addOnPreDrawListener(ImageViewPreDrawListener(logo, logoRes, this))
        val root = findViewById<View>(R.id.loginContainer)
        root.viewTreeObserver.addOnPreDrawListener(LoginButtonPreDrawListener(root, this))

        findViewById<View>(R.id.btn_login).setOnClickListener { v ->
            if (v.releaseLock()) return@setOnClickListener
            hideInputMethod(currentFocus)
            requestPhoneStatePermission(true)
        }
        findViewById<View>(R.id.btn_register).setOnClickListener { v ->
            if (v.releaseLock()) return@setOnClickListener
            onRegisterClick()
        }
        findViewById<View>(R.id.btn_forgot_password).setOnClickListener { v ->
            if (v.releaseLock()) return@setOnClickListener
            startActivity(Intent(thisActivity, ResetPasswordActivity::class.java)
                .putExtra("LoginName", accountView.text.toString().trim()))
        }
        findViewById<View>(R.id.btn_switch_server).setOnClickListener { v ->
            if (v.releaseLock()) return@setOnClickListener
            showSwitchServerDialog(v)
        }

        if (showPrivacyDialogOnStart) {
            showPrivacyDialogOnStart = false
            startActivity(Intent(thisActivity, PrivacyPolicyActivity::class.java))
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        onRequestPermissionsResult(requestCode, grantResults)
    }

    override fun onDestroy() {
        needsRelogin = false
        super.onDestroy()
    }

    // ---- login ----

    /** Checks the fields, then fetches the FCM token and sends the login through GetFcmTokenTask. */
    fun verifyAndLogin() {
        val account = findViewById<EditText>(R.id.et_user).text.toString().trim()
        val pwd = findViewById<EditText>(R.id.et_password).text.toString()
        if (account.isEmpty() || pwd.isEmpty()) {
            showSimpleDialog(-1, R.string.login_tips_input_account_password)
            return
        }
        if (isLoggingIn) return
        isLoggingIn = true
        findViewById<View>(R.id.btn_login).isEnabled = false

        val accountRef = Ref.ObjectRef<CharSequence>().apply { element = account }
        val userRef = Ref.ObjectRef<ZenvafenUser?>()
        val loadDevicesTask = LoadDevicesTask(accountRef, this, { callCancelLogin() }, userRef, pwd)
        val resultHandler = LoginResultHandler(accountRef, this, userRef, pwd, AppConfig.getImei(), loadDevicesTask)
        val onToken = {
            @Suppress("UNCHECKED_CAST")
            GetFcmTokenTask(this, accountRef as Ref.ObjectRef<CharSequence?>, pwd, pushToken ?: "",
                TimeZone.getDefault(), { showConnectFailTips() },
                { user, desc, state -> resultHandler(user, desc, state ?: -1) }).invoke()
        }
        FirebaseMessaging.getInstance().token.addOnCompleteListener(createActivityProxy { task ->
            pushToken = if (task.isSuccessful) task.result else null
            if (pushToken.isNullOrEmpty()) {
                pushToken = AppConfig.get(AppConfig.ConfigKey.fcmToken, String::class.java) ?: ""
            }
            onToken()
        })
    }

    /** Ends a login attempt: hides the loading view and enables the button again. */
    fun callCancelLogin() {
        isLoggingIn = false
        dismissLoading()
        findViewById<View>(R.id.btn_login)?.isEnabled = true
    }

    /** Clears the IM login of a failed attempt, disconnects MQTT, then runs task on the main thread. */
    fun resetSdkAndRun(task: () -> Unit) {
        TimSdk.clearLastLoginInfo()
        MqttHelper.disconnect()
        runOnUiThread { task() }
    }

    /** Stores the logged-in user with its current binding and leaves for MainActivity. */
    fun completeLogin(user: ZenvafenUser, bind: Device_Bind) {
        saveLoggedInUser(user)
        AppConfig.put(AppConfig.ConfigKey.currentDeviceBind, bind)
        isLoggingIn = false
        dismissLoading()
        // The dialog only carries the loading state; its dismissal opens MainActivity.
        val dialog = ZenvafenStyleDialog().setListener(LoginCompletedDialogListener(this))
        dialog.show(supportFragmentManager, "LoginCompleted")
        dialog.dismissAllowingStateLoss()
    }

    /**
     * Asks the user to agree to the pending policy. Agreeing posts Agree_PrivacyPolicy and continues
     * through BindDeviceCallback; declining cancels the login.
     */
    fun callShowPrivacyConfirm(policyId: String, user: ZenvafenUser, bind: Device_Bind?, onDone: (() -> Unit)? = null) {
        dismissLoading()
        val dialog = showSimpleTwoButtonsDialog(R.string.privacy_policy_title, R.string.tips_agree_privacy_policy,
            R.string.cancel, R.string.confirm, object : ZenvafenStyleDialog.DialogCallback() {
                override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                    super.onLeftClick(dialog)
                    resetSdkAndRun { callCancelLogin() }
                }

                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                    showLoading()
                    privacyPolicyId = policyId
                    AppConfig.put(AppConfig.ConfigKey.lastAgreedPrivacyPolicyId, policyId)
                    RequestSender.sendRequest(
                        ZenvafenApi.agreePrivacyPolicy.api.withParams(
                            "LoginName" to user.loginName, "PrivacyPolicyId" to policyId),
                        createActivityProxy(BindDeviceCallback(this@LoginActivity, bind, user, onDone, policyId)))
                }
            })
        privacyDialogRef = WeakReference(dialog)
    }

    /**
     * The user has no usable binding. Bindings still waiting for the administrator are remembered;
     * the user, now logged in, goes to pairing: watch type and network tips, then the QR scan.
     */
    fun callCheckDevices(invalidateDevList: ArrayList<Device_Bind?>, user: ZenvafenUser, pwd: String) {
        saveLoggedInUser(user)
        AppConfig.put(AppConfig.ConfigKey.noAllowedBoundDevices,
            invalidateDevList.mapNotNull { it?.Serialnumber }.toSet())
        isLoggingIn = false
        dismissLoading()
        val bundle = Bundle()
        bundle.putString("LoginName", user.loginName)
        bundle.putString("Email", user.email)
        bundle.putString("Password", pwd)
        bundle.putBoolean("HasLogin", true)
        TipsActivity.start(thisActivity, ScanningDevQRCodeActivity::class.java, bundle,
            SwitchWatchTypeFragment(),
            BaseTipsFragment.newInstance(R.string.tips_title_connect_network, R.string.tips_subtitle_connect_network, R.string.tips_connect_network, AppResourceId.Gif.gif_connect_network_tt3.toInt(), Gravity.START or Gravity.TOP, R.string.tips_button_next, TipsNetworkConnectFragment()),
            BaseTipsFragment.newInstance(R.string.tips_title_find_qr_code, 0, R.string.tips_find_qr_code, AppResourceId.Gif.gif_find_qr_code_tt3.toInt(), Gravity.TOP or Gravity.CENTER_HORIZONTAL, R.string.tips_button_next).setTipsFont(AppContextHolder.TextStyles.mediumFont, AppContextHolder.ToolbarDimens.cornerRadius))
        finish()
    }

    private fun saveLoggedInUser(user: ZenvafenUser) {
        user.setIsLogined(true)
        AppConfig.put(AppConfig.ConfigKey.appUser, user)
        AppConfig.lastLoginElapsedTime = SystemClock.elapsedRealtime()
        // the version that stored this login; the splash routes by it (WelcomeActivity)
        AppConfig.put(AppConfig.ConfigKey.lastAppVersion, 68)
        needsRelogin = false
        // The MQTT engine connects only for a logged-in user, so it is (re)started now.
        MqttHelper.setClientId(user.loginName)
        // who administers each bound watch, kept for the logged-in user as a return to the
        // foreground does (ZenvaFenApplication); screens ask it before an edit
        DeviceBindUsersScheduler.startRunning()
    }

    private fun showConnectFailTips() {
        callCancelLogin()
        val dialogRef = Ref.ObjectRef<ZenvafenStyleDialog?>()
        val dialog = showSimpleTwoButtonsDialog(R.string.dialog_title_net_error, R.string.dialog_tips_net_error,
            R.string.cancel, R.string.retry, ConnectFailDialogCallback(this))
        dialogRef.element = dialog
        dialog.showWhyButton()
        dialog.getWhyButton().setOnClickListener { ConnectFailLinkSpan(dialogRef, this).onClick(it) }
    }

    private fun onRegisterClick() {
        val action = RegisterTaskAction(Ref.ObjectRef<String>().apply { element = privacyPolicyId ?: "" }, this)
        // A sign-up left half-way can be resumed; otherwise it starts afresh.
        if (RegisterData.getInstance().isValidated()) {
            showSimpleTwoButtonsDialog(R.string.hint, R.string.tips_continue_register,
                R.string.register_restart, R.string.register_continue, RegisterDialogCallback(action, this))
        } else {
            action()
        }
    }

    // ---- logo and background (ImageViewPreDrawListener / BlurBackgroundTask / LogoSlideInTask) ----

    fun getLogoTopMargin(): Int = logoTopMargin

    fun setLoginMaskOffset(offset: Int) {
        loginMaskOffset = offset
    }

    /** Places the mask over the background video just below the logo. */
    fun refreshVideoMask() {
        val mask = findViewById<View>(R.id.video_login_mask) ?: return
        (mask.layoutParams as ViewGroup.MarginLayoutParams).topMargin = loginMaskOffset
        mask.requestLayout()
    }

    // ---- permission follow-ups (LoginPermissions) ----

    /** Phone state granted, or already held: log in. */
    fun setPhoneMode(rememberMe: Boolean) {
        verifyAndLogin()
    }

    /** Phone state refused but may be asked again: the login goes on without it. */
    fun onLoginPressed() = verifyAndLogin()

    /** Phone state refused for good: the login goes on without it. */
    fun requestPhoneStatePermission() = verifyAndLogin()

    fun onLoginAutoStart() = verifyAndLogin()

    fun loginNow() = verifyAndLogin()

    fun startLogin() = showPermissionDeniedTips()

    fun openPermissionSettings() = openSettingsPage()

    fun showPermissionRationale() = showPermissionDeniedTips()

    fun requestPermissionsAgain() = showPermissionDeniedTips()

    fun requestStoragePermissions() = showPermissionDeniedTips()

    fun disableLoginButton() {
        findViewById<View>(R.id.btn_login).isEnabled = false
    }

    /** Opens this app's page in the system settings, where permissions are granted. */
    fun openSettingsPage() {
        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null)))
    }

    private fun showPermissionDeniedTips() {
        showSimpleTwoButtonsDialog(R.string.hint, R.string.tips_permission_denied, R.string.cancel, R.string.settings,
            object : ZenvafenStyleDialog.DialogCallback() {
                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                    super.onRightClick(dialog)
                    openSettingsPage()
                }
            })
    }

    // ---- server switch ----

    private fun showSwitchServerDialog(anchor: View) {
        val areas = AppConfig.getList(AppConfig.ConfigKey.serverAreaList, ServerArea::class.java)
        if (areas.isNullOrEmpty()) {
            // the list is fetched while the user waits; the dialog opens once it is there
            if (ZenvafenApi.refreshServerList(true, null) != null) showSwitchServerDialog(anchor)
            return
        }
        val current = AppConfig.getList(AppConfig.ConfigKey.curServerIndex, Int::class.javaObjectType)
        val selected = Ref.ObjectRef<List<Int>>().apply {
            element = ArrayList(if (current.isNullOrEmpty()) listOf(0, 0) else current)
        }
        val oldAreaId = selected.element[0]
        val list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this)
        val adapter = ServerNodeAdapter(selected)
        list.adapter = adapter
        adapter.setList(areas.map { area -> ServerAreaNode(area, area.AreaId == oldAreaId) })
        val viewRef = Ref.ObjectRef<View>().apply { element = anchor }
        val dialog = ZenvafenStyleDialog.createDialogWithText(this, null, null).setContentView(list)
            .setButtonTexts(R.string.cancel, rightBtn = R.string.confirm)
            .setTitle(getString(R.string.switch_server))
        dialog.setListener(SwitchServerDialogCallback(selected.element, oldAreaId, viewRef))
        dialog.show(supportFragmentManager, "SwitchServer")
    }

    /** Area row: expands to its endpoints; the area holding the selection is checked. */
    class ServerListProvider(private val selected: List<Int>) : BaseNodeProvider() {
        override val itemViewType: Int = 0
        override val layoutId: Int = R.layout.item_server_area

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            val node = item as ServerAreaNode
            helper.setText(R.id.tv_name, node.area.Name)
            helper.getView<View>(R.id.iv_check).isSelected = node.area.AreaId == selected[0]
        }

        override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
            getAdapter()?.expandOrCollapse(position)
        }
    }

    /** Endpoint row: a click selects it (area id, endpoint id) in the shared list. */
    class ServerItemProvider(private val selected: List<Int>) : BaseNodeProvider() {
        override val itemViewType: Int = 1
        override val layoutId: Int = R.layout.item_server_endpoint

        override fun convert(helper: BaseViewHolder, item: BaseNode) {
            val node = item as ServerEndpointNode
            helper.setText(R.id.tv_name, node.server.Name)
            helper.getView<View>(R.id.iv_check).isSelected =
                node.areaId == selected[0] && node.server.Id == selected[1]
        }

        override fun onClick(helper: BaseViewHolder, view: View, data: BaseNode, position: Int) {
            val node = data as ServerEndpointNode
            (selected as? MutableList<Int>)?.let {
                it[0] = node.areaId
                it[1] = node.server.Id
            }
            getAdapter()?.notifyDataSetChanged()
        }
    }

    class ServerAreaNode(val area: ServerArea, expanded: Boolean) : BaseExpandNode() {
        override val childNode: MutableList<BaseNode> =
            area.EndPoints.map { ServerEndpointNode(area.AreaId, it) }.toMutableList()

        init {
            isExpanded = expanded
        }
    }

    class ServerEndpointNode(val areaId: Int, val server: ServerInfo) : BaseNode() {
        override val childNode: MutableList<BaseNode>? = null
    }
}
