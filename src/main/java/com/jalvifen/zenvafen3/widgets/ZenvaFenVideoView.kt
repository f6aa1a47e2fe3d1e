/*
 * Plays a video through a pluggable player onto this TextureView, optionally with a separate
 * MediaPlayer for an audio track that plays alongside it, and manages audio focus for both.
 * Callers set URIs with setMediaUri, then startPlayback creates any missing players through
 * openVideo, while the surface callbacks attach the texture when it becomes available and detach
 * it when it is destroyed. pausePlayback stores positions that startPlayback(true) and a deferred
 * seek later restore. A LifecycleTaskHandler carries two message codes: 1 for a 500 ms progress
 * ticker and 2 as a marker for a pending seek. The companion object holds a process-wide player
 * override, set by a probe playback of a bundled video and read by kingPlayer to choose
 * SystemVideoPlayer or ExoPlayerWrapper.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.AudioAttributes
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.AudioManager.OnAudioFocusChangeListener
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.AttributeSet
import android.view.Surface
import android.view.TextureView
import android.view.TextureView.SurfaceTextureListener
import android.view.View

import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.obb.AppResourceManifest
import com.jalvifen.zenvafen3.utils.ActivityStackUtils
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler

import app.player.ExoPlayerWrapper
import media.MediaData
import player.AbstractVideoPlayer
import player.SystemVideoPlayer

/**
 * Registers itself as its own SurfaceTextureListener in init, so surface availability decides when
 * the video player gets an output.
 */
class ZenvaFenVideoView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : TextureView(context, attrs, defStyle), SurfaceTextureListener {

    // Instance fields
    var videoUri: Uri? = null
        private set
    /**
     * When set, the video player's volume is lowered to 8 * 0.01f = 0.08 and this track plays
     * through audioPlayer at full volume.
     */
    var audioUri: Uri? = null
        private set
    /**
     * Null until openVideo builds it and null again after releasePlayers; startPlayback uses that
     * nullness to tell a fresh open from a resume.
     */
    private var videoPlayer: AbstractVideoPlayer<*>? = null
    private var audioPlayer: MediaPlayer? = null
    private var audioPrepared = false
    /**
     * Saved positions, written on pause and reset to 0 on release and when a new player is opened;
     * startPlayback(true) and the deferred seek jump back to them.
     */
    private var videoPosition: Long = 0
    private var audioPosition: Long = 0
    private var audioFocusRequest: AudioFocusRequest? = null
    /**
     * Set by pausePlayback and cleared by startPlayback and releasePlayers; the focus listener
     * resumes playback on gain only while it is true.
     */
    private var paused = false
    private var preparedListener: MediaPlayer.OnPreparedListener? = null
    private var completionListener: MediaPlayer.OnCompletionListener? = null
    private var bufferingListener: MediaPlayer.OnBufferingUpdateListener? = null
    private var progressListener: PlaybackProgressListener? = null
    /**
     * openVideo attaches the surface and starts the ticker only when this is true; otherwise
     * onSurfaceTextureAvailable attaches the surface and starts the ticker later.
     */
    private var surfaceReady = false
    /**
     * Receives every focus change code as an empty message after the view has already reacted to
     * it.
     */
    private var focusHandler: Handler? = null
    /**
     * Message code 1 is the progress ticker and code 2 marks a pending seek.
     */
    private val messageScheduler = LifecycleTaskHandler()
    private var audioManager: AudioManager? = null
    private var focusListener: OnAudioFocusChangeListener? = null

    /**
     * Receives the current video position every 500 ms while playing and once on each pause.
     */
    interface PlaybackProgressListener {
        fun onProgress(position: Int)
    }

