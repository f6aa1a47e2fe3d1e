/*
 * Formats a nullable local audio statistics object from the Agora RTC event handler as a one-line
 * text record. Wrapper equality and hashing follow the wrapped object.
 */
package app.agora.events

import io.agora.rtc.IRtcEngineEventHandler

class LocalAudioStatsWrapper(private val localAudioStats: IRtcEngineEventHandler.LocalAudioStats?) {
    override fun toString(): String {
        return if (localAudioStats == null) {
            "null"
        } else {
            "{ numChannels:" + localAudioStats.numChannels +
                    ", sentBitrate:" + localAudioStats.sentBitrate +
                    ", sentSampleRate:" + localAudioStats.sentSampleRate +
                    ", txPacketLossRate:" + localAudioStats.txPacketLossRate + "}"
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocalAudioStatsWrapper) return false

        // Kotlin's != is null-safe here, so two wrappers of null are equal. Otherwise the wrapped
        // object's own equals decides.
        if (localAudioStats != other.localAudioStats) return false

        return true
    }

    override fun hashCode(): Int {
        return localAudioStats?.hashCode() ?: 0
    }

}
