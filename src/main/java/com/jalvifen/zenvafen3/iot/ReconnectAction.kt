/*
 * Deferred call that starts another connect attempt on the engine.
 */
package com.jalvifen.zenvafen3.iot

class ReconnectAction(private val engine: MqttHelper.MqttIotEngine) : Function0<Unit> {
    override fun invoke() {
        engine.connect()
    }
}
