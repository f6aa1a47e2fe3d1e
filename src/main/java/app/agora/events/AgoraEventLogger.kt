/*
 * Receives the callbacks of the Agora RTC engine event handler and turns each one into a single
 * info-level line under the tag "AgoraVoip" through TimSdkLog, without changing any state or
 * answering the engine. Plain numbers, booleans and strings are interpolated as they arrive.
 * Structured arguments such as call statistics, probe results, user info and speaker volumes go to
 * wrapper classes whose toString renders their fields. Byte arrays and face arrays are reduced to
 * a size or a null marker instead of being printed. The class has no fields, so the callbacks
 * share nothing and their order does not matter to it.
 */
package app.agora.events

import android.graphics.Rect
import com.zenvafen.timsdk.TimSdkLog
import io.agora.rtc.IRtcEngineEventHandler
import io.agora.rtc.models.UserInfo

/**
 * Because it extends IRtcEngineEventHandler, an instance can be given to the engine as its
 * handler, and any callback not overridden below runs the base class's version instead. Every
 * override here ends in one TimSdkLog.i call with the same fixed tag, so filtering on that tag
 * collects the whole event trail.
 */
class AgoraEventLogger : IRtcEngineEventHandler() {
    /**
     * A null api or result is interpolated as the text null instead of throwing, so each executed
     * call still produces exactly one line.
     */
    override fun onApiCallExecuted(err: Int, api: String?, result: String?) {
        TimSdkLog.info("AgoraVoip", "onApiCallExecuted  errorCode: $err  api: $api  result: $result")
    }


    override fun onWarning(warn: Int) {
        TimSdkLog.info("AgoraVoip", "onWarning   warn: $warn")
    }

    /**
     * Errors go through the same info-level call as warnings and routine events. They cannot be
     * separated by log level, only by the onError prefix in the message.
     */
    override fun onError(err: Int) {
        TimSdkLog.info("AgoraVoip", "onError  err: $err")
    }

