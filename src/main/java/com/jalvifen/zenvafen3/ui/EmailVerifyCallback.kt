/*
 * Handles the server's reply to an email check during registration. A valid reply must have code
 * 200, a JsonObject element and state 0. It closes the loading dialog and records several values
 * in RegisterData: the login-name flag, the server's email, the activation times and the error
 * count. It then saves and either locks the email field or warns the user. Any other reply goes
 * through onFailure, which shows a generic error on the main thread.
 */
package com.jalvifen.zenvafen3.ui

import android.os.SystemClock
import android.widget.EditText
import com.lorrerel.qutts.ApiCall
import com.google.gson.JsonObject
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.entity.RegisterData
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog

class EmailVerifyCallback(
    private val dialog: ZenvafenStyleDialog?,
    private val expectedEmail: String,
    private val requestElapsedTime: Long,
    private val activity: RegisterActivity
) : ZenvafenApi.ResultCallback<Any?>() {
    override fun onFailure(call: ApiCall?, t: Throwable?) {
        super.onFailure(call, t)
        ThreadPools.mainExecutor.execute {
            showErrorAndDismiss(dialog, activity)
        }
    }

    override fun isValidResponse(response: ZenvafenApi.ApiResponse<Any?>?): Boolean {
        return response != null && response.code == 200 && response.element is JsonObject
    }

    override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<Any?>?) {
        if (isValidResponse(response) && response?.state == 0) {
            dialog?.hideLoading()
            dialog?.dismissWithoutAnimation()
            val jsonObject = response.element as JsonObject
            val registerData = RegisterData.getInstance()
            registerData.isEmailExistAsLoginName = jsonObject.getAsJsonPrimitive("IsExistAsLoginName")
                .asBoolean
            val serverEmail = jsonObject.getAsJsonPrimitive("Cur_24HourEmail").asString
            // The email counts as correct only when the server reports IsTrue and its email
            // matches the expected one, ignoring case.
            val isTrueEmail = jsonObject.getAsJsonPrimitive("IsTrue").asBoolean &&
                    serverEmail.equals(expectedEmail, ignoreCase = true)
            val curTimeStamp = jsonObject.getAsJsonPrimitive("Cur_TimeStamp").asLong
            // The server sends timestamps in seconds, so they are converted to milliseconds.
            registerData.firstEmailActiveTime = curTimeStamp * 1000L
            // Half the round trip since requestElapsedTime estimates the one-way delay, which is
            // added to the server clock. For example, SystemTimeStamp 1000 and a 300 ms round trip
            // give 1000150.
            val requestCostTime = (SystemClock.elapsedRealtime() - requestElapsedTime) / 2
            val emailActiveTime =
                (jsonObject.getAsJsonPrimitive("SystemTimeStamp").asLong * 1000L + requestCostTime)
            registerData.email = serverEmail

            if (isTrueEmail) {
                activity.findViewById<EditText>(R.id.et_email).isEnabled = false
            } else {
                registerData.emailErrorTimes += 1
            }

            registerData.emailActiveTime = emailActiveTime
            registerData.save()
            if (!isTrueEmail) {
                // Fewer than three failures show a plain warning. From the third failure on, a
                // listener is passed that logs the user out when the dialog is closed.
                if (registerData.emailErrorTimes < 3) {
                    activity.showSimpleDialogTipsDefaults(
                        R.string.dialogTitleEmailError,
                        R.string.dialogTipsEmailError
                    )
                } else {
                    activity.showSimpleDialogTipsDefaults(
                        R.string.dialogTitleEmailError,
                        R.string.dialogTipsEmailErrorTooManyTimes,
                        listener = TooManyErrorsDialogListener()
                    )
                }
            }
        } else {
            // A reply that is invalid or has a non-zero state reuses the failure path with no
            // throwable, so the error dialog is posted to the main executor.
            onFailure(call, null)
        }
    }

    companion object {
        /**
         * Hides the loading indicator but leaves the dialog open, and passes -1 as the title
         * argument.
         */
        private fun showErrorAndDismiss(dialog: ZenvafenStyleDialog?, activity: RegisterActivity) {
            dialog?.hideLoading()
            activity.showSimpleDialogTipsDefaults(
                -1,
                R.string.defaultUnknownError
            )
        }
    }
}
