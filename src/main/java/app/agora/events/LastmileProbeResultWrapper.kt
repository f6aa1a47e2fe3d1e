/*
 * Wraps a nullable last-mile probe result so it prints its state, rtt and both one-way reports,
 * with each report rendered by LastmileOneWayResultWrapper. It prints null when nothing was
 * wrapped.
 */
package app.agora.events

import io.agora.rtc.IRtcEngineEventHandler

class LastmileProbeResultWrapper(
    private val probeResult: IRtcEngineEventHandler.LastmileProbeResult?
) : IRtcEngineEventHandler.LastmileProbeResult() {

    override fun toString(): String {
        if (probeResult == null) {
            return "null"
        }
        // state is converted with toInt so it prints as a plain number, and a null uplink or
        // downlink report shows as null through its wrapper.
        return ("{"
                + " state:" + probeResult.state.toInt()
                + ", rtt:" + probeResult.rtt
                + ", uplinkReport:" + LastmileOneWayResultWrapper(probeResult.uplinkReport)
                + ", downlinkReport:" + LastmileOneWayResultWrapper(probeResult.downlinkReport)
                + "}")
    }

    /**
     * As in the one-way wrapper, equality and hashCode depend only on the wrapped result, with
     * null hashing to 0.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        if (other !is LastmileProbeResultWrapper) return false
        if (probeResult != other.probeResult) return false

        return true;
    }

    override fun hashCode(): Int {
        return probeResult?.hashCode() ?: 0
    }
}
