/*
 * Handles the two buttons of a confirmation dialog: the left one puts the switch back to checked
 * without firing its listener, and the right one runs onConfirmed.
 */
package com.jalvifen.zenvafen3.ui

import android.widget.CompoundButton
import com.kyleduo.switchbutton.SwitchButton
import com.jalvifen.zenvafen3.utils.postponeRunnable
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

internal class SwitchOnDialogCallback(
    private val onConfirmed: Runnable,
    private val button: CompoundButton
) : ZenvafenStyleDialog.DialogCallback() {
    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
        super.onLeftClick(dialog)
        (button as SwitchButton).setCheckedNoEvent(true)
        button.postponeRunnable(200)
    }

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)
        onConfirmed.run()
    }

}
