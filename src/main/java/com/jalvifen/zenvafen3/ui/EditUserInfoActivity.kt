/*
 * Edits the signed-in user's name and phone, opened from UserInfoActivity with request code 100.
 * Save sends UpdateUserInfo_V2; on success the stored user is updated in AppConfig and the screen
 * closes with RESULT_OK, so UserInfoActivity binds the stored user again.
 */
package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.withParams

/**
 * Loads the stored user into two text fields and, on save, sends the trimmed name and phone
 * together with the user's login name. The stored user object changes only after the reply passes
 * isValidResponse, so a rejected or failed request leaves AppConfig as it was. Both request
 * callbacks switch to the UI thread before they dismiss the progress view, show a dialog or finish
 * the screen.
 */
class EditUserInfoActivity : BaseActivity() {

    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.setText(R.string.edit_user_info_title)
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        // With no stored user there is nothing to edit, so the screen closes before any layout is
        // set.
        val user = AppConfig.getCurrentUser()
        if (user == null) {
            finish()
            return
        }
        setContentView(R.layout.activity_edit_user_info)
        setupToolbar()

        val nameView = findViewById<EditText>(R.id.et_user_name)
        val phoneView = findViewById<EditText>(R.id.et_user_phone)
        // A null name or phone is shown as empty text.
        nameView.setText(user.Username ?: "")
        phoneView.setText(user.Phone ?: "")

        findViewById<Button>(R.id.btn_user_save).setOnClickListener {
            // Both values are trimmed before they are checked. Only an empty name is refused; an
            // empty phone is sent as it is.
            val name = nameView.text.toString().trim()
            val phone = phoneView.text.toString().trim()
            if (name.isEmpty()) {
                showSimpleDialogTips(R.string.string_common_tips_title, R.string.edit_user_info_empty_name,
                    R.string.string_alert_dialog_got_it)
                return@setOnClickListener
            }
            // The progress view stays up until one of the two callbacks dismisses it.
            showProgressBarDefaults()
            RequestSender.enqueue(
                ZenvafenApi.updateUserInfoV2.api.withParams(
                    "LoginName" to user.LoginName, "Username" to name, "Phone" to phone),
                createActivityProxy(this, object : ZenvafenApi.ResultCallback<Any>() {
                    override fun onResult(call: ApiCall?, response: ZenvafenApi.ApiResponse<Any>?) {
                        runOnUiThread {
                            dismissLoading()
                            if (isValidResponse(response)) {
                                // The same user instance is changed and saved again under appUser,
                                // so it holds exactly the trimmed values that were sent.
                                user.Username = name
                                user.Phone = phone
                                AppConfig.put(AppConfig.ConfigKey.appUser, user)
                                setResult(Activity.RESULT_OK)
                                finish()
                            } else {
                                showSimpleDialog(R.string.dialog_title_tips, R.string.edit_user_info_failed)
                            }
                        }
                    }

                    override fun onError(call: ApiCall?, throwable: Throwable?) {
                        // The base onError runs first. The same failure dialog as for an invalid
                        // reply is then shown on the UI thread.
                        super.onError(call, throwable)
                        runOnUiThread {
                            dismissLoading()
                            showSimpleDialog(R.string.dialog_title_tips, R.string.edit_user_info_failed)
                        }
                    }
                }))
        }
    }
}
