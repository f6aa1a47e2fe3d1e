/*
 * Receives the result of a login attempt as a user, a description and a state code. On success it
 * stores the user and login name in the shared refs, which LoadDevicesTask and its callback read
 * later, then starts the IM login and runs the device-loading task. On failure with an empty or
 * null description, the state picks which error action runs after the SDK reset. Other states, and
 * any non-empty description, do nothing.
 */
package com.jalvifen.zenvafen3.ui

import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.utils.Base64Cipher
import com.jalvifen.zenvafen3.debug.CrashManager
import com.jalvifen.zenvafen3.entity.ZenvafenUser
import com.jalvifen.zenvafen3.iot.MqttHelper
import com.jalvifen.zenvafen3.utils.LoginFailException
import kotlin.jvm.internal.Ref

internal class LoginResultHandler(
    private val accountRef: Ref.ObjectRef<CharSequence>,
    private val activity: LoginActivity,
    private val userRef: Ref.ObjectRef<ZenvafenUser?>,
    private val pwd: String,
    private val imei: String,
    private val loadDevicesTask: Runnable
) : (ZenvafenUser?, String?, Int) -> Unit {
    private fun startImLogin(
        user: ZenvafenUser,
        imei: String,
        activity: LoginActivity,
        loadDevicesTask: Runnable
    ) {
        TimSdkLog.info(msg = "在登录界面开始登录IM...")
        // invoke has already set the client ID (which stops the engine until that switch runs);
        // setting it again here would queue a second switch that builds a second client.
        TimSdk.clearLastLoginInfo()
        // pushToken must be set before a successful login reaches this point, or the !! throws.
        TimSdk.login(user.loginName, imei, activity.pushToken!!)
        loadDevicesTask.run()
    }

    override operator fun invoke(user: ZenvafenUser?, desc: String?, state: Int) {
        if (user != null) {
            userRef.element = user
            accountRef.element = user.loginName
            // The user object keeps the Base64Cipher encoding of pwd, not the raw password.
            user.password = Base64Cipher.encryptToString(pwd, null as ByteArray?)
            // Auto-reconnect is turned off while the MQTT client ID changes and turned back on
            // right after.
            TimSdk.setAutoReconnectValue(false)
            MqttHelper.setClientId(user.loginName)
            TimSdk.setAutoReconnectValue(true)
            Runnable {
                startImLogin(
                    user,
                    imei,
                    activity,
                    loadDevicesTask
                )
            }.run()
        } else if (desc == null || desc.isEmpty()) {
            when (state) {
                -1 -> {
                    CrashManager.e(
                        LoginFailException("登陆失败!"),
                        "LoginName " + accountRef.element
                    )
                    activity.resetSdkAndRun(LoginErrorActionFirst(activity))
                }

                2 -> {
                    activity.resetSdkAndRun(LoginErrorActionSecond(activity))
                }

                3 -> {
                    activity.resetSdkAndRun(LoginFailureAction(activity))
                }
            }
        }
    }
}
