/*
 * Stand-in for the Agora RTC engine (io.agora.rtc.RtcEngine of io.agora.rtc:full-sdk:3.4.0, which
 * is served and compiled against, but whose native media library cannot load on this JVM). The
 * app's call set-up creates its engine through LocalRtcEngine.create: on a device the real engine
 * is returned; where the native library is missing, this plain engine is: it keeps the call state
 * (channel, local uid, audio/video switches, mute, speakerphone, camera, video canvases) and
 * reports joining and leaving the channel to the event handler on the main thread. It carries no
 * media, so no remote user ever joins. Every other engine call answers as an engine with nothing
 * to do (0 / false / null).
 */
package app.agora;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceView;

import io.agora.rtc.Constants;
import io.agora.rtc.IRtcEngineEventHandler;
import io.agora.rtc.RtcEngine;
import io.agora.rtc.video.VideoCanvas;

import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocalRtcEngine extends RtcEngine {
    private static RtcEngine realEngine;
    private static LocalRtcEngine localEngine;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<IRtcEngineEventHandler> handlers = new CopyOnWriteArrayList<>();
    private int channelProfile = Constants.CHANNEL_PROFILE_COMMUNICATION;
    private int clientRole = Constants.CLIENT_ROLE_BROADCASTER;
    private String channel;
    private int localUid;
    private long joinedAt;
    private boolean audioEnabled = true;
    private boolean videoEnabled;
    private boolean localAudioMuted;
    private boolean localVideoMuted;
    private boolean speakerphone;
    private boolean frontCamera = true;
    private boolean previewing;
    private VideoCanvas localCanvas;
    private VideoCanvas remoteCanvas;

    private LocalRtcEngine(IRtcEngineEventHandler handler) {
        if (handler != null) {
            handlers.add(handler);
        }
    }

    /** The real engine where its native library loads, else this stand-in. */
    public static synchronized RtcEngine create(Context context, String appId, IRtcEngineEventHandler handler) throws Exception {
        if (localEngine == null) {
            try {
                realEngine = RtcEngine.create(context, appId, handler);
                return realEngine;
            } catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
                realEngine = null;
            }
            localEngine = new LocalRtcEngine(handler);
        } else {
            localEngine.addHandler(handler);
        }
        return localEngine;
    }

    /** A view to render video into (the real engine's GL view, or a plain SurfaceView). */
    public static SurfaceView createRendererView(Context context) {
        if (realEngine != null) {
            return RtcEngine.CreateRendererView(context);
        }
        return new SurfaceView(context);
    }

    public static synchronized void destroyEngine() {
        if (realEngine != null) {
            realEngine = null;
            RtcEngine.destroy();
        }
        if (localEngine != null) {
            localEngine.leaveChannel();
            localEngine.handlers.clear();
            localEngine = null;
        }
    }

    @Override
    public void addHandler(IRtcEngineEventHandler handler) {
        if (handler != null && !handlers.contains(handler)) {
            handlers.add(handler);
        }
    }

    @Override
    public void removeHandler(IRtcEngineEventHandler handler) {
        handlers.remove(handler);
    }

    @Override
    public int setChannelProfile(int profile) {
        channelProfile = profile;
        return 0;
    }

    @Override
    public int setClientRole(int role) {
        clientRole = role;
        return 0;
    }

    @Override
    public int setClientRole(int role, io.agora.rtc.models.ClientRoleOptions options) {
        // The role options are dropped here and only the role is kept, unlike the real engine,
        // which applies them.
        return setClientRole(role);
    }

    @Override
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid) {
        if (channelName == null || channelName.isEmpty()) {
            return Constants.ERR_INVALID_ARGUMENT;
        }
        if (channel != null) {
            return Constants.ERR_JOIN_CHANNEL_REJECTED;
        }
        channel = channelName;
        // A uid of 0 gets a random uid from 1 to Integer.MAX_VALUE - 1 picked here, where the real
        // engine has the SDK assign one.
        localUid = optionalUid != 0 ? optionalUid : 1 + new Random().nextInt(Integer.MAX_VALUE - 1);
        joinedAt = SystemClock.elapsedRealtime();
        final String joined = channelName;
        final int uid = localUid;
        // The join is reported with an elapsed time of 0, where the real engine reports the
        // milliseconds from the join call to this callback.
        main.post(() -> {
            for (IRtcEngineEventHandler h : handlers) {
                h.onJoinChannelSuccess(joined, uid, 0);
            }
        });
        return 0;
    }

    @Override
    public int joinChannel(String token, String channelName, String optionalInfo, int optionalUid, io.agora.rtc.models.ChannelMediaOptions options) {
        // The media options are ignored here, unlike the real engine, which applies them to the
        // channel joined.
        return joinChannel(token, channelName, optionalInfo, optionalUid);
    }

    @Override
    public int leaveChannel() {
        if (channel == null) {
            return 0;
        }
        final IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
        // Only totalDuration is filled in, in whole seconds since the join; the other statistics
        // stay at their defaults, unlike the real engine's.
        stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - joinedAt) / 1000);
        channel = null;
        localUid = 0;
        remoteCanvas = null;
        main.post(() -> {
            for (IRtcEngineEventHandler h : handlers) {
                h.onLeaveChannel(stats);
            }
        });
        return 0;
    }

    @Override
    public int enableAudio() {
        audioEnabled = true;
        return 0;
    }

    @Override
    public int disableAudio() {
        audioEnabled = false;
        return 0;
    }

    @Override
    public int muteLocalAudioStream(boolean muted) {
        localAudioMuted = muted;
        return 0;
    }

    @Override
    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    @Override
    public int disableVideo() {
        videoEnabled = false;
        previewing = false;
        return 0;
    }

    @Override
    public int muteLocalVideoStream(boolean muted) {
        localVideoMuted = muted;
        return 0;
    }

    @Override
    public int setupLocalVideo(VideoCanvas canvas) {
        localCanvas = canvas;
        return 0;
    }

    @Override
    public int setupRemoteVideo(VideoCanvas canvas) {
        // The canvas is only stored and nothing is rendered into it; unlike the real engine, no
        // remote user ever joins.
        remoteCanvas = canvas;
        return 0;
    }

    @Override
    public int startPreview() {
        if (!videoEnabled || localCanvas == null) {
            return Constants.ERR_NOT_READY;
        }
        previewing = true;
        return 0;
    }

    @Override
    public int stopPreview() {
        previewing = false;
        return 0;
    }

    @Override
    public int setEnableSpeakerphone(boolean enabled) {
        speakerphone = enabled;
        return 0;
    }

    @Override
    public boolean isSpeakerphoneEnabled() {
        return speakerphone;
    }

    @Override
    public int switchCamera() {
        if (!videoEnabled) {
            return Constants.ERR_NOT_READY;
        }
        frontCamera = !frontCamera;
        return 0;
    }

    @Override
    public int sendCustomReportMessage(java.lang.String a0, java.lang.String a1, java.lang.String a2, java.lang.String a3, int a4) {
        return 0;
    }

    @Override
    public int switchChannel(java.lang.String a0, java.lang.String a1) {
        return 0;
    }

    @Override
    public int switchChannel(java.lang.String a0, java.lang.String a1, io.agora.rtc.models.ChannelMediaOptions a2) {
        return 0;
    }

    @Override
    public int renewToken(java.lang.String a0) {
        return 0;
    }

    @Override
    public int registerLocalUserAccount(java.lang.String a0, java.lang.String a1) {
        return 0;
    }

    @Override
    public int joinChannelWithUserAccount(java.lang.String a0, java.lang.String a1, java.lang.String a2) {
        return 0;
    }

    @Override
    public int joinChannelWithUserAccount(java.lang.String a0, java.lang.String a1, java.lang.String a2, io.agora.rtc.models.ChannelMediaOptions a3) {
        return 0;
    }

    @Override
    public int setCloudProxy(int a0) {
        return 0;
    }

    @Override
    public int getUserInfoByUserAccount(java.lang.String a0, io.agora.rtc.models.UserInfo a1) {
        return 0;
    }

    @Override
    public int getUserInfoByUid(int a0, io.agora.rtc.models.UserInfo a1) {
        return 0;
    }

    @Override
    public int enableWebSdkInteroperability(boolean a0) {
        return 0;
    }

    @Override
    public int getConnectionState() {
        // Only connected or disconnected is reported, never the connecting, reconnecting or failed
        // states the real engine can report.
        return channel != null ? Constants.CONNECTION_STATE_CONNECTED : Constants.CONNECTION_STATE_DISCONNECTED;
    }

    @Override
    public int enableRemoteSuperResolution(int a0, boolean a1) {
        return 0;
    }

    @Override
    public int pauseAudio() {
        return 0;
    }

    @Override
    public int resumeAudio() {
        return 0;
    }

    @Override
    public int setAudioProfile(int a0, int a1) {
        return 0;
    }

    @Override
    public int setHighQualityAudioParameters(boolean a0, boolean a1, boolean a2) {
        return 0;
    }

    @Override
    public int adjustRecordingSignalVolume(int a0) {
        return 0;
    }

    @Override
    public int adjustPlaybackSignalVolume(int a0) {
        return 0;
    }

    @Override
    public int enableAudioVolumeIndication(int a0, int a1, boolean a2) {
        return 0;
    }

    @Override
    public int enableAudioQualityIndication(boolean a0) {
        return 0;
    }

    @Override
    public int enableLocalAudio(boolean a0) {
        return 0;
    }

    @Override
    public int muteRemoteAudioStream(int a0, boolean a1) {
        return 0;
    }

    @Override
    public int adjustUserPlaybackSignalVolume(int a0, int a1) {
        return 0;
    }

    @Override
    public int muteAllRemoteAudioStreams(boolean a0) {
        return 0;
    }

    @Override
    public int setDefaultMuteAllRemoteAudioStreams(boolean a0) {
        return 0;
    }

    @Override
    public int setVideoProfile(int a0, boolean a1) {
        return 0;
    }

    @Override
    public int setVideoProfile(int a0, int a1, int a2, int a3) {
        return 0;
    }

    @Override
    public int setVideoEncoderConfiguration(io.agora.rtc.video.VideoEncoderConfiguration a0) {
        return 0;
    }

    @Override
    public int setCameraCapturerConfiguration(io.agora.rtc.video.CameraCapturerConfiguration a0) {
        return 0;
    }

    @Override
    public int setLocalRenderMode(int a0) {
        return 0;
    }

    @Override
    public int setLocalRenderMode(int a0, int a1) {
        return 0;
    }

    @Override
    public int setRemoteRenderMode(int a0, int a1) {
        return 0;
    }

    @Override
    public int setRemoteRenderMode(int a0, int a1, int a2) {
        return 0;
    }

    @Override
    public int enableLocalVideo(boolean a0) {
        return 0;
    }

    @Override
    public int muteRemoteVideoStream(int a0, boolean a1) {
        return 0;
    }

    @Override
    public int muteAllRemoteVideoStreams(boolean a0) {
        return 0;
    }

    @Override
    public int setDefaultMuteAllRemoteVideoStreams(boolean a0) {
        return 0;
    }

    @Override
    public int setBeautyEffectOptions(boolean a0, io.agora.rtc.video.BeautyOptions a1) {
        return 0;
    }

    @Override
    public int setDefaultAudioRoutetoSpeakerphone(boolean a0) {
        return 0;
    }

    @Override
    public int enableInEarMonitoring(boolean a0) {
        return 0;
    }

    @Override
    public int setInEarMonitoringVolume(int a0) {
        return 0;
    }

    @Override
    public int useExternalAudioDevice() {
        return 0;
    }

    @Override
    public int setLocalVoicePitch(double a0) {
        return 0;
    }

    @Override
    public int setLocalVoiceEqualization(int a0, int a1) {
        return 0;
    }

    @Override
    public int setLocalVoiceReverb(int a0, int a1) {
        return 0;
    }

    @Override
    public int setLocalVoiceChanger(int a0) {
        return 0;
    }

    @Override
    public int setLocalVoiceReverbPreset(int a0) {
        return 0;
    }

    @Override
    public int setAudioEffectPreset(int a0) {
        return 0;
    }

    @Override
    public int setVoiceBeautifierPreset(int a0) {
        return 0;
    }

    @Override
    public int setVoiceConversionPreset(int a0) {
        return 0;
    }

    @Override
    public int setAudioEffectParameters(int a0, int a1, int a2) {
        return 0;
    }

    @Override
    public int setVoiceBeautifierParameters(int a0, int a1, int a2) {
        return 0;
    }

    @Override
    public int enableDeepLearningDenoise(boolean a0) {
        return 0;
    }

    @Override
    public int enableSoundPositionIndication(boolean a0) {
        return 0;
    }

    @Override
    public int setRemoteVoicePosition(int a0, double a1, double a2) {
        return 0;
    }

    @Override
    public int startAudioMixing(java.lang.String a0, boolean a1, boolean a2, int a3, int a4) {
        return 0;
    }

    @Override
    public int startAudioMixing(java.lang.String a0, boolean a1, boolean a2, int a3) {
        return 0;
    }

    @Override
    public int stopAudioMixing() {
        return 0;
    }

    @Override
    public int pauseAudioMixing() {
        return 0;
    }

    @Override
    public int resumeAudioMixing() {
        return 0;
    }

    @Override
    public int adjustAudioMixingVolume(int a0) {
        return 0;
    }

    @Override
    public int adjustAudioMixingPlayoutVolume(int a0) {
        return 0;
    }

    @Override
    public int adjustAudioMixingPublishVolume(int a0) {
        return 0;
    }

    @Override
    public int getAudioMixingPlayoutVolume() {
        return 0;
    }

    @Override
    public int getAudioMixingPublishVolume() {
        return 0;
    }

    @Override
    public int getAudioMixingDuration() {
        return 0;
    }

    @Override
    public int getAudioMixingDuration(java.lang.String a0) {
        return 0;
    }

    @Override
    public int getAudioMixingCurrentPosition() {
        return 0;
    }

    @Override
    public int setAudioMixingPosition(int a0) {
        return 0;
    }

    @Override
    public int setAudioMixingPitch(int a0) {
        return 0;
    }

    /**
     * Gives null, where the real engine gives its audio effect manager.
     */
    @Override
    public io.agora.rtc.IAudioEffectManager getAudioEffectManager() {
        return null;
    }

    @Override
    public int startAudioRecording(java.lang.String a0, int a1) {
        return 0;
    }

    @Override
    public int startAudioRecording(java.lang.String a0, int a1, int a2) {
        return 0;
    }

    @Override
    public int startAudioRecording(io.agora.rtc.audio.AudioRecordingConfiguration a0) {
        return 0;
    }

    @Override
    public int stopAudioRecording() {
        return 0;
    }

    @Override
    public int startEchoTest() {
        return 0;
    }

    @Override
    public int startEchoTest(int a0) {
        return 0;
    }

    @Override
    public int stopEchoTest() {
        return 0;
    }

    @Override
    public int enableLastmileTest() {
        return 0;
    }

    @Override
    public int disableLastmileTest() {
        return 0;
    }

    @Override
    public int startLastmileProbeTest(io.agora.rtc.internal.LastmileProbeConfig a0) {
        return 0;
    }

    @Override
    public int stopLastmileProbeTest() {
        return 0;
    }

    @Override
    public int setVideoSource(io.agora.rtc.mediaio.IVideoSource a0) {
        return 0;
    }

    @Override
    public int setLocalVideoRenderer(io.agora.rtc.mediaio.IVideoSink a0) {
        return 0;
    }

    @Override
    public int setRemoteVideoRenderer(int a0, io.agora.rtc.mediaio.IVideoSink a1) {
        return 0;
    }

    @Override
    public int setExternalAudioSink(boolean a0, int a1, int a2) {
        return 0;
    }

    @Override
    public int pullPlaybackAudioFrame(byte[] a0, int a1) {
        return 0;
    }

    @Override
    public int setExternalAudioSource(boolean a0, int a1, int a2) {
        return 0;
    }

    @Override
    public int pushExternalAudioFrame(byte[] a0, long a1) {
        return 0;
    }

    @Override
    public void setExternalVideoSource(boolean a0, boolean a1, boolean a2) {
    }

    @Override
    public boolean pushExternalVideoFrame(io.agora.rtc.video.AgoraVideoFrame a0) {
        return false;
    }

    @Override
    public boolean isTextureEncodeSupported() {
        return false;
    }

    @Override
    public int registerAudioFrameObserver(io.agora.rtc.IAudioFrameObserver a0) {
        return 0;
    }

    @Override
    public int setRecordingAudioFrameParameters(int a0, int a1, int a2, int a3) {
        return 0;
    }

    @Override
    public int setPlaybackAudioFrameParameters(int a0, int a1, int a2, int a3) {
        return 0;
    }

    @Override
    public int setMixedAudioFrameParameters(int a0, int a1) {
        return 0;
    }

    @Override
    public int addVideoWatermark(io.agora.rtc.video.AgoraImage a0) {
        return 0;
    }

    @Override
    public int addVideoWatermark(java.lang.String a0, io.agora.rtc.video.WatermarkOptions a1) {
        return 0;
    }

    @Override
    public int clearVideoWatermarks() {
        return 0;
    }

    @Override
    public int setRemoteUserPriority(int a0, int a1) {
        return 0;
    }

    @Override
    public int setLocalPublishFallbackOption(int a0) {
        return 0;
    }

    @Override
    public int setRemoteSubscribeFallbackOption(int a0) {
        return 0;
    }

    @Override
    public int enableDualStreamMode(boolean a0) {
        return 0;
    }

    @Override
    public int setRemoteVideoStreamType(int a0, int a1) {
        return 0;
    }

    @Override
    public int setRemoteDefaultVideoStreamType(int a0) {
        return 0;
    }

    @Override
    public int setEncryptionSecret(java.lang.String a0) {
        return 0;
    }

    @Override
    public int setEncryptionMode(java.lang.String a0) {
        return 0;
    }

    @Override
    public int enableEncryption(boolean a0, io.agora.rtc.internal.EncryptionConfig a1) {
        return 0;
    }

    @Override
    public int addInjectStreamUrl(java.lang.String a0, io.agora.rtc.live.LiveInjectStreamConfig a1) {
        return 0;
    }

    @Override
    public int removeInjectStreamUrl(java.lang.String a0) {
        return 0;
    }

    @Override
    public int addPublishStreamUrl(java.lang.String a0, boolean a1) {
        return 0;
    }

    @Override
    public int removePublishStreamUrl(java.lang.String a0) {
        return 0;
    }

    @Override
    public int setLiveTranscoding(io.agora.rtc.live.LiveTranscoding a0) {
        return 0;
    }

    @Override
    public int createDataStream(boolean a0, boolean a1) {
        return 0;
    }

    @Override
    public int createDataStream(io.agora.rtc.models.DataStreamConfig a0) {
        return 0;
    }

    @Override
    public int sendStreamMessage(int a0, byte[] a1) {
        return 0;
    }

    @Override
    public int setVideoQualityParameters(boolean a0) {
        return 0;
    }

    @Override
    public int setLocalVideoMirrorMode(int a0) {
        return 0;
    }

    @Override
    public boolean isCameraZoomSupported() {
        return false;
    }

    @Override
    public boolean isCameraTorchSupported() {
        return false;
    }

    @Override
    public boolean isCameraFocusSupported() {
        return false;
    }

    @Override
    public boolean isCameraExposurePositionSupported() {
        return false;
    }

    @Override
    public boolean isCameraAutoFocusFaceModeSupported() {
        return false;
    }

    @Override
    public int setCameraZoomFactor(float a0) {
        return 0;
    }

    @Override
    public float getCameraMaxZoomFactor() {
        return 0;
    }

    @Override
    public int setCameraFocusPositionInPreview(float a0, float a1) {
        return 0;
    }

    @Override
    public int setCameraExposurePosition(float a0, float a1) {
        return 0;
    }

    @Override
    public int enableFaceDetection(boolean a0) {
        return 0;
    }

    @Override
    public int setCameraTorchOn(boolean a0) {
        return 0;
    }

    @Override
    public int setCameraAutoFocusFaceModeEnabled(boolean a0) {
        return 0;
    }

    /**
     * Gives null, where the real engine gives the id of the current call.
     */
    @Override
    public java.lang.String getCallId() {
        return null;
    }

    @Override
    public int rate(java.lang.String a0, int a1, java.lang.String a2) {
        return 0;
    }

    @Override
    public int complain(java.lang.String a0, java.lang.String a1) {
        return 0;
    }

    @Override
    public int setLogFile(java.lang.String a0) {
        return 0;
    }

    @Override
    public int setLogFilter(int a0) {
        return 0;
    }

    @Override
    public int setLogFileSize(int a0) {
        return 0;
    }

    @Override
    public java.lang.String uploadLogFile() {
        return null;
    }

    @Override
    public long getNativeHandle() {
        return 0;
    }

    @Override
    public boolean enableHighPerfWifiMode(boolean a0) {
        return false;
    }

    @Override
    public void monitorHeadsetEvent(boolean a0) {
    }

    @Override
    public void monitorBluetoothHeadsetEvent(boolean a0) {
    }

    @Override
    public void setPreferHeadset(boolean a0) {
    }

    @Override
    public int setParameters(java.lang.String a0) {
        return 0;
    }

    @Override
    public java.lang.String getParameter(java.lang.String a0, java.lang.String a1) {
        return null;
    }

    @Override
    public int registerMediaMetadataObserver(io.agora.rtc.IMetadataObserver a0, int a1) {
        return 0;
    }

    @Override
    public int setLogWriter(io.agora.rtc.ILogWriter a0) {
        return 0;
    }

    @Override
    public int releaseLogWriter() {
        return 0;
    }

    @Override
    public int startChannelMediaRelay(io.agora.rtc.video.ChannelMediaRelayConfiguration a0) {
        return 0;
    }

    @Override
    public int stopChannelMediaRelay() {
        return 0;
    }

    @Override
    public int updateChannelMediaRelay(io.agora.rtc.video.ChannelMediaRelayConfiguration a0) {
        return 0;
    }

    @Override
    public int startDumpVideoReceiveTrack(int a0, java.lang.String a1) {
        return 0;
    }

    @Override
    public int stopDumpVideoReceiveTrack() {
        return 0;
    }

    /**
     * Gives null, where the real engine creates an RtcChannel for the named channel.
     */
    @Override
    public io.agora.rtc.RtcChannel createRtcChannel(java.lang.String a0) {
        return null;
    }
}
