/*
 * Wraps a local video statistics object from the Agora RTC event handler so it prints as a
 * readable record and compares by the wrapped object. Unlike the sibling wrappers, the constructor
 * parameter is non-nullable, so toString has no null branch and hashCode calls straight through.
 */
package app.agora.events

import io.agora.rtc.IRtcEngineEventHandler

class LocalVideoStatsWrapper(private val localVideoStats: IRtcEngineEventHandler.LocalVideoStats) {
    override fun toString(): String {
        // The embedded newlines plus padding spaces split the output into three lines, breaking
        // after targetFrameRate and after codecType, so log output stays readable.
        return "{ sentBitrate: " + localVideoStats.sentBitrate +
                ", sentFrameRate:" + localVideoStats.sentFrameRate +
                ", encoderOutputFrameRate:" + localVideoStats.encoderOutputFrameRate +
                ",rendererOutputFrameRate:" + localVideoStats.rendererOutputFrameRate +
                ", targetBitrate:" + localVideoStats.targetBitrate +
                ", targetFrameRate:" + localVideoStats.targetFrameRate +
                ",\n              qualityAdaptIndication:" + localVideoStats.qualityAdaptIndication +
                ", encodedBitrate: " + localVideoStats.encodedBitrate +
                ", encodedFrameWidth:" + localVideoStats.encodedFrameWidth +
                ", encodedFrameHeight:" + localVideoStats.encodedFrameHeight +
                ", encodedFrameCount:" + localVideoStats.encodedFrameCount +
                ", codecType:" + localVideoStats.codecType +
                ",\n              txPacketLossRate:" + localVideoStats.txPacketLossRate +
                ", captureFrameRate:" + localVideoStats.captureFrameRate + "}"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is LocalVideoStatsWrapper) return false

        if (localVideoStats != other.localVideoStats) return false

        return true
    }

    override fun hashCode(): Int {
        return localVideoStats.hashCode()
    }
}
