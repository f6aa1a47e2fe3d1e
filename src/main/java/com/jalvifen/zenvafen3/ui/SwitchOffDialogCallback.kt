/*
 * Handles the confirmation dialog shown before turning a switch off: the left button restores the
 * switch silently, and the right one runs onConfirmed.
 */
package com.jalvifen.zenvafen3.ui

import android.widget.CompoundButton
import com.kyleduo.switchbutton.SwitchButton
import com.jalvifen.zenvafen3.utils.postponeRunnable
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

internal class SwitchOffDialogCallback(
    private val onConfirmed: Runnable,
    private val button: CompoundButton,
    private val quiet: Boolean
) : ZenvafenStyleDialog.DialogCallback() {
    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
        super.onLeftClick(dialog)
        (button as SwitchButton).setCheckedNoEvent(!quiet)
        button.postponeRunnable(100)
    }

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)
        onConfirmed.run()
    }
}
