/*
 * Keeps one process-wide login session for the messaging link in static fields and drives an
 * IM_Login handshake over the ITimCoreServiceCallback client. login() stores the credentials and
 * calls loginInternal only when something changed or a forced login is pending. loginInternal
 * builds and sends the login message, then moves loginState to 0. onLoginResponse matches replies
 * by message id. A background timer thread wakes every 10 seconds, or on any state change, and
 * resends after 30 seconds. It stops once the state becomes 1 or -1 or the user id is cleared, and
 * onLogout2 resets everything for the next user.
 */
package com.zenvafen.timsdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import com.zenvafen.timsdk.entity.LoginData;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import kotlin.jvm.functions.Function1;

public class MqttLoginServer {
    /**
     * Payload sent as the data of each login message. It is replaced on every accepted login() and
     * cleared by onLogout2.
     */
    private static String loginData = "";
    private static String curUserId = "";
    private static String curClientId = "";
    private static String curPassword = "";
    private static String curFcmToken = "";

    /**
     * -1 means no session, 0 means a login is pending, 1 means logged in. Writes go through
     * changeLoginState2 so the timer thread is woken.
     */
    private static int loginState = -1;

    /**
     * Both timestamps come from elapsedRealtime, so wall-clock changes do not affect the 30 s
     * checks. -1 means unset.
     */
    private static long lastActiveTime = -1;
    private static long lastLoginTime = -1;

    /**
     * Msg_Id of the last login message that was actually sent. Replies carrying any other id are
     * ignored.
     */
    private static String loginMessageId = "";

    /**
     * Prevents a second timer thread from starting. It is cleared when the thread exits and by
     * onLogout2.
     */
    private static boolean timerRunning = false;
    /**
     * Number of login packets sent since the last reset. loginInternal allows sending while it is
     * at most 10, so at most 11 packets go out: after the eleventh it reads 11 and the check
     * fails.
     */
    private static int loginCount = 0;

    /**
     * Copied into each login message's timeout field as an int.
     */
    private static long loginTimeout = 20000;

    /**
     * Makes the next login() proceed even when nothing changed, and even with empty arguments,
     * because it is OR-ed outside the whole AND chain.
     */
    private static boolean forceLogin = false;

    /**
     * A distinct String instance rather than an interned literal, so other code locking the same
     * literal text does not share this monitor. It pairs wait in the timer with notifyAll in
     * changeLoginState2.
     */
    private static final String timerLock = new String("MqttLoginServerTimerLock");

    /**
     * Called by the timer thread outside timerLock to resend the login with the stored
     * credentials.
     */
    static void retryLogin() {
        loginInternal();
    }

    /**
     * Assigning under timerLock and calling notifyAll wakes a waiting timer at once instead of
     * after its 10 s timeout. The timer then re-checks the state, and a move to 1 or -1 makes it
     * exit.
     */
    public static void changeLoginState2(int state) {
        if (state == 1) {
            TimSdk.logCallerName("changeLoginState(1)");
            loginState = 1;
        }
        synchronized (timerLock) {
            loginState = state;
            timerLock.notifyAll();
        }
        TimSdkLog.Companion.info("TimSdk", "MqttLoginServer changeLoginState loginState = " + loginState);
    }

    /**
     * Only stores the new value and does not start a login. A later login() with the same password
     * then sees no password change.
     */
    public static void changePassword(String newPassword) {
        if (!curPassword.equals(newPassword))
            TimSdkLog.Companion.info("MqttLoginServer changePassword password changed");
        curPassword = newPassword;
    }

    /**
     * True when a client id exists and the stored login data is absent or belongs to a different
     * user. It is false when the stored data already belongs to curUserId.
     */
    private static boolean canLogin() {
        LoginData loginData = TimSdk.getLoginDataStatic();
        return (loginData == null || !curUserId.equals(loginData.getCurUserId())) && (!TextUtils.isEmpty(curClientId));
    }

    /**
     * Synchronized on the class, the same monitor as login(), so setting the flag cannot
     * interleave with login() reading and clearing it.
     */
    public static synchronized void forceNextLogin() {
        forceLogin = true;
    }


    /**
     * 获取当前登录状态的消息ID
     *
     * @return 登录消息ID
     */
    public static String getLoginMessageId() {
        return loginMessageId;
    }

