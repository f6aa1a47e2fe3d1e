/*
 * Handles the result of an MQTT connect attempt. The text of each failure's exception is compared
 * with engine.pendingTopic and counted in engine.sendSeq, so repeated identical failures escalate
 * from a 10-second retry to a full engine reset with a delayed client-id switch. Paho busy codes
 * only re-arm the engine timeout. Success clears both fields and starts subscribing.
 */
package com.jalvifen.zenvafen3.iot

import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.withLock

class ConnectCallback(
    private val client: MqttHelper.MqttClient,
    private val engine: MqttHelper.MqttIotEngine
) : MqttHelper.MqttActionListener {

    override fun onFailure(asyncActionToken: Any?, exception: Throwable?) {
        LogUtil.facade.errorWithThrowable(MqttHelper.logTag, "mqtt client connect fail!", exception)
        // A null exception yields null text, which never matches pendingTopic and so restarts the
        // count at 1.
        val clientId = exception?.toString()
        var tooBusyOrMqttLimitException = false
        if (clientId.isNullOrEmpty().not() && engine.client is PahoMqttIotClient) {
            // Paho reason codes: 32100 client already connected, 32110 connect already in progress
            if ((clientId!!.contains("32100") || clientId!!.contains("32110"))) {
                tooBusyOrMqttLimitException = true
            }
        }

        // Busy case: clears the retry state and re-arms engine.publishTimeoutRunnable as message 66 after
        // timeoutMillis, replacing any earlier one. No connect is scheduled and the subscribed
        // flag is kept.
        if (tooBusyOrMqttLimitException) {
            engine.sendSeq = -1
            engine.pendingTopic = ""
            MqttHelper.mainHandler.run {
                removeMessages(66)
                val timeout: Long = engine.publishTimeoutMs.toLong()
                val runnable: Runnable = engine.publishTimeoutRunnable
                sendRunnableDelayed(66, timeout, runnable)
            }
            return
        }
        MqttHelper.timBinder.setDebugEnabled(false)
        // Unless the helper is running and the network is good, a failure only clears the
        // subscribed flag.
        if (MqttHelper.isRunning() && MqttHelper.networkWell) {
            // Example: after a success sendSeq is -1. Three failures with identical text give 1, 2
            // and 3, each retrying after 10 s, and the fourth gives 4 and resets the engine; a
            // failure with different text restarts the count at 1.
            if (engine.sendSeq == -1) {
                engine.sendSeq = 0
            }
            if (engine.sendSeq >= 0) {
                if (clientId.isNullOrEmpty().not() && clientId == engine.pendingTopic) {
                    engine.sendSeq += 1
                } else {
                    engine.sendSeq = 1
                }
            }

            engine.pendingTopic = clientId
            if (engine.sendSeq == 0) {
                MqttHelper.mainHandler.run {
                    removeMessages(100)
                    sendTaskDelayed(100, 1500) {
                        engine.connect()
                    }
                }
            } else {
                if (engine.sendSeq >= 4) {
                    val currentId = engine.clientId
                    val i = engine.sendSeq
                    engine.destroy()
                    // Wakes all threads waiting on loginLock so they re-check what they are
                    // waiting for after the reset.
                    MqttHelper.loginLock.withLock {
                        (it as java.lang.Object).notifyAll()
                    }
                    engine.checkPahoClientMode()
                    LogUtil.facade.error(MqttHelper.logTag, "连续超过${i}次由于相同的原因导致mqtt连接失败,关闭mqtt连接,释放所有资源，30秒后再重新尝试!!!  mClientId = $currentId")
                    if (currentId != null) {
                        // Runs 30 s later: marks ready and reapplies the captured id, then acts on
                        // whatever engine.pendingSwitch holds. If its nextClientId is empty the
                        // switch is cleared; otherwise that id is blanked and the switch is
                        // reposted after 5 s, so the rerun clears it.
                        engine.pendingSwitch = object : MqttHelper.MqttIotEngine.PendingClientSwitch(currentId) {
                            override fun run() {
                                LogUtil.facade.info(MqttHelper.logTag, "开始重连...")
                                ready = true
                                engine.setMqttClientId2(this.clientId)
                                if (engine.pendingSwitch != null) {
                                    val nextClientId = engine.pendingSwitch?.nextClientId
                                    if (nextClientId.isNullOrEmpty()) {
                                        engine.pendingSwitch = null
                                    } else {
                                        engine.pendingSwitch?.nextClientId = ""
                                        MqttHelper.mainHandler.run {
                                            removeMessages(200)
                                            engine.pendingSwitch?.let {
                                                sendRunnableDelayed(200, 5000, it)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        LogUtil.facade.info(MqttHelper.logTag, "发送重连消息")
                        val pendingClientSwitch2 = engine.pendingSwitch!!
                        MqttHelper.mainHandler.run {
                            this.removeMessages(200)
                            this.sendRunnableDelayed(200, 30000, pendingClientSwitch2)
                        }
                    }
                } else {
                    MqttHelper.mainHandler.run {
                        removeMessages(100)
                        sendTaskDelayed(100, 10000) {
                            engine.connect()
                        }
                    }
                }
            }
        }
    }

    override fun onSuccess(asyncActionToken: Any?) {
        try {
            var isConnected = false
            // Reading the state or subscribing may throw. That goes to onFailure with a fixed
            // message, so repeats of it are counted like any other identical failure.
            isConnected = client.isConnected2()
            LogUtil.facade.warn(MqttHelper.logTag, "connect onSuccess isConnected = $isConnected")
            if (isConnected) {
                MqttHelper.mainHandler.run {
                    removeMessages(66)
                }
                // Resetting to -1 and null makes the next failure start counting at 1.
                engine.sendSeq = -1
                engine.pendingTopic = null
                engine.subscribeAfterConnect()
            }
        } catch (e: java.lang.Exception) {
            onFailure(asyncActionToken, RuntimeException("ConnectOnSuccessButDisconnected"))
        }
    }
}
