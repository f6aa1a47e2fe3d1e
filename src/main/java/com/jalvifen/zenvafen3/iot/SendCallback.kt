/*
 * Settles a SendData after its publish completes. Under loginLock it sets the final state and
 * wakes waiters, then reports the result to timBinder for TimSdkSendData and drops any
 * loginMsgIdMap entry for the message.
 */
package com.jalvifen.zenvafen3.iot

import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.withLock

class SendCallback (private val sendData: PendingPacket,
                    private val client: MqttHelper.MqttClient) : MqttHelper.MqttActionListener {
    override fun onFailure(asyncActionToken: Any?, exception: Throwable?) {
        exception?.printStackTrace()
        // Failure sets DONE rather than FAILED, so a sender woken here sees the send as finished.
        MqttHelper.loginLock.withLock {
            sendData.state = PendingPacket.STATE_DONE
            (it as java.lang.Object).notifyAll()
        }
        if (sendData is MqttHelper.MqttPendingMessage) {
            MqttHelper.timBinder.connect(sendData.msgId, -4)
        }
        // A stored login packet is also removed from the client's pending messages. The finally
        // block removes the map entry even if dropping the packet throws.
        if (MqttHelper.loginMsgToken.containsKey(sendData.messageId)) {
            try {
                val bArr = MqttHelper.loginMsgToken[sendData.messageId]
                if (bArr != null) {
                    if (client!!.dropPendingMessage(bArr, true)) {
                        LogUtil.facade.info(MqttHelper.logTag, "登录消息 msgId = " + (sendData as MqttHelper.MqttPendingMessage).msgId + " 清除成功")
                    } else {
                        LogUtil.facade.info(MqttHelper.logTag, "登录消息 msgId = " + (sendData as MqttHelper.MqttPendingMessage).msgId + " 清除失败")
                    }
                }
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            } finally {
                MqttHelper.loginMsgToken.remove(sendData.messageId)
            }
        }
    }

    override fun onSuccess(asyncActionToken: Any?) {
        MqttHelper.mainHandler.run {
            removeMessages(66)
        }
        MqttHelper.loginLock.withLock {
            // A FAILED state set earlier, for example by a send-failed callback, is kept rather
            // than overwritten with SENT.
            if (sendData.state != PendingPacket.STATE_FAILED) {
                sendData.state = PendingPacket.STATE_SENT
            }
            (it as java.lang.Object).notifyAll()
        }
        if (sendData is MqttHelper.MqttPendingMessage) {
            MqttHelper.timBinder.connect(sendData.msgId, -3)
        }
        MqttHelper.loginMsgToken.remove(sendData.messageId)
    }
}
