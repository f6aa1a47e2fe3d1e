/*
 * Prints a nullable Agora speaker volume entry as its uid, volume, voice activity and channel, or
 * as the literal null. Wrapper equality and hashing are based on the wrapped object.
 */
package app.agora.events

import io.agora.rtc.IRtcEngineEventHandler

class AudioVolumeInfoWrapper(private val audioVolumeInfo: IRtcEngineEventHandler.AudioVolumeInfo?) {

    override fun toString(): String {
        return if (audioVolumeInfo == null) {
            "null"
        } else {
            "{ uid:" + audioVolumeInfo.uid +
                    ", volume:" + audioVolumeInfo.volume +
                    ", vad:" + audioVolumeInfo.vad +
                    ", channelId:" + audioVolumeInfo.channelId + " }"
        }
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AudioVolumeInfoWrapper) return false

        if (audioVolumeInfo != other.audioVolumeInfo) return false

        return true
    }

    override fun hashCode(): Int {
        return audioVolumeInfo?.hashCode() ?: 0
    }

}
