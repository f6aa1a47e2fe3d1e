/*
 * Handles the why button of the locate-failure dialog: it dismisses the dialog, allowing state
 * loss, then opens TipsActivity showing TipsLocateFailFragment.
 */
package com.jalvifen.zenvafen3.ui.fragments

import com.jalvifen.zenvafen3.ui.TipsActivity
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class LocateFailDialogCallback(private val fragment: MainFragment) : ZenvafenStyleDialog.DialogCallback() {
    override fun onWhyClick(dialog: ZenvafenStyleDialog?) {
        dialog?.dismissAllowingStateLoss()
        TipsActivity.start(fragment.baseActivity!!, null, null, TipsLocateFailFragment())
    }
}
