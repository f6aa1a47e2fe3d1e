/*
 * Handles a String API reply in the privacy step of login. Code 200 closes the loading view and
 * the privacy dialog, then either completes login with the binding or runs onDone when there is no
 * binding. Any other reply goes to handleFailure. That shows an error dialog on the main thread,
 * and closing it reopens the privacy confirmation with the same arguments.
 */
package com.jalvifen.zenvafen3.ui

import com.lorrerel.qutts.ApiCall
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.ZenvafenUser
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class BindDeviceCallback(
    private val activity: LoginActivity,
    private val bind: Device_Bind?,
    private val user: ZenvafenUser,
    private val onDone: (() -> Unit)?,
    private val privacyPolicyId: String
) : ZenvafenApi.ResultCallback<String>() {
    override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>?): Boolean {
        return response != null && response.code == 200
    }

    override fun onSuccess(
        call: ApiCall?,
        response: ZenvafenApi.ApiResponse<String>?
    ) {
        if (isValidResponse(response)) {
            activity.dismissLoading()
            // The dialog is dismissed only if its reference still resolves.
            // dismissAllowingStateLoss avoids an exception when the activity state is already
            // saved.
            val dialogRef = activity.privacyDialogRef
            if (dialogRef != null) {
                val dialog = dialogRef.get()
                dialog?.dismissAllowingStateLoss()
            }
            if (bind != null) {
                activity.completeLogin(user, bind)
            } else {
                onDone?.invoke()
            }
        } else {
            // A reply that arrived but is not code 200 is handled as a failure with no exception
            // attached.
            handleFailure(call, null)
        }
    }

    override fun handleFailure(call: ApiCall?, e: Throwable?) {
        super.handleFailure(call, e)
        // Failures can arrive off the main thread, so the dialog is shown through the main
        // executor.
        Schedulers.mainExecutor.execute {
            showPrivacyAgreeRequired(
                activity, privacyPolicyId, user, bind, onDone
            )
        }
    }

    private fun showPrivacyAgreeRequired(
        activity: LoginActivity,
        privacyPolicyId: String,
        user: ZenvafenUser,
        bind: Device_Bind?,
        onDone: (() -> Unit)?
    ) {
        activity.dismissLoading()
        activity.showSimpleDialog(
            -1,
            R.string.tips_agree_privacy_policy_error,
            callback = object : ZenvafenStyleDialog.DialogCallback() {
                override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                    super.onCloseClick(dialog)
                    activity.callShowPrivacyConfirm(
                        privacyPolicyId, user,
                        bind, onDone
                    )
                }
            })
    }
}
