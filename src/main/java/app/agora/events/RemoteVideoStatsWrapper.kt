/*
 * Turns a nullable remote video statistics object from the Agora RTC event handler into a
 * single-line text record keyed by uid. The wrapper's equality follows the wrapped object.
 */
package app.agora.events

import io.agora.rtc.IRtcEngineEventHandler

class RemoteVideoStatsWrapper(private val remoteVideoStats: IRtcEngineEventHandler.RemoteVideoStats?) {

    override fun toString(): String {
        return if (remoteVideoStats == null) {
            "null"
        } else {
            "{ uid:" + remoteVideoStats.uid +
                    ", width:" + remoteVideoStats.width +
                    ", height:" + remoteVideoStats.height +
                    ", receivedBitrate:" + remoteVideoStats.receivedBitrate +
                    ", decoderOutputFrameRate:" + remoteVideoStats.decoderOutputFrameRate +
                    ", rendererOutputFrameRate:" + remoteVideoStats.rendererOutputFrameRate +
                    ", totalFrozenTime:" + remoteVideoStats.totalFrozenTime +
                    ", frozenRate:" + remoteVideoStats.frozenRate +
                    ", rxStreamType:" + remoteVideoStats.rxStreamType +
                    ", delay:" + remoteVideoStats.delay +
                    ", packetLossRate:" + remoteVideoStats.packetLossRate +
                    ", publishDuration:" + remoteVideoStats.publishDuration +
                    " }"
        }

    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is RemoteVideoStatsWrapper) return false

        if (remoteVideoStats != other.remoteVideoStats) return false

        return true
    }

    override fun hashCode(): Int {
        // A null wrapped object hashes to 0, consistent with equals treating two null-wrapping
        // instances as equal. Otherwise the wrapped object's hashCode is used, so equal wrappers
        // share a hash.
        return remoteVideoStats?.hashCode() ?: 0
    }

}
