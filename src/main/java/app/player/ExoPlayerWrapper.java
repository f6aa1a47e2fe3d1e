/*
 * Adapts an ExoPlayer to AbstractVideoPlayer: it builds or adopts the player, turns a MediaData
 * request into a media source, and drives playback through start, pause, seekTo, stop, reset and
 * release. The inherited videoWidth field holds a state code that each control method checks
 * before acting and overwrites on success, while videoHeight gets each method's code whether or
 * not it acted. A Player.Listener attached at construction turns ExoPlayer callbacks into numeric
 * events. setDataSource must succeed before start can, because canPlay needs a stored
 * request.
 */
package app.player;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.BaseMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.AssetDataSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.MimeTypes;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoSize;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Map;

import log.PlayerLog;
import media.MediaData;
import player.AbstractVideoPlayer;

public class ExoPlayerWrapper extends AbstractVideoPlayer<ExoPlayer> {
    private Context context;
    private ExoPlayer player;
    /**
     * Set only when a media source was built, so start, pause and stop stay inert until
     * setDataSource succeeds.
     */
    private MediaData mediaRequest;
    private Surface surface;

    /**
     * One bundle reused by the listener: it is filled, dispatched, then cleared, so receivers must
     * read it before the dispatch call returns and must not keep it.
     */
    private Bundle eventExtras = createBundle();

    public ExoPlayerWrapper(@NonNull Context context) {
        this(context, null);
    }

    public ExoPlayerWrapper(@NonNull Context context, @Nullable ExoPlayer player) {
        // Keeps the application context so the wrapper and the player built from it do not hold a
        // shorter-lived context such as an Activity.
        this.context = context.getApplicationContext();
        initPlayer(player);
    }

    private void attachListener() {
        if (hasPlayer()) {
            player.addListener(listener);
        }
    }

    private boolean hasPlayer() {
        return player != null;
    }

    private boolean canPlay() {
        return hasPlayer() && mediaRequest != null;
    }

    /**
     * A null argument builds a default player with its own renderers factory and track selector; a
     * supplied player is adopted as is. Either way the listener is attached, which works because
     * field initializers run before the constructor body.
     */
    private void initPlayer(ExoPlayer player) {
        if (player == null) {
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
            DefaultTrackSelector trackSelector = new DefaultTrackSelector(context);
            this.player = new ExoPlayer.Builder(context, renderersFactory)
                    .setTrackSelector(trackSelector)
                    .build();
        } else {
            this.player = player;
        }
        attachListener();
    }

    @Override
    public ExoPlayer getPlayer() {
        return player;
    }

    // 设置播放顯示面
    public void setSurface(@NonNull Surface surface) {
        player.setVideoSurface(surface);
        notifyEventWithCode(4099);
    }

    @Override
    public void releaseSurface() {
    }

    @Override
    public void setSurfaceTexture(@NonNull SurfaceTexture texture) {
        // Each call wraps the texture in a new Surface and routes it through setSurface, so event
        // 4099 follows.
        Surface previous = surface;
        surface = new Surface(texture);
        setSurface(surface);
        if (previous != null) {
            previous.release();
        }
    }

    @Override
    public void setDataSource(@NonNull MediaData request) {
        try {
            // Only a non-null source is stored, handed to the player and prepared; on null the
            // previous request stays. After prepare videoWidth is 2, a code that start, pause,
            // seekTo and stop all accept.
            if (buildMediaSource(request) != null) {
                this.mediaRequest = request;
                player.setMediaSource(buildMediaSource(request));
                player.prepare();
                videoWidth = 2;
                videoHeight = 1;
                notifyEventWithCode(4097);
            } else {
                PlayerLog.error("mediaSource = null");
            }
        } catch (Exception e) {
            // A failure sets videoWidth to -1, which no control method accepts, so later controls
            // are ignored until a new request succeeds.
            handleError(e, false);
            videoWidth = -1;
            notifyEvent(36864);
        }
    }

