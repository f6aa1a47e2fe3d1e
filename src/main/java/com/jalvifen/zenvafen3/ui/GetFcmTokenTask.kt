/*
 * Runs the login request once the activity's push token is available. invoke copies the token into
 * AutoLoginTimTask, logs it, and hands requestLogin to the IO executor. requestLogin makes sure a
 * server area exists, sends the login request with the token, and routes the response by
 * stateCode. The routes are: saving the result, reporting a code through handlerLoginResult,
 * showing a dialog, or resetting the SDK and running connectFailTipsTask. Account, password and
 * callbacks are captured at construction, and account is read through its Ref each time it is
 * used.
 */
package com.jalvifen.zenvafen3.ui

import android.view.Gravity
import android.view.ViewGroup
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.zenvafen.timsdk.utils.Base64Cipher
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.debug.CrashManager
import com.jalvifen.zenvafen3.entity.LoginResult
import com.jalvifen.zenvafen3.entity.ZenvafenUser
import com.jalvifen.zenvafen3.iot.AutoLoginTimTask
import com.jalvifen.zenvafen3.utils.LoginFailException
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.getCountryCompat
import com.jalvifen.zenvafen3.utils.getLanguageCompat
import com.jalvifen.zenvafen3.utils.openUrl
import com.jalvifen.zenvafen3.utils.withParams
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import java.util.TimeZone
import kotlin.jvm.internal.Ref