    // 设置定时监测重新登录服务器
    private static void startLoginTimer() {
        // The unlocked check relies on callers: startLoginTimer is only called from loginInternal,
        // which holds the class monitor.
        if (!timerRunning) {
            TimSdkLog.Companion.info("TimSdk", "MqttLoginServer start initTimer ...");
            timerRunning = true;

            Thread timerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each pass waits up to 10 s or until notified, then decides whether to exit
                    // or resend. The loop ends if auto login is disabled.
                    while (TimSdk.isAutoLoginEnabledStatic()) {
                        boolean loginInternal = false;
                        synchronized (timerLock) {
                            try {
                                // wait releases timerLock while sleeping, so changeLoginState2 can
                                // take the lock and notify.
                                timerLock.wait(10000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // An empty user id means the session was cleared, so the thread resets
                            // the state to -1 and ends.
                            if (TextUtils.isEmpty(curUserId)) {
                                timerRunning = false;
                                loginState = -1;
                                return;
                            }

                            // Both branches apply the same test: resend once 30000 ms have passed
                            // since lastLoginTime. For example, after a send at 100000 ms the
                            // wakes at 110000 and 120000 do nothing, and the wake at 130000
                            // resends.
                            if (loginState == 0) {
                                if (lastActiveTime >= lastLoginTime) {
                                    // 上次登录没有回复
                                    if (SystemClock.elapsedRealtime() - lastLoginTime >= 30000) {
                                        TimSdkLog.Companion.info("MqttLoginServer MqttLoginServerTimer loginInternal");
                                        loginInternal = true;
                                    }
                                } else {
                                    // 30s没有收到服务器数据
                                    if (SystemClock.elapsedRealtime() - lastLoginTime >= 30000) {
                                        TimSdkLog.Companion.info("MqttLoginServer MqttLoginServerTimer loginInternal");
                                        loginInternal = true;
                                    }
                                }
                            } else if (loginState == 1) {
                                timerRunning = false;
                                return;
                            } else if (loginState == -1) {
                                timerRunning = false;
                                return;
                            }
                        }

                        // retryLogin runs outside the synchronized block. loginInternal takes the
                        // class monitor and then timerLock through changeLoginState2, so holding
                        // timerLock here would reverse that lock order.
                        if (loginInternal)
                            retryLogin();

                    }
                    synchronized (timerLock) {
                        timerRunning = false;
                    }
                }
            });

            timerThread.setName("MqttLoginServerTimer");
            timerThread.setPriority(Thread.MAX_PRIORITY);
            timerThread.start();
        } else {
            TimSdkLog.Companion.info("TimSdk", "MqttLoginServer MqttLoginServerTimer running ...");
        }
    }

    /**
     * Two paths. On a cold start (no current user and state -1), stored login data counts as valid
     * when its user id equals the watch manager key. In that case the current fields are restored
     * from TimSdk and the state becomes 1. Otherwise the stored data must belong to curUserId and
     * the state must be 1.
     */
    public static boolean isLogined() {
        boolean isLogined = false;

        LoginData lastLoginData = TimSdk.getLoginDataStatic();

        if (TextUtils.isEmpty(curUserId) && loginState == -1) {
            // 登录服务器启动时
            isLogined = lastLoginData != null && lastLoginData.getCurUserId().equals(TimSdk.getWatchManagerKeyStatic());

            if (isLogined) {
                changeLoginState2(1);
                curUserId = lastLoginData.getCurUserId();
                curClientId = TimSdk.getClientIdStatic();
                curFcmToken = TimSdk.getConnectStateStatic();
            }
        } else {
            // 正常登录
            isLogined = lastLoginData != null && curUserId.equals(lastLoginData.getCurUserId()) && (loginState == 1);
        }

        if (!isLogined) {
            TimSdkLog.Companion.info("TimSdk", String.format("MqttLoginServer isLogined false loginState = %d  CurUserId = %s lastLoginData = %s", loginState, curUserId, lastLoginData));
        }

        return isLogined;
    }

    public static boolean isLoggingIn() {
        return loginState == 0;
    }

    /**
     * 重新登录服务器
     *
     * @param userId    当前用户的ID
     * @param clientId  当前客户端设备的标识
     * @param password  如果密码有改变, 将触发登录
     * @param fcmToken  如果Token有改变, 将触发登录
     * @param loginData 登录数据
     */
    public static synchronized void login(String userId, String clientId, String password, String fcmToken, String loginData) {
        // The logged password value is built from an array sized to the password length rather
        // than from its characters.
        TimSdkLog.Companion.warn(String.format("MqttLoginServer login: userId = %s  clientId = %s password = %s  " +
                "fcmToken = %s loginData = %s", userId, clientId, MyKotlinExtensionsKt.convertConnectedString(new String[password.length()], "*", new Function1<String, String>() {
            @Override
            public String invoke(String s) {
                return "";
            }
        }), fcmToken, loginData));

        // The stored fields start as empty strings, so the first call with non-empty values counts
        // as a change.
        boolean userIdChanged = !curUserId.equals(userId);
        boolean passwordChanged = !curPassword.equals(password);
        boolean fcmTokenChanged = !curFcmToken.equals(fcmToken);

        if (passwordChanged) {
            TimSdkLog.Companion.info("MqttLoginServer login password changed");
        }

        // && binds tighter than ||, so this reads as (any change AND all four inputs non-empty) OR
        // forceLogin. For example, identical credentials with forceLogin false take the else
        // branch.
        if ((userIdChanged || !curClientId.equals(clientId) || passwordChanged || fcmTokenChanged) && !TextUtils.isEmpty(loginData) && !TextUtils.isEmpty(userId) && !TextUtils.isEmpty(clientId) && !TextUtils.isEmpty(password) || forceLogin) {
            TimSdkLog.Companion.warn("MqttLoginServer start login...");

            MqttLoginServer.loginData = loginData;
            curUserId = userId;
            curClientId = clientId;
            curFcmToken = fcmToken;
            curPassword = password;

            // Clearing the stored login info on a user switch lets canLogin pass for the new user,
            // and the state starts again from -1.
            if (userIdChanged) {
                // 切换用户时，清除登录信息
                TimSdk.clearLoginInfo();
                changeLoginState2(-1);
            }
            // New credentials get the full allowance of 11 send attempts.
            loginCount = 0;
            forceLogin = false;
            loginInternal();
        } else {
            TimSdkLog.Companion.warn(String.format("MqttLoginServer login 无法登录: CurUserId = %s  CurClientId = %s CurPassword = %s  CurFcmToken = %s", curUserId, curClientId, maskPassword(curPassword), curFcmToken));

            // When no timer is running but a login is possible, onLogout2 empties the current
            // fields so the recursive call sees a change. If the inputs are empty, that call lands
            // here again, but canLogin is now false because curClientId was cleared, so the
            // recursion stops.
            if (!timerRunning) {
                if (canLogin()) {
                    onLogout2();
                    TimSdkLog.Companion.warn("MqttLoginServer login 再次尝试重新登录！");
                    login(userId, clientId, password, fcmToken, loginData);
                }
            }
        }
    }

    // 日志中隐藏密码
    private static String maskPassword(String password) {
        // A null password gives null. Otherwise the result is built the same way as in login's log
        // line.
        if (password == null) {
            return null;
        }
        return MyKotlinExtensionsKt.convertConnectedString(new String[password.length()], "*", new Function1<String, String>() {
            @Override
            public String invoke(String s) {
                return "";
            }
        });
    }

    /**
     * Synchronized on the class, sharing the monitor with login and forceNextLogin. It is also
     * entered from the timer thread through retryLogin.
     */
    private static synchronized void loginInternal() {
        TimSdkLog.Companion.warn(String.format("MqttLoginServer loginInternal: CurUserId = %s  CurClientId = %s CurPassword = %s  CurFcmToken = %s CurLoginData = %s", curUserId, curClientId, maskPassword(curPassword), curFcmToken, loginData));

        int mqttConnectState = TimSdk.getMqttConnectStateStatic();
        boolean canLogin = canLogin();
        boolean isMqttConnected = TimSdk.isMqttConnected();
        // A send requires an active client and a connect state of at least 1. The -2 set on a
        // rejected login therefore blocks sends until it is raised again.
        boolean canLoginMqtt = isMqttConnected && (mqttConnectState >= 1);
        if (canLogin && canLoginMqtt && (loginCount <= 10)) {
            MqttCustomMessage message = new MqttCustomMessage();
            message.cmd = "IM_Login";
            message.Language = TimSdk.companion.getLanguageValue();
            message.type = TimSdk.companion.isWatchDevice() ? SdkConstants.dtiPrefix : SdkConstants.utiPrefix;
            message.from = curClientId;
            message.to = SdkConstants.serverTag;
            message.time = ((SimpleDateFormat) TimSdk.companion.getDateFormatterHolder().get()).format(DateExtKt.adjustToSystemTime(new Date()));
            message.setData(loginData);
            message.timeout = (int) loginTimeout;
            // Each attempt gets a fresh random id. It becomes loginMessageId only after a
            // successful send.
            message.Msg_Id =  UUID.randomUUID().toString();


            ITimCoreServiceCallback mqttClient = TimSdk.companion.getMqttClientValue();
            // With no client, nothing is sent, the state is unchanged and no timer starts.
            if (mqttClient != null) {
                if (loginState != 1) {
                    if (!TimSdk.isWatch)
                        OAuthInfoManager.switchUser(TimSdk.getWatchManagerKeyStatic());

                    try {
                        // If sendMessage returns false or throws, the counter, state and message
                        // id stay as they were and no timer starts.
                        if (mqttClient.sendMessage(message)) {
                            lastLoginTime = SystemClock.elapsedRealtime();
                            loginCount++;
                            loginMessageId = message.Msg_Id;
                            // The state is set to 0 before the timer starts, because the timer
                            // exits immediately on 1 or -1.
                            changeLoginState2(0);
                            TimSdkLog.Companion.warn(String.format("MqttLoginServer loginInternal:开始登录 " + message.Msg_Id));
                            startLoginTimer();
                        } else {
                            TimSdkLog.Companion.warn(String.format("MqttLoginServer loginInternal:无法发送登录包"));
                        }
                    } catch (RemoteException e) {
                        TimSdkLog.Companion.warn(String.format("MqttLoginServer loginInternal:无法发送登录包"));
                        e.printStackTrace();
                    }
                } else {
                    TimSdkLog.Companion.warn(String.format("MqttLoginServer loginInternal:已登录"));
                }
            }
        } else {
            // 无法登录
            TimSdkLog.Companion.warn(String.format("MqttLoginServer loginInternal: 无法登录 canLogin %s isMqttConnected %s loginCount %d mqttConnectState %d", canLogin, isMqttConnected, loginCount, mqttConnectState));

            // This runs only before any packet has been sent since the last reset. With a known
            // user it marks a login as pending and starts the timer, which keeps retrying until
            // the send conditions hold.
            if (loginCount == 0) {
                if (!TextUtils.isEmpty(curUserId)) {
                    // 登录过
                    if (loginState == -1) {
                        changeLoginState2(0);
                    }
                    startLoginTimer();
                }
            }
        }
    }

    /**
     * 收到登录结果的通知
     *
     * @param messageId 登录消息的ID
     * @param flag    是否登录成功
     */
    public static void onLoginResponse(String messageId, boolean flag) {
        // An empty loginMessageId, as after onLogout2, makes every reply ignored.
        if (!TextUtils.isEmpty(loginMessageId) && loginMessageId.equals(messageId)) {
            if (flag) {
                // On success only lastLoginTime is refreshed here, which moves the timer's 30 s
                // resend deadline forward. loginState is not changed in this method.
                lastLoginTime = SystemClock.elapsedRealtime();
                if ((TimSdk.getMqttConnectStateStatic() < 2) && TimSdk.getLoginDataStatic() == null) {
                    TimSdk.notifyMqttConnectStateChanged(2);
                }
            } else {
                // A rejected login gives back one attempt, never dropping below 0.
                loginCount--;
                if (loginCount < 0)
                    loginCount = 0;

                TimSdk.notifyMqttConnectStateChanged(-2);

                //clear login history
                Context context = TimSdk.companion.getContext();
                if (context != null) {
                    Intent intent = new Intent("com.zenvafen.timsdk.ACTION.Clear_History_Login_Message");
                    context.sendBroadcast(intent);
                }

                // After 2000 ms on the main thread, if the link is still up, the connect state is
                // still -2 and a login is still pending, the state is reported as 1 again. This
                // lets loginInternal send once more.
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (TimSdk.isMqttConnected() && TimSdk.getMqttConnectStateStatic() == -2 && loginState == 0) {
                            TimSdk.notifyMqttConnectStateChanged(1);
                        }
                    }
                }, 2000);
            }
        }
    }

    /**
     * Resets every session field. The state change to -1 wakes a waiting timer, which then sees
     * the empty user id and exits. Clearing timerRunning lets the next login start a fresh thread.
     */
    public static void onLogout2() {
        TimSdkLog.Companion.warn("MqttLoginServer onLogout()");
        loginData = "";
        curUserId = "";
        curClientId = "";
        curPassword = "";
        curFcmToken = "";

        lastActiveTime = -1;
        lastLoginTime = -1;

        loginMessageId = "";

        timerRunning = false;
        loginCount = 0;

        changeLoginState2(-1);
    }

    /**
     * Clears the stored login info and the attempt counter, then marks a login as pending. A
     * running timer keeps retrying on state 0 instead of exiting.
     */
    public static void onOauthIdError(String oauthId) {
        TimSdkLog.Companion.warn("MqttLoginServer onOauthIdError: 当前OAthId已经失效：" + oauthId);
        TimSdk.clearLoginInfo();
        loginCount = 0;
        if ((loginState == 1) || (loginState == -1))
            changeLoginState2(0);
    }

    /**
     * Records when data last arrived. The timer compares this with lastLoginTime when a login is
     * pending.
     */
    public static void recordActivity() {
        lastActiveTime = SystemClock.elapsedRealtime();
    }
}
