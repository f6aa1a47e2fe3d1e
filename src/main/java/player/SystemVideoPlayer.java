/*
 * The platform player behind AbstractVideoPlayer: plays a MediaData with android.media.MediaPlayer
 * on a SurfaceTexture, with the same states and event codes as ExoPlayerWrapper (prepared 2,
 * started 3, paused 4, stopped 5, completed 6, error -1; events 4097 data source set, 4099 surface
 * set, 4100 start, 4101 pause, 4102 stop, 4103 release, 4104 reset, 4113 seek, 4115 first frame,
 * 4116 completed).
 */
package player;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Surface;

import androidx.annotation.NonNull;

import log.PlayerLog;
import media.MediaData;

/**
 * The inherited videoWidth carries the current state code, and videoHeight the state asked for
 * last. Every control method sets videoHeight after its attempt, whether or not the MediaPlayer
 * call ran, and the prepared listener reads it to decide whether to start.
 */
public class SystemVideoPlayer extends AbstractVideoPlayer<MediaPlayer> {
    private final Context context;
    private MediaPlayer player;
    private MediaData dataSource;
    private Surface surface;

    public SystemVideoPlayer(@NonNull Context context) {
        this.context = context.getApplicationContext();
        player = new MediaPlayer();
        // Example: setDataSource leaves both fields at 1. A start() in state 1 is refused but sets
        // videoHeight to 3. When preparation ends, videoWidth becomes 2 and this listener calls
        // start, which now passes its state check.
        player.setOnPreparedListener(mp -> {
            videoWidth = 2;
            notifyVideoSizeChanged(mp.getVideoWidth(), mp.getVideoHeight());
            if (videoHeight == 3) {
                start();
            }
        });
        player.setOnCompletionListener(mp -> {
            // Completion puts both fields at 6, a state that start, pause, stop and seekTo all
            // accept, so playback can restart or seek without a new data source.
            videoWidth = 6;
            videoHeight = 6;
            notifyEventWithCode(4116);
        });
        player.setOnBufferingUpdateListener((mp, percent) -> updateBufferPercent(percent));
        // Every info code is forwarded with its MediaPlayer value under event_original_event. The
        // first rendered frame is also announced as 4115 before that.
        player.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                notifyEventWithCode(4115);
            }
            Bundle bundle = createBundle();
            bundle.putInt("event_original_event", what);
            dispatchInfo(what, bundle);
            return true;
        });
        // Returning true marks the error as handled. MediaPlayer calls the completion listener
        // after an error only when the error listener returns false.
        player.setOnErrorListener((mp, what, extra) -> {
            videoWidth = -1;
            handleError(new RuntimeException("MediaPlayer error " + what + "/" + extra), false);
            return true;
        });
    }

    private boolean canPlay() {
        return player != null && dataSource != null;
    }

    @Override
    public MediaPlayer getPlayer() {
        return player;
    }

    @Override
    public void setSurfaceTexture(@NonNull SurfaceTexture surfaceTexture) {
        if (player == null) {
            return;
        }
        surface = new Surface(surfaceTexture);
        // Each texture given gets a new Surface, and releaseSurface frees only the one held last.
        player.setSurface(surface);
        notifyEventWithCode(4099);
    }

    @Override
    public void releaseSurface() {
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    @Override
    public void setDataSource(@NonNull MediaData source) {
        try {
            // MediaPlayer takes a data source only in its idle state, so the player is reset
            // first, which lets this method run again on a player that already has a source.
            player.reset();
            if (!TextUtils.isEmpty(source.getUrl())) {
                if (source.getHeaders() != null) {
                    player.setDataSource(context, android.net.Uri.parse(source.getUrl()), source.getHeaders());
                } else {
                    player.setDataSource(source.getUrl());
                }
            } else if (source.getUri() != null) {
                player.setDataSource(context, source.getUri(), source.getHeaders());
            } else if (!TextUtils.isEmpty(source.getAssetsPath())) {
                // MediaPlayer allows the asset descriptor to be closed once setDataSource returns,
                // so the try-with-resources close here leaves the source playable.
                try (AssetFileDescriptor fd = context.getAssets().openFd(source.getAssetsPath())) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                PlayerLog.error("dataSource = null");
                return;
            }
            dataSource = source;
            // State 1 spans the time between prepareAsync and the prepared callback. While it
            // holds, getDuration and getCurrentPosition return -1 and start is refused.
            videoWidth = 1;
            videoHeight = 1;
            player.prepareAsync();
            notifyEventWithCode(4097);
        } catch (Exception e) {
            handleError(e, false);
            videoWidth = -1;
            notifyEvent(36864);
        }
    }

    @Override
    public void start() {
        try {
            // start runs only after preparation, a pause or completion. From any other state it
            // only logs, though videoHeight still records the request below.
            if (canPlay() && (videoWidth == 2 || videoWidth == 4 || videoWidth == 6)) {
                player.start();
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
    public void pause() {
        try {
            if (canPlay() && (videoWidth == 2 || videoWidth == 3 || videoWidth == 6)) {
                player.pause();
                videoWidth = 4;
                notifyEventWithCode(4101);
                PlayerLog.debug("pause");
            }
        } catch (Exception e) {
            handleError(e, true);
        }
        videoHeight = 4;
    }

    @Override
    public void stop() {
        try {
            if (canPlay() && (videoWidth == 2 || videoWidth == 3 || videoWidth == 4 || videoWidth == 6)) {
                player.stop();
                videoWidth = 5;
                notifyEventWithCode(4102);
                PlayerLog.debug("stop");
            }
        } catch (Exception e) {
            handleError(e, true);
        }
        videoHeight = 5;
    }

    @Override
    public void reset() {
        if (player != null) {
            player.reset();
            videoWidth = 0;
            notifyEventWithCode(4104);
            PlayerLog.debug("reset");
        }
        videoHeight = 0;
    }

    @Override
    public void release() {
        if (player != null) {
            player.release();
            // With the player null, canPlay fails and getDuration, seekTo, isPlaying and setVolume
            // skip their MediaPlayer calls.
            player = null;
            videoWidth = 0;
            notifyEventWithCode(4103);
            PlayerLog.debug("release");
        }
        releaseSurface();
        videoHeight = 0;
    }

    @Override
    public int getDuration() {
        // States below 2 give -1 without asking MediaPlayer: error -1, 0 after reset or release,
        // and 1 while preparing.
        return player == null || videoWidth < 2 ? -1 : player.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return player == null || videoWidth < 2 ? -1 : player.getCurrentPosition();
    }

    @Override
    public void seekTo(int position) {
        try {
            // Seeking checks player != null instead of canPlay, and reports the requested position
            // under event_time with event 4113.
            if (player != null && (videoWidth == 2 || videoWidth == 3 || videoWidth == 4 || videoWidth == 6)) {
                player.seekTo(position);
                Bundle bundle = createBundle();
                bundle.putInt("event_time", position);
                dispatchEvent(4113, bundle);
            }
        } catch (Exception e) {
            handleError(e, true);
        }
    }

    @Override
    public boolean isPlaying() {
        try {
            // MediaPlayer's isPlaying can throw in some states; the exception goes to handleError
            // and false is returned.
            return player != null && player.isPlaying();
        } catch (Exception e) {
            handleError(e, false);
            return false;
        }
    }

    @Override
    public void setVolume(float volume) {
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }
}
