/*
 * Lets the user pick one of two access levels for another account on a bound device, then sends
 * that choice to the server. The bind record arrives as a parcelable extra. Clicking a row
 * rewrites the record's serialized authorization JSON in memory. The done button sends that JSON
 * with the login name and serial number, after first marking the device as updated on
 * MqttPushHandler. The first character of the server's reply picks which dialog is shown, and
 * closing the dialog hands that character back to the caller. selectedPosition is shared by the
 * list adapter, the click handler and the done button state.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.os.Bundle
import android.text.SpannableString
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.google.gson.Gson
import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.entity.FriendGroup
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.DeviceBindUserAuthorizationSettings
import com.jalvifen.zenvafen3.config.MqttPushHandler
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.config.UiConfig
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.findView
import com.jalvifen.zenvafen3.utils.setForegroundColorSpan
import com.jalvifen.zenvafen3.utils.setVerticalPadding
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.setTextWithLinks
import com.jalvifen.zenvafen3.utils.toJsonString
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class UserPermissionsSettingsActivity : BaseActivity() {

    /**
     * Assigned at the start of loadViewAndDataAfterOnCreate. setupToolbar and the adapter both
     * read it, so neither may run before that assignment.
     */
    private lateinit var curDeviceBind: Device_Bind
    /**
     * Index of the chosen row: 0 for the first option, 1 for the second, -1 for none. It drives
     * row highlighting and whether done is enabled.
     */
    private var selectedPosition = -1
    /**
     * Only read in the '4' reply branch. False shows the bind-success dialog and fetches friend
     * groups; true shows the draft-updated message.
     */
    private var isModify = false

    /**
     * Only called from the row click handler, so before the first click the button keeps whatever
     * state the layout gives it.
     */
    private fun updateDoneButton() {
        if (selectedPosition == -1) {
            findViewById<Button>(R.id.btn_done).apply {
                isEnabled = false
                setBackgroundResource(R.drawable.bg_corner_button_disabled)
            }
        } else {
            findViewById<Button>(R.id.btn_done).apply {
                isEnabled = true
                // Re-enables the button and restores the normal and pressed drawable pair in place
                // of the disabled background.
                this.createStateDrawableFromRes(R.drawable.bg_corner_button, R.drawable.bg_corner_button_pressed)
            }
        }
    }

    /**
     * The title falls back to LoginName when Userinfo or its username is null; the same fallback
     * is used in the rows and the '4' dialog.
     */
    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.text = getString(
            R.string.user_permissions_settings,
            curDeviceBind.Userinfo?.Username ?: curDeviceBind.LoginName
        )
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        // Without the extra, the activity finishes and returns before setContentView, so no views
        // or listeners are set up.
        curDeviceBind = intent.getParcelableExtra("CurDeviceBind") ?: let {
            finish()
            return
        }
        isModify = intent.getBooleanExtra("IsModify", false)
        // Preselects a row from the stored permissions: hasAll gives 0; otherwise hasBase or
        // hasGreetingCard gives 1; otherwise -1. For example, hasAll false and hasBase true gives
        // row 1. Null permissions also give -1.
        selectedPosition = curDeviceBind.permissions?.let { permissions ->
            if (permissions.hasAll) {
                0
            } else if (permissions.hasBase || permissions.hasGreetingCard) {
                1
            } else -1
        } ?: -1

        setContentView(R.layout.activity_user_permissions_settings)

        // Runs after curDeviceBind is assigned, because the title reads the user name from it.
        setupToolbar()

        // Each entry pairs a title string id with a description format id. The array index is the
        // same index used by selectedPosition and by the click handler's when.
        val permissionItems = arrayOf(
            intArrayOf(R.string.read_modify, R.string.read_modify_option_desc),
            intArrayOf(R.string.read_only, R.string.read_only_option_desc)
        )
        findViewById<ListView>(R.id.lv_menu_items).apply {
            adapter = object : BaseAdapter() {
                override fun getCount(): Int {
                    return permissionItems.size
                }

                override fun getItem(position: Int): Any {
                    return permissionItems[position]
                }

                override fun getItemId(position: Int): Long {
                    return position.toLong()
                }

                override fun getView(
                    position: Int,
                    convertView: View?,
                    parent: ViewGroup?
                ): View {
                    // Reuses convertView when it is given. The first row is padded with
                    // itemSpacing and the others with itemHeight.
                    val itemView = convertView ?: View.inflate(thisActivity, R.layout.list_item_read_rights_user, null)
                    itemView.setVerticalPadding(if (position == 0) UiConfig.ToolbarDimens.itemSpacing else UiConfig.ToolbarDimens.itemHeight, 0)
                    val tv_name = itemView.findView<TextView>(R.id.tv_name)
                    val tv_desc = itemView.findView<TextView>(R.id.tv_desc)
                    val view_bottom_line = itemView.findView<View>(R.id.view_bottom_line)
                    tv_name.setText(permissionItems[position][0])
                    // Formats the description with a literal "%" as its argument so the
                    // placeholder's index can be found. The "%" is then replaced by the device
                    // name and the span is laid over the name. Example: "Allow % to read" with
                    // name "Tom" gives idx 6 and span arguments 6 and 8.
                    val desc = getString(permissionItems[position][1], "%")
                    val idx = desc.indexOf('%')
                    val devName = curDeviceBind.Userinfo?.Username ?: curDeviceBind.LoginName
                    tv_desc.text = SpannableString(desc.replace("%", devName)).setForegroundColorSpan(
                        idx,
                        idx + devName.length - 1,
                        UiConfig.ColorValues.highlight.takeIf { selectedPosition == position } ?: UiConfig.ColorValues.translucentWhite
                    )
                    // The selected row is white and the others are translucent white. The same
                    // color is used for the bottom divider.
                    val textColor = UiConfig.ColorValues.white.takeIf { selectedPosition == position } ?: UiConfig.ColorValues.translucentWhite
                    tv_name.setTextColor(textColor)
                    tv_desc.setTextColor(textColor)
                    view_bottom_line.setBackgroundColor(textColor)
                    return itemView
                }
            }

            // Parses the stored authorization JSON. If parsing yields null, a new list is created
            // with the "com_jalvifen_zenvafen3" entry and 9. If the list lacks that entry, the
            // entry is added. Either way, findAuthorization then finds it.
            setOnItemClickListener { parent, view, position, id ->
                var userAuthorizations = DeviceBindUserAuthorizationSettings.parseAuthorizations(curDeviceBind.userAuthorizationP)
                if (userAuthorizations == null) userAuthorizations = DeviceBindUserAuthorizationSettings.addAuthorization("com_jalvifen_zenvafen3", 9, null)
                if (DeviceBindUserAuthorizationSettings.findAuthorization("com_jalvifen_zenvafen3", userAuthorizations) == null) userAuthorizations = DeviceBindUserAuthorizationSettings.addAuthorization("com_jalvifen_zenvafen3", 9, userAuthorizations)
                DeviceBindUserAuthorizationSettings.findAuthorization("com_jalvifen_zenvafen3", userAuthorizations).apply {
                    // Replaces the entry's permissions with a fresh object, so flags from an
                    // earlier choice never carry over. Row 0 sets all three flags; row 1 sets
                    // hasBase and hasGreetingCard but does not set hasAll.
                    permissions = DeviceBindUserAuthorizationSettings.UserAuthorization.Permissions().apply {
                        when (position) {
                            0 -> {
                                // 读写
                                hasBase = true
                                hasAll = true
                                hasGreetingCard = true
                            }
                            1 -> {
                                // 只读
                                hasBase = true
                                hasGreetingCard = true
                            }
                        }
                    }
                }
                selectedPosition = position
                // The rewritten JSON is only kept on curDeviceBind until done is pressed. Nothing
                // is sent from here.
                curDeviceBind.userAuthorizationP = Gson().toJson(userAuthorizations)
                // Enables done and re-renders the rows, so the highlight and description span move
                // to the new selection.
                updateDoneButton()
                (adapter as BaseAdapter).notifyDataSetChanged()
            }
        }

        findViewById<Button>(R.id.btn_done).setOnClickListener {
            // When tryLock returns true, the handler stops and no request is sent.
            if (it.tryLock()) return@setOnClickListener

            showProgressBar()

            // UserAuthorizationP is the JSON built by the row clicks. If no row was clicked, it is
            // whatever came in with the extra.
            val params = toJsonString(
                "LoginName" to curDeviceBind.LoginName,
                "IsEnable" to true,
                "Serialnumber" to curDeviceBind.Serialnumber,
                "UserAuthorizationP" to curDeviceBind.userAuthorizationP,
            )

            // Every outcome except the '4' branch calls consumePendingOption with "update" for
            // this serial number; the '4' branch leaves it in place.
            MqttPushHandler.markDeviceUpdated(curDeviceBind.Serialnumber)

            RequestSender.send(
                ZenvafenApi.getApiService().unbindDevice(params),
                createActivityProxy(this@UserPermissionsSettingsActivity, object : ZenvafenApi.ResultCallback<String>() {
                    // Here, dismissing the loading view and showing the dialog are posted through
                    // ThreadPools inside the activity proxy, unlike onResponse, which does them
                    // inline.
                    override fun handleFailure(call: ApiCall?, t: Throwable?) {
                        super.handleFailure(call, t)
                        MqttPushHandler.consumePendingOption(curDeviceBind.Serialnumber, "update")
                        ThreadPools.execute(createActivityProxy(this@UserPermissionsSettingsActivity, Runnable {
                            dismissLoading()
                            showSimpleDialog(R.string.bind_update, R.string.bind_fail, R.string.confirm)
                        }))
                    }

                    override fun onSuccess(
                        call: ApiCall?,
                        response: ZenvafenApi.ApiResponse<String>?
                    ) {
                        dismissLoading()
                        // Only the first character of data decides the outcome. A response that
                        // fails isValidResponse takes the else branch at the end.
                        if (isValidResponse(response)) {
                            when (response!!.data[0]) {
                                '0' -> {
                                    MqttPushHandler.consumePendingOption(curDeviceBind.Serialnumber, "update")
                                    // Closing the dialog routes through onRightClick, so both
                                    // close and confirm return '0' and finish.
                                    showSimpleDialog(R.string.bind_update, R.string.bind_permission_updated, callback = object : ZenvafenStyleDialog.DialogCallback() {
                                        override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                            onRightClick(dialog)
                                        }
                                        override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                            super.onRightClick(dialog)
                                            setResultAndFinish('0')
                                        }
                                    })
                                }
                                '1', '2', '3' -> {
                                    MqttPushHandler.consumePendingOption(curDeviceBind.Serialnumber, "update")
                                    // For '1', '2' or '3', a failure dialog is shown and that same
                                    // character is returned on dismissal.
                                    showSimpleDialog(R.string.bind_update, R.string.bind_fail, R.string.confirm, object : ZenvafenStyleDialog.DialogCallback() {
                                        override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                            onRightClick(dialog)
                                        }
                                        override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                            super.onRightClick(dialog)
                                            setResultAndFinish(response!!.data[0])
                                        }
                                    })
                                }
                                '4' -> {
                                    // A '4' reply is the only branch that skips
                                    // consumePendingOption. The dialog chosen depends on isModify.
                                    if (!isModify) {
                                        // 拉取好友分组
                                        TimSdk.getFriendGroups(object : RequestCallback<List<FriendGroup>>() {})
                                        ZenvafenStyleDialog.createDialog(thisActivity, R.string.bind_success, -1).apply {
                                            setRightButtonText(R.string.got_it)
                                            setListener(object : ZenvafenStyleDialog.DialogCallback() {
                                                override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                                    onRightClick(dialog)
                                                }
                                                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                                    super.onRightClick(dialog)
                                                    setResultAndFinish('4')
                                                }
                                            })
                                            // The message is filled with the user name via
                                            // String.format, and setTextWithLinks sets it on the
                                            // dialog's messageView before the dialog is shown.
                                            setTextWithLinks(getMessageView(), String.format(this@UserPermissionsSettingsActivity.getString(R.string.tips_administrator_allow_other), curDeviceBind.Userinfo?.Username ?: curDeviceBind.LoginName))
                                            showWithTag()
                                        }
                                    } else {
                                        // A -1 title is passed, so this dialog only shows the
                                        // draft-updated message, the same as the -1 passed when
                                        // creating the success dialog above.
                                        showSimpleDialog(-1, R.string.manager_draft_updated, R.string.confirm, object : ZenvafenStyleDialog.DialogCallback() {
                                            override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                                onRightClick(dialog)
                                            }
                                            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                                super.onRightClick(dialog)
                                                setResultAndFinish('4')
                                            }
                                        })
                                    }
                                }
                                else -> {
                                    // Any other first character also gets the failure dialog and
                                    // returns that character.
                                    MqttPushHandler.consumePendingOption(curDeviceBind.Serialnumber, "update")
                                    showSimpleDialog(R.string.bind_update, R.string.bind_fail, R.string.confirm, object : ZenvafenStyleDialog.DialogCallback() {
                                        override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                            onRightClick(dialog)
                                        }
                                        override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                            super.onRightClick(dialog)
                                            setResultAndFinish(response!!.data[0])
                                        }
                                    })
                                }
                            }
                        } else {
                            MqttPushHandler.consumePendingOption(curDeviceBind.Serialnumber, "update")
                            // This dialog has no callback, so the activity stays open with no
                            // result set, and done can be pressed again.
                            showSimpleDialog(R.string.bind_update, R.string.bind_fail, R.string.confirm)
                        }
                    }
                })
            )
        }
    }

    /**
     * Always reports RESULT_OK; the code character carries the outcome. UserAuthorizationP is only
     * added for '4', so callers get the new authorization JSON only on that reply.
     */
    private fun setResultAndFinish(code: Char) {
        setResult(RESULT_OK, Intent().apply {
            putExtra("Code", code)
            putExtra("LoginName", curDeviceBind.LoginName)
            if (code == '4') putExtra("UserAuthorizationP", curDeviceBind.userAuthorizationP)
        })
        finish()
    }
}
