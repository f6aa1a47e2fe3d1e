/*
 * Confirm button of the clear-history dialog. After the base handling it shows progress and asks
 * TimSdk to clear this chat, passing ClearSessionCallback to restore the UI afterwards.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.TimSdk
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class ClearSessionDialogCallback internal constructor(
    private val activity: IMChatActivity
) : ZenvafenStyleDialog.DialogCallback(){
    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)
        activity.showProgressBar()
        TimSdk.clearChatHistory(activity.chatId, IMChatActivity.isGroupChat(activity), false, true, true, ClearSessionCallback(activity))
    }
}
