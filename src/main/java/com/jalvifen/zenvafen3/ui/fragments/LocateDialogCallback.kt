/*
 * Dialog callback for the locate animation. Closing clears and hides the FrameAnimView. Once the
 * dialog is dismissed, pending handler messages with what 1 are dropped and firewall tips are
 * shown for the bound device, if there is one.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.view.View
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.FrameAnimView

class LocateDialogCallback(
    private val view: FrameAnimView,
    private val fragment: MainFragment,
    private val dev: Device_Bind?
) : ZenvafenStyleDialog.DialogCallback() {
    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
        view.clearAnim()
        view.visibility = View.GONE
        super.onCloseClick(dialog)
    }

    override fun onDismiss(dialog: ZenvafenStyleDialog) {
        super.onDismiss(dialog)
        fragment.getHandler().removeMessages(1)
        dev?.let {
            fragment.showFirewallTipsFor(it.Dev)
        }
    }
}
