/*
 * Dialog callback that clears and hides the FrameAnimView when the close button is pressed. Once
 * the dialog is dismissed, it removes pending messages with what 2 from the fragment's handler.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.view.View
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.FrameAnimView

class FrameAnimDialogCallback(
    private val view: FrameAnimView,
    private val fragment: MainFragment
) : ZenvafenStyleDialog.DialogCallback() {
    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
        view.clearAnim()
        view.visibility = View.GONE
        super.onCloseClick(dialog)
    }

    override fun onDismiss(dialog: ZenvafenStyleDialog) {
        super.onDismiss(dialog)
        fragment.getHandler().removeMessages(2)
    }
}
