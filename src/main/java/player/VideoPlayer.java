/*
 * Control contract for a media engine of type Player, which is exposed through getPlayer. It
 * covers the playback lifecycle, integer position and duration, seeking, volume and a playback
 * listener.
 */
package player;

import androidx.annotation.NonNull;

import media.MediaData;

/**
 * 操作播放器控制器
 */
public interface VideoPlayer<Player> {

    void setDataSource(@NonNull MediaData dataSource);

    Player getPlayer();

    void start();

    void pause();

    void stop();

    void reset();

    void release();

    int getDuration();

    int getCurrentPosition();

    void seekTo(int position);

    boolean isPlaying();

    void setVolume(float volume);
}
