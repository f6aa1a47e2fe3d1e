/*
 * Schedules and retries automatic login to the TimSdk MQTT service for the app's current user. A
 * single companion object holds all shared state: the FCM token, an enable flag and the time of
 * the last reconnect schedule. It also registers itself as the SDK's connect-state listener.
 * startAutoLoginIfNeed turns the flow on, fetches a token if none is known and queues
 * loginIfNeeded as message 1. Removing message 1 before every new schedule keeps at most one login
 * pending. Connection-state callbacks and failed login results reschedule that message, and
 * stopAutoLogin clears the flag and the pending login.
 */
package com.jalvifen.zenvafen3.iot

import android.os.SystemClock
import com.google.android.gms.tasks.Task
import com.google.firebase.messaging.FirebaseMessaging
import com.zenvafen.timsdk.MqttLoginServer
import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.ResponseCode
import com.zenvafen.timsdk.UnreadCountListener
import com.zenvafen.timsdk.entity.LoginData
import com.jalvifen.zenvafen3.ZenvaFenApplication
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.utils.ActivityStackUtils
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler

class AutoLoginTimTask {

    companion object : UnreadCountListener {
        /**
         * Elapsed-realtime stamp of the last count -2 schedule. A repeat within 5 s gets a 10 s
         * delay instead of 5 s.
         */
        var lastConnectTime: Long = 0
        /**
         * Gates most retry paths. The -3 branch and onFcmTokenReady schedule a login even when
         * this is false.
         */
        private var autoLoginEnabled = false
        private var fcmToken = ""

        init {
            TimSdk.addMqttConnectStateListener(this)
        }

        /**
         * Message id 1 is the pending login task. Id 2 is the delayed foreground auto-reconnect
         * adjustment.
         */
        private val autoLoginHandler = LifecycleTaskHandler()

        fun setFcmToken(fcmToken: String) {
            this.fcmToken = fcmToken
        }

        /**
         * 使用账号和密码登录
         */
        private fun loginWithAccount(account: String?, password: String?) {
            TimSdk.setAutoReconnectValue(false)
            val isLoggingIn = MqttLoginServer.isLoggingIn()
            // A login already in progress with the same token is left alone. A changed token
            // forces a new login call.
            if (isLoggingIn && TimSdk.getFcmToken() == fcmToken) return
            TimSdk.login2(
                account,
                password,
                fcmToken,
                0,
                object : RequestCallback<LoginData?>() {
                    override fun onResult(code: Int, loginData: LoginData?) {
                        super.onResult(code, loginData)

                        // Any result code other than 10000 restarts the default 5 s schedule, but
                        // only while auto-login is enabled.
                        if (code != ResponseCode.Result_OK) {
                            if (autoLoginEnabled) {
                                // 重新登录
                                startAutoLoginIfNeed()
                            }
                        }
                    }
                })
        }

        private fun loginIfNeeded() {
            val userBean = AppConfig.getCurrentUser()

            if (userBean != null && userBean.isLogined) {
                val userId = userBean.LoginName
                MqttHelper.setClientId(userId)
                val initialized = TimSdk.isInitialized()
                if (!initialized) {
                    TimSdk.initialize(ZenvaFenApplication.getContext())
                }
                val loginName = userBean.LoginName
                val loginData = TimSdk.getLoginDataValue()
                if (loginData != null) {
                    // Stored login data is reused only when the SDK has no active user id.
                    // Otherwise this call does nothing.
                    if (TimSdk.getUserId().isNullOrEmpty()) {
                        // Stored data for a different login name is cleared, and no login is
                        // attempted this round. The stored id is the IM id, U_ plus the login
                        // name, or the bare login name.
                        if (loginData.CurUserId != loginName && loginData.CurUserId != "U_$loginName") {
                            TimSdk.clearLastLoginInfo()
                            return
                        }

                        // The password is the part of deviceId after curUserId plus one separator
                        // character, up to the first '_'. For example, curUserId "ab" and deviceId
                        // "ab-1234_x" give substring(3, 7) = "1234". deviceId must follow that
                        // shape, or substring throws.
                        val password =
                            loginData.DeviceId.substring(
                                loginData.CurUserId.length + 1,
                                loginData.DeviceId.indexOf('_')
                            )
                        loginWithAccount(loginData.CurUserId, password)
                    }
                } else {
                    // With no stored data, the login name and the IMEI value are used as account
                    // and password.
                    loginWithAccount(userBean.LoginName, AppConfig.getImei())
                }
            }
        }

        private fun onFcmTokenReady(task: Task<String?>) {
            if (task.isSuccessful) {
                task.result?.let { token ->
                    fcmToken = token
                }
            }
            // A failed token task still schedules a login if a token was already known.
            if (fcmToken.isNotEmpty()) {
                autoLoginHandler.removeMessages(1)
                autoLoginHandler.sendTaskDelayed(1, 5000L) { loginIfNeeded() }
            }
        }

        override fun onMqttConnectStateChanged(count: Int) {
            // Count -3 always reschedules a login in 5 s, whatever the enable flag says.
            if (count == -3) {
                autoLoginHandler.removeMessages(1)
                autoLoginHandler.sendTaskDelayed(1, 5000L) { loginIfNeeded() }
            } else if (count == 3) {
                // Auto reconnect is switched on, then after 500 ms set to whether the app is in
                // the foreground.
                TimSdk.setAutoReconnectValue(true)
                autoLoginHandler.sendTaskDelayed(2, 500L) {
                    TimSdk.setAutoReconnectValue(ActivityStackUtils.isAppInForeground(ZenvaFenApplication.getContext()))
                }
            } else if (autoLoginHandler.hasMessages(1)) {
                // A positive count with no login data keeps the pending login unchanged.
                if (count > 0 && TimSdk.getLoginDataValue() == null) {
                    // 已有登录任务挂起且尚无登录数据，直接忽略
                    return
                }

                // 取消已挂起的自动登录任务，再按状态重新安排
                autoLoginHandler.removeMessages(1)

                // Example: a previous -2 at 10000 ms and this one at 13000 ms give a 3000 ms gap,
                // so the delay is 10 s.
                if (count == -2) {
                    // 距上次安排不足5秒时延长等待时间
                    val time = SystemClock.elapsedRealtime()
                    if (autoLoginEnabled) {
                        autoLoginHandler.sendTaskDelayed(1,
                            if ((time - lastConnectTime) < 5000L) 10000L else 5000L) {
                            loginIfNeeded()
                        }
                        lastConnectTime = time
                    }
                } else if (count == 0) {
                    if (autoLoginEnabled) {
                        autoLoginHandler.sendTaskDelayed(1, 15000L) { loginIfNeeded() }
                    }
                }
            } else if ((count == 1 || count == 0)
                && TimSdk.getLoginDataValue() == null) {
                // 尚无登录数据，安排登录
                if (count == 1) {
                    // With no login pending and no login data, count 1 schedules in 5 s and count
                    // 0 in 15 s.
                    if (autoLoginEnabled) {
                        autoLoginHandler.sendTaskDelayed(1, 5000L) { loginIfNeeded() }
                    }
                } else {
                    if (autoLoginEnabled) {
                        autoLoginHandler.sendTaskDelayed(1, 15000L) { loginIfNeeded() }
                    }
                }
            } else if (count == -2) {
                // 距上次安排不足5秒时延长等待时间
                val time = SystemClock.elapsedRealtime()
                // Same delay rule as the pending case, applied when no login is queued.
                if (autoLoginEnabled) {
                    autoLoginHandler.sendTaskDelayed(1,
                        if ((time - lastConnectTime) < 5000L) 10000L else 5000L) {
                        loginIfNeeded()
                    }
                    lastConnectTime = time
                }
            }
        }

        fun startAutoLoginIfNeed(delayMillis: Long = 5000L) {
            autoLoginEnabled = true

            // The token arrives asynchronously, and onFcmTokenReady then replaces this schedule
            // with a 5 s one.
            if (fcmToken.isNullOrEmpty()) {
                FirebaseMessaging.getInstance().token.addOnCompleteListener(::onFcmTokenReady)
            }

            autoLoginHandler.removeMessages(1)
            autoLoginHandler.sendTaskDelayed(1, delayMillis) { loginIfNeeded() }
        }

        @JvmStatic
        fun stopAutoLogin() {
            autoLoginEnabled = false
            // Only the login message is removed. A queued id 2 task still runs.
            autoLoginHandler.removeMessages(1)
        }
    }
}
