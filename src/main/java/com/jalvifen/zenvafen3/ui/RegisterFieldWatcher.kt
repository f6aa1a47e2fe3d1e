/*
 * Keeps the registration draft and the two action buttons in step with what the user types. Each
 * watched field has its own watcher, which holds the field's view id and a bit position. After
 * every edit, the watcher copies the text into the shared RegisterData singleton and saves it. It
 * then sets or clears its bit in the activity's inputState mask. That mask, the birth date and the
 * countdown timer decide how the next and verification-code buttons look and whether they respond.
 */
package com.jalvifen.zenvafen3.ui

import android.text.Editable
import android.text.TextWatcher
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ExpandProtocol_582
import com.jalvifen.zenvafen3.entity.RegisterData
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.widgets.StatedButton

class RegisterFieldWatcher(
    private val viewId: Int,
    private val activity: RegisterActivity,
    private val bitPosition: Int
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

    override fun afterTextChanged(s: Editable?) {
        // Text that is blank or only whitespace counts as empty for the input bit. The stored
        // value keeps the raw text, with null turned into an empty string.
        val hasText = !s.isNullOrBlank()
        val textValue = s?.toString().orEmpty()
        var shouldSave = true
        when (viewId) {
            R.id.et_phone -> {
                RegisterData.getInstance().inputPhone = textValue
            }

            R.id.et_code -> {
                RegisterData.getInstance().Code = textValue
            }

            R.id.et_email -> {
                RegisterData.getInstance().tempEmail = textValue
            }

            R.id.et_name -> {
                RegisterData.getInstance().nickName = textValue
            }

            R.id.et_pwd -> {
                RegisterData.getInstance().password = textValue
            }

            else -> shouldSave = false
        }
        // A view id that matches no branch still updates its bit below but does not trigger a
        // save.
        if (shouldSave) {
            RegisterActivity.triggerSaveRegisterData(activity)
        }
        // The bit becomes 1 only for non-blank text. For example, with bitPosition 1 and some text
        // typed, the bit worth 2 is set.
        activity.inputState = ExpandProtocol_582.changeBitValue(activity.inputState, bitPosition, if (hasText) 1 else 0)
        val inputState = activity.inputState

        // Next needs all seven low bits (0x7F) and a chosen birth date, where -1 means none was
        // picked. In the first branch only the background changes, and the enabled flag is left as
        // it was.
        if ((inputState.toInt() and 0x7F) != 0x7F || activity.birthDate == -1L) {
            activity.findViewById<StatedButton>(R.id.btn_next).setBackgroundResource(R.drawable.bg_1874e8_alpha_2cm)
        } else {
            activity.findViewById<StatedButton>(R.id.btn_next).isEnabled = true
            val mBtnNext = activity.findViewById<StatedButton>(R.id.btn_next)
            mBtnNext.createStateDrawableFromRes(R.drawable.button_primary_pressed, R.drawable.button_primary_normal)
        }
        // The code button needs only the six low bits, no running countdown and a picked birth
        // date.
        if ((inputState.toInt() and 0x3F) == 0x3F && activity.countDownTimer == null && activity.birthDate != -1L) {
            // 进入后所有都输入完毕激活按键功能,输入不完成改变或获取过验证码之前输入的是正确返回,验证码还在有效期内按键处于不可点击
            activity.findViewById<StatedButton>(R.id.btn_get_verification_code).isEnabled = true
            val button = activity.findViewById<StatedButton>(R.id.btn_get_verification_code)
            button.createStateDrawableFromRes(R.drawable.button_primary_pressed, R.drawable.button_primary_normal)
        } else {
            // Otherwise the button is enabled only when the bit worth 2 is set and no countdown
            // runs. It also must not be the case that the trimmed typed email equals the stored
            // email while firstEmailActiveTime is positive.
            activity.findViewById<StatedButton>(R.id.btn_get_verification_code).isEnabled =
                !((inputState.toInt() and 2) != 2 || (activity.countDownTimer != null || RegisterData.getInstance().email == RegisterData.getInstance()
                    .tempEmail.trim() && RegisterData.getInstance().firstEmailActiveTime > 0))
            activity.findViewById<StatedButton>(R.id.btn_get_verification_code)
                .setBackgroundResource(R.drawable.bg_1874e8_alpha_2cm)
        }
    }
}