    /**
     * @param source 媒体资源
     * @return 根據資源類型，生成的播放器源
     */
    @SuppressWarnings({"deprecation"})
    private MediaSource buildMediaSource(@NonNull MediaData source) {
        // The URI is taken from a non-empty url string, else an explicit Uri, else an assets path
        // opened through AssetDataSource to get its resolved URI; if none applies or the asset
        // cannot be opened, null is returned.
        Uri uri = null;
        if (!TextUtils.isEmpty(source.getUrl())) {
            uri = Uri.parse(source.getUrl());
        } else {
            if (source.getUri() != null) {
                uri = source.getUri();
            } else if (!TextUtils.isEmpty(source.getAssetsPath())) {
                try {
                    AssetDataSource assetDataSource = new AssetDataSource(context);
                    assetDataSource.open(new DataSpec(MediaData.buildAssetsUri(source.getAssetsPath())));
                    uri = assetDataSource.getUri();
                    assetDataSource.close();
                } catch (Exception e) {
                    handleError(e, false);
                }
            }
        }
        MediaSource mediaSource = null;
        if (uri != null) {
            String scheme = uri.getScheme();

            Map<String, String> headers = source.getHeaders();

            // A missing header map and a map without User-Agent both end empty, so either way the
            // default agent built from the package name is used.
            String userAgent = headers != null ? headers.get("User-Agent") : "";
            if (TextUtils.isEmpty(userAgent)) {
                userAgent = Util.getUserAgent(context, context.getPackageName());
            }

            // For example a path ending in .m3u8 infers C.TYPE_HLS and takes the HLS branch, while
            // a plain .mp4 falls to the progressive default.
            int contentType = Util.inferContentType(uri);
            DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context, userAgent, new DefaultBandwidthMeter.Builder(context).build());
            MediaItem mediaItem = new MediaItem.Builder()
                    .setUri(uri)
                    .setMimeType(contentType == C.TYPE_DASH ? MimeTypes.APPLICATION_MPD
                            : contentType == C.TYPE_SS ? MimeTypes.APPLICATION_SS
                            : contentType == C.TYPE_HLS ? MimeTypes.APPLICATION_M3U8 : null)
                    .build();
            switch (contentType) {
                // DASH, SmoothStreaming and HLS factories are loaded by name, so their modules are
                // not compile-time dependencies; if lookup or invocation fails, the trace is
                // printed and mediaSource stays null, which the caller treats as a build failure.
                case C.TYPE_DASH:
                    try {
                        Class<?> clazz = Class.forName("com.google.android.exoplayer2.source.dash.DashMediaSource$Factory");
                        //获取构造方法
                        Constructor<?> constructor1 = clazz.getConstructor(DataSource.Factory.class);
                        //执行构造方法
                        Object newInstance = constructor1.newInstance(dataSourceFactory);
                        //反射获取createMediaSource方法
                        Method newMediaSource = newInstance.getClass().getDeclaredMethod("createMediaSource", MediaItem.class);
                        // 执行方法
                        mediaSource = (BaseMediaSource) newMediaSource.invoke(newInstance, mediaItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case C.TYPE_SS:
                    try {
                        Class<?> clazz = Class.forName("com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource$Factory");
                        //获取构造方法
                        Constructor<?> constructor1 = clazz.getConstructor(DataSource.Factory.class);
                        //执行构造方法
                        Object newInstance = constructor1.newInstance(dataSourceFactory);
                        //反射获取createMediaSource方法
                        Method newMediaSource = newInstance.getClass().getDeclaredMethod("createMediaSource", MediaItem.class);
                        // 执行方法
                        mediaSource = (BaseMediaSource) newMediaSource.invoke(newInstance, mediaItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case C.TYPE_HLS:
                    try {
                        Class<?> clazz = Class.forName("com.google.android.exoplayer2.source.hls.HlsMediaSource$Factory");
                        //获取构造方法
                        Constructor<?> constructor1 = clazz.getConstructor(DataSource.Factory.class);
                        //执行构造方法
                        Object newInstance = constructor1.newInstance(dataSourceFactory);
                        //反射获取createMediaSource方法
                        Method newMediaSource = newInstance.getClass().getDeclaredMethod("createMediaSource", MediaItem.class);
                        // 执行方法
                        mediaSource = (BaseMediaSource) newMediaSource.invoke(newInstance, mediaItem);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case C.TYPE_OTHER:
                default:
                    // Anything not recognised as DASH, SmoothStreaming or HLS is played as a
                    // progressive stream.
                    mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                            .createMediaSource(mediaItem);
                    break;
            }
        }
        return mediaSource;
    }

    @Override
    public float getBufferPercent() {
        return hasPlayer() ? player.getBufferedPercentage() : super.getBufferPercent();
    }

    @Override
    public int getCurrentPosition() {
        // -1 means no player; otherwise the long millisecond position is narrowed to int, as
        // getDuration does for the duration.
        if (!hasPlayer()) {
            return -1;
        }
        return (int) player.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        if (!hasPlayer()) {
            return -1;
        }
        long duration = player.getDuration();
        return duration == C.TIME_UNSET ? -1 : (int) duration;
    }

    @Override
    public boolean isPlaying() {
        // A player failure goes to handleError and counts as not playing instead of being thrown.
        try {
            if (hasPlayer()) {
                return player.isPlaying();
            }
        } catch (Exception e) {
            handleError(e, false);
            return false;
        }
        return false;
    }

    @Override
    public void pause() {
        try {
            // Pause is accepted only from 2, 3 or 6; success sets 4 and sends 4101, otherwise the
            // current code is just logged.
            if (canPlay() && (videoWidth == 2 || videoWidth == 3 || videoWidth == 6)) {
                player.pause();
                videoWidth = 4;
                notifyEventWithCode(4101);
                PlayerLog.debug("pause");
            } else {
                PlayerLog.debug("currentState = " + videoWidth);
            }
        } catch (Exception e) {
            handleError(e, true);
        }
        // Set even when the pause was refused or threw; start, stop, release and reset do the same
        // with their own codes.
        videoHeight = 4;
    }

    @Override
    public void release() {
        if (hasPlayer()) {
            player.release();
            if (surface != null) {
                surface.release();
                surface = null;
            }
            videoWidth = 0;
            notifyEventWithCode(4103);
            PlayerLog.debug("release");
        }
        // Runs after release, so the 4103 notification goes out before the listener is removed.
        detachListener();
        videoHeight = 0;
    }

    @Override
    public void reset() {
        if (hasPlayer()) {
            // stop(true) also clears the player's media, and 0 is not a code start accepts, so a
            // new setDataSource call is needed before playback.
            player.stop();
            player.clearMediaItems();
            videoWidth = 0;
            notifyEventWithCode(4104);
            PlayerLog.debug("reset");
        }
        videoHeight = 0;
    }

    private void detachListener() {
        if (hasPlayer()) {
            player.removeListener(listener);
        }
    }

    @Override
    public void seekTo(int time) {
        try {
            // Seeks are accepted only while videoWidth is 2, 3, 4 or 6; any other code skips the
            // seek without a log.
            if (hasPlayer() &&
                    (videoWidth == 2 || videoWidth == 3 || videoWidth == 4 || videoWidth == 6)) {
                player.seekTo(time);
                //创建事件Bundle
                Bundle bundle = createBundle();
                bundle.putInt("event_time", time);
                dispatchEvent(4113, bundle); //派发事件
            }
        } catch (Exception e) {
            handleError(e, true);
        }
    }

    @Override
    public void setVolume(float volume) {
        if (hasPlayer()) {
            player.setVolume(volume);
        }
    }

    @Override
    public void start() {
        try {
            // Start is accepted from 2, 4 and 6. From 6, set when the listener sees STATE_ENDED,
            // it first seeks to the current item's default position (C.TIME_UNSET) so playback
            // begins again instead of staying at the end.
            if (canPlay() && (videoWidth == 2 || videoWidth == 4 || videoWidth == 6)) {
                if (this.videoWidth == 6) {
                    player.seekTo(player.getCurrentMediaItemIndex(), C.TIME_UNSET);
                }
                player.play();
                videoWidth = 3;
                PlayerLog.debug("start");
                notifyEventWithCode(4100);
            } else {
                PlayerLog.debug("currentState = " + videoWidth);
            }
        } catch (Exception e) {
            handleError(e, true);
        }
        videoHeight = 3;
    }

    @Override
    public void stop() {
        try {
            // Stop leads to 5; the player then needs prepare again, and start does not accept 5.
            if (canPlay() &&
                    (videoWidth == 2 || videoWidth == 3
                            || videoWidth == 4 || videoWidth == 6)) {
                player.stop();
                videoWidth = 5;
                notifyEventWithCode(4102);
                PlayerLog.debug("stop");
            } else {
                PlayerLog.debug("currentState = " + videoWidth);
            }
        } catch (Exception e) {
            handleError(e, true);
        }
        videoHeight = 5;
    }

    /**
     * Empties the shared bundle after each dispatch so nothing from one event reaches the next.
     */
    private void clearExtras() {
        if (eventExtras != null) {
            eventExtras.clear();
        }
    }

    /**
     * Only errors, timeline, playback state, first frame, loading and video size changes produce
     * events; the other callbacks only log.
     */
    private Player.Listener listener = new Player.Listener() {
        @Override
        public void onTimelineChanged(Timeline timeline, int reason) {
            notifyEventWithCode(4119);
        }

        @Override
        public void onPlayerError(PlaybackException e) {
            handleError(e, false);
            //转换ExoPlayer的错误类型为事件码
            int eventCode;
            // Maps the ExoPlayer error code to an event code: 1000 gives 36865, 1003 gives 36871,
            // 2000 to 2008 give 36868, and 1001 or anything else gives 36864. For example
            // errorCode 2001 is sent through dispatchInfo as 36868 with 2001 under
            // event_original_event.
            switch (e.errorCode) {
                case 1000:
                    PlayerLog.error("ExoPlaybackException.TYPE_UNEXPECTED");
                    eventCode = 36865;
                    break;
                case 1001:
                    PlayerLog.error("ExoPlaybackException.TYPE_REMOTE");
                    eventCode = 36864;
                    break;
                case 1003:
                    PlayerLog.error("ExoPlaybackException.TYPE_TIMEOUT");
                    eventCode = 36871;
                    break;
                case 2000:
                case 2001:
                case 2002:
                case 2003:
                case 2004:
                case 2005:
                case 2006:
                case 2007:
                case 2008:
                    eventCode = 36868;
                    PlayerLog.error(e.getErrorCodeName());
                    break;
                default:
                    PlayerLog.error(e.getErrorCodeName());
                    eventCode = 36864;
                    break;
            }
            //附加原始错误码
            eventExtras.putInt("event_original_event", e.errorCode);
            dispatchInfo(eventCode, eventExtras);
            clearExtras();
        }

        @Override
        public void onPositionDiscontinuity(Player.PositionInfo oldPosition, Player.PositionInfo newPosition, int reason) {
            PlayerLog.debug("onPositionDiscontinuity: " + reason);
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            PlayerLog.debug("onPositionDiscontinuity: " + playbackParameters);
        }

        @Override
        public void onPlaybackStateChanged(int playbackState) {
            // Every state change ends with event 4137 carrying the raw state; STATE_ENDED first
            // sets both state fields to 6 and sends 4116, which is what lets start replay from the
            // beginning.
            switch (playbackState) {
                case Player.STATE_IDLE:
                    PlayerLog.debug("Player.STATE_IDLE");
                    break;
                case Player.STATE_BUFFERING:
                    PlayerLog.debug("Player.STATE_BUFFERING");
                    // The current buffered percentage, truncated to int, is pushed to the base
                    // class while buffering.
                    updateBufferPercent((int) getBufferPercent());
                    break;
                case Player.STATE_READY:
                    PlayerLog.debug("Player.STATE_READY");
                    break;
                case Player.STATE_ENDED:
                    PlayerLog.debug("Player.STATE_ENDED");
                    videoWidth = 6;
                    videoHeight = 6;
                    notifyEventWithCode(4116);
                    break;
            }
            eventExtras.putInt("event_original_event", playbackState);
            dispatchEvent(4137, eventExtras);
            clearExtras(); //清理掉事件的附加
        }

        @Override
        public void onRenderedFirstFrame() {
            notifyEventWithCode(4115);
        }

        @Override
        public void onIsLoadingChanged(boolean isLoading) {
            PlayerLog.debug("onIsLoadingChanged: " + player.getBufferedPercentage());
            if (isLoading) {
                // Loading start and end map to 4105 and 4112.
                notifyEventWithCode(4105);
            } else {
                notifyEventWithCode(4112);
            }
        }

        @Override
        public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            PlayerLog.debug("onPlayWhenReadyChanged: " + playWhenReady);
        }

        @Override
        public void onIsPlayingChanged(boolean isPlaying) {
            PlayerLog.debug("onIsPlayingChanged: " + isPlaying);
        }

        @Override
        public void onSurfaceSizeChanged(int width, int height) {
            PlayerLog.debug(String.format("onSurfaceSizeChanged: %d*%d", width, height));
        }

        @Override
        public void onPlaybackSuppressionReasonChanged(int playbackSuppressionReason) {
            PlayerLog.debug("onPlaybackSuppressionReasonChanged: " + playbackSuppressionReason);
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
            PlayerLog.debug("onRepeatModeChanged: " + repeatMode);
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            PlayerLog.debug("onShuffleModeEnabledChanged: " + shuffleModeEnabled);
        }

        @Override
        public void onVideoSizeChanged(@NonNull VideoSize size) {
            notifyVideoSizeChanged(size.width, size.height);
        }
    };

}
