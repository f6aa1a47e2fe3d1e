/*
 * Handles the why button of the device-offline dialog: it dismisses the dialog, allowing state
 * loss, then opens TipsActivity showing TipsDeviceOfflineFragment.
 */
package com.jalvifen.zenvafen3.ui.fragments

import com.jalvifen.zenvafen3.ui.TipsActivity
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class DeviceOfflineDialogCallback(private val fragment: MainFragment) : ZenvafenStyleDialog.DialogCallback() {
    override fun onWhyClick(dialog: ZenvafenStyleDialog?) {
        dialog?.dismissAllowingStateLoss()
        TipsActivity.start(fragment.baseActivity!!, null, null, TipsDeviceOfflineFragment())
    }
}
