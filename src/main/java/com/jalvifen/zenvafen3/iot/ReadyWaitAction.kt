/*
 * Blocks on the passed lock, which the caller must hold. For example, with the network down and
 * readyFailCount 3 it waits 13 000 ms; the count is never raised here, only reset once it is above
 * 20.
 */
package com.jalvifen.zenvafen3.iot

import kotlin.jvm.internal.Ref

/**
 * Waits on the given lock before the next attempt, longer while the network is not usable.
 */
class ReadyWaitAction(private val readyFailCount: Ref.IntRef) : Function1<Any, Unit> {
    override fun invoke(p: Any) {
        if (!MqttHelper.networkWell) {
            (p as java.lang.Object).wait((10000 + readyFailCount.element * 1000).toLong())
            if (readyFailCount.element > 20) {
                readyFailCount.element = 0
            }
        } else {
            (p as java.lang.Object).wait(5000)
        }
    }
}
