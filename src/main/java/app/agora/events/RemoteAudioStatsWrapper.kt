/*
 * Renders a nullable remote audio statistics object from the Agora RTC event handler as a
 * brace-delimited text record, or as the literal string null when nothing was supplied. Equality
 * and hashCode both defer to the wrapped object, so wrappers can be compared or used as map keys
 * exactly as the underlying statistics object could.
 */
package app.agora.events

import io.agora.rtc.IRtcEngineEventHandler

class RemoteAudioStatsWrapper(private val remoteAudioStats: IRtcEngineEventHandler.RemoteAudioStats?) {

    override fun toString(): String {
        // The uid comes first, so each record identifies the remote user it describes. The newline
        // with padding starts a second line before totalFrozenTime.
        return if (remoteAudioStats == null) {
            "null"
        } else {
            "{ uid:" + remoteAudioStats.uid +
                    ", quality:" + remoteAudioStats.quality +
                    ", networkTransportDelay:" + remoteAudioStats.networkTransportDelay +
                    ", receivedBitrate:" + remoteAudioStats.receivedBitrate +
                    ", jitterBufferDelay:" + remoteAudioStats.jitterBufferDelay +
                    ", audioLossRate:" + remoteAudioStats.audioLossRate +
                    ",\n            totalFrozenTime:" + remoteAudioStats.totalFrozenTime +
                    ", frozenRate:" + remoteAudioStats.frozenRate +
                    ", numChannels:" + remoteAudioStats.numChannels +
                    ", receivedSampleRate:" + remoteAudioStats.receivedSampleRate +
                    ", receivedBitrate:" + remoteAudioStats.receivedBitrate +
                    ", totalFrozenTime:" + remoteAudioStats.totalFrozenTime +
                    ", publishDuration:" + remoteAudioStats.publishDuration +
                    " }"
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteAudioStatsWrapper) return false

        if (remoteAudioStats != other.remoteAudioStats) return false

        return true
    }

    override fun hashCode(): Int {
        return remoteAudioStats?.hashCode() ?: 0
    }
}
