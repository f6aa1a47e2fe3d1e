/*
 * Invoked with a verification type. It resets the send count to 0 and stores the type in the
 * activity intent, then posts a one-button dialog to the UI thread, so callers on any thread can
 * use it.
 */
package com.jalvifen.zenvafen3.view.dialog

import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.ui.BaseActivity

internal class SwitchTipsAction(
    private val context: BaseActivity,
) : (Int) -> Unit {
    private fun showSwitchDialog(context: BaseActivity, type: Int) {
        val factory = ZenvafenStyleDialog.Helper
        val dialog = factory.createDialog(
            context,
            R.string.dialog_default_title,
            if (type == 0) R.string.auth_verify_sms_failed_try_email else R.string.auth_verify_email_failed_try_sms,
        )
        dialog.setRightButtonText(R.string.dialog_default_confirm)
        dialog.setListener(factory.defaultCallback)
        dialog.showWithTag()
    }

    override fun invoke(type: Int) {
        context.intent.putExtra("SendVerificationCodeCount", 0)
        context.intent.putExtra("SendVerificationCodeType", type)
        context.runOnUiThread { showSwitchDialog(context, type) }
    }
}
