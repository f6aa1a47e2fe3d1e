/*
 * Plays sounds bundled in assets, with optional vibration, keeping one MediaPlayer per Context in
 * a process-wide map. play first tears down that context's player, then builds a new one and picks
 * a speaker or earpiece route. On non-watch devices it applies the AudioRoute extensions, loads
 * the asset and prepares asynchronously. When preparation finishes, startPlayback starts the
 * sound, takes audio focus if looping and starts vibration. stop and vibrate both release the
 * context's player, and all state lives in the companion object without synchronization.
 */
package com.zenvafen.timsdk.utils

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.zenvafen.timsdk.TimSdk

class SoundPlayer {
    companion object {
        /**
         * Taken from the application context on the first play and reused after that.
         */
        private var audioManager: AudioManager? = null
        /**
         * A single reference shared by every context, so stop for any context cancels the current
         * vibration.
         */
        private var vibrator: Vibrator? = null
        /**
         * Entries are removed by stop, vibrate and completion of the player.
         */
        private val activePlayers = mutableMapOf<Context, MediaPlayer>()

        /**
         * The release override only delegates to MediaPlayer.
         */
        private class ReleasingMediaPlayer : MediaPlayer() {
            override fun release() {
                super.release()
            }
        }

        @SuppressLint("MissingPermission")
        fun stop(context: Context) {
            // Stop, reset and release each sit in their own try block, so a failure in one (for
            // example, an illegal player state) does not skip the others.
            val player = activePlayers[context]
            if (player != null) {
                var wasLooping = false
                try {
                    if (player.isPlaying) {
                        wasLooping = player.isLooping
                        player.stop()
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }

                if (wasLooping) {
                    MediaUtils.abandonAudioFocus()
                }

                try {
                    player.reset()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }

                try {
                    player.release()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }

            // The map removal and the vibration cancel run even when the context had no player.
            activePlayers.remove(context)

            vibrator?.cancel()
            vibrator = null
        }

        @SuppressLint("MissingPermission")
        fun play(
            context: Context,
            mediaFile: String,
            looping: Boolean = false,
            vibrate: Boolean = false,
            vibratorPattern: LongArray = longArrayOf(10, 350, 250, 350),
            forceSpeaker: Boolean = true,
            onPrepared: ((player: MediaPlayer, audioRoutedToSpeaker: Boolean) -> Unit)? = null
        ) {
            // Stopping first keeps at most one player per context and cancels any running
            // vibration.
            stop(
                context,
            )

            if (audioManager == null) {
                audioManager = context.applicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager
            }

            val player = ReleasingMediaPlayer()

            activePlayers[context] = player

            // Opening the asset can throw, and the exception reaches the caller.
            val afd = context.assets.openFd(
                mediaFile,
            )

            // With forceSpeaker the route is always the speaker. Otherwise it is true only when a
            // headset is plugged in, it is not wired, A2DP is supported and the device is not a
            // watch. For example, forceSpeaker=false with a wired headset gives false, which
            // selects the earpiece/voice-call path.
            val routeToSpeaker = if (!forceSpeaker) HeadsetPlugReceiver.let {
                it.isPlugged() &&
                        !it.isWiredHeadsetPlugged() &&
                        it.isBluetoothA2dpSupported()
            } && !TimSdk.isWatch else true

            if (!TimSdk.isWatch) {
                // Only these two ringtone assets count as VoIP and select the voice-call stream
                // when routed to the speaker.
                val isVoipCall = mediaFile == "call_ringtone.mp3" || mediaFile == "dial_ringtone.mp3"
                audioManager?.switchSpeakerMode(
                    routeToSpeaker,
                    isVoipCall
                )
                player.switchPlayerMode(routeToSpeaker, isVoipCall)

                (context as? Activity)?.volumeControlStream = if (routeToSpeaker && !isVoipCall) AudioManager.STREAM_MUSIC else AudioManager.STREAM_VOICE_CALL
            } else {
                // On a watch the route is not changed; the volume keys control the ring stream
                // unless the mode is MODE_IN_COMMUNICATION, in which case they control music.
                val mode = audioManager?.mode
                (context as? Activity)?.volumeControlStream = if (mode == null || mode != AudioManager.MODE_IN_COMMUNICATION) AudioManager.STREAM_RING else AudioManager.STREAM_MUSIC

                if (TimSdk.isWatch && mediaFile == "call_ringtone.mp3") player.setAudioStreamType(AudioManager.STREAM_RING)
            }

            // The callback runs before the data source is set and before preparation, so it gets
            // an unprepared player.
            onPrepared?.invoke(player, routeToSpeaker)
            player.setDataSource(
                afd.fileDescriptor,
                afd.startOffset,
                afd.length,
            )

            //P.S  call this method after setSource((
            try {
                afd.close()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            player.isLooping = looping
            player.setOnCompletionListener { onCompletion(it) }
            // Playback and vibration begin only after asynchronous preparation succeeds, so a
            // failed prepare starts neither.
            player.setOnPreparedListener { startPlayback(looping, context, vibrate, vibratorPattern, it) }
            player.prepareAsync()
        }

        @SuppressLint("MissingPermission")
        fun vibrate(context: Context, looping: Boolean = false, vibratorPattern: LongArray = longArrayOf(10, 350, 250, 350)) {
            if (AndroidSupportCompat.checkSelfPermission(context, Manifest.permission.VIBRATE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }

            val player = activePlayers[context]
            if (player != null) {
                var wasLooping = false
                try {
                    if (player.isPlaying) {
                        wasLooping = player.isLooping
                        player.stop()
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }

                // Focus is abandoned only when the stopped player was playing and looping,
                // matching the looping-only request in startPlayback.
                if (wasLooping) {
                    MediaUtils.abandonAudioFocus()
                }

                try {
                    player.reset()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }

                try {
                    player.release()
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }

                activePlayers.remove(context)
            }

            vibrator = context.applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

            vibrator?.let {
                try {
                    if (it.hasVibrator()) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // A repeat index of -1 plays the pattern once; 1 repeats from the
                            // second entry, so the 10 ms lead-in at index 0 is not repeated.
                            it.vibrate(VibrationEffect.createWaveform(vibratorPattern, if (looping) 1 else -1))
                        } else {
                            it.vibrate(vibratorPattern, if (looping) 1 else -1)
                        }
                    }
                } catch (e: java.lang.Exception) {
                    e.printStackTrace()
                }
            }
        }

        @SuppressLint("MissingPermission")
        private fun startPlayback(
            looping: Boolean,
            context: Context,
            vibrate: Boolean,
            vibratorPattern: LongArray,
            player: MediaPlayer,
        ) {
            try {
                // Start failures are printed and ignored; audio focus is requested only for
                // looping sounds.
                player.start()
                if (looping) {
                    MediaUtils.requestAudioFocus()
                }
            } catch (ignore: java.lang.Exception) {
                ignore.printStackTrace()
            }

            // Permission is checked after playback starts, so the sound still plays when vibration
            // is not allowed.
            if (AndroidSupportCompat.checkSelfPermission(context, Manifest.permission.VIBRATE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }

            if (vibrate) {

                vibrator = context.applicationContext.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

                vibrator?.let {
                    try {
                        if (it.hasVibrator()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                it.vibrate(VibrationEffect.createWaveform(vibratorPattern, if (looping) 1 else -1))
                            } else {
                                it.vibrate(vibratorPattern, if (looping) 1 else -1)
                            }
                        }
                    } catch (ignore: java.lang.Exception) {
                        ignore.printStackTrace()
                    }
                }
            }
        }

        /**
         * Completion removes the player from the map and releases it.
         */
        private fun onCompletion(player: MediaPlayer) {
            activePlayers.values.remove(player)
            try {
                player.release()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
        }
    }
}
