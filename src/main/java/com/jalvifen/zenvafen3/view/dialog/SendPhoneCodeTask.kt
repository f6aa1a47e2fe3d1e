/*
 * A function object that starts the phone verification-code request. It shows progress and reports
 * a pending state as (-1, false). It then updates the send count and type stored in the activity
 * intent, and sends the request with a SendPhoneCodeCallback built over the same count reference.
 */
package com.jalvifen.zenvafen3.view.dialog

import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.ui.BaseActivity
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.withParams
import kotlin.jvm.internal.Ref

internal class SendPhoneCodeTask(
    private val context: BaseActivity,
    private val onResultTask: (Int, Boolean) -> Unit,
    private val lastVerificationCodeType: Int,
    private val lastSendVerificationCodeCount: Ref.IntRef,
    private val params: Array<String>,
    private val showSwitchTips: (Int) -> Unit,
) : () -> ApiCall {
    override fun invoke(): ApiCall {
        context.showProgressBar()
        onResultTask(-1, false)
        // A nonzero previous type restarts the count, so only consecutive sends of type 0 are
        // counted. For example, type 1 with count 2 becomes count 1 after this call.
        if (lastVerificationCodeType != 0) {
            lastSendVerificationCodeCount.element = 0
            context.intent.putExtra("SendVerificationCodeType", 0)
        }
        lastSendVerificationCodeCount.element++
        context.intent.putExtra("SendVerificationCodeCount", lastSendVerificationCodeCount.element)
        // params needs at least three entries: index 2 is the number and index 1 the country code,
        // and toInt throws on a non-numeric code.
        return RequestSender.send(
            ZenvafenApi.verifyTel.api.withParams(
                "Tel" to params[2],
                "CountryCode" to params[1].toInt(),
                "appid" to "",
                "ext" to "",
            ),
            context.createActivityProxy(
                SendPhoneCodeCallback(context, lastSendVerificationCodeCount, showSwitchTips, onResultTask),
            ),
        )
    }
}
