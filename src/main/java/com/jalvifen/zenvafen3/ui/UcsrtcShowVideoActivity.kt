/*
 * Plays one video, named by the VideoUri intent extra, in a VideoView sized to the screen height,
 * with a toolbar and a seek bar that overlay it and hide on their own. Shared state ties the parts
 * together: playState (1 playing, 0 paused, -1 finished), savePosition in milliseconds, and
 * mediaPlayer, which is only set once the video is prepared. One handler queues two kinds of
 * message, hideBarMsg for hiding the bars and updateProgressMsg for polling progress. Each
 * scheduling call removes any pending message of its kind first, so at most one of each waits in
 * the queue. playState and savePosition are written to the instance-state bundle and read back in
 * loadViewAndDataAfterOnCreate.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.VideoView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.gyf.immersionbar.BarHide
import com.gyf.immersionbar.ImmersionBar
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import com.jalvifen.zenvafen3.utils.setHorizontalPadding
import com.jalvifen.zenvafen3.utils.setVerticalPadding
import com.jalvifen.zenvafen3.widgets.StatedButton

class UcsrtcShowVideoActivity : BaseActivity() {
    private var mediaPlayer: MediaPlayer? = null
    private var toolBarLayout: View? = null

    // save the position
    private var savePosition = 0
    /**
     * The state picks the play button's drawable, and the progress poll only reposts itself while
     * the state is 1.
     */
    private var playState = 1
    /**
     * Holds the pause (0), play (1) and replay (2) drawables; updatePlayButtonBackground maps
     * state 0, 1 and -1 to these slots.
     */
    private val btnDrawable = arrayOfNulls<Drawable>(3)
    private val handler = LifecycleTaskHandler(Looper.getMainLooper())
    private val hideBarMsg = 1
    private val updateProgressMsg = 2
    private val updateProgressIntervalMs = 500L
    private val hideBarDelay = 1500L
    private var contentUri = ""
    private var videoSize = intArrayOf(0, 0)

    private var title = ""
    private val barBackgroundColor = -872415232

    /**
     * Copies the player position into the seek bar every 500 ms, keeping savePosition at 0 when
     * currentPosition is negative; because it reposts only while playState is 1, polling ends on
     * the first tick after a pause.
     */
    private val handlerRunnable = object : Runnable {
        override fun run() {
            savePosition = 0
            mediaPlayer?.let {
                if (it.currentPosition >= 0) {
                    savePosition = it.currentPosition
                }
            }
            findViewById<SeekBar>(R.id.bottom_seek_progress).progress = savePosition
            if (playState == 1) {
                handler.sendRunnableDelayed(
                    updateProgressMsg,
                    updateProgressIntervalMs,
                    this
                )
            }
        }
    }

    public override fun setupToolbar() {
        super.setupToolbar()
        titleView?.let {
            // title holds the string as displayed; setupTitleView only adds a line break to it.
            title = getString(R.string.tips_where_is_ucsrtc)
            it.text = title
        }
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_show_video)
        val intent = intent
        contentUri = intent?.getStringExtra("VideoUri") ?: ""
        intent?.let {
            videoSize[0] = it.getIntExtra("VideoWidth", 0)
            videoSize[1] = it.getIntExtra("VideoHeight", 0)
        }
        // Without a VideoUri extra the method returns right after setContentView, so no listener
        // is wired and mediaPlayer stays null.
        if (contentUri.isEmpty()) {
            return
        }
        toolBarLayout = findViewById(R.id.toolbar_layout)

        // A fresh start defaults to playing from 0; a recreated activity resumes the saved state
        // and position.
        playState = savedInstanceState?.getInt("playState", 1) ?: 1
        savePosition = savedInstanceState?.getInt("CurrentPosition", 0) ?: 0
        setupToolbar()

        val pressedDrawable = ContextCompat.getDrawable(this, R.drawable.icon_pause_pressed)!!
        val selectDrawable = ContextCompat.getDrawable(this, R.drawable.icon_pause_default)!!

        btnDrawable[0] = BitmapUtils.buildStateDrawable(pressedDrawable, selectDrawable)

        val playPressedDrawable = ContextCompat.getDrawable(this, R.drawable.icon_play_pressed)!!
        val playSelectDrawable = ContextCompat.getDrawable(this, R.drawable.icon_play_default)!!

        btnDrawable[1] = BitmapUtils.buildStateDrawable(playPressedDrawable, playSelectDrawable)
        val replayPressedDrawable = ContextCompat.getDrawable(this, R.drawable.icon_replay_pressed)!!
        val replaySelectDrawable = ContextCompat.getDrawable(this, R.drawable.icon_replay_default)!!

        btnDrawable[2] = BitmapUtils.buildStateDrawable(replayPressedDrawable, replaySelectDrawable)
        updatePlayButtonBackground(playState)
        setPlayButtonVisiblity(playState != 1)

        scheduleBarAutoHide()
        val mVideoView = findViewById<VideoView>(R.id.mVideoView)

        @Suppress("DEPRECATION")
        val displayMetrics = DisplayMetrics().also {
            windowManager.defaultDisplay.getRealMetrics(it)
        }
        val params = mVideoView.layoutParams
        // The height is the real display height minus 112 dp converted to pixels, and the
        // width keeps the video's aspect ratio with integer division: for 1280x720 and realHeight
        // 1000, width is 1280*1000/720 = 1777.
        val realHeight = displayMetrics.heightPixels - DisplayUtils.dpToPx(this, 112f)
        params.height = realHeight
        params.width = videoSize[0] * realHeight / videoSize[1]
        val seekBar = findViewById<SeekBar>(R.id.bottom_seek_progress)
        // The bottom padding only grows by ImmersionBar.getNavigationBarHeight when ImmersionBar.hasNavigationBar returns true.
        val bottomSeekProgress = seekBar.paddingBottom + if (ImmersionBar.hasNavigationBar(this)) ImmersionBar.getNavigationBarHeight(this) else 0
        seekBar.setVerticalPadding(seekBar.paddingTop, bottomSeekProgress)

        mVideoView.setVideoURI(Uri.parse(contentUri))
        // On completion the bar jumps to the full duration and state -1 shows the replay icon; the
        // pending hide is removed, so both bars stay visible until the next touch or toggle.
        mVideoView.setOnCompletionListener {
            handler.removeMessages(hideBarMsg)
            savePosition = it.duration
            syncSeekProgress()
            findViewById<StatedButton>(R.id.btn_play).isEnabled = true
            playState = -1
            setToolbarVisibility(true)
            setSeekBarVisibility(true)
            updatePlayButtonBackground(playState)
            setPlayButtonVisiblity(playState != 1)
        }

        // The seek bar max is the duration in milliseconds, the same unit as currentPosition, so a
        // progress value is a position. A restored paused state seeks to the saved spot and stays
        // paused.
        mVideoView.setOnPreparedListener { mp ->
            mediaPlayer = mp
            seekBar.max = mp.duration
            if (playState == 1) startPlayback(savePosition)
            else {
                mp.seekTo(savePosition)
                mVideoView.pause()
            }
        }

        // Returning false leaves the touch unconsumed; each press shows the button and restarts
        // the hide timer.
        findViewById<FrameLayout>(R.id.mScreenTouchView).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                setPlayButtonVisiblity(true)
                scheduleBarAutoHide()
            }
            false
        }

        findViewById<StatedButton>(R.id.btn_play).setOnClickListener { v ->
            togglePlayback()
        }

        findViewById<FrameLayout>(R.id.mSeekBarContainer).setBackgroundColor(barBackgroundColor)
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress set from code arrives with fromUser false, so only user drags seek the
                // player and the poll cannot feed back into it.
                if (fromUser) {
                    mediaPlayer?.let {
                        if (it.duration > 0) {
                            savePosition = progress
                            it.seekTo(progress)
                        }
                    }
                }
            }

            // pausePlayback leaves playState as it was, so onStopTrackingTouch resumes from the
            // dragged position only if the video was playing before the drag.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                handler.removeMessages(updateProgressMsg)
                setToolbarVisibility(true)
                handler.removeMessages(hideBarMsg)
                pausePlayback()
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                scheduleBarAutoHide()
                if (playState == 1) startPlayback(savePosition)
            }
        })

        // Playback starts at once; the prepared listener then seeks or pauses according to the
        // restored playState.
        mVideoView.start()
    }

    override fun onDestroy() {
        // An exception while stopping is printed and swallowed so that super.onDestroy still runs.
        try {
            findViewById<VideoView>(R.id.mVideoView).stopPlayback()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        super.onDestroy()
    }

    override fun onPause() {
        super.onPause()
        // This stores the current position in savePosition, which onSaveInstanceState writes out;
        // playState is not changed, so a recreated activity resumes in the same mode.
        pausePlayback()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("playState", playState)
        outState.putInt("CurrentPosition", savePosition)
    }

    override fun setupTitleView(newHeight: Int, oldHeight: Int, mTitleView: TextView, toolbar: Toolbar){
        // For a two-line title the first slash starts the second line, and equal side padding of
        // twice the start inset plus the back icon width is applied: inset 16 and icon 24 give 56
        // on each side.
        if (mTitleView.lineCount == 2) {
            var newTitle = title
            newTitle = newTitle.replaceFirst("/", "\n/")
            mTitleView.text = newTitle

            val leftInset = toolbar.contentInsetStart.takeIf { it > 0 } ?: toolbar.contentInsetLeft
            val mBackButton = toolbar.navigationIcon!!
            val paddingStart = leftInset * 2 + mBackButton.intrinsicWidth
            mTitleView.gravity = Gravity.START or Gravity.CENTER_VERTICAL
            mTitleView.setHorizontalPadding(paddingStart, paddingStart)
        } else {
            val newTitle = title
            mTitleView.text = newTitle
        }
    }

    override fun setupToolbarExtras() {
        immersionBar?.let { immBar ->
            immBar.fitsSystemWindows(false)
                .transparentBar()
                .fullScreen(true)
                .statusBarView(R.id.top_view)
                .flymeOSStatusBarFontColorInt(AppContextHolder.Colors.white)
                .hideBar(BarHide.FLAG_HIDE_STATUS_BAR)
                .navigationBarColorInt(AppContextHolder.Colors.shadowColor)
        }
        // The toolbar container gets the same background color as the seek bar container.
        findViewById<LinearLayout>(R.id.toolbar_container).setBackgroundColor(barBackgroundColor)

    }

    //region Helpers
    private fun togglePlayback() {
        // This is read before the state changes so that a replay after completion starts at 0. For
        // example, -1 becomes 1 and starts from 0, 1 becomes 0 and pauses, and 0 becomes 1 and
        // resumes from savePosition.
        val wasComplete = playState == -1
        if (playState == -1 || playState == 0) {
            playState = 1
        } else {
            playState = 0
        }
        updatePlayButtonBackground(playState)
        scheduleBarAutoHide()
        when (playState) {
            0  /*STATUS_STOP*/ -> pausePlayback()
            1  /*STATUS_PLAY*/ -> startPlayback( if (wasComplete) 0 else savePosition)
        }
    }

    /**
     * Before preparation only the view is paused. Afterwards the pending hide is removed, the
     * position is kept (or set to 0 if reading it throws), and syncSeekProgress ends the polling.
     */
    private fun pausePlayback() {
        findViewById<VideoView>(R.id.mVideoView).pause()
        mediaPlayer?.let { mediaPlayer ->
            handler.removeMessages(hideBarMsg)
            try {
                savePosition = mediaPlayer.currentPosition
            } catch (e: Exception) {
                e.printStackTrace()
                savePosition = 0
            }
            syncSeekProgress()
        }
    }

    /**
     * This does nothing until the prepared listener has set mediaPlayer; otherwise it restarts the
     * 500 ms poll from a clean queue.
     */
    private fun startPlayback(position: Int) {
        mediaPlayer?.let { mediaPlayer ->
            mediaPlayer.seekTo(position)
            mediaPlayer.start()
            scheduleProgressUpdate()
        }
    }

    private fun setSeekBarVisibility(shouldShow: Boolean) {
        findViewById<FrameLayout>(R.id.mSeekBarContainer)?.apply {
            // The bar slides 500 px down off screen instead of changing visibility, so it keeps
            // its layout space.
            animate()
                .translationY(if (shouldShow) 0f else 500f)
                .setDuration(500)
                .start()
        }
    }

    private fun setPlayButtonVisiblity(visible: Boolean) {
        findViewById<StatedButton>(R.id.btn_play).apply {
            // The faded button is disabled so that it does not take taps while invisible.
            isEnabled = visible
            animate().alpha(if (visible) 1f else 0f)
            .setDuration(500)
            .start()
        }

    }

    private fun setToolbarVisibility(shouldShow: Boolean) {
        if (toolBarLayout != null) {
            toolBarLayout!!.animate()
                .translationY(if (shouldShow) 0f else -500f)
                .setDuration(500)
                .start()
        }
    }

    private fun scheduleBarAutoHide() {
        // Removing the pending hide first makes repeated touches extend the 1500 ms window instead
        // of stacking several hides.
        handler.removeMessages(hideBarMsg)

        setToolbarVisibility(true)
        setSeekBarVisibility(true)

        handler.sendTaskIfAlive(hideBarMsg, hideBarDelay, this) {
            setToolbarVisibility(false)
            setSeekBarVisibility(false)
            // The play button only fades while playing, so a paused or finished video keeps its
            // control visible.
            if (playState == 1) {
                setPlayButtonVisiblity(false)
            }
        }
    }

    private fun scheduleProgressUpdate() {
        handler.removeMessages(updateProgressMsg)
        handler.sendRunnableDelayed(
            updateProgressMsg,
            updateProgressIntervalMs, handlerRunnable)

    }

    private fun syncSeekProgress() {
        findViewById<SeekBar>(R.id.bottom_seek_progress).progress = savePosition
        // Cancelling the poll keeps a queued tick from overwriting the progress just set.
        handler.removeMessages(updateProgressMsg)
    }

    private fun updatePlayButtonBackground(state: Int) {
        findViewById<StatedButton>(R.id.btn_play).also {
            when(state) {
                -1 -> {
                    it.setBackgroundCompat(btnDrawable[2])
                }
                0 /*STATUS_STOP*/-> {
                    it.setBackgroundCompat(btnDrawable[0])

                }
                1 /*STATUS_PLAY*/ -> {
                    it.setBackgroundCompat(btnDrawable[1])
                }
            }
        }
    }
    //endregion
}