    override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
        TimSdkLog.info("AgoraVoip", "onJoinChannelSuccess  channel: $channel   uid: $uid  elapsed: $elapsed")
    }

    /**
     * Logged under its own name, separate from onJoinChannelSuccess, so a rejoin can be told apart
     * from the first join in the log.
     */
    override fun onRejoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
        TimSdkLog.info("AgoraVoip", "onRejoinChannelSuccess   channel: $channel  uid: $uid  elapsed: $elapsed")
    }

    /**
     * The null check sits here rather than in the wrapper. A missing stats object is logged as the
     * literal null, and RtcStatsWrapper is only built around a non-null value.
     */
    override fun onLeaveChannel(stats: RtcStats?) {
        TimSdkLog.info(
            "AgoraVoip",
            "onLeaveChannel  stats: ${if (stats != null) RtcStatsWrapper(stats).toString() else "null"}"
        )
    }

    override fun onClientRoleChanged(oldRole: Int, newRole: Int) {
        TimSdkLog.info("AgoraVoip", "onClientRoleChanged()  oldRole: $oldRole  newRole: $newRole")
    }

    /**
     * UserInfoWrapper is built even when userInfo is null, so how a null is shown is left entirely
     * to that wrapper's toString.
     */
    override fun onUserInfoUpdated(uid: Int, userInfo: UserInfo?) {
        TimSdkLog.info("AgoraVoip", "onUserInfoUpdated  uid: $uid  userInfo: ${UserInfoWrapper(userInfo)}")
    }

    override fun onUserJoined(uid: Int, elapsed: Int) {
        TimSdkLog.info("AgoraVoip", "onUserJoined   uid: $uid  elapsed: $elapsed")
    }

    override fun onUserOffline(uid: Int, reason: Int) {
        TimSdkLog.info("AgoraVoip", "onUserOffline   uid: $uid  reason: $reason")
    }

    /**
     * state and reason are raw integer codes, and nothing in this class maps them to names. The
     * same holds for every other code, quality or reason parameter below.
     */
    override fun onConnectionStateChanged(state: Int, reason: Int) {
        TimSdkLog.info("AgoraVoip", "onConnectionStateChanged  state: $state  reason: $reason")
    }

    override fun onConnectionLost() {
        TimSdkLog.info("AgoraVoip", "onConnectionLost()")
    }

    override fun onConnectionInterrupted() {
        TimSdkLog.info("AgoraVoip", "onConnectionInterrupted()")
    }

    override fun onConnectionBanned() {
        TimSdkLog.info("AgoraVoip", "onConnectionBanned()")
    }

    /**
     * Only the payload length is written, in brackets: a 12-byte message appears as [12] and an
     * absent one as null. The bytes themselves never reach the log.
     */
    override fun onStreamMessage(uid: Int, streamId: Int, data: ByteArray?) {
        TimSdkLog.info(
            "AgoraVoip",
            "onStreamInjectedStatus   uid: $uid  streamId: $streamId  data: ${if (data == null) "null" else "[${data.size}]"}"
        )
    }

    override fun onStreamMessageError(uid: Int, streamId: Int, error: Int, missed: Int, cached: Int) {
        TimSdkLog.info(
            "AgoraVoip",
            "onStreamInjectedStatus   uid: $uid  streamId: $streamId  error: $error  missed: $missed  cached: $cached"
        )
    }

    override fun onRequestToken() {
        TimSdkLog.info("AgoraVoip", "onRequestToken()")
    }

    override fun onTokenPrivilegeWillExpire(token: String?) {
        TimSdkLog.info("AgoraVoip", "onTokenPrivilegeWillExpire  token: $token")
    }

    override fun onLastmileQuality(quality: Int) {
        TimSdkLog.info("AgoraVoip", "onLastmileQuality  quality: $quality")
    }

    /**
     * The wrapper accepts a null result and prints it as null, so no check is needed here. Its
     * toString also expands the uplink and downlink reports.
     */
    override fun onLastmileProbeResult(result: LastmileProbeResult?) {
        TimSdkLog.info("AgoraVoip", "onLastmileProbeResult  result: ${LastmileProbeResultWrapper(result)}")
    }

    override fun onFacePositionChanged(
        imageWidth: Int,
        imageHeight: Int,
        faces: Array<AgoraFacePositionInfo>?
    ) {
        // The faces array is reduced to null or NoNull, so neither the number of faces nor their
        // positions are written.
        TimSdkLog.info(
            "AgoraVoip",
            "onFacePositionChanged   imageWidth: $imageWidth  imageHeight: $imageHeight  faces: ${if (faces == null) "null" else "NoNull"}"
        )
    }

    override fun onAudioVolumeIndication(speakers: Array<AudioVolumeInfo>?, totalVolume: Int) {
        // Each speaker is wrapped so that contentToString prints every element through
        // AudioVolumeInfoWrapper.toString; with two speakers the text is [first, second]. When
        // speakers is null, the safe calls leave speaker null, which Kotlin's nullable
        // contentToString renders as null.
        val speaker = speakers?.map { AudioVolumeInfoWrapper(it) }?.toTypedArray()
        TimSdkLog.info(
            "AgoraVoip",
            "onAudioVolumeIndication  speakers: ${speaker.contentToString()} totalVolume: $totalVolume"
        )
    }

    override fun onLocalAudioStateChanged(state: Int, error: Int) {
        TimSdkLog.info("AgoraVoip", "onLocalAudioStateChanged  state: $state  error: $error")
    }

    override fun onRemoteAudioStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
        TimSdkLog.info(
            "AgoraVoip",
            "onRemoteAudioStateChanged  uid: $uid  state: $state  reason: $reason  elapsed: $elapsed"
        )
    }

    override fun onLocalVideoStateChanged(localVideoState: Int, error: Int) {
        TimSdkLog.info("AgoraVoip", "onLocalVideoStateChanged  localVideoState: $localVideoState  error: $error")
    }

    override fun onRemoteVideoStateChanged(uid: Int, state: Int, reason: Int, elapsed: Int) {
        TimSdkLog.info(
            "AgoraVoip",
            "onRemoteVideoStateChanged   uid: $uid  state: $state  reason: $reason  elapsed: $elapsed"
        )
    }

    /**
     * Width and height are logged before elapsed, in parameter order, so the size of the first
     * local frame can be read straight from the line.
     */
    override fun onFirstLocalVideoFrame(width: Int, height: Int, elapsed: Int) {
        TimSdkLog.info("AgoraVoip", "onFirstLocalVideoFrame  width: $width  height: $height   elapsed: $elapsed")
    }

    override fun onFirstLocalVideoFramePublished(elapsed: Int) {
        TimSdkLog.info("AgoraVoip", "onFirstLocalVideoFramePublished   elapsed: $elapsed")
    }

    override fun onFirstLocalAudioFrame(elapsed: Int) {
        TimSdkLog.info("AgoraVoip", "onFirstLocalAudioFrame  elapsed: $elapsed")
    }

    override fun onFirstLocalAudioFramePublished(elapsed: Int) {
        TimSdkLog.info("AgoraVoip", "onFirstLocalAudioFramePublished   elapsed: $elapsed")
    }

    override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
        TimSdkLog.info(
            "AgoraVoip",
            "onFirstRemoteVideoDecoded  uid: $uid   width: $width  height: $height   elapsed: $elapsed"
        )
    }

    /**
     * Takes the same arguments as onFirstRemoteVideoDecoded, so the two lines differ only in the
     * event name at their start.
     */
    override fun onFirstRemoteVideoFrame(uid: Int, width: Int, height: Int, elapsed: Int) {
        TimSdkLog.info(
            "AgoraVoip",
            "onFirstRemoteVideoFrame  uid: $uid   width: $width  height: $height   elapsed: $elapsed"
        )
    }

    override fun onUserMuteVideo(uid: Int, muted: Boolean) {
        TimSdkLog.info("AgoraVoip", "onUserMuteVideo   uid: $uid  muted: $muted")
    }

    override fun onUserMuteAudio(uid: Int, muted: Boolean) {
        TimSdkLog.info("AgoraVoip", "onUserMuteAudio   uid: $uid  muted: $muted")
    }

    override fun onUserEnableVideo(uid: Int, enabled: Boolean) {
        TimSdkLog.info("AgoraVoip", "onUserEnableVideo   uid: $uid  enabled: $enabled")
    }

    override fun onUserEnableLocalVideo(uid: Int, enabled: Boolean) {
        TimSdkLog.info("AgoraVoip", "onUserEnableLocalVideo   uid: $uid  enabled: $enabled")
    }

    override fun onVideoSizeChanged(uid: Int, width: Int, height: Int, rotation: Int) {
        TimSdkLog.info(
            "AgoraVoip",
            "onVideoSizeChanged   uid: $uid  width: $width  height: $height  rotation: $rotation"
        )
    }

    override fun onLocalVideoStats(stats: LocalVideoStats?) {
        TimSdkLog.info(
            "AgoraVoip",
            "onLeaveChannel  stats: ${if (stats != null) LocalVideoStatsWrapper(stats).toString() else "null"}"
        )
    }

    override fun onRemoteVideoStats(stats: RemoteVideoStats?) {
        // The wrapper is interpolated without an explicit toString call. String templates call
        // toString anyway, so the output matches the explicit calls in the other stats callbacks.
        TimSdkLog.info(
            "AgoraVoip",
            "onRemoteVideoStats   state: ${if (stats != null) RemoteVideoStatsWrapper(stats) else "null"}"
        )
    }

    override fun onCameraReady() {
        TimSdkLog.info("AgoraVoip", "onCameraReady()")
    }

    override fun onCameraFocusAreaChanged(rect: Rect?) {
        TimSdkLog.info("AgoraVoip", "onCameraFocusAreaChanged  rect: $rect")
    }

    override fun onCameraExposureAreaChanged(rect: Rect?) {
        TimSdkLog.info("AgoraVoip", "onCameraExposureAreaChanged  state: $rect")
    }

    override fun onAudioMixingFinished() {
        TimSdkLog.info("AgoraVoip", "onAudioMixingFinished()")
    }

    override fun onAudioEffectFinished(soundId: Int) {
        TimSdkLog.info("AgoraVoip", "onAudioEffectFinished  soundId: $soundId")
    }

    override fun onFirstRemoteAudioDecoded(uid: Int, elapsed: Int) {
        TimSdkLog.info("AgoraVoip", "onFirstRemoteAudioDecoded  uid: $uid  elapsed: $elapsed")
    }

    override fun onFirstRemoteAudioFrame(uid: Int, elapsed: Int) {
        TimSdkLog.info("AgoraVoip", "onFirstRemoteAudioFrame  uid: $uid   elapsed: $elapsed")
    }

    override fun onVideoStopped() {
        TimSdkLog.info("AgoraVoip", "onVideoStopped()")
    }

    /**
     * delay and lost arrive as Short and are widened with toInt before printing. Widening keeps
     * the value, so a delay of 120 prints as 120.
     */
    override fun onAudioQuality(uid: Int, quality: Int, delay: Short, lost: Short) {
        TimSdkLog.info(
            "AgoraVoip",
            "onAudioQuality  uid: $uid  quality: $quality   delay:${delay.toInt()}  lost: ${lost.toInt()}"
        )
    }

    /**
     * Uses the same null check and wrapper as onLeaveChannel, so periodic stats and the stats
     * given at leaving render in one format.
     */
    override fun onRtcStats(stats: RtcStats?) {
        TimSdkLog.info(
            "AgoraVoip",
            "onRtcStats  stats: ${if (stats != null) RtcStatsWrapper(stats).toString() else "null"}"
        )
    }

    /**
     * Unlike onRtcStats, stats goes to the wrapper without a null check, so a null argument is
     * rendered however LocalAudioStatsWrapper handles it.
     */
    override fun onLocalAudioStats(stats: LocalAudioStats?) {
        TimSdkLog.info("AgoraVoip", "onLocalAudioStats  state: ${LocalAudioStatsWrapper(stats).toString()}")
    }

    override fun onNetworkQuality(uid: Int, txQuality: Int, rxQuality: Int) {
        TimSdkLog.info("AgoraVoip", "onNetworkQuality  uid: $uid  txQuality: $txQuality  rxQuality: $rxQuality")
    }

    override fun onNetworkTypeChanged(type: Int) {
        TimSdkLog.info("AgoraVoip", "onNetworkTypeChanged  type: $type")
    }

    override fun onRemoteAudioStats(stats: RemoteAudioStats?) {
        // Follows the same pattern as onLocalAudioStats: the possibly null stats goes straight
        // into RemoteAudioStatsWrapper.
        TimSdkLog.info("AgoraVoip", "onRemoteAudioStats  stats: ${RemoteAudioStatsWrapper(stats).toString()}")
    }

    override fun onActiveSpeaker(uid: Int) {
        TimSdkLog.info("AgoraVoip", "onActiveSpeaker  uid: $uid")
    }

    override fun onStreamPublished(url: String?, error: Int) {
        TimSdkLog.info("AgoraVoip", "onStreamInjectedStatus   error: $error  url: $url")
    }

    override fun onStreamUnpublished(url: String?) {
        TimSdkLog.info("AgoraVoip", "onStreamUnpublished    url: $url")
    }

    override fun onStreamInjectedStatus(url: String?, uid: Int, status: Int) {
        TimSdkLog.info("AgoraVoip", "onStreamInjectedStatus   uid: $uid  status: $status  url: $url")
    }

    /**
     * delay, lost and rxKBitRate are printed exactly as the engine passes them, with no scaling or
     * unit conversion. The video variant below uses the same format.
     */
    override fun onRemoteAudioTransportStats(uid: Int, delay: Int, lost: Int, rxKBitRate: Int) {
        TimSdkLog.info(
            "AgoraVoip",
            "onRemoteAudioTransportStats  uid: $uid  delay: $delay  lost: $lost  rxKBitRate: $rxKBitRate"
        )
    }

    override fun onRemoteVideoTransportStats(uid: Int, delay: Int, lost: Int, rxKBitRate: Int) {
        TimSdkLog.info(
            "AgoraVoip",
            "onRemoteVideoTransportStats  uid: $uid  delay: $delay  lost: $lost  rxKBitRate: $rxKBitRate"
        )
    }

    override fun onRemoteVideoStat(uid: Int, delay: Int, receiveBitrate: Int, receiveFrameRate: Int) {
        // The message labels are receivedBitrate and receivedFrameRate rather than the parameter
        // names, so log searches have to use those labels.
        TimSdkLog.info(
            "AgoraVoip",
            "onRemoteVideoStat   uid: $uid  delay: $delay  receivedBitrate: $receiveBitrate  receivedFrameRate: $receiveFrameRate"
        )
    }

    override fun onLocalVideoStat(sentBitrate: Int, sentFrameRate: Int) {
        TimSdkLog.info("AgoraVoip", "onLocalVideoStat   sentBitrate: $sentBitrate  sentFrameRate: $sentFrameRate")
    }

    override fun onLocalUserRegistered(uid: Int, userAccount: String?) {
        TimSdkLog.info("AgoraVoip", "onLocalUserRegistered  uid: $uid  userAccount: $userAccount")
    }

    override fun onMediaEngineLoadSuccess() {
        TimSdkLog.info("AgoraVoip", "onMediaEngineLoadSuccess()")
    }

    override fun onMediaEngineStartCallSuccess() {
        TimSdkLog.info("AgoraVoip", "onMediaEngineStartCallSuccess()")
    }

    override fun onAudioMixingStateChanged(state: Int, errorCode: Int) {
        TimSdkLog.info("AgoraVoip", "onMediaEngineStartCallSuccess  state: $state  errorCode: $errorCode")
    }

    override fun onRtmpStreamingStateChanged(url: String?, state: Int, errCode: Int) {
        TimSdkLog.info("AgoraVoip", "onRtmpStreamingStateChanged  url: $url  state: $state  errCode: $errCode")
    }

    override fun onRtmpStreamingEvent(url: String?, error: Int) {
        TimSdkLog.info("AgoraVoip", "onRtmpStreamingEvent   url: $url error: $error")
    }

    /**
     * The single boolean is printed as true or false, and the line says nothing about the
     * transition beyond that flag.
     */
    override fun onRemoteSubscribeFallbackToAudioOnly(uid: Int, isFallbackOrRecover: Boolean) {
        TimSdkLog.info(
            "AgoraVoip",
            "onRemoteSubscribeFallbackToAudioOnly  uid: $uid  isFallbackOrRecover: $isFallbackOrRecover"
        )
    }

    override fun onLocalPublishFallbackToAudioOnly(isFallbackOrRecover: Boolean) {
        TimSdkLog.info("AgoraVoip", "onLocalPublishFallbackToAudioOnly  isFallbackOrRecover: $isFallbackOrRecover")
    }

    /**
     * enabled is printed as true or false, and nothing here records it between callbacks.
     */
    override fun onMicrophoneEnabled(enabled: Boolean) {
        TimSdkLog.info("AgoraVoip", "onMicrophoneEnabled  enabled: $enabled")
    }

    override fun onAudioRouteChanged(routing: Int) {
        TimSdkLog.info("AgoraVoip", "onAudioRouteChanged  routing: $routing")
    }

    override fun onTranscodingUpdated() {
        TimSdkLog.info("AgoraVoip", "onTranscodingUpdated()")
    }

    override fun onChannelMediaRelayEvent(code: Int) {
        TimSdkLog.info("AgoraVoip", "onChannelMediaRelayEvent   code: $code")
    }

    override fun onChannelMediaRelayStateChanged(state: Int, code: Int) {
        TimSdkLog.info("AgoraVoip", "onChannelMediaRelayStateChanged  state: $state  code: $code")
    }

    /**
     * oldState and newState are logged together, so each line records one full transition, with
     * elapseSinceLastState printed as received.
     */
    override fun onAudioPublishStateChanged(channel: String?, oldState: Int, newState: Int, elapseSinceLastState: Int) {
        TimSdkLog.info(
            "AgoraVoip",
            "onAudioPublishStateChanged   channel: $channel  oldState: $oldState  newState: $newState  elapseSinceLastState: $elapseSinceLastState"
        )
    }

    override fun onVideoPublishStateChanged(channel: String?, oldState: Int, newState: Int, elapseSinceLastState: Int) {
        TimSdkLog.info(
            "AgoraVoip",
            "onVideoPublishStateChanged   channel: $channel  oldState: $oldState  newState: $newState  elapseSinceLastState: $elapseSinceLastState"
        )
    }

    /**
     * The subscribe variants add uid to the publish format, so each line also names the remote
     * user whose stream changed state.
     */
    override fun onAudioSubscribeStateChanged(
        channel: String?,
        uid: Int,
        oldState: Int,
        newState: Int,
        elapseSinceLastState: Int
    ) {
        TimSdkLog.info(
            "AgoraVoip",
            "onAudioSubscribeStateChanged   channel: $channel  uid: $uid  oldState: $oldState  newState: $newState  elapseSinceLastState: $elapseSinceLastState"
        )
    }

    override fun onVideoSubscribeStateChanged(
        channel: String?,
        uid: Int,
        oldState: Int,
        newState: Int,
        elapseSinceLastState: Int
    ) {
        TimSdkLog.info(
            "AgoraVoip",
            "onVideoSubscribeStateChanged   channel: $channel  uid: $uid  oldState: $oldState  newState: $newState  elapseSinceLastState: $elapseSinceLastState"
        )
    }

}
