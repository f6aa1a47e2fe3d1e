/*
 * Zero-argument callback that calls MqttHelper.scheduleKeepAlive each time it is invoked.
 */
package com.jalvifen.zenvafen3.iot

object NetworkStateCallback : Function0<Unit> {
    override fun invoke() {
        MqttHelper.scheduleKeepAlive()
    }
}
