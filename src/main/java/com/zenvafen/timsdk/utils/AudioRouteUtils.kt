/*
 * Extension functions that send app audio either to the loudspeaker or to the earpiece call path.
 * AudioManager.switchSpeakerMode sets the speakerphone flag and the audio mode, then re-applies a
 * stream volume. MediaPlayer.switchPlayerMode gives the player the matching audio attributes, or
 * on older API levels the matching legacy stream type. Both call MediaUtils.prepare first, and
 * callers apply both with the same arguments so the system route and the player's stream agree.
 */
package com.zenvafen.timsdk.utils

import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.telephony.TelephonyManager
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.TimSdkLog

/**
 * Speaker on sets MODE_NORMAL with speakerphone on; speaker off sets an in-call or
 * in-communication mode with speakerphone off. When the system call state is not idle on a
 * non-watch device whose brand equals "samsung" (case-insensitive), it logs a warning and returns
 * before changing anything.
 */
fun AudioManager.switchSpeakerMode(isSpeakerOn: Boolean, isVoipCall: Boolean = false) {
    MediaUtils.prepare()
    // This value is only logged; each branch below reads the call state again.
    val currentSystemCallState = TimSdk.getCurrentSystemCallState()

    val brandName = Build.BRAND
    TimSdkLog.info(msg = "MediaUtils AudioManager.switchPlayMode isSpeakerOn $isSpeakerOn isVoipCall $isVoipCall currentSystemCallState $currentSystemCallState $brandName handled false")

    if (isSpeakerOn) {
        // Only below API 21 is the microphone mute cleared when the speaker is switched on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) { // 21
            isMicrophoneMute = false
        }
        // During a system call the mode is set before the speakerphone flag; when idle the flag is
        // set first.
        if (TimSdk.getCurrentSystemCallState() != TelephonyManager.CALL_STATE_IDLE && !TimSdk.isWatch) {
            if (brandName.equals("samsung", true)) {
                TimSdkLog.warn(msg = "MediaUtils AudioManager.switchPlayMode break!!!")
                return
            }

            mode = AudioManager.MODE_NORMAL

            isSpeakerphoneOn = true
        } else {
            isSpeakerphoneOn = true
            mode = AudioManager.MODE_NORMAL
        }
        // Setting a stream to its own current volume with flags 0 keeps the level and shows no
        // volume UI. VoIP ringtones use the voice-call stream and everything else uses the music
        // stream.
        if (isVoipCall) {
            setStreamVolume(AudioManager.STREAM_VOICE_CALL, getStreamVolume(AudioManager.STREAM_VOICE_CALL), 0)
        } else {
            setStreamVolume(AudioManager.STREAM_MUSIC, getStreamVolume(AudioManager.STREAM_MUSIC), 0)
        }
    } else {
        if (TimSdk.getCurrentSystemCallState() != TelephonyManager.CALL_STATE_IDLE && !TimSdk.isWatch) {
            if (brandName.equals("samsung", true)) {
                TimSdkLog.warn(msg = "MediaUtils AudioManager.switchPlayMode break!!!")
                return
            }

            // Below API 21 this uses MODE_IN_CALL; from API 21 it uses MODE_IN_COMMUNICATION.
            mode = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) AudioManager.MODE_IN_CALL else AudioManager.MODE_IN_COMMUNICATION
            isSpeakerphoneOn = false
        } else {
            isSpeakerphoneOn = false
            mode = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) AudioManager.MODE_IN_CALL else AudioManager.MODE_IN_COMMUNICATION
        }
        // The earpiece path always re-applies the voice-call volume, whatever isVoipCall is.
        setStreamVolume(AudioManager.STREAM_VOICE_CALL, getStreamVolume(AudioManager.STREAM_VOICE_CALL), 0)
    }
}

/**
 * Only speaker-on without VoIP gets music/media attributes; every other case gets
 * speech/voice-communication on STREAM_VOICE_CALL. For example, isSpeakerOn=true with
 * isVoipCall=true still plays as a voice call.
 */
fun MediaPlayer.switchPlayerMode(isSpeakerOn: Boolean, isVoipCall: Boolean = false) {
    MediaUtils.prepare()

    TimSdkLog.info(msg = "MediaUtils MediaPlayer.switchPlayMode isSpeakerOn $isSpeakerOn isVoipCall $isVoipCall handled false")

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        if (isSpeakerOn) {
            if (isVoipCall) {
                setAudioAttributes(AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                        .build())
            } else {
                setAudioAttributes(AudioAttributes.Builder()
                        .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build())
            }
        } else {
            setAudioAttributes(AudioAttributes.Builder()
                    .setLegacyStreamType(AudioManager.STREAM_VOICE_CALL)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                    .build())
        }
    } else {
        // Below API 21 the same rule is applied through the legacy stream type.
        setAudioStreamType(if (isSpeakerOn && !isVoipCall) AudioManager.STREAM_MUSIC else AudioManager.STREAM_VOICE_CALL)
    }
}
