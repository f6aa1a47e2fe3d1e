/*
 * Formats the call-wide statistics object delivered by the Agora RTC event handler into a
 * multi-line text record, covering CPU and memory usage, byte counts, bitrates, loss rates and
 * delays. A null object prints as the literal null. Equality and hashing are delegated to the
 * wrapped object, so two wrappers compare equal exactly when their wrapped objects do, and
 * both-null wrappers are equal.
 */
package app.agora.events

import io.agora.rtc.IRtcEngineEventHandler

class RtcStatsWrapper(private val rtcStats: IRtcEngineEventHandler.RtcStats?) {

    override fun toString(): String {
        // Embedded newlines followed by padding spaces break the record into four lines, before
        // rxVideoKBitRate, txBytes and memoryTotalUsageRatio. The values are concatenated as they
        // are, with no unit conversion or rounding.
        return if (rtcStats == null) {
            "null"
        } else {
            "{ cpuTotalUsage:" + rtcStats.cpuTotalUsage +
                    ", cpuAppUsage:" + rtcStats.cpuAppUsage +
                    ", totalDuration:" + rtcStats.totalDuration +
                    ", rxAudioKBitRate:" + rtcStats.rxAudioKBitRate +
                    "\n               rxVideoKBitRate:" + rtcStats.rxVideoKBitRate +
                    ", rxBytes:" + rtcStats.rxBytes +
                    ", rxKBitRate:" + rtcStats.rxKBitRate +
                    ", txAudioKBitRate:" + rtcStats.txAudioKBitRate +
                    ", txVideoKBitRate:" + rtcStats.txVideoKBitRate +
                    ",\n               txBytes:" + rtcStats.txBytes +
                    ", txKBitRate:" + rtcStats.txKBitRate +
                    ", lastmileDelay:" + rtcStats.lastmileDelay +
                    ", users:" + rtcStats.users +
                    ", txPacketLossRate:" + rtcStats.txPacketLossRate +
                    ", rxPacketLossRate:" + rtcStats.rxPacketLossRate +
                    ", gatewayRtt:" + rtcStats.gatewayRtt +
                    ", memoryAppUsageRatio:" + rtcStats.memoryAppUsageRatio +
                    ", \n               memoryTotalUsageRatio:" + rtcStats.memoryTotalUsageRatio +
                    ", memoryAppUsageInKbytes:" + rtcStats.memoryAppUsageInKbytes +
                    ", txAudioBytes:" + rtcStats.txAudioBytes +
                    ", txVideoBytes:" + rtcStats.txVideoBytes +
                    ", rxAudioBytes:" + rtcStats.rxAudioBytes +
                    ", rxVideoBytes:" + rtcStats.rxVideoBytes +
                    " }"
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RtcStatsWrapper) return false

        if (rtcStats != other.rtcStats) return false

        return true
    }

    override fun hashCode(): Int {
        return rtcStats?.hashCode() ?: 0
    }

}
