/*
 * Base for video players that routes engine callbacks to optional listeners. Subclasses report
 * buffering, info, events and size changes through the protected final helpers. Each helper
 * silently drops the call when its listener is unset. The buffer percent is also stored so it can
 * be read later. Errors are logged when logging is enabled, announced as an event and optionally
 * followed by reset.
 */
package player;

import android.os.Bundle;

import androidx.annotation.Nullable;

import log.PlayerLog;

public abstract class AbstractVideoPlayer<Player> implements VideoPlayer<Player>, SurfaceListener {

    public interface BufferingListener {

        void onBufferingUpdate(int percent);
    }

    public interface PlayerInfoListener {

        void onInfo(int code, @Nullable Bundle extra);
    }

    public interface PlayerEventListener {

        void onEvent(int code, Bundle bundle);
    }

    public interface VideoSizeListener {

        void onVideoSizeChanged(int width, int height);
    }

    protected int videoWidth, videoHeight;
    private int bufferPercent;
    private BufferingListener bufferingListener;
    private PlayerInfoListener infoListener;
    private PlayerEventListener eventListener;
    private VideoSizeListener videoSizeListener;

    /**
     * Returns a new, empty Bundle on every call.
     */
    public static Bundle createBundle() {
        return new Bundle();
    }

    public float getBufferPercent() {
        return bufferPercent;
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    /**
     * A null exception still sends the error event, and needReset lets the caller choose whether
     * reset runs afterwards.
     */
    protected void handleError(Exception e, boolean needReset) {
        if (e != null && PlayerLog.isEnabled()) {
            e.printStackTrace();
            PlayerLog.error(e);
        }
        notifyEvent(36872);
        if (needReset) {
            reset();
        }
    }

    /**
     * Reads the state code the players keep in videoWidth: prepared (2), started (3), paused (4)
     * and completed (6) all follow a prepare.
     */
    public boolean isPrepared() {
        return videoWidth == 2 || videoWidth == 3 || videoWidth == 4 || videoWidth == 6;
    }

    protected final void updateBufferPercent(int percent) {
        // Stored before notifying, so getBufferPercent reflects the latest value even when no
        // listener is set.
        bufferPercent = percent;
        if (bufferingListener != null) {
            bufferingListener.onBufferingUpdate(percent);
        }
    }

    protected final void notifyEvent(int eventCode) {
        dispatchEvent(eventCode, null);
    }

    protected final void dispatchInfo(int code, @Nullable Bundle bundle) {
        if (infoListener != null) {
            infoListener.onInfo(code, bundle);
        }
    }

    protected final void notifyEventWithCode(int code) {
        dispatchEvent(code, null);
    }

    protected final void dispatchEvent(int eventCode, @Nullable Bundle bundle) {
        if (eventListener != null) {
            eventListener.onEvent(eventCode, bundle);
        }
    }

    /**
     * Notifies in two ways: the dedicated size listener first, then the general event listener
     * with a fresh bundle carrying the width and height.
     */
    protected final void notifyVideoSizeChanged(int width, int height) {
        if (videoSizeListener != null) {
            videoSizeListener.onVideoSizeChanged(width, height);
        }
        Bundle bundle = createBundle();
        bundle.putInt("event_video_width", width);
        bundle.putInt("event_video_height", height);
        dispatchEvent(4117, bundle);
    }

    public void setBufferingListener(BufferingListener bufferingListener) {
        this.bufferingListener = bufferingListener;
    }

    public void setEventListener(PlayerEventListener eventListener) {
        this.eventListener = eventListener;
    }

}
