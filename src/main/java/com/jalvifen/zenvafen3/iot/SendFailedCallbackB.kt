/*
 * Marks the send failed, then wakes every waiter on the held lock passed in.
 */
package com.jalvifen.zenvafen3.iot

class SendFailedCallbackB(private val sendData: PendingPacket) : Function1<Any, Unit> {

    override fun invoke(p: Any) {
        sendData.state = PendingPacket.STATE_FAILED
        (p as java.lang.Object).notifyAll()
    }
}
