/*
 * Click listener for a message's status view. It ignores rapid repeat clicks, then opens a
 * two-button dialog built from fixed ids. The dialog's callback is a RetryDialogCallback for the
 * same message, adapter and holder.
 */
package com.jalvifen.zenvafen3.ui

import android.view.View
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenvafen.timsdk.entity.BaseTMessage
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.utils.releaseLock
import sj.keyboard.utils.EmoticonsKeyboardUtils

class MessageStatusClickListener(
    private val activity: IMChatActivity,
    private val message: BaseTMessage,
    private val adapter: IMChatMessageAdapter,
    private val holder: BaseViewHolder
) : View.OnClickListener {

    override fun onClick(v: View?) {
        // A null view skips the fast-click check and still opens the dialog.
        if (v != null && v.releaseLock()) {
            return
        }
        EmoticonsKeyboardUtils.closeSoftKeyboard(v)
        activity.showSimpleTwoButtonsDialog(
            R.string.dialog_title_error,
            R.string.message_resend_confirm,
            R.string.dialog_button_cancel,
            R.string.dialog_button_yes,
            RetryDialogCallback(message, adapter, holder)
        )
    }
}
