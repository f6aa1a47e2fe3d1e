/*
 * Shows who is bound to one device and lets users authorize or unbind bindings. The device's
 * serial number comes from the launching intent or from the current device binding. onRefresh
 * posts that serial number, puts the main bind in the header and lists the other binds in the
 * adapter, caches the login names in order and passes contact info to the IM layer. The shared
 * unbound flag is set by showRestartPrompt or by a '2' unbind response, and it stops later refresh
 * results from opening more dialogs. showUnbindDialog sends the unbind request, and its
 * one-character result code decides which local sessions are cleared and whether MainActivity is
 * restarted.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.os.Parcelable
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenvafen.timsdk.dao.DaoKeys
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.business.DeviceBindUsersScheduler
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.DeviceBindUserAuthorizationSettings
import com.jalvifen.zenvafen3.config.MqttPushHandler
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.DeviceBindUsers
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.utils.MyStateListDrawable
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.applyIfLocaleMatches
import com.jalvifen.zenvafen3.utils.attachParams
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.ifAllNotNull
import com.jalvifen.zenvafen3.utils.sendBroadcastSafely
import com.jalvifen.zenvafen3.utils.setHtmlText
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.StatedButton
import com.ralvarex.activitylauncher.ActivityLauncher
import kotlinx.android.synthetic.main.activity_dev_users.*

class DeviceUsersActivity : BaseActivity() {

    // Display names indexed by role. getRoleNameOf reads index roleId - 1 and falls back to index
    // 8, so the array needs at least nine entries. It is loaded before the first refresh renders
    // any row.
    private var relationNames: Array<String>? = null
    // Login name of the signed-in user, read once at setup. Every admin check compares it with
    // mainLoginName.
    private var currentLoginName: String? = null
    // Login name of the main bind from the last successful refresh. It is null until a response
    // contains a main bind, and onNewIntent resets it to an empty string. The header, the list
    // rows and the unbind dialog all compare it with currentLoginName to decide what the admin
    // sees.
    var mainLoginName: String? = null
    // Width of a status button measured while it shows the unbind text. 0 means it has not been
    // measured yet. It is shared by all rows, so once one row sets it, every later disabled row
    // reuses it.
    var minWidth = 0
    // Once true, refresh shows no spinner, showExitPrompt returns early and no further restart
    // prompt opens. It is set by showRestartPrompt and by a '2' unbind response, and cleared only
    // by onNewIntent.
    var unbound = false


    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.setText(R.string.devbindviewpage_title)
    }


    // The adapter must be attached and relationNames loaded before onRefresh runs, because the
    // success callback renders rows and the header through getRoleNameOf.
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_dev_users)
        setupToolbar()

        rv_dev_users.let {
            it.layoutManager = LinearLayoutManager(thisActivity)
            it.adapter = adapter
        }

        currentLoginName = AppConfig.getCurrentUser().LoginName
        relationNames = resources.getStringArray(R.array.device_relation)

        // The header unbind button stays disabled until a refresh finds a main bind, so it cannot
        // be clicked before it has a listener.
        with(btn_admin_unbound_self) {
            isEnabled = false

            // These ints are ARGB colors. borderColor is the unpressed text color and also the
            // fill of the pressed background. textColorPressed is the pressed text color.
            val borderColor = -586930
            val textColorPressed = -1182987
            // ColorStateList takes the first state set that matches. The pressed entry must come
            // before the empty set, because the empty set matches every state.
            setTextColor(ColorStateList(
                arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf()),
                intArrayOf(textColorPressed, borderColor)))

            // The cast assumes the layout gives this button a MyStateListDrawable background. The
            // loop repaints the GradientDrawable of the first state whose set starts with
            // state_pressed, then stops.
            val  btn_status_backgroundDrawable: MyStateListDrawable = background as MyStateListDrawable
            for (state in btn_status_backgroundDrawable.states) {
                if ((state.stateSet?.count() ?: 0) > 0 && state.stateSet!![0] == android.R.attr.state_pressed) {
                    val drawable = state.drawable
                    if (drawable is GradientDrawable) {
                        drawable.setColor(borderColor)
                    }
                    break
                }
            }
        }

        // Keeps the other-users label and its divider visible only while the list holds at least
        // one non-main bind. The insert and remove callbacks route to onChanged, so every size
        // change recomputes visibility.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                if (adapter.itemCount > 0) {
                    tv_other_users.visibility = View.VISIBLE
                    line_other_users.visibility = View.VISIBLE
                } else {
                    tv_other_users.visibility = View.GONE
                    line_other_users.visibility = View.GONE
                }
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                onChanged()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                onChanged()
            }
        })

        onRefresh()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
    }


    override fun onDestroy() {
        super.onDestroy()
    }


    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The intent is replaced first, so onRefresh and the stale-response checks in its
        // callbacks read the new device. The fields below are then cleared so the previous
        // device's header and rows don't stay on screen while the new request runs.
        setIntent(intent)

        tv_user_relationship.text = ""
        mainLoginName = ""
        unbound = false
        tv_admin_.text = ""
        btn_admin_unbound_self.isEnabled = false
        adapter.setList(null)

        onRefresh()
    }


    // The serial number comes from the Key_Selected_Device extra, or from the current device bind
    // when the extra is missing or empty. The body is built by hand as a one-field JSON object:
    // serial ABC becomes {"Serialnumber":"ABC"}.
    fun onRefresh() {
        val extras = intent.extras
        var extraSerialNumber: String? = null
        if (extras != null) {
            extraSerialNumber = extras.getString("Key_Selected_Device", null)
        }
        val selectedSerialNumber = if (extraSerialNumber.isNullOrEmpty()) {
            AppConfig.getCurrentDeviceBind().Serialnumber
        } else {
            extraSerialNumber!!
        }
        var params: String = "{\"Serialnumber\":\""
        params += selectedSerialNumber
        params += "\"}"

        val call = ZenvafenApi.getBindUsersBySerialNumber.api
                .request(params)

        RequestSender.send(call, createActivityProxy(this,
                object : ZenvafenApi.ResultCallback<List<Device_Bind>>() {
                    // No spinner once unbound is set, since a restart dialog is already on screen.
                    override fun onStart() {
                        if (!unbound) {
                            showProgressBarDefaults()
                        }
                    }

                    // Adds a check to the base validation: a response whose data is null counts as
                    // invalid and leads to the exit prompt. An empty list is still valid and takes
                    // the not-bound path.
                    override fun isValidResponse(response: ZenvafenApi.ApiResponse<List<Device_Bind>>?)
                            : Boolean {
                        return super.isValidResponse(response) && null != response!!.data
                    }

                    override fun onSuccess(
                            call: ApiCall?, response: ZenvafenApi.ApiResponse<List<Device_Bind>>?) {

                        dismissLoading()

                        if (isValidResponse(response)) {
                            val nonNullData: List<Device_Bind> = response!!.data
                            val empty = nonNullData.isEmpty()
                            if (!empty) {
                                val deviceBindUsers = DeviceBindUsers()
                                deviceBindUsers.devImei = selectedSerialNumber
                                val bindLoginNames = ArrayList<String?>()
                                var mainBind: Device_Bind? = null
                                var newMainLoginName: String? = this@DeviceUsersActivity.mainLoginName
                                val nonMainBinds = ArrayList<Device_Bind>()
                                var isBinded = false
                                // One pass builds everything. bindLoginNames collects login names of enabled
                                // non-main binds, nonMainBinds collects every non-main bind for the list,
                                // and mainBind keeps the IsMain entry. If several entries are
                                // flagged main, the last one wins.
                                for (b in nonNullData) {
                                    b.Dev?.refreshUpdateTime()

                                    if (b.IsEnable && !b.IsMain) {
                                        bindLoginNames.add(b.LoginName)
                                    }

                                    if (b.IsMain) {
                                        newMainLoginName = b.LoginName
                                        mainBind = b
                                    } else {
                                        nonMainBinds.add(b)
                                    }

                                    // isBinded latches true at the first main or enabled bind
                                    // whose login equals the current user. A disabled non-main
                                    // bind doesn't count. Example: the current user appears only
                                    // as a disabled bind, so isBinded stays false and the restart
                                    // prompt opens.
                                    if ((b.isMain || b.IsEnable) && !isBinded) {
                                        isBinded = currentLoginName == b.loginName
                                    }

                                    // Contact details are pushed only for binds whose user info
                                    // has a non-empty login name.
                                    b.Userinfo?.let {
                                        if (!it.LoginName.isNullOrEmpty()) {
                                            DeviceBindUsersScheduler.updateUserImContact(
                                                    it.LoginName, it.Username, it.User_img)
                                        }
                                    }
                                }

                                // Puts the admin slot at index 0: the main login name, or null
                                // when the response has no main bind. Example: main m with enabled
                                // x and y saves [m, x, y]; with no main it saves [null, x, y].
                                newMainLoginName?.let {
                                    if (bindLoginNames.count() > 0) {
                                        bindLoginNames.add(0, it)
                                    } else {
                                        bindLoginNames.add(it)
                                    }
                                } ?: run {
                                    if (bindLoginNames.count() > 0) {
                                        bindLoginNames.add(0, null)
                                    } else {
                                        bindLoginNames.add(null)
                                    }
                                }

                                deviceBindUsers.bindUsers = bindLoginNames.toTypedArray()
                                // The cache is saved before the stale check below, so a response
                                // for a device that is no longer selected is still stored under
                                // its own serial number.
                                DeviceBindUsers.saveBindUsers(deviceBindUsers)

                                // Stale guard. If onNewIntent switched to another device while
                                // this request was in flight, the UI is left alone so the newer
                                // refresh can fill it.
                                if (null != intent.extras) {
                                    val newIMEI = intent.extras!!.getString(
                                            "Key_Selected_Device", null)
                                    if (newIMEI != null && newIMEI != selectedSerialNumber) {
                                        return
                                    }
                                }


                                this@DeviceUsersActivity.mainLoginName = newMainLoginName

                                // The list holds only non-main binds. The main bind appears in the
                                // header instead.
                                adapter.setList(nonMainBinds)

                                if (null != mainBind) {
                                    container_admin.visibility = View.VISIBLE
                                    tv_user_relationship.text = getRoleNameOf(mainBind)
                                    // Shows the main bind's username, falling back to
                                    // mainLoginName when there is none.
                                    tv_admin_.text = mainBind.Userinfo?.Username?.let { it } ?: mainLoginName

                                    btn_admin_unbound_self.let {
                                        it.isEnabled = true
                                        // Only the admin sees the header unbind button. For the
                                        // admin unbinding themselves, showUnbindDialog uses the
                                        // invalid-admin message.
                                        it.visibility = if (currentLoginName != mainLoginName) {
                                            View.GONE
                                        } else {
                                            View.VISIBLE
                                        }

                                        it.setOnClickListener {
                                            showUnbindDialog(mainBind!!)
                                        }
                                    }
                                } else {
                                    container_admin.visibility = View.GONE
                                }

                                // The current user is neither the main bind nor an enabled bind,
                                // so the restart prompt opens, unless a restart is already under
                                // way.
                                if (!isBinded && !unbound) {
                                    showRestartPrompt()
                                }
                            } else if (!unbound) {
                                container_admin.visibility = View.GONE
                                adapter.setList(null)
                                showRestartPrompt()
                            }
                        } else {
                            showExitPrompt()
                        }
                    }

                    override fun handleFailure(call: ApiCall?, e: Throwable?) {
                        super.handleFailure(call, e)

                        // The failure callback posts its UI work to the main executor and repeats
                        // the stale-device guard. A message containing this specific server text
                        // leads to the restart prompt. Any other failure leads to the exit prompt.
                        Schedulers.mainExecutor.execute(createActivityProxy(this@DeviceUsersActivity, Runnable {
                            dismissLoading()

                            this@DeviceUsersActivity.intent.extras?.let {
                                val newIMEI = it.getString(
                                        "Key_Selected_Device", null)
                                if (newIMEI != null && newIMEI != selectedSerialNumber) {
                                    return@Runnable
                                }
                            }

                            e?.message?.let {
                                if (it.contains(
                                                "不允许获取和自己无关的设备的绑定关系")) {
                                    showRestartPrompt()
                                    return@Runnable
                                }
                            }

                            showExitPrompt()
                        }))
                    }
                }))
    }



    // Built at construction, so it is ready when the view setup attaches it. Each row is one
    // non-main bind. The admin sees authorize on enabled rows and permit-unbinding on disabled
    // rows. The status button shows for the admin on every row, and for other users only on their
    // own row.
    private val adapter: BaseQuickAdapter<Device_Bind, BaseViewHolder> =
            object : BaseQuickAdapter<Device_Bind, BaseViewHolder>(R.layout.item_dev_tbu) {

                override fun convert(helper: BaseViewHolder, item: Device_Bind) {
                    helper.getView<TextView>(R.id.tv_relationName).text = getRoleNameOf(item)
                    helper.getView<TextView>(R.id.tv_loginName).text =
                            item.Userinfo?.Username?.let { it } ?: item.LoginName

                    val btn_status = helper.getView<StatedButton>(R.id.btn_status)

                    val btn_unbinding: Button = helper.getView<StatedButton>(R.id.btn_permit_unbinding)
                    val btn_authorize: Button = helper.getView<StatedButton>(R.id.btn_1_permit_authorize)

                    // Views are recycled, so every visibility below is set on both branches.
                    // Otherwise a reused holder would keep the buttons of its previous bind.
                    btn_authorize.visibility = if (item.IsEnable && currentLoginName
                            == mainLoginName) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }

                    btn_authorize.setOnClickListener {
                        startPermissionSettings(item, true)
                    }

                    btn_unbinding.visibility = if (!item.IsEnable && currentLoginName
                            == mainLoginName) {
                        View.VISIBLE
                    } else {
                        View.GONE
                    }

                    btn_unbinding.setOnClickListener {
                        showUnbindDialog(item)
                    }

                    // A non-admin viewing someone else's row gets no status button, and the
                    // styling below is skipped.
                    if (currentLoginName != mainLoginName && item.LoginName != currentLoginName) {
                        btn_status.visibility = View.GONE
                        return
                    }

                    btn_status.visibility = View.VISIBLE

                    // ARGB text colors. colorUnbound is used while pressed. The unpressed color i
                    // is colorBined for enabled rows and the third value for disabled rows. i also
                    // fills the pressed background below.
                    val colorUnbound = -1182987
                    val colorBined = -586930
                    val i = if (item.IsEnable) colorBined else -11902353
                    btn_status.setTextColor(ColorStateList(
                            arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf()),
                            intArrayOf(colorUnbound, i)))

                    val btn_status_backgroundDrawable: MyStateListDrawable =
                            btn_status.background as MyStateListDrawable
                    for (state in btn_status_backgroundDrawable.states) {
                        if ((state.stateSet?.count() ?: 0) > 0
                                && state.stateSet!![0] == android.R.attr.state_pressed) {
                            val drawable = state.drawable
                            if (drawable is GradientDrawable) {
                                drawable.setColor(i)
                            }
                            break
                        }
                    }

                    // Enabled rows show the unbind label. Disabled rows show the resend label,
                    // widened to the unbind label's width so buttons line up across rows.
                    if (item.IsEnable) {
                        btn_status.setText(R.string.btn_unbinding)
                    } else {
                        // For the first disabled row ever bound, the button lays out with the
                        // unbind text. In pre-draw, the measured width is stored and pinned as
                        // minWidth, and the text is swapped. Returning false cancels that one
                        // frame, so the next frame draws the new text at the pinned width.
                        if (minWidth == 0) {
                            btn_status.setText(R.string.btn_unbinding)
                            (btn_status.getTag(R.id.mask) as? Int)?.toInt()
                            // Measure the button once with the unbind text and keep that width for the resend text.
                            btn_status.viewTreeObserver.addOnPreDrawListener(
                                    object : ViewTreeObserver.OnPreDrawListener {
                                        private var isFirstDraw = true

                                        override fun onPreDraw(): Boolean {
                                            if (btn_status.viewTreeObserver.isAlive && isFirstDraw) {
                                                isFirstDraw = false
                                                val button: Button = btn_status
                                                this@DeviceUsersActivity.minWidth = button.measuredWidth
                                                button.minWidth = this@DeviceUsersActivity.minWidth
                                                button.setText(R.string.resend_mail)
                                                btn_status.viewTreeObserver
                                                        .removeOnPreDrawListener(this)
                                                return false
                                            }

                                            return true
                                        }
                                    })
                        } else {
                            btn_status.minWidth = minWidth
                            btn_status.setText(R.string.resend_mail)
                        }
                    }

                    // Enabled bind: confirm unbinding. Disabled bind: open the permissions screen
                    // in non-modify mode.
                    btn_status.setOnClickListener {
                        if (item.IsEnable) {
                            showUnbindDialog(item)
                        } else {
                            startPermissionSettings(item, false)
                        }
                    }
                }
            }


    // Opens UserPermissionsSettingsActivity for one bind. The result carries LoginName and a Code
    // char. Code defaults to '.' when absent, so neither branch runs. '0' removes the first row
    // with that login. '4' stores the returned policy JSON on that row, enables it and rebinds it,
    // so it now shows authorize instead of permit-unbinding. No result data changes nothing.
    private fun startPermissionSettings(devBind: Device_Bind, IsModify: Boolean) {
        ActivityLauncher.init(this)
                .startActivityForResult(Intent(this, UserPermissionsSettingsActivity::class.java).also {
                    it.putExtra("CurDeviceBind", devBind as Parcelable)
                    it.putExtra("IsModify", IsModify)
                }, { resultCode, data ->
                    if (null != data) {
                        val curLoginName = data.getStringExtra("LoginName")
                        val code = data.getCharExtra("Code", '.')

                        if (code == '0') {
                            for ((i, b) in adapter.data.withIndex()) {
                                if (b.LoginName == curLoginName) {
                                    adapter.removeAt(i)
                                    break
                                }
                            }
                            return@startActivityForResult
                        }

                        if (code == '4') {
                            val policy_json = data.getStringExtra("UserAuthorizationP")
                            for ((i, b) in adapter.data.withIndex()) {
                                if (b.LoginName == curLoginName) {
                                    b.userAuthorizationP = policy_json
                                    b.setIsEnable(true)
                                    adapter.notifyItemChanged(i)
                                    break
                                }
                            }
                        }
                    }
                })
    }


    // Parses the bind's authorization JSON and looks up the entry for the app key. A roleId from 1
    // to 9 maps to relationNames[roleId - 1]; roleId 3 gives relationNames[2]. Any other roleId, a
    // missing policy or entry, or a parse exception returns relationNames[8]. The exception is
    // logged with the raw JSON.
    private fun getRoleNameOf(devBind: Device_Bind): String {
        var relationName = relationNames!![8]
        try {
            val authorizations = DeviceBindUserAuthorizationSettings.parseAuthorizations(
                    devBind.userAuthorizationP)
            if (null != authorizations) {
                val authorization = DeviceBindUserAuthorizationSettings
                        .findAuthorization("com_jalvifen_zenvafen3", authorizations)
                if (null != authorization) {
                    if (authorization.roleId in 1..9) {
                        relationName = relationNames!![authorization.roleId - 1]
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            mqttLogger.error(TAG, "device_Bind.UserAuthorizationP = "
                    + devBind.userAuthorizationP)
        }
        return relationName
    }


    // Uses the Key_Selected_Device extra, otherwise the current device bind's serial, otherwise an
    // empty string. Unlike onRefresh, an extra that is present but empty is returned as it is.
    val selectedSerialNumber: String
        get() = if (this.intent.extras != null) {
            this.intent.extras!!.getString(
                    "Key_Selected_Device",
                    null)
                    ?: (AppConfig.getCurrentDeviceBind()?.Serialnumber ?: "")
        } else {
            AppConfig.getCurrentDeviceBind()?.Serialnumber ?: ""
        }


    companion object

    private fun showUnbindDialog(devBind: Device_Bind) {
        ifAllNotNull(arrayOf(currentLoginName)) {
            var message = ""
            // The message depends on who unbinds whom. Admin unbinding themselves gets the
            // invalid-admin text. Admin unbinding another user gets a formatted text with that
            // user's name. Any user unbinding themselves gets the self text. Any other case leaves
            // the message empty, which shows a generic confirmation whose OK only closes the
            // dialog.
            if (currentLoginName == mainLoginName) {
                if (currentLoginName == devBind.LoginName) {
                    message = getString(R.string.unbinding_dialog_invalid_admin_message)
                } else {
                    message = String.format(getString(R.string.tips_administrator_unbound_other),
                            devBind.Userinfo?.Username?.ifEmpty { null } ?: devBind.LoginName)
                }
            } else if (currentLoginName == devBind.LoginName) {
                message = getString(R.string.tips_normal_user_unbound_self)
            }

            val dialog = ZenvafenStyleDialog.createDialog(thisActivity,
                    R.string.unbinding_dialog_title_gravity_center, -1)
            dialog.setButtons(R.string.txt_ok, negativeTextId = R.string.txt_cancel)

            // The cancel button (index 0, the left one) is relabelled with btn_cancel through
            // applyIfLocaleMatches with the simplified Chinese locale constant.
            dialog.getButtons()[0].applyIfLocaleMatches(Constant.Locale_SIMPLIFIED_CHINESE) {
                setText(R.string.btn_cancel)
            }

            dialog.getMessageView()?.let {
                // Only a message wrapped exactly in <p> and </p> is rendered as HTML. Any other
                // text is set as plain text.
                if (message.startsWith("<p>") && message.endsWith("</p>")) {
                    it.setHtmlText(message)
                } else {
                    if (message.isNotEmpty()) {
                        it.text = message
                    } else {
                        it.setText(R.string.tips_unbinding_confirm)
                    }
                }
            }

            dialog.setListener(object : ZenvafenStyleDialog.DialogCallback() {
                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                    dialog?.dismissAllowingStateLoss()

                    // With an empty message, OK sends no request.
                    if (message.isNotEmpty()) {
                        showProgressBarDefaults()

                        // The device is marked removed before the request. Every outcome except
                        // codes '1', '2' and '3' calls consumePendingOption with remove for the
                        // same serial, including request failure and an invalid response.
                        MqttPushHandler.markDeviceRemoved(devBind.Serialnumber)

                        val call = ZenvafenApi.unbindDevice.api
                                .attachParams(
                                        "LoginName" to devBind.LoginName,
                                        "Serialnumber" to devBind.Serialnumber)

                        RequestSender.send(call, createActivityProxy(this@DeviceUsersActivity,
                                object : ZenvafenApi.ResultCallback<String>() {
                                    override fun handleFailure(call: ApiCall?, e: Throwable?) {
                                        super.handleFailure(call, e)
                                        MqttPushHandler.consumePendingOption(
                                                devBind.Serialnumber, "remove")
                                        Schedulers.mainExecutor.execute(
                                                createActivityProxy(
                                                        this@DeviceUsersActivity, Runnable {
                                                    dismissLoading()
                                                    showSimpleDialogTipsDefaults(
                                                            R.string.request_failed_title,
                                                            R.string.unbinding_failed_message,
                                                            0, null, null)
                                                }))
                                    }

                                    override fun onSuccess(
                                            call: ApiCall?, response: ZenvafenApi.ApiResponse<String>?) {
                                        dismissLoading()

                                        if (isValidResponse(response)) {
                                            // Only the first character of the response data picks
                                            // the branch below.
                                            val code = response!!.data[0]

                                            when (code) {
                                                '1' -> {
                                                    // Clear the device group session, then the session of every listed user.
                                                    var sid: String = "D_" + devBind.Serialnumber

                                                    // Walks rows from index 0 until getItemOrNull
                                                    // returns null. With rows a and b, this clears
                                                    // D_serial, then U_a, then U_b. It must run before
                                                    // setList(null) below, because the loop reads the
                                                    // adapter.
                                                    var i = 0
                                                    while (sid.isNotEmpty()) {
                                                        IMDaoHelper.clearAllMessages(
                                                                sid, true)

                                                        TSessionManager.removeSession(sid)

                                                        IMDaoHelper.deleteAllMessageWithTable(
                                                                DaoKeys.toSessionId(sid), false, true)

                                                        val user =
                                                                adapter.getItemOrNull(i)
                                                        sid = if (user == null) {
                                                            ""
                                                        } else {
                                                            "U_" + user.LoginName
                                                        }
                                                        i += 1
                                                    }

                                                    // A full session sync follows the local deletions,
                                                    // then the list and admin name are cleared. The
                                                    // dialog's OK and Cancel both restart MainActivity.
                                                    TSessionManager.startFullSync(null)

                                                    adapter.setList(null)
                                                    tv_admin_.text = ""

                                                    showSimpleDialogTipsDefaults(
                                                            R.string.unbinding_dialog_title_gravity_center,
                                                            R.string.unbinding_success_restart_message, 0,
                                                            object : ZenvafenStyleDialog.DialogCallback() {
                                                                override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                                                                    onRightClick(dialog)
                                                                }

                                                                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                                                    dialog?.dismissAllowingStateLoss()

                                                                    restartMainActivity()
                                                                }
                                                            }, null)
                                                }

                                                '2', '3' -> {
                                                    // '2' clears the device session. '3' clears only the
                                                    // removed user's session. Either way, the row equal
                                                    // to devBind is dropped if it is still in the list.
                                                    val sid: String = if (code == '2') {
                                                        "D_" + devBind.Serialnumber
                                                    } else {
                                                        "U_" + devBind.LoginName
                                                    }

                                                    IMDaoHelper.clearAllMessages(
                                                            sid, true)

                                                    TSessionManager.removeSession(sid)

                                                    IMDaoHelper.deleteAllMessageWithTable(
                                                            DaoKeys.toSessionId(sid), false, true)

                                                    TSessionManager.startFullSync(null)

                                                    val list = adapter.data
                                                    if (!list.isNullOrEmpty()) {
                                                        val element = adapter.data.indexOf(devBind)
                                                        if (element != -1) {
                                                            adapter.removeAt(element)
                                                        }
                                                    }

                                                    // Only '2' sets unbound, so later refresh results
                                                    // stay quiet and only that case restarts
                                                    // MainActivity when the dialog closes.
                                                    this@DeviceUsersActivity.unbound = code == '2'

                                                    showSimpleDialogTipsDefaults(
                                                            R.string.unbinding_dialog_title_gravity_center,
                                                            if (code == '3' && !devBind.IsEnable) {
                                                                R.string.remove_cannot_by_unbounded
                                                            } else {
                                                                R.string.unbinding_success_restart_message
                                                            }
                                                            , R.string.okok, object
                                                        : ZenvafenStyleDialog.DialogCallback() {
                                                            override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                                                                onRightClick(dialog)
                                                            }

                                                            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                                                super.onRightClick(dialog)
                                                                if (code == '2') {
                                                                    restartMainActivity()
                                                                }
                                                            }
                                                        }, null)
                                                }

                                                '0', '4' -> {
                                                    MqttPushHandler.consumePendingOption(
                                                            devBind.Serialnumber, "remove")
                                                    // '0' triggers a re-login whose result callback
                                                    // ignores the result, then shows the failure dialog.
                                                    // '4' shows nothing after releasing the pending
                                                    // option.
                                                    if (code == '0') {
                                                        AppConfig.reLogin(true, false, null,
                                                                createActivityProxy(
                                                                        this@DeviceUsersActivity,
                                                                        object : (Boolean) -> Void? {
                                                                            override fun invoke(result: Boolean): Void? {
                                                                                return null
                                                                            }
                                                                        }))
                                                        showSimpleDialogTipsDefaults(
                                                                R.string.request_failed_title,
                                                                R.string.unbinding_failed_message, R.string.okok,
                                                                object : ZenvafenStyleDialog.DialogCallback() {
                                                                    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                                                                        onRightClick(dialog)
                                                                    }

                                                                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                                                        super.onRightClick(dialog)
                                                                    }
                                                                }, null)
                                                    }
                                                }
                                                else -> {
                                                    // Any unknown code is shown as a failed unbind.
                                                    MqttPushHandler.consumePendingOption(
                                                            devBind.Serialnumber, "remove")
                                                    showSimpleDialogTipsDefaults(
                                                            R.string.request_failed_title,
                                                            R.string.unbinding_failed_message,
                                                            0, null, null)
                                                }
                                            }
                                        } else {
                                            // An invalid response is also shown as a failed
                                            // unbind.
                                            MqttPushHandler.consumePendingOption(
                                                    devBind.Serialnumber, "remove")
                                            showSimpleDialogTipsDefaults(
                                                    R.string.request_failed_title,
                                                    R.string.unbinding_failed_message, 0,
                                                    null, null)
                                        }
                                    }
                                }))
                    }
                }
            })

            dialog.showWithTag()
        }
    }

    // Skipped once unbound is set. The callback checks the flag again because a restart prompt may
    // have set it while this dialog was open. Cancel is routed to OK, so either button finishes
    // the activity.
    private fun showExitPrompt() {
        if (unbound) {
            return
        }

        showSimpleDialogTipsDefaults(
                R.string.no_network_tip_title,
                R.string.service_is_temporary_no_available,
                0,
                object : ZenvafenStyleDialog.DialogCallback() {
                    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                        onRightClick(dialog)
                    }

                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                        dialog?.dismissAllowingStateLoss()

                        if (!unbound) {
                            finish()
                        }
                    }
                }, null)
    }


    private fun showRestartPrompt() {
        // The flag is set before the dialog opens, so refresh results arriving later add no second
        // restart prompt or exit prompt. Either button restarts.
        unbound = true

        showSimpleDialogTipsDefaults(
                R.string.no_network_tip_title,
                R.string.trying_restart_connection,
                0,
                object : ZenvafenStyleDialog.DialogCallback() {
                    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                        onRightClick(dialog)
                    }

                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                        dialog?.dismissAllowingStateLoss()

                        restartMainActivity()
                    }
                }, null)
    }


    // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front and closes the
    // activities above it instead of creating a new instance.
    private fun restartMainActivity() {
        val it = Intent(thisActivity, MainActivity::class.java)
        it.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        // Posted 500 ms ahead, so the broadcast asking the main screen to force-switch with an
        // empty device selection is sent after the restart below has started and this activity has
        // finished.
        Schedulers.mainExecutor.handler.postDelayed({
            val context = AppConfig.getAppContext()
            val intent = Intent(BaseActivity.callForMainNavigationSelectedDevice)
            intent.putExtra("willSelectedDevice", "")
            intent.putExtra("isForceSwitchDev", true)
            context.sendBroadcastSafely(intent)
        }, 500)
        startActivity(it)
        AppConfig.writeToPrefs(thisActivity, AppConfig.ConfigKey.currentDeviceBind.key, null, null)
        finish()
    }


}
