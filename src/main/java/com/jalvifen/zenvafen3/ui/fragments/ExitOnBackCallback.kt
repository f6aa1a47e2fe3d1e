/*
 * Closing the dialog first runs the base close handling and then sends a back press to the
 * fragment's activity.
 */
package com.jalvifen.zenvafen3.ui.fragments

import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class ExitOnBackCallback(private val fragment: ResetPasswordStep3Fragment) : ZenvafenStyleDialog.DialogCallback() {
    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
        super.onCloseClick(dialog)
        fragment.baseActivity?.onBackPressed()
    }
}
