/*
 * Base of the call screen: owns the Agora RTC engine, its local and remote video views and the
 * channel. initRtcEngine creates the engine with an event handler that logs every event through
 * AgoraEventLogger and hands the ones the screen reacts to (remote user joined or offline, first
 * local frame, first remote frame decoded) to the open hooks on the main thread. joinCall joins the
 * channel for a voice (type 0) or video (type 1) call, leaveCurrentChannel leaves it, and
 * onDestroy leaves and destroys the engine. The device toggles return whether the engine took
 * the change, so the caller can keep or revert its button state.
 */
package com.jalvifen.zenvafen3.ui

import android.os.Bundle
import android.view.SurfaceView
import android.view.ViewGroup
import app.agora.events.AgoraEventLogger
import com.zenvafen.timsdk.TimSdkLog
import com.jalvifen.zenvafen3.R
import io.agora.rtc.Constants
import io.agora.rtc.IRtcEngineEventHandler
import app.agora.LocalRtcEngine
import io.agora.rtc.RtcEngine
import io.agora.rtc.video.VideoCanvas

abstract class BaseAgoraConverseActivity : BaseActivity() {

    /**
     * Null until initRtcEngine succeeds, and again after onDestroy; every engine call goes
     * through a safe call, so a screen without an engine still runs its signalling.
     */
    protected var rtcEngine: RtcEngine? = null

    private var localContainer: ViewGroup? = null
    private var remoteContainer: ViewGroup? = null

    /**
     * The type of the call last joined; video views are set up only for type 1.
     */
    private var joinedCallType = -1

    /**
     * Whether joinChannel was accepted and leaveChannel has not run since.
     */
    protected var channelJoined = false
        private set

    private val eventLogger = AgoraEventLogger()

    /**
     * Logs each event through AgoraEventLogger first; the engine calls it on its own thread, so
     * the screen hooks are posted to the main thread.
     */
    private val eventHandler = object : IRtcEngineEventHandler() {
        override fun onJoinChannelSuccess(channel: String?, uid: Int, elapsed: Int) {
            eventLogger.onJoinChannelSuccess(channel, uid, elapsed)
            runOnUiThread { onUserJoinedUi() }
        }

        override fun onUserJoined(uid: Int, elapsed: Int) {
            eventLogger.onUserJoined(uid, elapsed)
            runOnUiThread {
                setupRemoteVideo(uid)
                onRemoteUserJoin()
            }
        }

        override fun onUserOffline(uid: Int, reason: Int) {
            eventLogger.onUserOffline(uid, reason)
            runOnUiThread { onUserOffline() }
        }

        override fun onFirstLocalVideoFrame(width: Int, height: Int, elapsed: Int) {
            runOnUiThread { onLocalVideoFrame(width, height) }
        }

        override fun onFirstRemoteVideoDecoded(uid: Int, width: Int, height: Int, elapsed: Int) {
            runOnUiThread { onRemoteVideoDecoded(width, height) }
        }

        override fun onLeaveChannel(stats: RtcStats?) {
            eventLogger.onLeaveChannel(stats)
        }

        override fun onError(err: Int) {
            eventLogger.onError(err)
        }

        override fun onWarning(warn: Int) {
            eventLogger.onWarning(warn)
        }

        override fun onConnectionStateChanged(state: Int, reason: Int) {
            eventLogger.onConnectionStateChanged(state, reason)
        }
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
    }

    fun setLocalContainer(container: ViewGroup) {
        localContainer = container
    }

    fun setRemoteContainer(container: ViewGroup) {
        remoteContainer = container
    }

    /**
     * Creates the engine once; a failure (no engine on this device) is logged and leaves rtcEngine
     * null.
     */
    fun initRtcEngine() {
        if (rtcEngine != null) return
        try {
            rtcEngine = LocalRtcEngine.create(applicationContext, getString(R.string.agora_app_id), eventHandler)
            rtcEngine?.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION)
        } catch (e: Exception) {
            TimSdkLog.info("AgoraVoip", "initRtcEngine failed: $e")
            rtcEngine = null
        }
    }

    /**
     * Audio on and speakerphone off before any channel, for the flow that prepares devices first.
     */
    fun setupDevices() {
        rtcEngine?.enableAudio()
        rtcEngine?.setEnableSpeakerphone(false)
    }

    /**
     * The same device preparation run after the engine exists.
     */
    fun setupLegacyDevices() {
        setupDevices()
    }

    /**
     * Puts the engine in the one-to-one communication profile used by the channel.
     */
    fun setupLegacyChannel() {
        rtcEngine?.setChannelProfile(Constants.CHANNEL_PROFILE_COMMUNICATION)
    }

    /**
     * Joins channelName with uid 0 (assigned by the engine). A video call also enables video and
     * shows the local preview in the local container.
     */
    fun joinCall(callType: Int, channelName: String) {
        initRtcEngine()
        val engine = rtcEngine ?: return
        joinedCallType = callType
        engine.enableAudio()
        if (callType == 1) {
            engine.enableVideo()
            setupLocalVideo(engine)
        } else {
            engine.disableVideo()
        }
        channelJoined = engine.joinChannel(null, channelName, null, 0) == 0
        TimSdkLog.info("AgoraVoip", "joinCall type $callType channel $channelName joined $channelJoined")
    }

    fun leaveCurrentChannel() {
        if (channelJoined) {
            rtcEngine?.leaveChannel()
            channelJoined = false
        }
        localContainer?.removeAllViews()
        remoteContainer?.removeAllViews()
    }

    fun switchCamera(): Boolean = rtcEngine?.switchCamera() == 0

    fun muteLocalAudio(mute: Boolean): Boolean = rtcEngine?.muteLocalAudioStream(mute) == 0

    fun setSpeakerphoneEnabled(enabled: Boolean): Boolean = rtcEngine?.setEnableSpeakerphone(enabled) == 0

    private fun setupLocalVideo(engine: RtcEngine) {
        val container = localContainer ?: return
        val view: SurfaceView = LocalRtcEngine.createRendererView(applicationContext)
        view.setZOrderMediaOverlay(true)
        container.removeAllViews()
        container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        engine.setupLocalVideo(VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, 0))
        engine.startPreview()
    }

    private fun setupRemoteVideo(uid: Int) {
        val engine = rtcEngine ?: return
        val container = remoteContainer ?: return
        if (joinedCallType != 1) return
        val view: SurfaceView = LocalRtcEngine.createRendererView(applicationContext)
        container.removeAllViews()
        container.addView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        engine.setupRemoteVideo(VideoCanvas(view, VideoCanvas.RENDER_MODE_HIDDEN, uid))
    }

    /**
     * This side has joined the channel.
     */
    open fun onUserJoinedUi() {}

    /**
     * The peer has joined the channel.
     */
    open fun onRemoteUserJoin() {}

    /**
     * The peer has left the channel or dropped off.
     */
    open fun onUserOffline() {}

    open fun onLocalVideoFrame(width: Int, height: Int) {}

    open fun onRemoteVideoDecoded(width: Int, height: Int) {}

    override fun onDestroy() {
        leaveCurrentChannel()
        if (rtcEngine != null) {
            rtcEngine = null
            LocalRtcEngine.destroyEngine()
        }
        super.onDestroy()
    }
}
