/*
 * Turns a text button into a hold-to-record voice control and draws a recording overlay over the
 * activity's content. A long press sizes the overlay and starts an AmrAudioRecorder. When a usable
 * Bluetooth headset mic is present, it first brings up SCO so that mic can be used. Touch events
 * then pause, resume, cancel or finish the take. Most of the work goes through one Handler on the
 * main looper: the touch handler and the recorder callbacks post messages to it, and it runs the
 * stop, retry, release and animation steps. Results reach the owner only through RecordCallback.
 */
package com.jalvifen.zenvafen3.widgets

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.annotation.SuppressLint
import android.media.AudioManager
import android.media.MediaRecorder.AudioSource
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.TextViewCompat
import com.fxc.roundcornerlayout.RoundCornerFrameLayout
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.utils.HeadsetPlugReceiver
import com.zenvafen.timsdk.utils.MediaUtils
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.obb.AppResourceId
import com.jalvifen.zenvafen3.obb.AppResourceManifest
import com.jalvifen.zenvafen3.ui.BaseActivity
import com.jalvifen.zenvafen3.ui.LunchModeStartActivityForResultCompatibleActivity
import com.jalvifen.zenvafen3.utils.AmrAudioRecorder
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.StorageUtils
import com.jalvifen.zenvafen3.utils.buildGifFrameSet
import com.jalvifen.zenvafen3.utils.showPermissionDeniedDialog
import com.jalvifen.zenvafen3.utils.setVerticalPadding
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import permissions.dispatcher.PermissionUtils
import java.io.File
import kotlin.math.abs

/**
 * Registers itself as the button's long-click and touch listener in init, so each instance drives
 * exactly one button; the recorder reports back through the RecorderListener overrides near the
 * end.
 */
class ZenvafenRecordWidget(private val activity: BaseActivity, private val recordButton: TextView) : AmrAudioRecorder.RecorderListener {

    private val logger = LogUtil.facade
    private val logTag = "ZenvafenRecordWidget"
    private var callback: RecordCallback? = null
    /**
     * Set once the time limit triggers a stop. While it is true every touch is swallowed, and only
     * MSG_RELEASE_RECORDER clears it.
     */
    private var stopRequested = false

    /**
     * Hard limit of 31 seconds. onProgress stops the take when the whole elapsed seconds reach it,
     * and the count-down shows once 10 or fewer remain, that is from second 21.
     */
    private val maxRecordSeconds = 10 * 3 + 1
    /**
     * A take released with fewer whole seconds than this is thrown away with a dialog; because
     * seconds are truncated, anything under 1000 ms counts as 0.
     */
    private val minRecordSeconds = 1

    /**
     * Lifecycle of one take: IDLE until the recorder starts, RECORDING while the finger is on the
     * button, PAUSED after it slides off, STOPPING between the first stop message and the release
     * message.
     */
    private val STATE_IDLE = 0
    private val STATE_RECORDING = 1
    private val STATE_PAUSED = 2
    private val STATE_STOPPING = 3
    private var state = STATE_IDLE

    /**
     * Added to the bottom padding computed in onRecordLongClick; set through setExtraOffset.
     */
    private var extraOffset: Int = 0

    lateinit var roundLayout: RoundCornerFrameLayout
    lateinit var recordLayout: ViewGroup
        private set
    private lateinit var recordWaveView: ViewGroup
    private lateinit var frameAnimView: FrameAnimView
    lateinit var remainTimeView: TextView
        private set
    private lateinit var voiceTipsView: TextView
    private lateinit var recordIcon: ImageView

