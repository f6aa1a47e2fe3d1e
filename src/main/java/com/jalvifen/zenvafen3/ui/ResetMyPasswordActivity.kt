/*
 * Lets the signed-in user change their password. All three fields must hold non-blank text before
 * the submit button is enabled. A tap checks the old password against the stored one, confirms the
 * new one and checks its length, then posts the change. filledMask is the state shared between the
 * text watchers and the button's enabled look. A successful reply shows a dialog whose callback
 * clears the saved password and logs out, and the button's request lock is released on every path
 * that ends the attempt.
 */
package com.jalvifen.zenvafen3.ui

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.zenvafen.timsdk.utils.Base64Cipher
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.config.ExpandProtocol_582
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.applyIfLocaleMatches
import com.jalvifen.zenvafen3.utils.clearRequestLock
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.setFakeBold
import com.jalvifen.zenvafen3.utils.setRoundedCorners
import com.jalvifen.zenvafen3.widgets.StatedButton
import org.json.JSONObject

@Deprecated("不再使用")
class ResetMyPasswordActivity : BaseActivity() {
    // 三个输入框是否非空的位标记
    var filledMask: Byte = 0

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_reset_my_password)
        setupToolbar()

        // 设置 密码输入框 圆角效果
        val editTexts = arrayOf<TextView>(
            findViewById(R.id.et_old_password),
            findViewById(R.id.et_new_password),
            findViewById(R.id.et_new_password_again))
        // The fields are passed in that order, so their array positions become the bit indexes
        // used in filledMask.
        initTextWatchers(*editTexts)

        // 从当前用户获取密码
        val password = Base64Cipher.decrypt(AppConfig.getCurrentUser().password, null)

        // 设置 改密码 按钮 加粗中文
        findViewById<StatedButton>(R.id.btn_next)
            .applyIfLocaleMatches(Constant.Locale_SIMPLIFIED_CHINESE) {
                this.setFakeBold(true)
            }

        // 设置 改密码 按钮 点击事件
        val activity = this
        // The listener captures the decrypted password and passes it in on each click.
        findViewById<StatedButton>(R.id.btn_next).setOnClickListener { v ->
            submitPasswordChange(activity, password, v)
        }
    }

    override fun setupToolbar() {
        super.setupToolbar()
        getTitleView()?.setText(R.string.reset_password)
    }

    private fun submitPasswordChange(activity: ResetMyPasswordActivity, password: String?, sender: View) {
        // Returns at once if the button's request lock is already held, so a repeated tap while a
        // request runs does nothing.
        if (sender.tryLock()) return

        val oldPassword = findViewById<EditText>(R.id.et_old_password).text.toString().trim()
        val newPassword = findViewById<EditText>(R.id.et_new_password).text.trim().toString()
        // Only the typed side is trimmed, so ' abc ' matches a stored 'abc'; a null stored
        // password never matches.
        if (password != oldPassword) {
            activity.showSimpleDialogTipsDefaults(
                R.string.dialog_title_error,
                R.string.tips_old_password_not_match,
                R.string.dialog_btn_ok
            )
            // Each validation failure releases the lock before returning, because no network
            // callback will run to release it.
            sender.clearRequestLock()
            return
        }

        val newPasswordAgain =
            findViewById<EditText>(R.id.et_new_password_again).text.trim().toString()
        if (newPassword != newPasswordAgain) {
            activity.showSimpleDialogTipsDefaults(
                R.string.dialog_title_error,
                R.string.tips_password_not_same,
                R.string.dialog_btn_ok
            )
            sender.clearRequestLock()
            return
        }

        // Length is counted after trimming: 5 characters fail, 6 and 20 pass, and 21 fails.
        if (newPassword.length !in 6..20) {
            activity.showSimpleDialogTipsDefaults(
                R.string.dialog_title_error,
                R.string.tips_password_bit_hint,
                R.string.dialog_btn_ok
            )
            sender.clearRequestLock()
            return
        }

        activity.showProgressBarDefaults()

        // The body sends the login name along with the trimmed old and new passwords as JSON
        // fields.
        val json = JSONObject()
        json.put("LoginName", AppConfig.getCurrentUser().LoginName)
        json.put("old_pwd", oldPassword)
        json.put("new_pwd", newPassword)
        RequestSender.send(
            ZenvafenApi.updatePassword.api.request(json.toString()),
            createActivityProxy(activity, object : ZenvafenApi.ResultCallback<String>() {
                override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>?): Boolean {
                    // A reply counts as success only if the base check passes and its data equals
                    // the fixed success literal; any other text falls through to the network-error
                    // dialog in onResponse.
                    return super.isValidResponse(response) && response!!.data == "修改成功"
                }

                override fun onFailure(call: ApiCall?, exception: Throwable?) {
                    super.onFailure(call, exception)
                    // The lock is released right away, while the loading and dialog work is posted
                    // to Schedulers.mainExecutor.
                    sender.clearRequestLock()
                    Schedulers.mainExecutor.execute(createActivityProxy(activity, Runnable {
                        activity.dismissLoading()
                        activity.showSimpleDialogTipsDefaults(
                            R.string.dialog_title_net_error,
                            R.string.dialog_tips_net_error,
                            R.string.dialog_btn_ok
                        )
                    }))
                }

                override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<String>?) {
                    sender.clearRequestLock()
                    activity.dismissLoading()
                    // A valid reply shows a dialog with PasswordChangedDialogCallback, which
                    // clears the saved password and logs out when its right button is clicked.
                    if (isValidResponse(response)) {
                        activity.showSimpleDialogTipsDefaults(
                            R.string.dialog_title_error,
                            R.string.tips_reset_password_success,
                            R.string.dialog_btn_ok, PasswordChangedDialogCallback()
                        )
                    } else {
                        activity.showSimpleDialogTipsDefaults(
                            R.string.dialog_title_net_error,
                            R.string.dialog_tips_net_error,
                            R.string.dialog_btn_ok
                        )
                    }
                }
            })
        )
    }

    private fun initTextWatchers(vararg views: TextView) {
        // A single radius, 36 sp converted to pixels, is applied to every field.
        val radius = DisplayUtils.spToPx(getThisActivity(), 36f)
        for (i in views.indices) {
            views[i].setRoundedCorners(0, radius, radius)
            // Each watcher keeps its own field index, which selects the bit it updates in
            // filledMask.
            val index = i
            views[i].addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(
                    s: CharSequence?, start: Int, count: Int, after: Int
                ) {
                }

                override fun onTextChanged(
                    s: CharSequence?, start: Int, before: Int, count: Int
                ) {
                }

                override fun afterTextChanged(s: Editable?) {
                    val oldMask = filledMask
                    // Null or whitespace-only text gives 0, and any other text gives 1; the mask
                    // is then updated through changeBitValue at this field's index.
                    val b = if (s?.trim()?.isEmpty() != false) 0 else 1
                    filledMask = ExpandProtocol_582.changeBitValue(oldMask, index, b)
                    // The literal is converted to Byte so it can be compared with the Byte mask;
                    // the button is enabled only when all three bits are set.
                    if (filledMask == 0b111.toByte()) {
                        findViewById<StatedButton>(R.id.btn_next).isEnabled = true
                        findViewById<StatedButton>(R.id.btn_next)
                            .createStateDrawableFromRes(
                                R.drawable.shape_login_btn_normal_selected,
                                R.drawable.shape_login_btn_pressed
                            )
                    } else if (findViewById<StatedButton>(R.id.btn_next).isEnabled) {
                        findViewById<StatedButton>(R.id.btn_next).isEnabled = false
                        findViewById<StatedButton>(R.id.btn_next)
                            .setBackgroundResource(R.drawable.shape_login_btn_disabled)
                    }
                }
            })
        }
    }
}
