/*
 * Records the outcome of a topic subscribe in timBinder's subscribed flag. Success also cancels
 * any pending main-handler message 66, while failure only logs and leaves that message queued.
 */
package com.jalvifen.zenvafen3.iot

import com.jalvifen.zenvafen3.utils.LogUtil

class SubscribeCallback : MqttHelper.MqttActionListener {
    override fun onFailure(asyncActionToken: Any?, exception: Throwable?) {
        LogUtil.facade.errorWithThrowable(MqttHelper.logTag, "subscribeTopic onFailure $asyncActionToken", exception)
        MqttHelper.timBinder.setDebugEnabled( false)
    }

    override fun onSuccess(asyncActionToken: Any?) {
        MqttHelper.mainHandler.removeMessages(66)
        LogUtil.facade.warn(MqttHelper.logTag, "subscribeTopic onSuccess $asyncActionToken")
        MqttHelper.timBinder.setDebugEnabled( true)
    }
}
