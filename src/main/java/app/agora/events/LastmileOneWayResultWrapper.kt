/*
 * Wraps a nullable one-way last-mile probe result so it prints as { packetLossRate:…, jitter:…,
 * availableBandwidth:… }, or as null when nothing was wrapped.
 */
package app.agora.events

import io.agora.rtc.IRtcEngineEventHandler

class LastmileOneWayResultWrapper(
    private val oneWayResult: IRtcEngineEventHandler.LastmileProbeResult.LastmileProbeOneWayResult?
) : IRtcEngineEventHandler.LastmileProbeResult.LastmileProbeOneWayResult() {

    override fun toString(): String {
        if (oneWayResult == null) {
            return "null"
        }
        return ("{"
                + " packetLossRate:" + oneWayResult.packetLossRate
                + ", jitter:" + oneWayResult.jitter
                + ", availableBandwidth:" + oneWayResult.availableBandwidth
                + " }")
    }

    /**
     * Equality and hashCode both rest only on the wrapped result. Two wrappers of equal results,
     * or of null, are equal, and null hashes to 0.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is LastmileOneWayResultWrapper) return false
        if (oneWayResult != other.oneWayResult) return false

        return true;
    }

    override fun hashCode(): Int {
        return oneWayResult?.hashCode() ?: 0
    }

}
