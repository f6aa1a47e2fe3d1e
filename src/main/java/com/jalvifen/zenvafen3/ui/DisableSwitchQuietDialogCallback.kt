/*
 * Confirm-dialog callback for a switch. Cancel sets the switch to unchecked without firing its
 * listener and calls postponeRunnable(200); confirm runs onConfirm. toggleView must be a
 * SwitchButton or the cast on cancel throws.
 */
package com.jalvifen.zenvafen3.ui

import android.widget.CompoundButton
import com.kyleduo.switchbutton.SwitchButton
import com.jalvifen.zenvafen3.utils.postponeRunnable
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

internal class DisableSwitchQuietDialogCallback(
    private val onConfirm: Runnable,
    private val toggleView: CompoundButton
) : ZenvafenStyleDialog.DialogCallback() {

    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
        super.onLeftClick(dialog)
        (toggleView as SwitchButton).setCheckedNoEvent(false)
        toggleView.postponeRunnable(200)
    }

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)
        onConfirm.run()
    }
}
