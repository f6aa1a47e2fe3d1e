/*
 * Dialog callback for the send-success tip: both the close button and the right button end the
 * greeting card screen after the base handling.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class FinishOnDismissListener(private val activity: EditGreetingCardActivity) : ZenvafenStyleDialog.DialogCallback() {

    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
        onRightClick(dialog)
    }

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)
        activity.finish()
    }
}
