/*
 * Runs as a no-argument function that moves the app into background mode, but only when no
 * activity is in the foreground. It records the time, turns off Firebase Messaging auto-init, and
 * sets and stores the reconnect flag. It then stops the bound-users scheduler, tells the ads
 * manager, disconnects MQTT, logs out of the MQTT login server and marks TimSdk as background.
 */
package com.jalvifen.zenvafen3

import android.os.SystemClock
import com.google.firebase.messaging.FirebaseMessaging
import com.zenvafen.timsdk.MqttLoginServer
import com.zenvafen.timsdk.TimSdk
import com.jalvifen.zenvafen3.ads.AppAdsManager
import com.jalvifen.zenvafen3.business.DeviceBindUsersScheduler
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.iot.MqttHelper
import com.jalvifen.zenvafen3.utils.ActivityStackUtils
import kotlin.jvm.internal.Ref

class ReconnectServicesAction(
    private val application: ZenvaFenApplication,
    private val isNeedAutoReConnect:  Ref.ObjectRef<Boolean>
) :()-> Unit {

    override fun invoke() {
        if( !ActivityStackUtils.isAppInForeground(application)){

            // elapsedRealtime counts from boot, including deep sleep, so the stored time is
            // unaffected by wall-clock changes.
            ZenvaFenApplication.setBackgroundTime(SystemClock.elapsedRealtime() )

            FirebaseMessaging.getInstance().isAutoInitEnabled=false

            // Setting the shared Ref lets the caller that holds it see the flag, and AppConfig
            // keeps a stored copy.
            isNeedAutoReConnect.element =true
            AppConfig.put(AppConfig.ConfigKey.isNeedAutoReConnect, isNeedAutoReConnect.element)

            DeviceBindUsersScheduler.stop()

            AppAdsManager.stopAdsReportSubmitThread()

            MqttHelper.disconnect()

            MqttLoginServer.onLogout2()


            TimSdk.setForeground(false)

        }
    }
}
