/*
 * When the dialog's right button is clicked, runs the default handling first and then simulates a
 * tap on the container's view with id btn. If the container or that button is null, nothing more
 * happens.
 */
package com.jalvifen.zenvafen3

import android.widget.Button
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.GreetingCardContainer

class ClickButtonDialogCallback(private val container: GreetingCardContainer?) :
    ZenvafenStyleDialog.DialogCallback() {

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {

        super.onRightClick(dialog)

        container?.run {
            findViewById<Button>(R.id.btn)?.performClick()
        }
    }
}
