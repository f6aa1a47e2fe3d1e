/*
 * Dialog callback that, when the right-hand button is pressed, resets the message state to 0. It
 * then asks the adapter to rebind the row at the holder's current layout position, so the change
 * shows.
 */
package com.jalvifen.zenvafen3.ui

import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenvafen.timsdk.entity.BaseTMessage
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class RetryDialogCallback(
    private val message: BaseTMessage,
    private val adapter: IMChatMessageAdapter,
    private val holder: BaseViewHolder
) :
    ZenvafenStyleDialog.DialogCallback() {

    override fun onRightClick(zenvafenStyleDialog: ZenvafenStyleDialog?) {
        super.onRightClick(zenvafenStyleDialog)
        message.state = 0
        adapter.notifyItemChanged(holder.layoutPosition, null)
    }
}
