/*
 * Runs one pass over the engine's pending MQTT sends and then waits on the shared lock, so a loop
 * on another thread can call it repeatedly while holding that lock. Each pass waits while the
 * queue is empty and schedules a reconnect when the network is up but the client is not connected.
 * It then publishes pending items, lets in-flight ones time out, and collects finished ones into
 * toDeleteList. Collected items are removed from pendingSends, and their callbacks get null or the
 * matching received message. toDeleteList is cleared at the end of every pass that used it, so it
 * holds nothing between passes.
 */
package com.jalvifen.zenvafen3.iot

import com.jalvifen.zenvafen3.iot.MqttHelper.MqttIotEngine
import com.jalvifen.zenvafen3.iot.MqttHelper.MqttPendingMessage
import com.jalvifen.zenvafen3.utils.LogUtil

/**
 * toDeleteList is borrowed from the caller and reused across passes. It is filled during iteration
 * instead of removing from pendingSends directly, so the map is not changed while its values are
 * being iterated.
 */
internal class SendQueueChecker(
    private val engine: MqttIotEngine,
    private val toDeleteList: ArrayList<PendingPacket>
) : (Any) -> Unit {
    /**
     * The caller must hold lock's monitor, since Object.wait releases it while waiting. Any
     * exception thrown by wait is swallowed and the pass continues.
     */
    override operator fun invoke(lock: Any) {
        // Blocks with no timeout while nothing is queued, until another thread notifies on the
        // same lock.
        if (engine.pendingSends.isEmpty()) {
            try {
                (lock as Object).wait()
            } catch (_: Exception) {
            }
        }

        // Removing message 100 before posting keeps at most one ConnectRetryTask queued, and it
        // fires after 500 ms.
        if (MqttHelper.networkWell && engine.client?.isConnected2() == false) {
            MqttHelper.mainHandler.removeMessages(100)
            MqttHelper.mainHandler.sendTaskDelayed(100, 500, ReconnectAction(engine))
        }

        LogUtil.facade.info(MqttHelper.logTag, "checking SendDataQueen")

        // Snapshot taken before the login flags are changed below, so the logging later in this
        // pass still sees the value the pass started with.
        val isLoggingIn = MqttHelper.loginRevReceived
        if (MqttHelper.loginRevReceived) {
            MqttHelper.messageRevPending = true
            MqttHelper.loginRevReceived = false
            LogUtil.facade.info(MqttHelper.logTag, "checking LoginRev")
        }

        for (sendData in engine.pendingSends.values) {
            if (sendData is MqttPendingMessage) {
                LogUtil.facade.info(MqttHelper.logTag, "check timSendData msgId %s state %s".format(sendData.msgId, sendData.state))
            }
            when (sendData.state) {
                // A pending item is published only when a client exists and reports connected.
                // Otherwise checkTimeout runs so the item can still expire.
                PendingPacket.STATE_PENDING -> {
                    val c = engine.client
                    if (c == null) {
                        sendData.checkTimeout()
                    } else {
                        try {
                            if (c.isConnected2()) {
                                // The item is marked retrying before publish, so the next pass
                                // treats it as in flight and only checks its timeout instead of
                                // publishing it again.
                                sendData.state = PendingPacket.STATE_RETRYING
                                if (sendData is MqttPendingMessage) {
                                    MqttHelper.timBinder.connect(sendData.msgId, -2)
                                    // When this item is a tracked login message, every other
                                    // stored login token is dropped from the client and removed
                                    // from the map. Only this item's entry is left.
                                    if (MqttHelper.loginMsgToken.containsKey(sendData.messageId) && MqttHelper.loginMsgToken.isNotEmpty()) {
                                        synchronized(MqttHelper.loginMsgToken) {
                                            val iterator = MqttHelper.loginMsgToken.entries.iterator()
                                            while (iterator.hasNext()) {
                                                val entry = iterator.next()
                                                if (entry != null &&
                                                    !(entry.key?.equals(sendData.messageId) ?: false) && entry.value != null
                                                ) {
                                                    if (entry.value != null && c.dropPendingMessage(entry.value!!, false)) {
                                                        LogUtil.facade.info(
                                                            MqttHelper.logTag,
                                                            "登录消息 msgId = %s 清除成功".format(sendData.msgId)
                                                        )
                                                    } else {
                                                        LogUtil.facade.info(
                                                            MqttHelper.logTag,
                                                            "登录消息 msgId = %s 清除失败".format(sendData.msgId)
                                                        )
                                                    }
                                                    iterator.remove()
                                                }
                                            }
                                        }
                                    }
                                }
                                // Restarts the engine's timeout runnable under message 66 on every
                                // publish, so it fires engine.publishTimeoutMs after the latest one.
                                MqttHelper.mainHandler.removeMessages(66)
                                MqttHelper.mainHandler.sendRunnableDelayed(
                                    66,
                                    engine.publishTimeoutMs,
                                    engine.publishTimeoutRunnable
                                )
                                // A null token leaves the item retrying and hands it to
                                // checkTimeout. A returned token replaces the login map entry only
                                // if this messageId is already a key.
                                val token = c.publish(sendData.topic, sendData.payload, sendData.qos, true, callback = SendCallback(sendData, c))
                                if (token != null) {
                                    if (MqttHelper.loginMsgToken.containsKey(sendData.messageId)) {
                                        MqttHelper.loginMsgToken[sendData.messageId] = token
                                    }
                                } else {
                                    sendData.checkTimeout()
                                }
                            } else {
                                sendData.checkTimeout()
                            }
                        } catch (e: Exception) {
                            // Any exception while publishing ends the item as done, and MQTT
                            // messages get state -4. Because iteration has already passed the
                            // item, it is collected on a later pass.
                            sendData.state = PendingPacket.STATE_DONE
                            if (sendData is MqttPendingMessage) {
                                MqttHelper.timBinder.connect(sendData.msgId, -4)
                            }
                            e.printStackTrace()
                        }
                    }
                }
                // Failed, cancelled, timed-out and done items are all collected, and only the
                // timeout case reports -6 here.
                PendingPacket.STATE_FAILED -> {
                    if (isLoggingIn) {
                        LogUtil.facade.info(MqttHelper.logTag, "toDeleteList add sid %s".format(sendData.messageId))
                    }
                    toDeleteList.add(sendData)
                }
                PendingPacket.STATE_CANCELLED -> {
                    toDeleteList.add(sendData)
                }
                PendingPacket.STATE_TIMEOUT -> {
                    if (sendData is MqttPendingMessage) {
                        MqttHelper.timBinder.connect(sendData.msgId, -6)
                    }
                    toDeleteList.add(sendData)
                }
                PendingPacket.STATE_DONE -> {
                    toDeleteList.add(sendData)
                }
                // In-flight items stay in the queue until checkTimeout changes their state.
                PendingPacket.STATE_RETRYING -> {
                    sendData.checkTimeout()
                }
                PendingPacket.STATE_SENT -> {
                    sendData.checkTimeout()
                }
            }
        }

        if (toDeleteList.isNotEmpty()) {
            // Each removed item runs its timeoutAction before its callback. Done and timeout
            // deliver null, failed delivers whatever was received under the same messageId, and
            // cancelled gets no callback. The received entry is removed in every case.
            for (data in toDeleteList) {
                engine.pendingSends.remove(data.messageId)

                data.timeoutAction?.run()

                if (isLoggingIn) {
                    LogUtil.facade.info(MqttHelper.logTag, "handle login result %s".format(data.messageId))
                }

                when (data.state) {
                    PendingPacket.STATE_DONE, PendingPacket.STATE_TIMEOUT -> {
                        data.callback?.onMessage(null)
                    }
                    PendingPacket.STATE_FAILED -> {
                        val receivedMessage = engine.receivedMessages[data.messageId]
                        data.callback?.onMessage(receivedMessage)
                    }
                }
                engine.receivedMessages.remove(data.messageId)
            }
            toDeleteList.clear()
        }

        // 避免长时间占用锁
        if (MqttHelper.isRunning() && engine.pendingSends.isNotEmpty()) {
            // While items remain, the timed wait releases the lock for up to 250 ms. With a busy
            // queue this caps passes at about four per second unless another thread notifies
            // sooner.
            try {
                (lock as Object).wait(250)
            } catch (_: Exception) {
            }
        }
    }
}
