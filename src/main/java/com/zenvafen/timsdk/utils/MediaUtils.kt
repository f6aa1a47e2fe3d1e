/*
 * Plays one voice clip at a time through a single shared MediaPlayer subclass kept in the
 * companion object, and builds comma-separated descriptions of picture, voice and video files.
 * playVoice resets or creates that player, sets the speaker route, prepares it asynchronously and
 * chains the prepare, seek and completion callbacks into startPlayback and onPlaybackCompleted.
 * startPlayback, pausePlayback and stopPlayback act on the same player and request or abandon
 * audio focus. The focus listener calls back into them when the system grants or takes away focus.
 * Every state change is reported through the MediaPlayerListener stored on the player, with
 * isError set on failure paths, and the TimSdk watch flag changes when focus is abandoned and
 * whether the speaker route is touched.
 */
package com.zenvafen.timsdk.utils

import android.content.Context
import android.graphics.BitmapFactory
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import androidx.exifinterface.media.ExifInterface
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.entity.TMessageType
import com.zenvafen.timsdk.fileMd5
import java.io.File
import kotlin.jvm.internal.Ref
import kotlin.math.max

/**
 * Holds no instance state; every member lives in the companion, so all callers share one player,
 * one AudioManager and one focus request.
 */
class MediaUtils {

    companion object {
        /** Whether the app is in the foreground, as the Application reports it. */
        @Volatile
        var appInForeground = true
            private set

        fun setAppForeground(foreground: Boolean) {
            appInForeground = foreground
        }

        /**
         * The only player; playVoice creates it when null and releasePlayer clears it, so its
         * mediaUri, tag and listener describe the most recent clip.
         */
        private var currentPlayer: MyMediaPlayer? = null
        /**
         * Fetched lazily from TimSdk.appContext by requestAudioFocus or setSpeakerOn; it stays
         * null when no context is set, which turns the focus calls into no-ops.
         */
        private var audioManager: AudioManager? = null
        /**
         * The last request built on API 26 and later; abandonAudioFocus must pass this same
         * object, so each new request replaces the one that will be released.
         */
        private var audioFocusRequest: AudioFocusRequest? = null
        /**
         * Passed to both focus APIs. Gain resumes a paused clip from its saved position, transient
         * loss pauses, and permanent loss stops. On a watch updateSpeaker is false, so the speaker
         * route is left alone.
         */
        private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { focusChange ->
            when (focusChange) {
                AudioManager.AUDIOFOCUS_GAIN,
                AudioManager.AUDIOFOCUS_GAIN_TRANSIENT -> {
                    TimSdkLog.i(msg = "MediaUtils onAudioFocusChange ${if (focusChange == AudioManager.AUDIOFOCUS_GAIN) "AUDIOFOCUS_GAIN" else "AUDIOFOCUS_GAIN_TRANSIENT"}")
                    // Only a player paused by pausePlayback resumes, and only while focus handling
                    // is enabled; resumeFromSaved true makes startPlayback seek back to
                    // savedPosition.
                    if (focusEnabled) {
                        currentPlayer?.let { player ->
                            if (player.state == MyMediaPlayer.PlayerState.STATE_PAUSE) {
                                startPlayback(true, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, !TimSdk.isWatch)
                            }
                        }
                    }
                }
                // Ducking is handled like a transient loss: the clip pauses instead of playing on
                // at a lower volume.
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK -> {
                    TimSdkLog.i(msg = "MediaUtils onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK")
                    pausePlayback(!TimSdk.isWatch)   //paused
                }
                AudioManager.AUDIOFOCUS_LOSS_TRANSIENT -> {
                    TimSdkLog.i(msg = "MediaUtils onAudioFocusChange AUDIOFOCUS_LOSS_TRANSIENT")
                    pausePlayback(!TimSdk.isWatch)     //paused
                }
                // Permanent loss stops the clip rather than pausing it, so a later gain will not
                // restart it, because its state is then STATE_STOP.
                AudioManager.AUDIOFOCUS_LOSS -> {
                    TimSdkLog.i(msg = "MediaUtils onAudioFocusChange AUDIOFOCUS_LOSS")
                    stopPlayback(!TimSdk.isWatch)   //stop
                }
                else -> {}
            }
        }
        val fileInfo: AbstractUtils? = null

        /** Gets the AudioManager from TimSdk.appContext if it is not held yet. */
        fun prepare() {
            if (audioManager == null) {
                audioManager = TimSdk.appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            }
        }
        /**
         * Read only by the focus listener; when false, regained focus never restarts a paused
         * clip, but losses are still handled.
         */
        private var focusEnabled = true

        /**
         * Empty string when no player exists.
         */
        val currentUri: String
            get() {
                return currentPlayer?.mediaUri ?: ""
            }

        fun isFocusEnabled(): Boolean {
            return focusEnabled
        }

        /**
         * Returns the longer of the container duration and a size-over-bitrate estimate, in whole
         * seconds. For a 160000-byte file at 32000 bits per second the estimate is 8 * 160000 /
         * 32000 = 40, and a 39500 ms duration becomes 39, so 40 is returned. Missing metadata or
         * any exception gives 0.
         */
        fun getAudioDuration(filePath: String): Long {
            val mediaMetadataRetriever = MediaMetadataRetriever()
            try {
                mediaMetadataRetriever.setDataSource(filePath)
                val bitrateStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)!!.toLong()
                val fileDuration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
                val fileLength = File(filePath).length()
                val bitrateDuration = 8 * fileLength / bitrateStr
                return max(fileDuration / 1000, bitrateDuration)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // The retriever is released on every path, and release errors are ignored so the
                // computed value is still returned.
                try {
                    mediaMetadataRetriever.release()
                } catch (e: Exception) {
                }
            }
            return 0
        }

