/*
 * Handles the dialog that confirms a checked-state change: the left button silently re-checks the
 * switch, and the right one runs onConfirmed.
 */
package com.jalvifen.zenvafen3.ui

import android.widget.CompoundButton
import com.kyleduo.switchbutton.SwitchButton
import com.jalvifen.zenvafen3.utils.postponeRunnable
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

internal class SwitchOnCheckedDialogCallback(
    private val onConfirmed: Runnable,
    private val button: CompoundButton
) : ZenvafenStyleDialog.DialogCallback() {
    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
        super.onLeftClick(dialog)
        (button as SwitchButton).setCheckedNoEvent(true)
        button.postponeRunnable(100)
    }

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)
        onConfirmed.run()
    }
}
