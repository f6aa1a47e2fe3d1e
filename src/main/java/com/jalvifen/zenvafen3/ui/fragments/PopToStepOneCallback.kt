/*
 * Closing the dialog returns the user to step one of the reset flow by popping the fragment back
 * stack.
 */
package com.jalvifen.zenvafen3.ui.fragments

import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class PopToStepOneCallback(private val fragment: ResetPasswordStep3Fragment) : ZenvafenStyleDialog.DialogCallback() {
    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
        super.onCloseClick(dialog)
        // With flags 0, only the entries above the one named after ResetPasswordStep1Fragment are
        // popped, so step one stays on top. If no entry has that name, nothing is popped.
        fragment.baseActivity?.supportFragmentManager?.popBackStackImmediate(ResetPasswordStep1Fragment::class.java.name, 0)
    }
}
