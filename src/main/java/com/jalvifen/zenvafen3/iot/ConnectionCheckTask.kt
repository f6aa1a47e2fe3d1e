/*
 * Self-rescheduling connection check run through the main handler: each run logs the state, then
 * either tears MQTT down and stops, or requests a connect if needed and reposts itself.
 */
package com.jalvifen.zenvafen3.iot

import android.os.SystemClock
import com.zenvafen.timsdk.MqttLoginServer
import com.zenvafen.timsdk.TimSdk
import com.jalvifen.zenvafen3.ZenvaFenApplication
import com.jalvifen.zenvafen3.utils.LogUtil
import kotlin.jvm.internal.Ref

/**
 * Periodically checks the MQTT connection. Reconnects when the network is fine but the client is not connected,
 * and disconnects MQTT once the app has kept running in the background for more than 10 minutes.
 */
class ConnectionCheckTask(private val counter: Ref.IntRef) : Runnable {
    override fun run() {
        val isConnected = MqttHelper.iotEngine.isClientConnected
        LogUtil.facade.info(MqttHelper.logTag, "Auto check MqttConnection isNetworkWell = ${MqttHelper.networkWell} " + "isClientConnected = $isConnected")
        val lastTime = ZenvaFenApplication.lastActiveTime
        // A lastActiveTime of 0 or less skips the teardown; returning here posts no further run,
        // which ends the loop.
        if (lastTime > 0 && SystemClock.elapsedRealtime() - lastTime > 600000L) {
            MqttHelper.destroyEngine()
            MqttLoginServer.onLogout2()
            TimSdk.setMqttEnabled(false)
            LogUtil.facade.info(MqttHelper.logTag, "app在后台被唤醒重新连接后长时间在后台运行，自动断开mqtt连接")
            return
        }
        if (MqttHelper.networkWell && !isConnected) {
            MqttHelper.iotEngine.connect()
        }

        if (MqttHelper.isRunning()) {
            // The shared counter cycles 1 to 40 and then wraps to 0, so the delay spans 10 000 to
            // 30 000 ms: counter 40 waits 30 000 ms, and the run after it waits 10 000 ms.
            if (++counter.element == 41) {
                counter.element = 0
            }
            MqttHelper.mainHandler.run {
                removeMessages(300)
                sendRunnableDelayed(300, 10000 + (counter.element * 500).toLong(), this@ConnectionCheckTask)
            }
        }
    }
}