    init {
        // The safe cast leaves audioManager null if the service is unavailable, and every focus
        // call then does nothing through the safe calls.
        audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
        surfaceTextureListener = this
        // Focus gain resumes with the saved positions only when the app is in the foreground, a
        // video player exists and the view was paused; every kind of loss, ducking included,
        // pauses but keeps the focus request.
        focusListener = OnAudioFocusChangeListener { focusChange ->
            DebugLog.facade.info("ZenvaFenVideoView", "onAudioFocusChange $focusChange")
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN -> {
                    if (ActivityStackUtils.isAppInForeground(context) &&
                        videoPlayer != null && paused
                    ) {
                        startPlayback(true)
                    }
                }
                AudioManager.AUDIOFOCUS_LOSS,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT,
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    pausePlayback()
                }
            }
            // Forwarded after handling, so the receiver sees the paused state already updated.
            focusHandler?.sendEmptyMessage(focusChange)
        }
    }

    // Player implementation chosen by the system media player check
    private val kingPlayer: AbstractVideoPlayer<*>
        get() {
            // Builds a new instance on every read, so openVideo reads it once and keeps the
            // result; an override of 1 picks the system player, while -1 and 0 both fall through
            // to ExoPlayerWrapper.
            if (playerOverride == 1) {
                DebugLog.facade.info("ZenvaFenVideoView", "gyTest Use SysPlayer")
                return SystemVideoPlayer(context)
            }
            DebugLog.facade.info("ZenvaFenVideoView", "gyTest Use KExoPlayer supportSystemMediaPlayer $playerOverride")
            return ExoPlayerWrapper(context)
        }

    fun setAudioFocusHandler(handler: Handler?) {
        focusHandler = handler
    }

    /**
     * The runnable reposts itself under code 1 only while the player reports playing, so the
     * ticker ends by itself once playback halts.
     */
    private fun startProgressTimer() {
        messageScheduler.sendRunnableDelayed(1, 500L, object : Runnable {
            override fun run() {
                videoPlayer?.let { player ->
                    if (player.isPlaying) {
                        progressListener?.onProgress(player.currentPosition)
                        messageScheduler.sendRunnableDelayed(1, 500L, this)
                    }
                }
            }
        })
    }

    private fun stopProgressTimer() {
        // Each repost uses the same code, so removing code 1 cancels the whole chain.
        messageScheduler.removeMessages(1)
    }

    private fun attachSurface(player: AbstractVideoPlayer<*>) {
        // Requires an available surface; callers reach this only when surfaceReady is true or from
        // the availability callback.
        player.setSurfaceTexture(surfaceTexture!!)
    }

    /**
     * On O and later this releases the last request built by requestAudioFocus and does nothing if
     * none was built; exceptions are printed and swallowed.
     */
    private fun abandonAudioFocus() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                audioFocusRequest?.let { request ->
                    audioManager?.abandonAudioFocusRequest(request)
                }
            } else {
                @Suppress("DEPRECATION")
                audioManager?.abandonAudioFocus(focusListener)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * A different video URI releases both players and zeroes positions so the next start opens
     * fresh; the same URI keeps the players, and a new audioUri only affects an audio player
     * created later.
     */
    fun setMediaUri(videoUri: Uri, audioUri: Uri?) {
        if (this.videoUri != null && this.videoUri != videoUri) {
            releasePlayers()
        }
        this.videoUri = videoUri
        this.audioUri = audioUri
    }

    fun getVideoCurrentPosition(): Int {
        return try {
            // Falls back to the saved position when there is no player or when the player throws.
            videoPlayer?.currentPosition ?: videoPosition.toInt()
        } catch (e: Exception) {
            e.printStackTrace()
            videoPosition.toInt()
        }
    }

    /**
     * Each player is paused inside its own try, so a failure in the video branch still lets the
     * audio position be saved; paused is set even with no players, and focus is kept unless asked,
     * so a later focus gain can resume.
     */
    fun pausePlayback(requestAudioFocusAbandonment: Boolean = false) {
        videoPlayer?.let { player ->
            try {
                if (player.isPlaying) {
                    player.pause()
                }
                videoPosition = player.currentPosition.toLong()
                progressListener?.onProgress(player.currentPosition)
                stopProgressTimer()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        audioPlayer?.let { player ->
            try {
                if (player.isPlaying) {
                    player.pause()
                }
                audioPosition = player.currentPosition.toLong()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        paused = true
        if (requestAudioFocusAbandonment) {
            abandonAudioFocus()
        }
    }

    /**
     * On the first call openVideo creates and starts the video player, so wasPlayerNull skips the
     * start here; after a pause, startPlayback(true) finds the idle player, starts it, seeks to
     * videoPosition and requests focus.
     */
    fun startPlayback(resumePlayback: Boolean = false) {
        var isStarted = false
        paused = false
        val wasPlayerNull = videoPlayer == null
        openVideo()

        videoPlayer?.let { player ->
            try {
                if (!player.isPlaying && !wasPlayerNull) {
                    if (audioUri != null) {
                        player.setVolume(8 * 0.01f)
                    }
                    player.start()
                    startProgressTimer()
                    if (resumePlayback) {
                        player.seekTo(videoPosition.toInt())
                    }
                    requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    // Stops the audio branch from making a second focus request.
                    isStarted = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        audioPlayer?.let { player ->
            try {
                // A paused audio track restarts at full volume and, when resuming, seeks to
                // audioPosition; it requests focus only if the video branch did not.
                if (!player.isPlaying && audioPrepared) {
                    player.setVolume(1.0f, 1.0f)
                    player.start()
                    if (resumePlayback) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            player.seekTo(audioPosition, MediaPlayer.SEEK_CLOSEST)
                        } else {
                            @Suppress("DEPRECATION")
                            player.seekTo(audioPosition.toInt())
                        }
                    }
                    if (!isStarted) {
                        requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    /**
     * A new request is built and stored on every call, so abandonAudioFocus always releases the
     * latest one; setWillPauseWhenDucked(true) makes the system report ducking to the listener,
     * which then pauses.
     */
    private fun requestAudioFocus(durationHint: Int) {
        audioManager?.let { manager ->
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val request = AudioFocusRequest.Builder(durationHint)
                    .setOnAudioFocusChangeListener(focusListener!!)
                    .setWillPauseWhenDucked(true)
                    .build()
                audioFocusRequest = request
                manager.requestAudioFocus(request)
            } else {
                @Suppress("DEPRECATION")
                manager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, durationHint)
            }
        }
    }

    /**
     * Full teardown; a later startPlayback reopens from the stored URIs at position 0.
     */
    fun releaseResources() {
        releasePlayers()
        abandonAudioFocus()
    }

    /**
     * Stop, reset and release are each wrapped separately, so one failing step does not skip the
     * rest; references and positions are cleared only after both players are handled.
     */
    private fun releasePlayers() {
        paused = false
        stopProgressTimer()
        audioPlayer?.let { player ->
            try {
                if (player.isPlaying) player.stop()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                player.reset()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                player.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        videoPlayer?.let { player ->
            try {
                if (player.isPlaying) player.stop()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                player.reset()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                player.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        videoPlayer = null
        audioPlayer = null
        videoPosition = 0L
        audioPosition = 0L
    }

    /**
     * Creates only the players that are missing, so repeated calls keep existing players; any
     * exception is printed and leaves the unfinished player unstored, so the next call builds it
     * again.
     */
    fun openVideo() {
        try {
            if (videoPlayer == null && videoUri != null) {
                val player = kingPlayer
                videoPosition = 0L
                (player.getPlayer() as? MediaPlayer)?.let { mediaPlayer ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        mediaPlayer.setAudioAttributes(
                            AudioAttributes.Builder()
                                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                .setUsage(AudioAttributes.USAGE_MEDIA)
                                .build()
                        )
                    } else {
                        @Suppress("DEPRECATION")
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
                    }
                }
                val videoUriString = videoUri!!.toString()
                try {
                    if (videoUriString.startsWith("file:///android_asset/")) {
                        val mediaRequest = MediaData()
                        mediaRequest.setUrl(videoUriString)
                        player.setDataSource(mediaRequest)
                    } else if (videoUri!!.scheme == "file" ||
                        (videoUri!!.scheme == null && videoUri!!.path?.startsWith("/") == true)) {
                        player.setDataSource(MediaData(videoUri!!.path))
                    } else {
                        player.setDataSource(MediaData(videoUri!!))
                    }
                } catch (e: Exception) {
                    player.release()
                    throw e
                }
                // Without a surface, the focus request, the reduced volume, the surface and the
                // ticker are all skipped here; onSurfaceTextureAvailable attaches the surface and
                // starts the ticker.
                if (surfaceReady) {
                    requestAudioFocus(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
                    if (audioUri != null) {
                        player.setVolume(8 * 0.01f)
                    }
                    attachSurface(player)
                    (player.getPlayer() as? MediaPlayer)?.setScreenOnWhilePlaying(true)
                    DebugLog.facade.info("gyTest", "openVideo setSurface $surfaceTexture")
                    stopProgressTimer()
                    startProgressTimer()
                }
                player.start()
                player.setBufferingListener { percent ->
                    notifyBuffering(percent)
                }
                player.setEventListener { what, bundle ->
                    handlePlayerInfo(player, what, bundle)
                }
                // Stored last, after the listeners are registered, so a half-built player is never
                // kept.
                videoPlayer = player
            }
            // The audio player is stored before preparation finishes, so a second openVideo does
            // not create another; onAudioPrepared starts it.
            if (audioPlayer == null && audioUri != null) {
                val player = MediaPlayer()
                audioPosition = 0L
                audioPrepared = false
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    player.setAudioAttributes(
                        AudioAttributes.Builder()
                            .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build()
                    )
                } else {
                    @Suppress("DEPRECATION")
                    player.setAudioStreamType(AudioManager.STREAM_MUSIC)
                }
                try {
                    player.setDataSource(context, audioUri!!)
                } catch (e: Exception) {
                    player.release()
                    throw e
                }
                player.setOnCompletionListener { mp -> onAudioCompletion(mp) }
                player.setOnErrorListener { mp, what, extra -> onAudioError(mp, what, extra) }
                player.setOnPreparedListener { mp -> onAudioPrepared(mp) }
                player.prepareAsync()
                audioPlayer = player
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Attaches the surface to a player opened before the surface existed, starts the progress
     * ticker for it, and starts it at the reduced volume when its width equals the value checked
     * and it is idle.
     */
    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        DebugLog.facade.info("gyTest", "onSurfaceTextureAvailable")
        surfaceReady = true
        val player = videoPlayer
        if (player != null) {
            attachSurface(player)
            DebugLog.facade.info("gyTest", "onSurfaceTextureAvailable setSurface $surface")
            stopProgressTimer()
            startProgressTimer()
            if (player.getVideoWidth() == 3 && !player.isPlaying) {
                player.setVolume(8 * 0.01f)
                player.start()
            }
        }
        // A code 2 message still queued means scheduleDeferredSeek ran shortly before, so the
        // saved positions are restored now and the marker is dropped.
        if (messageScheduler.hasMessages(2)) {
            messageScheduler.removeMessages(2)
            videoPlayer?.let { p ->
                videoPosition = videoPosition.coerceAtMost((p.getDuration() - 1).toLong())
                p.seekTo(videoPosition.toInt())
            }
            audioPlayer?.let { p ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    p.seekTo(audioPosition, MediaPlayer.SEEK_CLOSEST)
                } else {
                    @Suppress("DEPRECATION")
                    p.seekTo(audioPosition.toInt())
                }
            }
        }
    }

    /**
     * The player detaches first and surfaceReady is cleared so openVideo will not attach;
     * returning true lets the TextureView release the SurfaceTexture.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        DebugLog.facade.info("gyTest", "onSurfaceTextureDestroyed")
        surfaceReady = false
        videoPlayer?.releaseSurface()
        return true
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        DebugLog.facade.info("gyTest", "onSurfaceTextureSizeChanged")
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        DebugLog.facade.info("gyTest", "onSurfaceTextureUpdated")
    }

    /**
     * Passes null as the MediaPlayer because the wrapped player need not be one.
     */
    private fun notifyBuffering(percent: Int) {
        bufferingListener?.onBufferingUpdate(null, percent)
    }

    /**
     * Translates player event codes into the MediaPlayer-style listeners; the safe cast hands them
     * null when the wrapped player is not a MediaPlayer.
     */
    private fun handlePlayerInfo(player: AbstractVideoPlayer<*>, what: Int, bundle: Bundle?) {
        when (what) {
            // Prepared
            4118 -> {
                preparedListener?.onPrepared(player.getPlayer() as? MediaPlayer)
            }
            // Completed
            4116 -> {
                // The ticker stops and focus is released before the completion listener runs.
                stopProgressTimer()
                abandonAudioFocus()
                completionListener?.onCompletion(player.getPlayer() as? MediaPlayer)
            }
            // Also fires the prepared listener when the bundle's original event equals the value
            // checked; a missing bundle or key reads as 0 and fires nothing.
            4137 -> {
                val originalEvent = bundle?.getInt("event_original_event", 0) ?: 0
                if (originalEvent == 3) {
                    preparedListener?.onPrepared(player.getPlayer() as? MediaPlayer)
                }
            }
        }
    }

    /**
     * Only logs; the video player is left as it is.
     */
    private fun onAudioCompletion(mp: MediaPlayer) {
        DebugLog.facade.info("gyTest", "audioMediaPlayer completed")
    }
    /**
     * For what 1 with an IO or malformed extra, the audio player is discarded and its position
     * zeroed so the next openVideo creates a new one; returning true marks the error handled, so
     * MediaPlayer does not go on to call the completion listener.
     */
    private fun onAudioError(mp: MediaPlayer, what: Int, extra: Int): Boolean {
        DebugLog.facade.warn("gyTest", "audioMediaPlayer OnError what $what extra $extra")
        if (what == 1 && (extra == MediaPlayer.MEDIA_ERROR_IO || extra == MediaPlayer.MEDIA_ERROR_MALFORMED)) {
            try {
                mp.reset()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                mp.release()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            audioPlayer = null
            audioPosition = 0L
        }
        return true
    }
    /**
     * Starts the track once prepared, at 1.2 when Build.BRAND matches the compared string and at
     * 1.0 otherwise.
     */
    private fun onAudioPrepared(mp: MediaPlayer) {
        audioPrepared = true
        if (!mp.isPlaying && !paused) {
            val volume = if (Build.BRAND.equals("samsung", ignoreCase = true)) {
                1.2f
            } else {
                1.0f
            }
            mp.setVolume(volume, volume)
            mp.start()
        }
    }

    /**
     * If the surface becomes available while this 300 ms message is still queued,
     * onSurfaceTextureAvailable restores the saved positions.
     */
    fun scheduleDeferredSeek() {
        messageScheduler.sendEmptyMessageDelayed(2, 300L)
    }

    /**
     * Each listener setter replaces the previous listener rather than adding one.
     */
    fun setOnBufferingUpdateListener(listener: MediaPlayer.OnBufferingUpdateListener) {
        bufferingListener = listener
    }

    fun setOnCompletionListener(listener: MediaPlayer.OnCompletionListener) {
        completionListener = listener
    }

    fun setOnPreparedListener(listener: MediaPlayer.OnPreparedListener) {
        preparedListener = listener
    }

    fun setOnVideoPlayingProgressListener(listener: PlaybackProgressListener) {
        progressListener = listener
    }

    companion object {
        /**
         * Shared by every view in the process and read afresh each time kingPlayer builds a
         * player.
         */
        private var playerOverride = -1

        // -1: not checked yet, 0: use the ExoPlayer based player
        // 1: Use System Player

        fun getPlayerOverride(): Int {
            return playerOverride
        }

        /**
         * Stores the value without checking it; kingPlayer treats every value except 1 as
         * ExoPlayerWrapper.
         */
        fun setPlayerOverride(override: Int) {
            playerOverride = override
        }

        /**
         * Plays a bundled greeting card video with the system media player on the given, nearly
         * transparent view to find out whether the system player works on this device. The result
         * is stored as the player override and the view is hidden once the test ends.
         */
        fun checkSystemMediaPlayer(textureView: TextureView) {
            // Only a recorded 0 skips the probe; -1 and 1 both run it again.
            if (getPlayerOverride() == 0) {
                return
            }
            var filePath = ""
            // A missing resource leaves filePath empty, so the view is hidden without changing the
            // override.
            val resource = AppResourceManifest.getResourceById(
                AppResourceManifest.computeResourceId(
                    "GreetingCard",
                    "00712a67-b959-4638-a62d-9c13c7cc4728",
                    5
                )
            )
            if (resource != null) {
                filePath = AppResourceManifest.getResourceFile(
                    AppConfig.getAppContext(),
                    "GreetingCard",
                    resource
                )!!.absolutePath
            }
            textureView.setVisibility(View.VISIBLE)
            // Made visible so its surface can become available, yet nearly transparent, since the
            // probe starts only from onSurfaceTextureAvailable.
            textureView.setAlpha(0.05f)
            if (filePath.isNotEmpty()) {
                textureView.surfaceTextureListener = object : SurfaceTextureListener {
                    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                        val systemMediaPlayer = MediaPlayer()
                        var probeSurface: Surface? = null
                        // Stops and releases the probe player, detaches the listener and hides
                        // the view; errors from stop and release are ignored so hiding always
                        // happens.
                        val endTestTask = {
                            try {
                                systemMediaPlayer.stop()
                            } catch (ex: Exception) {
                            }
                            try {
                                systemMediaPlayer.release()
                            } catch (ex: Exception) {
                            }
                            probeSurface?.release()
                            textureView.setSurfaceTextureListener(null)
                            textureView.setVisibility(View.GONE)
                        }
                        try {
                            @Suppress("DEPRECATION")
                            systemMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC)
                            systemMediaPlayer.setDataSource(filePath)
                            // Renders into the probe surface muted; any failure here records 0.
                            systemMediaPlayer.setOnPreparedListener { mp ->
                                try {
                                    probeSurface = Surface(textureView.getSurfaceTexture())
                                    mp.setSurface(probeSurface)
                                    mp.setVolume(0.0f, 0.0f)
                                    mp.start()
                                } catch (e: Exception) {
                                    setPlayerOverride(0)
                                    endTestTask()
                                }
                            }
                            systemMediaPlayer.setOnInfoListener { mp, what, extra ->
                                DebugLog.facade.info("ZenvaFenVideoView","gyTest checkSystemMediaPlayer onInfo ($what $extra)")
                                // The first info event drops the alpha further.
                                textureView.setAlpha(0.001f)
                                // 805: video is not playing
                                if (what == 805) {
                                    // Use KExoPlayer
                                    setPlayerOverride(0)
                                    endTestTask()
                                } else if (mp.getCurrentPosition() > 2000) {
                                    // Keeps a 0 recorded by an earlier event from being
                                    // overwritten by success.
                                    if (getPlayerOverride() != 0) {
                                        setPlayerOverride(1)
                                        endTestTask()
                                    }
                                }
                                false
                            }
                            systemMediaPlayer.setOnBufferingUpdateListener { mp, percent ->
                                DebugLog.facade.info("ZenvaFenVideoView","gyTest checkSystemMediaPlayer onBufferingUpdate $percent")
                                // Buffering of 2 percent or more also counts as success and
                                // records 1.
                                if (percent >= 2 &&
                                    getPlayerOverride() != 0
                                ) {
                                    setPlayerOverride(1)
                                    endTestTask()
                                }
                            }
                            // Completion ends the probe without changing the override.
                            systemMediaPlayer.setOnCompletionListener { mp -> endTestTask() }
                            systemMediaPlayer.prepareAsync()
                        } catch (e: Exception) {
                            // A setup failure records 0, so kingPlayer uses ExoPlayerWrapper.
                            setPlayerOverride(0)
                            e.printStackTrace()
                            endTestTask()
                        }
                    }

                    override fun onSurfaceTextureSizeChanged(
                        surface: SurfaceTexture, width: Int, height: Int) {
                    }

                    // Returning true lets the TextureView release the texture.
                    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                        return true
                    }

                    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                    }
                }
            } else {
                // Without a file the view is hidden and the override keeps its value.
                textureView.setVisibility(View.GONE)
            }
        }
    }
}
