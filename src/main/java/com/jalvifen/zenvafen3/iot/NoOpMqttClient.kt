/*
 * Implements MqttHelper.MqttClient with every operation inert. The constructor arguments are
 * discarded, no call reaches a network, and every query reports a disconnected client with nothing
 * pending.
 */
package com.jalvifen.zenvafen3.iot

import android.content.Context

/**
 * MQTT client whose operations all do nothing.
 */
class NoOpMqttClient(
    @Suppress("UNUSED_PARAMETER") mContext: Context,
    @Suppress("UNUSED_PARAMETER") clientId: String,
    @Suppress("UNUSED_PARAMETER") mqttServerUri: String,
    @Suppress("UNUSED_PARAMETER") retryCount: Int,
    @Suppress("UNUSED_PARAMETER") keepAliveSeconds: Int
): MqttHelper.MqttClient {

    override fun login(account: String, password: String) = Unit

    /**
     * The callback is never invoked, so callers that wait for a connect result get no answer.
     */
    override fun connect(callback: MqttHelper.MqttActionListener?) = Unit

    override fun isConnected2(): Boolean = false

    override fun setMessageListener(listener: MqttHelper.MqttMessageListener) = Unit

    /**
     * The returned array holds one element, so a caller that checks for an empty array sees it as
     * non-empty.
     */
    override fun getSubscribedTopics(): Array<String> = arrayOf("")

    override fun subscribe(
        topic: String,
        qos: Int,
        callback: MqttHelper.MqttActionListener?
    ) = Unit

    override fun unsubscribe(topic: String, callback: MqttHelper.MqttActionListener?) = Unit

    override fun publish(
        topic: String,
        payload: ByteArray,
        qos: Int,
        retained: Boolean,
        callback: MqttHelper.MqttActionListener?
    ): Any? = null

    override fun dropPendingMessage(mqttMsgToken: Any, force: Boolean): Boolean = false

    override fun destroy() = Unit
}