class GetFcmTokenTask(private val activity: LoginActivity,
                      private val account: Ref.ObjectRef<CharSequence?>,
                      private val pwd: String,
                      private val token: String,
                      private val timeZone: TimeZone,
                      private val connectFailTipsTask: () -> Unit,
                      private val handlerLoginResult: (ZenvafenUser?, String?, Int?) -> Unit
) : () -> Unit {

    override fun invoke() {
        // The token is stored here, on the calling thread, before the request is queued.
        AutoLoginTimTask.setFcmToken(activity.pushToken ?: "")
        activity.mqttLogger.log("Zenvafen3", "FCM注册令牌: ${activity.pushToken}")
        // requestLogin refreshes the server list and sends the request, so it runs on ioExecutor
        // rather than on the caller's thread.
        Schedulers.ioExecutor.execute {
            requestLogin(account, pwd, token, timeZone, activity, connectFailTipsTask, handlerLoginResult)
        }
    }

    private companion object {
        /**
         * Wraps resetSdkAndRun in a try/catch, so an exception is printed instead of escaping the
         * Runnable posted to the main executor.
         */
        private fun runConnectFailTask(activity: LoginActivity, connectFailTipsTask: () -> Unit) {
            try {
                LoginActivity.resetSdkAndRun(activity, connectFailTipsTask)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        private fun requestLogin(account: Ref.ObjectRef<CharSequence?>,
                                 pwd: String,
                                 token: String,
                                 timeZone: TimeZone,
                                 activity: LoginActivity,
                                 connectFailTipsTask: () -> Unit,
                                 handlerLoginResult: (ZenvafenUser?, String?, Int?) -> Unit
        ) {
            val serverArea = ZenvafenApi.getCurrentServerArea()
            // The server list is refreshed even when a current area already exists. Login is
            // abandoned only when both lookups return null.
            val refreshedServerArea = ZenvafenApi.refreshServerList(false, null)
            if (serverArea == null && refreshedServerArea == null) {
                // The failure task is posted to mainExecutor because this code is running on the
                // IO thread.
                Schedulers.mainExecutor.execute(Runnable { runConnectFailTask(activity, connectFailTipsTask) })
                return
            }
            // TimeOffsetMin is the current UTC offset in minutes, daylight saving included; UTC+8
            // gives 28,800,000 / 60000 = 480. lan joins the language and country codes, as in
            // "en_US". LoginName is read from the Ref now and may be null.
            val body = ZenvafenApi.loginUserV5.api.withParams(
                "LoginName" to account.element,
                "PassWord" to pwd, "Key" to Constant.SERVER_KEY, "IsSecret" to true, "Str" to token,
                "TimeOffsetMin" to timeZone.getOffset(System.currentTimeMillis()) / 60000,
                "lan" to activity.getLanguageCompat() + "_" + activity.getCountryCompat(),
                "Android_FCM_restrictedPackageName" to "com.jalvifen.zenvafen3",
                "Android_FCM_Token" to activity.pushToken)
            RequestSender.send(
                body,
                activity.createActivityProxy(object : ZenvafenApi.ResultCallback<LoginResult>() {
                    override fun onStart() {
                        activity.showProgressBar()
                    }

                    // On a transport failure the exception is reported together with the login
                    // name. Then the SDK is reset and connectFailTipsTask runs, and after that the
                    // login is cancelled.
                    override fun onFailure(call: ApiCall?, e: Throwable?) {
                        super.onFailure(call, e)
                        CrashManager.e(
                            LoginFailException("登陆失败!", e), "LoginName " + account.element)
                        LoginActivity.resetSdkAndRun(activity, connectFailTipsTask)
                        LoginActivity.callCancelLogin(activity)
                    }

                    override fun onSuccess(call: ApiCall?,
                                            response: ZenvafenApi.ApiResponse<LoginResult>?
                    ) {
                        // If isValidResponse passes, response is treated as non-null; data may
                        // still be null, which is reported as -1.
                        if (isValidResponse(response)) {
                            val result = response!!.data
                            if (result != null) {
                                // Code 0 saves the result. Codes 2 and 3 are passed to
                                // handlerLoginResult with no user. Code 4 resets the SDK and shows
                                // the server message with a button to open the app's store page.
                                // Any other code falls through to the message and user checks
                                // below.
                                when (result.stateCode) {
                                    0 -> saveLoginResult(result)
                                    2 -> handlerLoginResult(null, null, 2)
                                    3 -> handlerLoginResult(null, null, 3)
                                    4 ->
                                        LoginActivity.resetSdkAndRun(activity, {
                                            LoginActivity.callCancelLogin(activity)
                                            val tipsContent = result.msg
                                            activity.showSimpleTwoButtonsDialogTips(
                                                R.string.dialog_title_tips, -1,
                                                callback = object : ZenvafenStyleDialog.DialogCallback() {
                                                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                                        super.onRightClick(dialog)
                                                        // The store link is tried first in the store app,
                                                        // then in a browser. The simple dialog appears only
                                                        // if both attempts return false.
                                                        if (!activity.openUrl(
                                                                "market://details?id=com.jalvifen.zenvafen3",
                                                                true, "com.android.vending")
                                                        ) {
                                                            if (!activity.openUrl(
                                                                    "https://play.google.com/store/apps/details?id=com.jalvifen.zenvafen3", true)
                                                            ) {
                                                                activity.showSimpleDialogTips(
                                                                    R.string.dialog_title_error,
                                                                    R.string.dialog_message_store_not_found,
                                                                    R.string.dialog_button_ok
                                                                )
                                                            }
                                                        }
                                                    }
                                                }).setMessage(tipsContent)
                                        })
                                    else -> {
                                        // For example, stateCode 5 with a user gives true, but
                                        // stateCode -2 gives false even when a user is present.
                                        val hasUser = result.stateCode >= 0 && result.user != null
                                        val tipsContent = result.msg
                                        // A non-empty message is always shown first, whatever
                                        // hasUser is. When the user closes the dialog through its
                                        // close button, the result is saved if hasUser is true,
                                        // and -1 is reported otherwise.
                                        if (tipsContent.isNotEmpty()) {
                                            val dialog = activity.showSimpleDialogTips(
                                                R.string.dialog_title_tips,
                                                -1,
                                                callback = object : ZenvafenStyleDialog.DialogCallback() {
                                                    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                                        super.onCloseClick(dialog)
                                                        if (hasUser) saveLoginResult(result) else handlerLoginResult(null, null, -1)
                                                    }
                                                })
                                            dialog.setMessage(tipsContent)
                                            dialog.showTitle()
                                            dialog.showPopLine()
                                            (dialog.getMessageView())?.let {
                                                // The message is aligned to the top-start with no
                                                // top margin. This assumes the message view's
                                                // layoutParams are MarginLayoutParams.
                                                it.gravity = Gravity.START or Gravity.TOP
                                                (it.layoutParams as ViewGroup.MarginLayoutParams)
                                                    .topMargin = 0
                                            }
                                        } else if (hasUser) {
                                            saveLoginResult(result)
                                        } else {
                                            // With no message and no usable user, the login is
                                            // reported as failing with -1.
                                            handlerLoginResult(null, null, -1)
                                        }
                                    }
                                }
                            } else {
                                handlerLoginResult(null, null, -1)
                            }
                        } else {
                            // An invalid response that still arrived with null data is a failed
                            // login (-1). A null response, or invalid data that is present, is
                            // treated like a connection failure: reset the SDK, then cancel the
                            // login.
                            if (response != null && response.data == null) {
                                handlerLoginResult(null, null, -1)
                            } else {
                                LoginActivity.resetSdkAndRun(activity, connectFailTipsTask)
                                LoginActivity.callCancelLogin(activity)
                            }
                        }
                    }

                    // The user is reported with code 0 before gpsOauthId is stored. An empty or
                    // null id clears the key. Otherwise the key holds the encrypted string
                    // "[loginName]id"; for loginName "user1" and id "x1" that is "[user1]x1"
                    // before encryption.
                    private fun saveLoginResult(result: LoginResult) {
                        handlerLoginResult(result.user, null, 0)
                        val oauthId = result.GPS_OauthId
                        if (oauthId.isNullOrEmpty()) {
                            AppConfig.put(
                                AppConfig.ConfigKey.gpsOauthId, null)
                        } else {
                            AppConfig.put(
                                AppConfig.ConfigKey.gpsOauthId,
                                Base64Cipher.encryptToString("[${result.user!!.loginName}]$oauthId", null)
                            )
                        }
                    }
                })
            )
        }
    }
}
