/*
 * Marks the send failed and wakes all waiters on the passed lock, which the caller must hold.
 */
package com.jalvifen.zenvafen3.iot

class SendFailedCallbackA(private val sendData: PendingPacket) : Function1<Any, Unit> {

    override fun invoke(p: Any) {
        sendData.state = PendingPacket.STATE_FAILED
        (p as java.lang.Object).notifyAll()
    }
}
