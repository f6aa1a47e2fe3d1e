/*
 * Deferred call that applies the captured client id to the engine.
 */
package com.jalvifen.zenvafen3.iot

class SetMqttClientIdAction(private val engine: MqttHelper.MqttIotEngine, private val clientId: String) : Function0<Unit> {
    override fun invoke() {
        engine.setMqttClientId2(clientId)
    }
}
