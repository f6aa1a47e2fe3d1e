/*
 * Lets the user type a text reply and send it as a text message through TimSdk to the currently
 * bound device. Setup quits early when TimSdk has no user-refresh listeners or when no device is
 * bound. A text watcher keeps a length counter and the confirm button's enabled state in step with
 * the trimmed input. The confirm click is guarded by tryLock until the send callback clears it. On
 * success a dialog closes the screen with RESULT_OK; on failure a dialog is shown and the screen
 * stays open.
 */
package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.ResponseCode
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.entity.TMessageType
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.utils.clearRequestLock
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class AddCustomTextResponseActivity : BaseActivity() {

    /**
     * Built in setup from the bound device's serial number and used as the send target. For
     * example, a serial of A1 gives "D_A1".
     */
    private var deviceTag = ""

    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.setText(R.string.add_text_response)
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        // Without listeners or a device bind there is nothing to send to, so the screen finishes
        // before any layout is set.
        if (TimSdk.getImUserRefreshListeners().isNullOrEmpty()) {
            finish()
            return
        }

        val bind = AppConfig.getCurrentDeviceBind();
        if (bind == null) {
            finish()
            return;
        }

        deviceTag = "D_${bind.Serialnumber}"

        setContentView(R.layout.add_custom_text_response)
        setupToolbar()

        findViewById<EditText>(R.id.et_content).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(cs: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(cs: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Uses the trimmed length, so input of only spaces counts as 0, clears the counter
                // and disables the button.
                val len = s?.toString()?.trim()?.length ?: 0
                if (len == 0) {
                    findViewById<TextView>(R.id.tv_content_words).text = "";
                    // The button is only changed when its state actually flips, so the background
                    // is not reset on every keystroke.
                    if (findViewById<Button>(R.id.btn_confirm).isEnabled) {
                        findViewById<Button>(R.id.btn_confirm).isEnabled = false
                        findViewById<Button>(R.id.btn_confirm).setBackgroundResource(R.drawable.btn_disable)
                    }
                } else {
                    // For example, "hello " trims to 5 and shows "5/100".
                    findViewById<TextView>(R.id.tv_content_words).text =
                        len.toString() + "/100"
                    if (!findViewById<Button>(R.id.btn_confirm).isEnabled) {
                        findViewById<Button>(R.id.btn_confirm).isEnabled = true
                        findViewById<Button>(R.id.btn_confirm).createStateDrawableFromRes(
                            R.drawable.btn_focus,
                            R.drawable.btn_enable
                        )
                    }
                }
            }
        })

        val activity = this
        findViewById<Button>(R.id.btn_confirm).setOnClickListener { v ->
            if (v.tryLock()) {
                return@setOnClickListener
            }
            activity.showProgressBarDefaults()
            val et = findViewById<EditText>(R.id.et_content)
            // Sends the same trimmed text that the counter measured.
            val s = et.text.trim().toString()
            TimSdk.sendMessage(deviceTag, TMessageType.Text, s, this.createActivityProxy(

                object : RequestCallback<Any>() {
                    override fun onResultOnUiThread(code: Int, result: Any?) {
                        // The lock is cleared first so the user can retry after either result.
                        v.clearRequestLock()
                        activity.dismissLoading()
                        // Only code 10000 is treated as success; any other code takes the failure
                        // branch.
                        if (ResponseCode.Result_OK == code) {
                            activity.showSimpleDialogTipsDefaults(
                                R.string.tips,
                                R.string.txt_send_text_res_suc,
                                R.string.close,
                                object : ZenvafenStyleDialog.DialogCallback() {

                                    // The close button runs the same path as the right button, so
                                    // either one ends the screen.
                                    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                        onRightClick(dialog)
                                    }

                                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                        super.onRightClick(dialog)
                                        // Reports RESULT_OK to the calling screen before
                                        // finishing.
                                        setResult(Activity.RESULT_OK)
                                        finish()
                                    }
                                })
                        } else {
                            //发送失败
                            activity.showSimpleDialogTipsDefaults(
                                R.string.send_failed,
                                R.string.txt_send_text_res_fail,
                                R.string.close
                            )
                        }
                    }
                }
            )
            )
        }
    }
}
