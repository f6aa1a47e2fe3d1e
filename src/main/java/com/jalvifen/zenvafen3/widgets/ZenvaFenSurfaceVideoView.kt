/*
 * Plays a video in a SurfaceView and can play a separate audio track beside it, using one
 * MediaPlayer for each. setMediaUri picks the sources; openVideo or startPlayback then creates and
 * asynchronously prepares the players. The video player's prepared callback starts playback,
 * attaches the surface once it exists and starts a self-reposting progress task. pausePlayback and
 * startPlayback save and restore the playback positions. Audio-focus changes pause or resume both
 * players, and the SurfaceHolder callbacks track whether a display surface is available.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.util.AttributeSet
import android.view.SurfaceHolder
import android.view.SurfaceView

import com.jalvifen.zenvafen3.utils.ActivityStackUtils
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler

import kotlin.math.min

class ZenvaFenSurfaceVideoView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : SurfaceView(context, attrs, defStyleAttr), SurfaceHolder.Callback {

    /**
     * Position taken at the last pause. It is read back by startPlayback(seek = true),
     * surfaceCreated and videoCurrentPosition, and reset to 0 on release and on each new player.
     */
    private var savedVideoPosition = 0L
    private var savedAudioPosition = 0L
    private var videoUri: Uri? = null
    private var audioUri: Uri? = null
    private var videoPlayer: MediaPlayer? = null
    private var audioPlayer: MediaPlayer? = null
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Set by pausePlayback and cleared by startPlayback and releasePlayers. On focus gain,
     * playback resumes only while this is true.
     */
    private var paused = false

    /**
     * On API O and above, focus can only be given up with the AudioFocusRequest that
     * requestAudioFocus stored. Older APIs give it up by passing the same listener.
     */
    private fun abandonAudioFocus() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (audioFocusRequest != null && audioManager != null) {
                    audioManager!!.abandonAudioFocusRequest(audioFocusRequest!!)
                }
            } else if (audioManager != null) {
                audioManager!!.abandonAudioFocus(audioFocusListener)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Each stop, reset and release call has its own try, so a failure in one step still lets the
     * later steps and the other player run. Afterwards both fields are null, so the next openVideo
     * builds fresh players.
     */
    private fun releasePlayers() {
        paused = false
        cancelProgressUpdates()
        for (mediaPlayer in arrayOf(videoPlayer, audioPlayer)) {
            if (mediaPlayer != null) {
                try {
                    if (mediaPlayer.isPlaying) {
                        mediaPlayer.stop()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    mediaPlayer.reset()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                try {
                    mediaPlayer.release()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
        videoPlayer = null
        audioPlayer = null
        savedVideoPosition = 0L
        savedAudioPosition = 0L
    }

    override fun onDetachedFromWindow() {
        releasePlayers()
        abandonAudioFocus()
        super.onDetachedFromWindow()
    }

    private var preparedListener: MediaPlayer.OnPreparedListener? = null
    private var completionListener: MediaPlayer.OnCompletionListener? = null
    private var bufferingListener: MediaPlayer.OnBufferingUpdateListener? = null
    private var progressListener: ProgressListener? = null
    private var surfaceReady = false
    /**
     * Progress ticks use id 1 and the post-seek pause uses id 3. surfaceCreated checks id 2.
     */
    private val handler = LifecycleTaskHandler()
    private var audioManager: AudioManager? =
        context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

    /**
     * Every kind of focus loss pauses but keeps focus. A later gain resumes at the saved positions
     * only if the app is in the foreground, a video player exists and playback was paused here or
     * elsewhere.
     */
    private val audioFocusListener =
        AudioManager.OnAudioFocusChangeListener { focusChange: Int ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    if (ActivityStackUtils.isAppInForeground(context)) {
                        if (videoPlayer != null) {
                            if (paused) {
                                startPlayback(true)
                            }
                        }
                    }
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    pausePlayback()
                }
                AudioManager.AUDIOFOCUS_LOSS -> {
                    pausePlayback()
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    pausePlayback()
                }
            }
        }

    init {
        holder.addCallback(this)
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS)
    }

    /**
     * On API O and above the request is kept in audioFocusRequest so abandonAudioFocus can use it
     * later. setWillPauseWhenDucked(true) makes the system report ducking to the listener, which
     * pauses instead of lowering the volume.
     */
    private fun requestAudioFocus(focusGain: Int) {
        if (audioManager != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusRequest = AudioFocusRequest.Builder(focusGain)
                    .setOnAudioFocusChangeListener(audioFocusListener)
                    .setWillPauseWhenDucked(true)
                    .build()
                audioManager!!.requestAudioFocus(audioFocusRequest!!)
            } else {
                audioManager!!.requestAudioFocus(
                    audioFocusListener,
                    AudioManager.STREAM_MUSIC, // hint that this is music playback
                    focusGain
                )
            }
        }
    }

    /**
     * Reports the video position and posts itself again with id 1 and delay 500, but only while
     * the video is playing. Once playback stops, the chain ends by itself; it does not rely on a
     * cancel.
     */
    private val progressRunnable: Runnable = object : Runnable {
        override fun run() {
            val mediaPlayer = videoPlayer
            if (mediaPlayer != null && mediaPlayer.isPlaying) {
                if (progressListener != null) {
                    progressListener!!.onProgress(mediaPlayer.currentPosition)
                }
                handler.sendRunnableDelayed(1, 500, this)
            }
        }
    }

    private fun scheduleProgressUpdates() {
        handler.sendRunnableDelayed(1, 500, progressRunnable)
    }

    private fun cancelProgressUpdates() {
        handler.removeMessages(1)
    }

    /**
     * Reads the live player position. It falls back to the saved pause position when there is no
     * player or the call throws.
     */
    val videoCurrentPosition: Int
        get() {
            try {
                return videoPlayer?.currentPosition ?: return savedVideoPosition.toInt()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return savedVideoPosition.toInt()
        }

    /**
     * Does nothing for a player that already exists, so repeated calls are harmless. A player is
     * stored in its field only after prepareAsync returns; if setup throws, the field stays null,
     * the new player is released and the exception is logged.
     */
    fun openVideo() {
        var pendingPlayer: MediaPlayer? = null
        try {
            if (videoPlayer == null && videoUri != null) {
                val player = MediaPlayer()
                pendingPlayer = player
                savedVideoPosition = 0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    player.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build()
                    )
                } else {
                    player.setAudioStreamType(
                        AudioManager.STREAM_MUSIC
                    )
                }
                // Asset URIs cannot be opened by path. The prefix is stripped, leaving for example
                // "clips/a.mp4", and that name is opened as a file descriptor with offset and
                // length. The descriptor can be closed once setDataSource has taken it.
                if (videoUri!!.toString().startsWith("file:///android_asset/")) {
                    val afd = context.assets.openFd(
                        videoUri!!.toString().substring("file:///android_asset/".length)
                    )
                    player.setDataSource(
                        afd.fileDescriptor,
                        afd.startOffset,
                        afd.length
                    )
                    try {
                        afd.close()
                    } catch (e: Exception) {
                        // ignore
                    }
                } else if (videoUri!!.scheme == "file") {
                    player.setDataSource(videoUri!!.path)
                } else {
                    player.setDataSource(context, videoUri!!)
                }
                // Prepared playback starts automatically. With a separate audio track, the video's
                // own sound drops to 0.08 of full volume so the audio track dominates. If the
                // surface is not ready yet, the display is attached later in surfaceCreated.
                player.setOnPreparedListener { mediaPlayer: MediaPlayer ->
                    if (!mediaPlayer.isPlaying) {
                        if (audioUri != null) {
                            mediaPlayer.setVolume(0.08f, 0.08f)
                        }
                        if (surfaceReady) {
                            mediaPlayer.setDisplay(holder)
                            DebugLog.i("gyTest", "openVideo setDisplay $holder")
                        }
                        mediaPlayer.setScreenOnWhilePlaying(true)
                        requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN)
                        mediaPlayer.start()
                    }
                    scheduleProgressUpdates()
                    preparedListener?.onPrepared(mediaPlayer)
                }
                player.setOnCompletionListener { mediaPlayer: MediaPlayer ->
                    cancelProgressUpdates()
                    completionListener?.onCompletion(mediaPlayer)
                }
                player.setOnBufferingUpdateListener { mediaPlayer: MediaPlayer, i: Int ->
                    bufferingListener?.onBufferingUpdate(
                        mediaPlayer,
                        i
                    )
                }
                player.prepareAsync()
                videoPlayer = player
                pendingPlayer = null
            }
            if (audioPlayer == null && audioUri != null) {
                val player = MediaPlayer()
                pendingPlayer = player
                savedAudioPosition = 0
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    player.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build()
                    )
                } else {
                    player.setAudioStreamType(
                        AudioManager.STREAM_MUSIC
                    )
                }
                player.setDataSource(context, audioUri!!)
                // The audio track starts on its own prepare. Nothing makes it wait for the video
                // player, so the two start independently.
                player.setOnPreparedListener { mediaPlayer: MediaPlayer ->
                    if (!mediaPlayer.isPlaying) {
                        mediaPlayer.setVolume(1.0f, 1.0f)
                        mediaPlayer.start()
                    }
                }
                player.prepareAsync()
                audioPlayer = player
                pendingPlayer = null
            }
        } catch (e: Exception) {
            pendingPlayer?.release()
            e.printStackTrace()
        }
    }

    /**
     * Saves both positions, pushes one final progress value and stops the progress ticks. Audio
     * focus is kept unless the caller passes true. The focus listener always passes false, so a
     * later gain can resume playback.
     */
    fun pausePlayback(abandonAudioFocus: Boolean = false) {
        videoPlayer?.let{
            try{
                if (it.isPlaying){
                    it.pause()
                }
                savedVideoPosition = it.currentPosition.toLong()
                progressListener?.onProgress(it.currentPosition)
                cancelProgressUpdates()
            }catch(e: Exception) {
                e.printStackTrace()
            }
        }

        audioPlayer?.let{
            try{
                if (it.isPlaying) {
                    it.pause()
                }
                savedAudioPosition = it.currentPosition.toLong()
            }catch(e: Exception){
                e.printStackTrace()
            }
        }
        paused = true

        if (abandonAudioFocus){
            abandonAudioFocus()
        }
    }

    /**
     * firstStart is true when openVideo has just created the video player. That player starts
     * itself in its prepared callback, so the branch below only restarts an existing player. That
     * branch also requests focus and, when seek is true, jumps back to the saved position.
     */
    fun startPlayback(seek: Boolean) {
        paused = false
        val firstStart = videoPlayer == null
        val firstAudioStart = audioPlayer == null
        openVideo()
        videoPlayer?.let{
            try{
                if (!it.isPlaying && !firstStart){
                    it.start()
                    scheduleProgressUpdates()
                    requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN)
                    if (seek){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            it.seekTo(savedVideoPosition, MediaPlayer.SEEK_CLOSEST)
                        }else{
                            it.seekTo(savedVideoPosition.toInt())
                        }
                    }
                }
            }catch (e: Exception){
                e.printStackTrace()
            }
        }
        audioPlayer?.let {
            try {
                if (!it.isPlaying && !firstAudioStart) {
                    it.start()
                    if (seek) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            it.seekTo(savedAudioPosition, MediaPlayer.SEEK_CLOSEST)
                        } else {
                            it.seekTo(savedAudioPosition.toInt())
                        }
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    fun setOnVideoPlayingProgressListener(listener: ProgressListener) {
        progressListener = listener
    }

    fun setOnBufferingUpdateListener(listener: MediaPlayer.OnBufferingUpdateListener) {
        bufferingListener = listener
    }

    fun setOnCompletionListener(listener: MediaPlayer.OnCompletionListener) {
        completionListener = listener
    }

    fun setOnPreparedListener(listener: MediaPlayer.OnPreparedListener) {
        preparedListener = listener
    }

    /**
     * Only a change to a different video URI releases the current players and positions. Setting
     * the same video URI, or changing just the audio URI, keeps the existing players.
     */
    fun setMediaUri(videoUri: Uri, audioUri: Uri?) {
        if (this.videoUri != null && this.videoUri != videoUri) {
            releasePlayers()
        }
        this.videoUri = videoUri
        this.audioUri = audioUri
    }

    /**
     * The surface can be created after the player is prepared, so the display is attached here as
     * well as in the prepared callback.
     */
    override fun surfaceCreated(holder: SurfaceHolder) {
        videoPlayer?.let {
            it.setDisplay(holder)
            DebugLog.i("gyTest", "surfaceCreated setDisplay $holder")
        }
        surfaceReady = true

        if (handler.hasMessages(2)) {
            handler.removeMessages(2)
            videoPlayer?.let {
                // Clamps the saved position to the last valid millisecond; for example, saved
                // 12000 with duration 10000 becomes 9999.
                savedVideoPosition = min(
                    savedVideoPosition,
                    (it.duration - 1).toLong()
                )
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    it.seekTo(
                        savedVideoPosition,
                        MediaPlayer.SEEK_CLOSEST
                    )
                } else {
                    it.seekTo(savedVideoPosition.toInt())
                }
                // start briefly so the frame at the saved position is drawn, then pause again
                it.start()
                // After the seek, the video plays for a 16 delay and then pauses, which leaves the
                // frame at the saved position on screen.
                handler.sendTaskDelayed(3, 16) { pausePlayback() }
            }
            audioPlayer?.let {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    it.seekTo(
                        savedAudioPosition,
                        MediaPlayer.SEEK_CLOSEST
                    )
                }else{
                    it.seekTo(savedAudioPosition.toInt())
                }
            }
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
        DebugLog.i("gyTest", "surfaceChanged")
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        // Makes later prepared callbacks skip setDisplay until the surface exists again.
        surfaceReady = false
        DebugLog.i("gyTest", "surfaceDestroyed")
    }

    /**
     * Receives the current video position in milliseconds, as MediaPlayer.currentPosition reports
     * it.
     */
    interface ProgressListener {
        fun onProgress(progress: Int)
    }
}
