/*
 * Confirm handler for the device-lock prompt. Tapping the right button shows the clicked dialog's
 * loading state and builds a lock request for the serial number from a hand-assembled JSON body.
 * It then enqueues the request wrapped by createActivityProxy, so DeviceLockResponseCallback gets
 * the clicked dialog as its loading dialog and the stored dialog as the prompt to dismiss.
 */
package com.jalvifen.zenvafen3.ui

import com.lorrerel.qutts.RequestSender
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import kotlin.jvm.internal.Ref

internal class DeviceLockDialogListener(
    private val serialNumber: String,
    private val activity: BaseActivity,
    private val dialog: ZenvafenStyleDialog?,
    private val bindRef: Ref.ObjectRef<Device_Bind>,
    private val lockTime: Long
) : ZenvafenStyleDialog.DialogCallback() {
    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)
        var loadingDialog = dialog
        dialog?.showLoading()
        // The serial number is concatenated into the JSON text as is, with no escaping.
        val request = ZenvafenApi.setDeviceLock.api.request(
            "{\"Serialnumber\":\"" + serialNumber + "\",\"IsDeviceLock\":true,\"DeviceLockMsg\":\"\"}"
        )
        RequestSender.enqueue(request, createActivityProxy(activity, DeviceLockResponseCallback(activity, loadingDialog, this.dialog, bindRef, serialNumber, lockTime)))
    }
}