    /**
     * The overlay is built only when the activity's content view is a FrameLayout. The lateinit
     * views below are assigned only in that case, and the rest of the class reads them without
     * checking.
     */
    init {
        val contentView = activity.findViewById<View>(android.R.id.content) as? FrameLayout
        if (null != contentView) {
            roundLayout = RoundCornerFrameLayout(activity)
            contentView.addView(roundLayout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            // Views are then looked up through the activity, so the first view with each id
            // anywhere in the window is the one bound.
            View.inflate(activity, R.layout.record_voice_layout, roundLayout)
            recordLayout = activity.findViewById(R.id.mRecordLayout)
            recordWaveView = activity.findViewById(R.id.mRecordWaveView)
            frameAnimView = activity.findViewById(R.id.mFrameAnimView)
            remainTimeView = activity.findViewById(R.id.tv_remain_record_time)
            voiceTipsView = activity.findViewById(R.id.tv_voice_tips)
            recordIcon = activity.findViewById(R.id.iv_record)
        }

        // The long click starts recording. The touch listener returns false, so the framework
        // keeps delivering the events that drive long-click detection.
        recordButton.setOnLongClickListener { v -> onRecordLongClick(v) }
        recordButton.setOnTouchListener { v, event -> onRecordTouch(v, event) }
    }
    /**
     * Path handed to the recorder. It is cleared on stop requests and refilled by onFileSaved,
     * which is how the stop message learns the file is ready.
     */
    private var recordFilePath: String? = null
    private var recorder: AmrAudioRecorder? = null
    /**
     * Whole seconds recorded so far, written by onProgress and reset to 0 on release.
     */
    private var recordedSeconds = 0
    private val recordHandler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                MSG_COUNT_DOWN -> {
                    // Example: at 23 recorded seconds, 31 - 23 = 8, so the mic icon is replaced by
                    // the number 8; before second 21 only the tick callback fires.
                    val remainSeconds = maxRecordSeconds - recordedSeconds
                    callback?.onSecondTick(recordedSeconds)
                    if (remainSeconds <= 10) {
                        recordIcon.visibility = View.GONE
                        remainTimeView.visibility = View.VISIBLE
                        remainTimeView.text = remainSeconds.toString()
                    }
                }
                // Finishes a take in two phases. The first delivery, while still recording,
                // switches to STOPPING, shows a progress bar and marks the recorder stopped. The
                // path is normally null at that point, so the message retries itself until
                // onFileSaved stores the path and posts a fresh stop.
                MSG_STOP_RECORD -> {
                    if (state == STATE_RECORDING) {
                        logger.error(logTag, "停止录音!")
                        state = STATE_STOPPING
                        activity.showDefaultProgressBar()
                        try {
                            recorder?.markStopped()
                            seekPosition = 0.0
                            lastEventTime = -1.0
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }

                    // With a path, the file is handed over only if it exists and is larger than
                    // 1000 bytes. Its duration is read on a background task, and the callback runs
                    // through Schedulers after the loading indicator is dismissed. In either case
                    // the recorder is then released and the button re-enabled.
                    if (recordFilePath != null) {
                        recordLayout.visibility = View.GONE
                        val file = File(recordFilePath!!)
                        if (file.exists() && file.length() > 1000) {
                            recordFilePath = null
                            TimSdk.executeTask(true) {
                                val duration = MediaUtils.getAudioDuration(file.absolutePath)
                                Schedulers.execute {
                                    activity.dismissLoading()
                                    callback?.onRecordFinished(file.absolutePath, StorageUtils.getTotalSize(file), duration)
                                }
                            }
                        } else {
                            activity.dismissLoading()
                            callback?.onRecordCancel()
                        }
                        recordFilePath = null
                        sendEmptyMessage(MSG_RELEASE_RECORDER)
                        recordButton.isEnabled = true
                    } else {
                        // The retry counter travels in msg.obj: attempts carrying 0, 1 and 2 run
                        // 250 ms apart, and the one carrying 2 gives up. The first attempt
                        // disables and unpresses the button so no new take can begin while
                        // waiting.
                        val tryTime = (msg.obj as? Int) ?: 0
                        if (tryTime > 1) {
                            logger.error(logTag, "连续多次没有获取到录音文件路径，取消录音!!!")
                            activity.dismissLoading()
                            callback?.onRecordCancel()
                            sendEmptyMessage(MSG_RELEASE_RECORDER)
                            recordButton.isEnabled = true
                            return
                        }
                        if (tryTime == 0) {
                            recordButton.isEnabled = false
                            recordButton.isPressed = false
                        }
                        TimSdkLog.logger.error(logTag, "获取录音文件失败 $tryTime")
                        val newMsg = Message.obtain()
                        newMsg.what = MSG_STOP_RECORD
                        newMsg.obj = tryTime + 1
                        sendMessageDelayed(newMsg, 250)
                    }
                }
                // Final reset shared by every ending path. It restores the label, hides the
                // overlay, releases the recorder, zeroes the counters, returns to IDLE, stops the
                // frame animation and gives up audio focus.
                MSG_RELEASE_RECORDER -> {
                    stopRequested = false
                    updateButtonText(true)

                    recordLayout.visibility = View.GONE
                    try {
                        recorder?.release2()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                    recorder = null
                    recordedSeconds = 0
                    state = STATE_IDLE
                    frameAnimView.endAnim()
                    MediaUtils.abandonAudioFocus()
                }
                // Posted 500 ms after a start to blink the voice hint.
                MSG_START_RECORD_ANIM -> {
                    voiceTipsView.alpha = 1F
                    animateVoiceTips(0)
                }
                MSG_STOP_RECORD_ANIM -> {
                    voiceTipsView.alpha = 1F
                    voiceTipsView.visibility = View.GONE
                }
                // Delayed or SCO-triggered start coming from startRecordAction. It checks again
                // that the finger is still down and nothing is recording; arg1 == 1 selects the
                // voice-communication input used for a SCO mic.
                MSG_START_RECORD_INTERNAL -> {
                    if (state != STATE_RECORDING && longPressActive) {
                        startRecordInternal(msg.arg1 == 1)
                    }
                }
            }
        }

        // Chains six fades by calling itself from onAnimationEnd. Even steps fade to 0.1 alpha and
        // odd steps back to 1; each fade lasts 300 ms, with a 100 ms delay for the first and 200
        // ms for the rest. After step 5 the hint stays opaque and MSG_STOP_RECORD_ANIM hides it 2
        // s later.
        private fun animateVoiceTips(step: Int) {
            val animator = voiceTipsView.animate()
            animator.alpha(if (step % 2 == 0) 0.1F else 1F)
            animator.setDuration(300L)
            animator.setStartDelay(if (step == 0) 100L else 200L)
            animator.start()
            animator.setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationCancel(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    if (step >= 5) {
                        voiceTipsView.alpha = 1F
                        sendEmptyMessageDelayed(MSG_STOP_RECORD_ANIM, 2000L)
                    } else {
                        animateVoiceTips(step + 1)
                    }
                }
            })
        }
    }

    /**
     * Chooses the mic before starting. With a non-wired headset whose Bluetooth mic is supported
     * and SCO available off call, it restarts SCO and queues a plain-mic start 800 ms later as a
     * fallback. If SCO reports CONNECTED while that fallback is still queued, the fallback is
     * dropped and an immediate SCO start is posted instead. Otherwise recording starts at once on
     * the normal mic.
     */
    private val startRecordAction: () -> Unit = {
        if (state != STATE_RECORDING && longPressActive) {
            val manager = HeadsetPlugReceiver
            if (manager.isPlugged() && !manager.isWiredHeadsetPlugged() && manager.isBluetoothHeadsetMicSupported() && manager.isBluetoothScoAvailableOffCall()) {
                // The listener is cleared before SCO is restarted, so SCO state events raised by
                // the stop and start below don't reach the previous listener.
                manager.setScoListener(null)
                manager.stopBluetoothSco2()
                logger.info("gyTest", "startRecord startBluetoothSco()")
                manager.startBluetoothSco2()
                recordHandler.removeMessages(MSG_START_RECORD_INTERNAL)
                val message = Message.obtain(recordHandler, MSG_START_RECORD_INTERNAL)
                message.arg1 = 0
                recordHandler.sendMessageDelayed(message, 800)
                manager.setScoListener(object : HeadsetPlugReceiver.ScoAudioListener {
                    override fun onScoAudioStateChanged(state: Int, isConnected: Boolean) {
                        when (state) {
                            AudioManager.SCO_AUDIO_STATE_CONNECTING -> Unit // do nothing
                            AudioManager.SCO_AUDIO_STATE_CONNECTED -> {
                                if (this@ZenvafenRecordWidget.state != STATE_RECORDING && longPressActive) {
                                    // hasMessages doubles as a guard: once the 800 ms fallback has
                                    // already fired, a late CONNECTED event starts nothing.
                                    if (recordHandler.hasMessages(MSG_START_RECORD_INTERNAL)) {
                                        recordHandler.removeMessages(MSG_START_RECORD_INTERNAL)
                                        if (!isConnected) {
                                            manager.setBluetoothScoOn2(true)
                                        }
                                        val message = Message.obtain(recordHandler, MSG_START_RECORD_INTERNAL)
                                        message.arg1 = 1
                                        recordHandler.sendMessage(message)
                                        logger.info("gyTest", "startRecord SCO_AUDIO_STATE_CONNECTED")
                                    }
                                }
                            }
                            AudioManager.SCO_AUDIO_STATE_DISCONNECTED -> {
                                if (isConnected) {
                                    manager.setBluetoothScoOn2(false)
                                }
                            }
                        }
                    }
                })
            } else {
                startRecordInternal(false)
            }
        }
    }

    /**
     * Raw screen Y at the last down or resume, compared on release to detect a slide-to-cancel.
     */
    private var touchStartY = 0F
    /**
     * True from the long click until the next up or cancel. Both start paths check it, so a start
     * that fires after the finger lifted is skipped.
     */
    private var longPressActive = false

    private var lastEventTime = 0.0
    private var seekPosition = 0.0

    /**
     * Pads the overlay so its content sits above the button. The padding is the on-screen distance
     * from the button's top to the overlay's bottom, plus extraOffset. Example: an overlay at top
     * 0 and height 2000 with the button top at 1850 gives 150 + extraOffset. Returning true
     * consumes the long click.
     */
    private fun onRecordLongClick(v: View): Boolean {
        logger.warn(logTag, "setOnLongClick")
        val location = intArrayOf(0, 0)
        v.getLocationOnScreen(location)
        val locationY = location[1]
        roundLayout.getLocationOnScreen(location)
        val locationY2 = location[1] + roundLayout.measuredHeight
        val gapToRoundBottom = locationY2 - locationY
        roundLayout.setVerticalPadding(0, gapToRoundBottom + extraOffset)
        longPressActive = true
        startRecordAction()
        return true
    }

    /**
     * Drives the gesture around the long click. Down fires onRecordStart and releases the player;
     * if storage or mic permission is missing, it launches the request and consumes the event. Up
     * or cancel after a long press cancels, discards a short take or starts the stop sequence.
     * Move pauses when the finger leaves the button and resumes when it returns.
     */
    @SuppressLint("ClickableViewAccessibility")
    private fun onRecordTouch(v: View, event: MotionEvent): Boolean {
        if (stopRequested) {
            return true
        }
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                callback?.onRecordStart()
                // If we support long-press cancellation, we need to record the Y for the down event.
                touchStartY = event.rawY
                MediaUtils.releasePlayer()

                val hasPermissions = PermissionUtils.hasSelfPermissions(activity, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO)
                if (!hasPermissions) {
                    LunchModeStartActivityForResultCompatibleActivity.launchPermissionRequest(activity, object : LunchModeStartActivityForResultCompatibleActivity.PermissionRequest() {
                        private var preparedDefaultStore = false

                        override fun onPermissionPrepared(mPreparedDefaultStore: Boolean, mPreparedCamera: Boolean) {
                            preparedDefaultStore = mPreparedDefaultStore
                        }

                        override fun onPermissionsGranted() {

                        }

                        override fun canShowRationale(): Boolean {
                            return false
                        }

                        // A denial puts the state back to IDLE and runs the shared permission
                        // check again.
                        override fun onPermissionsDenied(vararg needPermissions: String?) {
                            state = STATE_IDLE
                            showPermissionDeniedDialog(activity, null, null, RECORD_AUDIO, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
                        }

                        override fun onPermissionsPermanentlyDenied() {
                            state = STATE_IDLE
                        }
                    }, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO)
                    return true
                }
            }
            MotionEvent.ACTION_UP,
            MotionEvent.ACTION_CANCEL -> {
                if (longPressActive) {
                    longPressActive = false
                    // The button stays pressed-looking and disabled until the stop, release or
                    // dialog path re-enables it.
                    recordButton.isPressed = true
                    recordButton.isEnabled = false
                    logger.warn(logTag, if (event.action == MotionEvent.ACTION_UP) "MotionEvent.ACTION_UP" else "MotionEvent.ACTION_CANCEL")
                    logger.warn(logTag, "mRecord_State $state")
                    TimSdk.logEvent("ACTION_CANCEL")
                    if (state == STATE_RECORDING) {
                        // Example: touched at raw Y 1500 and released at 1390 is 110 px, so the
                        // take is deleted; released at 1450 is 50 px, so it is kept.
                        if (abs(event.rawY - touchStartY) >= 100) {
                            cancelRecord()
                            updateButtonText(true)
                        } else {
                            val recordSeconds = recordedSeconds
                            if (recordSeconds < minRecordSeconds) {
                                logger.warn(logTag, "录音时间太短，取消录音！")
                                // The dialog can't be dismissed by back; both close and OK end in
                                // onRightClick, which restores the button and cancels. Meanwhile
                                // the recorder is stopped, the file deleted and the release
                                // message posted straight away.
                                val dialog = activity.showSimpleDialogTips(-1, R.string.microphone_not_available, R.string.dialog_ok, object: ZenvafenStyleDialog.DialogCallback() {
                                    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                        onRightClick(dialog)
                                    }

                                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                        super.onRightClick(dialog)
                                        recordButton.isEnabled = true
                                        recordButton.isPressed = false
                                        updateButtonText(true)
                                        cancelRecord()
                                        MediaUtils.abandonAudioFocus()
                                        recordLayout.visibility = View.GONE
                                    }
                                })
                                dialog.setCancelable(false)
                                try {
                                    recorder?.markStopped()
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                                recordedSeconds = 0
                                File(recordFilePath).delete()

                                recordHandler.sendEmptyMessage(MSG_RELEASE_RECORDER)
                                recordButton.isEnabled = false
                            } else {
                                recordButton.isEnabled = false
                                // The path is cleared here so that MSG_STOP_RECORD waits in its
                                // retry loop until onFileSaved supplies the final path.
                                recordFilePath = null
                                recordHandler.sendEmptyMessage(MSG_STOP_RECORD)
                            }
                        }
                    } else {
                        // Released before reaching RECORDING (still starting, paused or waiting on
                        // SCO): the take is only cancelled and the button restored.
                        updateButtonText(true)
                        cancelRecord()
                        recordButton.isEnabled = true
                        recordButton.isPressed = false
                    }
                    recordLayout.visibility = View.GONE
                } else {
                    // A tap with no long press never started a take, so only the cancel callback
                    // and the label reset happen.
                    callback?.onRecordCancel()
                    updateButtonText(true)
                }
            }
            MotionEvent.ACTION_MOVE -> {
                logger.warn(logTag, "ACTION_MOVE")
                // Returning false while idle leaves the event to default handling.
                if (state == STATE_IDLE) {
                    return false
                }
                if (longPressActive) {
                    // On sliding back onto the button, touchStartY is reset, so the cancel
                    // distance is measured from where recording resumed.
                    val isDown = isPointInsideView(recordButton, event.rawX.toInt(), event.rawY.toInt())
                    if (isDown) {
                        updateButtonText(false)
                        recordButton.isPressed = true
                        if (state != STATE_RECORDING) {
                            touchStartY = event.rawY
                            resumeRecord()
                            frameAnimView.endAnimKeepFrame()
                        }
                    } else {
                        updateButtonText(true)
                        recordButton.isPressed = false
                        if (state == STATE_RECORDING) {
                            // PAUSED is set before pauseRecord, so onProgress stops counting and
                            // onFileSaved won't post a stop while paused.
                            state = STATE_PAUSED
                            pauseRecord()
                            frameAnimView.endAnim()
                        }
                    }
                }
            }
        }

        // Return false so we actually get all the events to track up
        // Return true to block the default long-click events.
        return false
    }

    /**
     * Pauses the recorder. If pausing throws, the take is abandoned: the recorder is dropped, the
     * state goes to IDLE and any file at recordFilePath is deleted.
     */
    private fun pauseRecord() {
        try {
            recorder?.let {
                it.pause()
                state = STATE_PAUSED
            }
        } catch (e: Exception) {
            e.printStackTrace()
            recorder?.markStopped()
            recorder = null
            state = STATE_IDLE
            if (recordFilePath != null) {
                val file = File(recordFilePath!!)
                if (file.exists()) {
                    file.delete()
                }
                recordFilePath = null
            }
        }
    }

    /**
     * Resumes by calling prepare on the existing recorder. On failure the recorder is dropped and
     * the state is left as it was.
     */
    private fun resumeRecord() {
        try {
            recorder?.let {
                it.prepare()
                state = STATE_RECORDING
            }
        } catch (e: Exception) {
            e.printStackTrace()
            recorder?.markStopped()
            recorder = null
        }
    }

    /**
     * Bounds are inclusive at both ends and use measured sizes. Example: a view at (100, 800)
     * sized 300 x 120 contains x 100..400 and y 800..920.
     */
    private fun isPointInsideView(view: View, x: Int, y: Int): Boolean {
        val location = intArrayOf(0, 0)
        view.getLocationOnScreen(location)
        val viewX = location[0]
        val viewY = location[1]

        // point is inside view bounds
        return x in viewX..(viewX + view.measuredWidth) && y in viewY..(viewY + view.measuredHeight)
    }

    /**
     * true shows the hold-to-record label; false shows the release-to-cancel label.
     */
    private fun updateButtonText(isListenButton: Boolean) {
        if (isListenButton) {
            recordButton.setText(R.string.hold_and_record)
        } else {
            recordButton.setText(R.string.release_and_cancel)
        }
    }

    /**
     * Creates a fresh AmrAudioRecorder for the path supplied by the callback, with this widget as
     * its listener, after releasing any earlier recorder. The flag selects voice-communication
     * input for a Bluetooth SCO mic.
     */
    private fun startRecordInternal(useBluetoothScoAudioMic: Boolean) {
        logger.info("gyTest", "startRecordInternal isUseBluetoothScoAudioMic $useBluetoothScoAudioMic")
        if (recorder != null) {
            recorder?.release2()
            recorder = null
        }

        val outputPath = callback?.getOutputPath() ?: ""
        recordFilePath = outputPath

        MediaUtils.stopPlayback()
        val recorder = AmrAudioRecorder(AudioSource.MIC, 16,
                2, outputPath)
        recorder.setListener(this)
        this.recorder = recorder
        recorder.setVoiceCommunication(useBluetoothScoAudioMic)
        try {
            recorder.finishInit()
            recorder.start2()
            // An ERROR state after start2 returns before any overlay or state change, so the
            // widget never enters RECORDING.
            if (AmrAudioRecorder.State.ERROR == recorder.state2) {
                return
            }
            recordLayout.visibility = View.VISIBLE

            recordIcon.setVisibility(View.VISIBLE)
            voiceTipsView.setVisibility(View.VISIBLE)

            // The remaining-time view is shown on the first start so it gets laid out once. Its
            // plain Boolean tag records that this has happened, and later starts keep the view
            // hidden until the count-down shows it.
            if ((remainTimeView.getTag() as? Boolean) ?: false) {
                remainTimeView.setVisibility(View.GONE)
            } else {
                remainTimeView.setVisibility(View.VISIBLE)
                remainTimeView.setTag(R.id.viewTreeObserver, 611)
                val view = remainTimeView
                val defaultSize = view.getTag(R.id.viewTreeObserver) as? Int ?: 0
                // Turns off auto-sizing once, right before the first draw, and hides the view again
                val onPreDrawListener: ViewTreeObserver.OnPreDrawListener = object : ViewTreeObserver.OnPreDrawListener {
                    // Acts only on the first pre-draw: it sets the tag, turns off auto-size text,
                    // hides the view and returns false to skip that frame. Later calls return
                    // true.
                    private var firstDraw = true
                    override fun onPreDraw(): Boolean {
                        return if (view.viewTreeObserver.isAlive && firstDraw) {
                            firstDraw = false
                            view.tag = true
                            TextViewCompat.setAutoSizeTextTypeWithDefaults(view, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
                            view.setVisibility(View.GONE)
                            view.viewTreeObserver.removeOnPreDrawListener(this)
                            false
                        } else {
                            true
                        }
                    }
                }
                view.viewTreeObserver.addOnPreDrawListener(onPreDrawListener)
            }

            // The frame animation set is built once from the GIF frame package and reused; later
            // starts rewind it to frame 0.
            if (frameAnimView.hasAnim()) {
                frameAnimView.stopAtFrame(0)
            } else {
                val animId = AppResourceId.GifFrame.anim_voice_record
                val animSet = FrameAnimView.buildGifFrameSet(frameAnimView.context, AppResourceManifest.getGifFramePackageById(animId)!!)
                frameAnimView.startAnim(animSet)
            }

            // Clearing every pending message also drops count-down ticks, stop retries or a queued
            // internal start left from an earlier take.
            recordHandler.removeCallbacksAndMessages(null)

            val message = Message.obtain()
            message.what = MSG_START_RECORD_ANIM
            message.arg1 = 0
            recordHandler.sendMessageDelayed(message, 500)
            // Set last, so an exception above leaves the state as it was and only releases the
            // recorder.
            state = STATE_RECORDING
        } catch (e: Exception) {
            e.printStackTrace()
            recorder.release2()
            this.recorder = null
        }
    }

    /**
     * Marks the current recorder stopped, optionally releases it, and returns its elapsed time in
     * ms. With no recorder it returns 0 without touching the state.
     */
    private fun stopRecordAndGetDuration(releaseRecorder: Boolean): Long {
        val myRecorder = recorder ?: return 0
        myRecorder.markStopped()
        if (releaseRecorder) {
            myRecorder.release2()
        }
        state = STATE_IDLE
        val duration = myRecorder.elapsedMillis
        this.recorder = null
        return duration
    }

    /**
     * Discards the current take. It stops and releases the recorder, deletes the file at
     * recordFilePath and the recorder's own output file, then tells the callback.
     */
    private fun cancelRecord() {
        logger.warn(logTag, "cancelRecord()")
        val myRecorder = recorder
        if (myRecorder != null) {
            stopRecordAndGetDuration(true)
        }
        state = STATE_IDLE
        if (recordFilePath != null) {
            val file = File(recordFilePath!!)
            if (file.exists()) {
                file.delete()
            }
            recordFilePath = null
        }

        myRecorder?.deleteOutputFile()

        callback?.onRecordCancel()
    }

    /**
     * Counts only while RECORDING. Seconds are truncated: 30999 ms gives 30, while 31000 ms
     * reaches the limit, which sets stopRequested once and posts a stop. Otherwise a count-down
     * tick is posted 300 ms later.
     */
    override fun onProgress(elapsedMillis: Long, amplitude: Double) {
        if (state == STATE_RECORDING) {
            recordedSeconds = (elapsedMillis / 1000).toInt()
            if (recordedSeconds >= maxRecordSeconds) {
                if (!stopRequested) {
                    stopRequested = true
                    recordFilePath = null
                    recordHandler.sendEmptyMessage(MSG_STOP_RECORD)
                }
            } else {
                recordHandler.sendEmptyMessageDelayed(MSG_COUNT_DOWN, 300)
            }
        }
    }

    /**
     * Clears the SCO listener. For a take recorded through SCO, it also turns SCO routing off if
     * it is on and stops SCO.
     */
    override fun onReleased(recorder: AmrAudioRecorder) {
        val manager = HeadsetPlugReceiver
        manager.setScoListener(null)
        if (recorder.isVoiceCommunication) {
            if (manager.isBluetoothScoOn()) {
                manager.setBluetoothScoOn2(false)
            }
            manager.stopBluetoothSco2()
        }
    }

    /**
     * Stores the saved path. While RECORDING or STOPPING, a stop message is posted so the handler
     * delivers the file; while PAUSED or IDLE, the path is only kept.
     */
    override fun onFileSaved(filePath: String?, duration: Long) {
        if (filePath == null) {
            recordFilePath = null
        } else {
            recordFilePath = filePath
            val currState = state
            if (currState == STATE_PAUSED || currState == STATE_IDLE) {
                return
            }
            recordHandler.sendEmptyMessage(MSG_STOP_RECORD)
        }
    }

    fun setExtraOffset(extraOffset: Int) {
        this.extraOffset = extraOffset
    }

    fun setCallback(callback: RecordCallback?) {
        this.callback = callback
    }

    /**
     * Caps the wave view's height when it is sized by constraints; the new value is picked up at
     * the next layout pass.
     */
    fun setWaveMaxHeight(matchConstraintMaxHeight: Int) {
        val layoutParams = recordWaveView.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.matchConstraintMaxHeight = matchConstraintMaxHeight
    }

    /**
     * Message codes for recordHandler; only the fact that they differ from one another matters.
     */
    companion object {
        private const val MSG_COUNT_DOWN = 1
        private const val MSG_STOP_RECORD = 0
        private const val MSG_RELEASE_RECORDER = -1
        private const val MSG_START_RECORD_ANIM = -2
        private const val MSG_STOP_RECORD_ANIM = -3
        private const val MSG_START_RECORD_INTERNAL = -4
    }

    /**
     * onRecordStart fires on every touch down and getOutputPath once per started take.
     * onSecondTick receives whole seconds on each count-down message. A take ends with
     * onRecordFinished (path, size from StorageUtils, duration from MediaUtils) or with
     * onRecordCancel, which a plain tap also triggers.
     */
    interface RecordCallback {
        fun getOutputPath(): String?
        fun onSecondTick(recordedSeconds: Int)
        fun onRecordCancel()
        fun onRecordFinished(recordFilePath: String?, fileSize: Long, recordedDuration: Long)
        fun onRecordStart()
    }
}
