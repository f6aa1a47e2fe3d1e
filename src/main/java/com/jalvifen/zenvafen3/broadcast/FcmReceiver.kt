/*
 * Keeps the calls announced by push messages that have started and not yet ended, keyed by
 * caller and callee.
 */
package com.jalvifen.zenvafen3.broadcast

object FcmReceiver {
    private val ongoingCalls = HashMap<String, Long>()

    private fun key(from: String?, to: String?) = "$from>$to"

    @JvmStatic
    fun recordCallStarted(from: String?, to: String?) {
        synchronized(ongoingCalls) {
            ongoingCalls[key(from, to)] = System.currentTimeMillis()
        }
    }

    @JvmStatic
    fun recordCallEnded(from: String?, to: String?) {
        synchronized(ongoingCalls) {
            ongoingCalls.remove(key(from, to))
        }
    }
}