        fun setFocusEnabled(enabled: Boolean) {
            focusEnabled = enabled
        }

        /**
         * Called from the prepared callback. It always seeks, even to 0, because playback only
         * starts once the seek completes. Before API 26 the position is truncated to Int
         * milliseconds.
         */
        private fun restoreSeekPosition(seekPosition: Ref.LongRef, player: MediaPlayer) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                player.seekTo(seekPosition.element, MediaPlayer.SEEK_CLOSEST)
            } else {
                player.seekTo(seekPosition.element.toInt())
            }
        }

        /**
         * Runs on every seek completion. Passing resumeFromSaved false avoids another seek, which
         * would fire this callback again; if the player is already playing, startPlayback does
         * nothing.
         */
        private fun resumeAfterSeek(focusGain: Int, player: MediaPlayer) {
            startPlayback(false, focusGain, false)
        }

        /**
         * Releases focus, resets savedPosition so the next keepPosition play starts at 0, and
         * reports a normal end. If the clip was played with the flag false and this is not a
         * watch, the speaker is switched back on first, inside TimSdk.runWhen(true).
         */
        private fun onPlaybackCompleted(resumeOnFocus: Boolean?, player: MediaPlayer) {
            val onComplete: () -> Unit = {
                abandonAudioFocus()
                (player as MyMediaPlayer).apply {
                    savedPosition = 0
                    listener?.onMediaPlayerEnd(mediaUri, tag, false)
                }
            }
            if (resumeOnFocus == false && !TimSdk.isWatch) {
                TimSdk.runWhen(true) {
                    setSpeakerOn(true)
                    onComplete()
                }
            } else {
                onComplete()
            }
        }

        /**
         * Plays voiceUri on the shared player. With stopCurrentPlay the old clip is stopped and
         * reset and its listener is told it ended. Without it the player keeps its previous uri,
         * tag and listener, and voiceUri is used only when no player exists yet. keepPosition with
         * an unchanged uri resumes where the clip stopped. A non-null resumeOnFocus is passed to
         * setSpeakerOn; null leaves the route alone and uses true for the player mode.
         */
        fun playVoice(voiceUri: String, listener: MediaPlayerListener?, tag: Any? = null, stopCurrentPlay: Boolean = true, keepPosition: Boolean = false, resumeOnFocus: Boolean? = null, focusGain: Int = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
            var resume = resumeOnFocus
            val seekPosition = Ref.LongRef()
            currentPlayer?.let { player ->
                if (stopCurrentPlay) {
                    try {
                        if (player.isPlaying) {
                            player.stop()
                            // The position is read after stop. It is carried forward only when
                            // keepPosition is set and the uri is unchanged; otherwise seekPosition
                            // stays 0.
                            player.savedPosition = player.currentPosition.toLong()
                            abandonAudioFocus()
                        }
                    } catch (e: Exception) {
                    }
                    if (keepPosition && player.mediaUri == voiceUri) {
                        seekPosition.element = player.savedPosition
                    }
                    // A player that cannot be reset is released and its listener is told it ended
                    // with an error. A new player is then created for voiceUri, and the old
                    // listener gets no second end callback.
                    try {
                        player.reset()
                    } catch (e: Exception) {
                        try {
                            player.release()
                        } catch (e: Exception) {
                        }
                        player.listener?.onMediaPlayerEnd(player.mediaUri, player.tag, true)
                        if (TimSdk.isWatch) {
                            abandonAudioFocus()
                        }
                        currentPlayer = null
                        return@let
                    }
                    // A normal end goes to the previous listener before it is replaced, so callers
                    // can update the clip that was interrupted.
                    player.listener?.onMediaPlayerEnd(player.mediaUri, player.tag, false)
                    if (TimSdk.isWatch) {
                        abandonAudioFocus()
                    }
                    player.mediaUri = voiceUri
                    player.tag = tag
                    player.listener = listener
                }
            }
            if (currentPlayer == null) {
                currentPlayer = MyMediaPlayer(voiceUri, MyMediaPlayer.PlayerState.STATE_NONE, listener, tag)
            }
            // With a non-wired headset plugged in and Bluetooth A2DP supported, a false flag is
            // forced to true so that setSpeakerOn(true) runs; this never happens on a watch.
            if (resume != null && !TimSdk.isWatch && HeadsetPlugReceiver.isPlugged()
                && !HeadsetPlugReceiver.isWiredHeadsetPlugged() && HeadsetPlugReceiver.isBluetoothA2dpSupported() && !resume) {
                resume = true
            }
            if (resume != null) {
                currentPlayer?.resumeOnFocus = resume
                setSpeakerOn(resume)
            }
            // The order matters: the listeners are set before prepareAsync, so the prepare
            // triggers restoreSeekPosition and its seek completion triggers startPlayback.
            // onMediaPlayerPrepared fires as soon as preparation is queued, not when it finishes.
            // Any failure resets the player mode to true when not on a watch and reports an error
            // end.
            currentPlayer?.let { player ->
                try {
                    player.switchPlayerMode(resume ?: true)
                    if (keepPosition) {
                        // Stored so that a later startPlayback with resumeFromSaved, such as after
                        // regained focus, seeks to the same place.
                        player.savedPosition = seekPosition.element
                    }
                    player.setDataSource(player.mediaUri)
                    player.setOnPreparedListener {
                        restoreSeekPosition(seekPosition, it)
                    }
                    player.setOnSeekCompleteListener {
                        resumeAfterSeek(focusGain, it)
                    }
                    player.setOnCompletionListener {
                        onPlaybackCompleted(resume, it)
                    }
                    player.prepareAsync()
                    player.listener?.onMediaPlayerPrepared(player.mediaUri, player.tag)
                } catch (e: Exception) {
                    e.printStackTrace()
                    if (!TimSdk.isWatch) {
                        player.switchPlayerMode(true)
                    }
                    player.listener?.onMediaPlayerEnd(player.mediaUri, player.tag, true)
                }
            }
        }

        /**
         * Starts the shared player if it is not already playing, marks it started, requests focus
         * with focusGain and reports the start. With updateSpeaker the stored flag is checked
         * again with the same headset rule as playVoice and applied to the speaker; a null flag
         * stays null and leaves the route alone. Any exception reports an error end, and on a
         * watch it also drops focus.
         */
        fun startPlayback(resumeFromSaved: Boolean = false, focusGain: Int = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT, updateSpeaker: Boolean = false) {
            currentPlayer?.let { player ->
                try {
                    if (updateSpeaker) {
                        player.resumeOnFocus = player.resumeOnFocus?.let { resume ->
                            if (!TimSdk.isWatch && HeadsetPlugReceiver.isPlugged()
                                && !HeadsetPlugReceiver.isWiredHeadsetPlugged() && HeadsetPlugReceiver.isBluetoothA2dpSupported() && !resume) {
                                true
                            } else {
                                resume
                            }
                        }
                        player.resumeOnFocus?.let { resume ->
                            setSpeakerOn(resume)
                        }
                    }
                    if (!player.isPlaying) {
                        player.start()
                        player.state = MyMediaPlayer.PlayerState.STATE_START
                        requestAudioFocus(focusGain)
                        // The seek comes after start, so playback begins and then jumps. Its
                        // completion then reaches resumeAfterSeek, which finds the player already
                        // playing.
                        if (resumeFromSaved) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                player.seekTo(player.savedPosition, MediaPlayer.SEEK_CLOSEST)
                            } else {
                                player.seekTo(player.savedPosition.toInt())
                            }
                        }
                        player.listener?.onMediaPlayerStarted(player.mediaUri, player.tag)
                    }
                } catch (e: Exception) {
                    player.listener?.onMediaPlayerEnd(player.mediaUri, player.tag, true)
                    if (TimSdk.isWatch) {
                        abandonAudioFocus()
                    }
                    e.printStackTrace()
                }
            }
        }

        /**
         * Pauses only while playing, saving the position and state so the focus listener can
         * resume later. With updateSpeaker and a false flag the speaker is switched on first. Off
         * a watch focus is abandoned every time, even when nothing was playing; on a watch only
         * after a pause or a failure.
         */
        fun pausePlayback(updateSpeaker: Boolean = false) {
            currentPlayer?.let { player ->
                try {
                    if (updateSpeaker && player.resumeOnFocus == false) {
                        setSpeakerOn(true)
                    }
                    if (player.isPlaying) {
                        player.pause()
                        player.savedPosition = player.currentPosition.toLong()
                        player.state = MyMediaPlayer.PlayerState.STATE_PAUSE
                        player.listener?.onMediaPlayerPaused(player.mediaUri, player.tag)
                        if (TimSdk.isWatch) {
                            abandonAudioFocus()
                        }
                    }
                } catch (e: Exception) {
                    player.listener?.onMediaPlayerEnd(player.mediaUri, player.tag, true)
                    e.printStackTrace()
                    if (TimSdk.isWatch) {
                        abandonAudioFocus()
                    }
                }
                if (!TimSdk.isWatch) {
                    abandonAudioFocus()
                }
            }
        }

        /**
         * Works like pausePlayback but stops the player and marks it STATE_STOP. The stopped
         * player needs a new playVoice, which resets it, before it can play again. Off a watch
         * focus is always abandoned; on a watch this method never abandons it.
         */
        fun stopPlayback(updateSpeaker: Boolean = false) {
            currentPlayer?.let { player ->
                try {
                    if (updateSpeaker && player.resumeOnFocus == false) {
                        setSpeakerOn(true)
                    }
                    if (player.isPlaying) {
                        player.stop()
                        player.savedPosition = player.currentPosition.toLong()
                        player.state = MyMediaPlayer.PlayerState.STATE_STOP
                        player.listener?.onMediaPlayerEnd(player.mediaUri, player.tag, false)
                    }
                } catch (e: Exception) {
                    player.listener?.onMediaPlayerEnd(player.mediaUri, player.tag, true)
                    e.printStackTrace()
                }
                if (!TimSdk.isWatch) {
                    abandonAudioFocus()
                }
            }
        }

        /**
         * Requests focus for focusGain with the shared listener. On API 26 and later a new
         * AudioFocusRequest with pause-when-ducked is stored for abandonAudioFocus; older versions
         * use the stream form on STREAM_MUSIC. The result is only logged; with no AudioManager no
         * request is made and req keeps its initial value.
         */
        fun requestAudioFocus(focusGain: Int = AudioManager.AUDIOFOCUS_GAIN_TRANSIENT) {
            if (audioManager == null) {
                audioManager = TimSdk.appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            }
            var req = 0
            audioManager?.let { manager ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    audioFocusRequest = AudioFocusRequest.Builder(focusGain).run {
                        setOnAudioFocusChangeListener(audioFocusListener)
                        setWillPauseWhenDucked(true)
                        build()
                    }
                    audioFocusRequest?.let {
                        req = manager.requestAudioFocus(it)
                    }
                } else {
                    req = manager.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, focusGain)
                }
            }
            val result = when (req) {
                AudioManager.AUDIOFOCUS_REQUEST_GRANTED -> "AUDIOFOCUS_REQUEST_GRANTED"
                AudioManager.AUDIOFOCUS_REQUEST_FAILED -> "AUDIOFOCUS_REQUEST_FAILED"
                AudioManager.AUDIOFOCUS_REQUEST_DELAYED -> "AUDIOFOCUS_REQUEST_DELAYED"
                else -> "None"
            }
            TimSdkLog.i(msg = "MediaUtils requestAudioFocus focusGain $focusGain  ret $result")
        }

        /**
         * Returns true only when the system grants the release. It uses the stored request on API
         * 26 and later when one exists, and the listener form otherwise. It returns false without
         * any call while no AudioManager has been fetched.
         */
        fun abandonAudioFocus(): Boolean {
            var ret = false
            audioManager?.let { manager ->
                ret = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && audioFocusRequest != null) {
                    manager.abandonAudioFocusRequest(audioFocusRequest!!) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                } else {
                    manager.abandonAudioFocus(audioFocusListener) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                }
            }
            TimSdkLog.i(msg = "MediaUtils abandonAudioFocus $ret")
            return ret
        }

        /**
         * Synchronized on the companion so that concurrent route switches do not interleave. It
         * fetches the AudioManager the same lazy way as requestAudioFocus and does nothing without
         * one.
         */
        @Synchronized
        @Suppress("DEPRECATION")
        fun setSpeakerOn(activate: Boolean) {
            if (audioManager == null) {
                audioManager = TimSdk.appContext?.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            }
            audioManager?.let { it.switchSpeakerMode(activate) }
        }

        /**
         * Stops, resets and releases the player, each step guarded so that one failure does not
         * skip the rest, then reports a normal end and drops the listener and tag. Focus is
         * abandoned only if the player was playing. Clearing currentPlayer makes the next
         * playVoice create a new player.
         */
        fun releasePlayer() {
            currentPlayer?.let { player ->
                var isPlaying = false
                try {
                    if (player.isPlaying) {
                        isPlaying = true
                        player.stop()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                if (isPlaying) {
                    abandonAudioFocus()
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
                player.state = MyMediaPlayer.PlayerState.STATE_NONE
                player.listener?.onMediaPlayerEnd(player.mediaUri, player.tag, false)
                player.listener = null
                player.tag = null
            }
            currentPlayer = null
        }

        /**
         * Describes a file as comma-separated fields: id, size, md5 and extension, then width,
         * height and rotation for pictures; width, height, rotation and duration in seconds for
         * video; and duration for voice. An empty or missing file, or any other message type,
         * gives an empty string.
         */
        fun buildFileInfo(filePath: String, fileId: String, type: TMessageType): String {
            val file = File(filePath)
            val fileSize = file.length()
            var result = ""
            if (fileSize > 0) {
                var ext = "unknown"
                when (type) {
                    TMessageType.Picture, TMessageType.Internal_Image -> {
                        val imgSize = intArrayOf(0, 0)
                        val md5 = file.fileMd5()
                        val options = BitmapFactory.Options()
                        // Bounds-only decoding reads the width, height and MIME type without
                        // loading pixels.
                        options.inJustDecodeBounds = true
                        BitmapFactory.decodeFile(filePath, options)
                        imgSize[0] = options.outWidth
                        imgSize[1] = options.outHeight
                        val imageType = if (TextUtils.isEmpty(options.outMimeType)) "unknown" else options.outMimeType
                        // An Internal_Image whose type cannot be read is labelled gif, and other
                        // unrecognised pictures get an empty extension. For example, a 1024-byte
                        // PNG of 800 by 600 with a 90-degree EXIF orientation gives
                        // fileId,1024,md5,png,800,600,90.
                        ext = if (imageType.startsWith("image/png")) {
                            "png"
                        } else if (imageType.startsWith("image/jpeg")) {
                            "jpg"
                        } else if (imageType.startsWith("image/gif") || (imageType == "unknown" && type == TMessageType.Internal_Image)) {
                            "gif"
                        } else {
                            ""
                        }
                        // Only the three plain rotations are mapped; mirrored orientations and
                        // read failures give 0.
                        val rotationDegrees = try {
                            val exif = ExifInterface(filePath)
                            when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED)) {
                                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                                else -> 0
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            0
                        }
                        result = "$fileId,$fileSize,$md5,$ext,${imgSize[0]},${imgSize[1]},$rotationDegrees"
                    }
                    TMessageType.Voice, TMessageType.Video -> {
                        // These defaults stay in the result whenever metadata is missing: duration
                        // 0, size 0 by 0, rotation 0 and extension unknown.
                        var duration = 0
                        var rotationDegrees = 0
                        val videoSize = intArrayOf(0, 0)
                        val md5 = file.fileMd5()
                        var mediaMetadataRetriever = MediaMetadataRetriever()
                        // Any exception below, such as absent bitrate or duration metadata, skips
                        // every later field, so the extension also stays unknown even when the
                        // MIME type could be read.
                        try {
                            try {
                                // The content Uri is tried first. If it fails, the retriever is
                                // released and replaced instead of being reused, and the path is
                                // tried.
                                mediaMetadataRetriever.setDataSource(TimSdk.appContext!!, Uri.fromFile(file))
                            } catch (e: Exception) {
                                try {
                                    mediaMetadataRetriever.release()
                                } catch (e: Exception) {
                                }
                                // fall back to reading the file by path
                                mediaMetadataRetriever = MediaMetadataRetriever()
                                mediaMetadataRetriever.setDataSource(filePath)
                            }
                            val bitrateStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE)!!.toLong()
                            val fileDuration = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
                            // Same estimate as getAudioDuration, using the size already read.
                            val bitrateDuration = 8 * fileSize / bitrateStr
                            duration = max(fileDuration / 1000, bitrateDuration).toInt()
                            val mimeType = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE)
                            if (type == TMessageType.Video) {
                                ext = when {
                                    mimeType!!.startsWith("video/3gpp") -> "3gp"
                                    mimeType.startsWith("video/mp4") -> "mp4"
                                    mimeType.startsWith("video/quicktime") -> "mov"
                                    mimeType.startsWith("video/x-msvideo") -> "avi"
                                    mimeType.startsWith("video/x-ms-wmv") -> "wmv"
                                    else -> "unknown"
                                }
                                videoSize[0] = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!.toInt()
                                videoSize[1] = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!.toInt()
                                rotationDegrees = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)!!.toInt()
                                // Rotation must be a non-negative multiple of 90, so 45 becomes 0
                                // while 270 is kept.
                                if (rotationDegrees < 0 || rotationDegrees % 90 != 0) {
                                    rotationDegrees = 0
                                }
                            } else {
                                ext = when {
                                    // Voice files map only a few audio MIME prefixes; any other
                                    // type stays unknown.
                                    mimeType!!.startsWith("audio/amr") || mimeType.startsWith("audio/amr-wb") || mimeType.startsWith("audio/amr-wb+") -> "amr"
                                    mimeType.startsWith("audio/mpeg") -> "mp3"
                                    mimeType.startsWith("audio/aac") -> "aac"
                                    mimeType.startsWith("audio/ogg") -> "ogg"
                                    else -> "unknown"
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        } finally {
                            try {
                                mediaMetadataRetriever.release()
                            } catch (e: Exception) {
                            }
                        }
                        // For example, a video gives fileId,size,md5,mp4,1280,720,90,12 and a
                        // voice clip gives fileId,size,md5,amr,5.
                        result = if (type == TMessageType.Video) {
                            "$fileId,$fileSize,$md5,$ext,${videoSize[0]},${videoSize[1]},$rotationDegrees,$duration"
                        } else {
                            "$fileId,$fileSize,$md5,$ext,$duration"
                        }
                    }
                    else -> {}
                }
            }
            return result
        }
    }

    /**
     * Callbacks carry the uri and tag stored on the player at the time of the event.
     * onMediaPlayerEnd gets isError true when a player call fails, and false for normal ends,
     * including a clip interrupted by another playVoice or by releasePlayer.
     */
    interface MediaPlayerListener {
        fun onMediaPlayerPrepared(uri: String, tag: Any?)
        fun onMediaPlayerStarted(uri: String, tag: Any?)
        fun onMediaPlayerPaused(uri: String, tag: Any?)
        fun onMediaPlayerEnd(uri: String, tag: Any?, isError: Boolean = false)
    }

    /**
     * A MediaPlayer that also holds the clip identity, its listener and a state code from
     * PlayerState. As a data class, its equality and hashCode come from the four constructor
     * fields, which are all mutable.
     */
    private data class MyMediaPlayer(
        var mediaUri: String,
        var state: Int,
        var listener: MediaPlayerListener?,
        var tag: Any?
    ) : MediaPlayer() {
        /**
         * Milliseconds; written on pause, stop and completion, and read when resuming or when
         * playVoice keeps the position.
         */
        var savedPosition: Long = 0
        /**
         * Null until playVoice is given a flag; when not null it is the value passed to
         * setSpeakerOn for this clip.
         */
        var resumeOnFocus: Boolean? = null

        /**
         * Int codes rather than an enum, stored in state; only STATE_PAUSE is tested, by the focus
         * listener.
         */
        internal object PlayerState {
            const val STATE_NONE = 0
            const val STATE_START = 1
            const val STATE_PAUSE = 2
            const val STATE_STOP = 3
        }
    }

}
