/*
 * Reacts to the result of a verification-code request. An accountType of -1 means the code was
 * sent: send times are stamped into RegisterData, saved, and a 300-second countdown starts. Any
 * other value is stored as the account type. Unless preserveCounter is set, the countdown is then
 * torn down, the code button state recomputed and an email error dialog shown.
 */
package com.jalvifen.zenvafen3.ui

import android.os.SystemClock
import android.view.View
import android.widget.TextView
import com.zenvafen.timsdk.SystemTimeAdjuster
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.entity.RegisterData
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.widgets.StatedButton

class SendCodeResultCallback(
    private val activity: RegisterActivity,
    private val view: View
) : Function2<Int, Boolean, Unit> {
    override fun invoke(accountType: Int, preserveCounter: Boolean) {
        if (accountType == -1) {
            val data = RegisterData.getInstance()
            // The synchronized time stamps both the send time and the countdown record time, so
            // the two start equal.
            data.CodeSentTime = SystemTimeAdjuster.computeSynchronizedTime()
            data.sentCodeCountDownTimerRecordTime = data.CodeSentTime
            data.CodeSentLocalTime = System.currentTimeMillis()
            data.save()
            // 300000 ms is 300 seconds, matching the 300'' label shown when the counter resets.
            RegisterActivity.startCountDownFromOutside(
                activity, 300000L
            )
        } else {
            activity.accountType = accountType
            val data = RegisterData.getInstance()
            data.accountTyp = activity.accountType
            data.save()
            if (!preserveCounter) {
                val timer = activity.countDownTimer
                if (timer != null) {
                    timer.cancel()
                }
                // Nulling the timer and zeroing the send times lets RegisterFieldWatcher treat the
                // countdown as stopped.
                activity.countDownTimer = null
                data.CodeSentTime = 0L
                data.sentCodeCountDownTimerRecordTime = 0L
                data.save()
                activity.findViewById<TextView>(R.id.tv_remain_time).text = "300''"
                activity.findViewById<TextView>(R.id.tv_remain_time)
                    .setBackgroundResource(R.drawable.bg_textcolor_5b_2cm)
                // Applies the same rule as RegisterFieldWatcher. The six low bits plus a birth
                // date enable the passed view. Otherwise the code button follows the email-match
                // rule.
                if ((activity.inputState.toInt() and 0x3F) == 0x3F && activity.birthDate != -1L) {
                    view.isEnabled = true
                    view.createStateDrawableFromRes(R.drawable.button_primary_pressed, R.drawable.button_primary_normal)
                } else {
                    activity.findViewById<StatedButton>(R.id.btn_get_verification_code).isEnabled =
                        !((activity.inputState.toInt() and 2) != 2 || (RegisterData.getInstance().email == RegisterData.getInstance().tempEmail.trim() && RegisterData.getInstance().firstEmailActiveTime > 0))
                    view.setBackgroundResource(R.drawable.bg_1874e8_alpha_2cm)
                }
                activity.showSimpleDialogTipsDefaults(
                    R.string.dialogTitleEmailError,
                    R.string.defaultUnknownError,
                    R.string.dialogLabelEditEmail
                )
            }
        }
    }
}
