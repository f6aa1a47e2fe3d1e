/*
 * Handles the server reply to a device-removal request sent from SettingsActivity. A valid reply
 * clears that device's local data on the IO executor and shows a success dialog whose listener is
 * a DeviceUnbindDialogCallback. An invalid reply or a failed call dismisses the loading state and
 * shows a connection error dialog; the failure path posts its dialog work to the main executor
 * first.
 */
package com.jalvifen.zenvafen3.ui

import com.lorrerel.qutts.ApiCall
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.db.AppDatabase
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.createActivityProxy

class DeleteDeviceCallback(
    private val activity: SettingsActivity,
    private val bind: Device_Bind
) : ZenvafenApi.ResultCallback<String>() {

    override fun isValidResponse(response: ZenvafenApi.ApiResponse<String>): Boolean {
        return super.isValidResponse(response)
    }

    override fun handleFailure(call: ApiCall?, t: Throwable) {
        super.handleFailure(call, t)
        // Dialog work is posted to the main executor rather than run on the thread that reported
        // the failure.
        Schedulers.getMainExecutor().execute(activity.createActivityProxy {
            showDeleteError(activity, t)
        })
    }

    override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<String>) {
        activity.dismissLoading()
        if (!isValidResponse(response)) {
            activity.showSimpleDialogTipsDefaults(
                R.string.public_dialog_title_cancel,
                R.string.public_dialog_content_cannot_connect_to_server,
                R.string.public_dialog_IKnow
            )
        } else {
            // The local clear runs on the IO executor while the dialog is shown at once, so the
            // dialog does not wait for it and may appear before the data is gone.
            Schedulers.getIoExecutor().execute { deleteBoundDevice(bind) }
            activity.showSimpleDialogTipsDefaults(
                R.string.public_dialog_title_info,
                R.string.public_dialog_unbind_device_success,
                listener = DeviceUnbindDialogCallback(activity, bind)
            )
        }
    }

    companion object {
        private fun showDeleteError(activity: SettingsActivity, e: Throwable) {
            activity.dismissLoading()
            // AccessDeviceFailException only ends the loading state; no dialog is shown for it.
            if (e !is AccessDeviceFailException) {
                activity.showSimpleDialogTipsDefaults(
                    R.string.public_dialog_title_cancel,
                    R.string.public_dialog_content_cannot_connect_to_ticktalkserver
                )
            }
        }

        private fun deleteBoundDevice(bind: Device_Bind) {
            // Errors while clearing are printed and swallowed, so the IO task ends quietly and the
            // success dialog already shown stays up.
            try {
                AppDatabase.clearDeviceData(AppConfig.getAppContext(), bind.Serialnumber)
            } catch (e: Exception) {
                e.printStackTrace()
            }

        }
    }
}
