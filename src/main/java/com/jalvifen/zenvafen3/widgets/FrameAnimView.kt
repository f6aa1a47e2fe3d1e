/*
 * Plays a list of image frames on a transparent TextureView from a dedicated high-priority worker
 * thread. Callers build a FrameAnim and pass it to startAnim. startAnim wraps it in a private Anim
 * that holds pause, pending-index, loop-count and start-time state, and hands animTask to a
 * WorkThread once the surface is available. animTask decodes each frame into a reused bitmap,
 * scales it to cover the canvas, and then waits on the shared lock for the frame duration minus a
 * running average of load time. Every control method changes Anim state under that lock and
 * notifies it, so the waiting worker reacts at once. Surface callbacks record the drawing size and
 * availability and start the worker for anims queued before the surface existed.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.SurfaceTexture
import android.os.Build
import android.os.SystemClock
import android.util.AttributeSet
import android.util.Log
import android.view.TextureView
import android.view.View
import com.zenvafen.timsdk.TimSdk
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.hasVisibility
import java.util.UUID

/**
 * 當課設定 AutoDestroyedDelayOnDetachedFromWindow 來使用，
 * 則任何設定狀態在下一次 onAttachedToWindow 時不會被清除
 *
 */
class FrameAnimView @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
    TextureView(context, attrs, defStyle), TextureView.SurfaceTextureListener {
    companion object {
        private const val DEBUG = false
        fun isDebugEnabled() = DEBUG

        /**
         * Estimates bytes per pixel from bounds-only decode options. On API 26+ it maps outConfig:
         * ARGB_8888 gives 4, RGB_565 and ARGB_4444 give 2, and any other config gives 1. When no
         * config is known it returns 4. FileFrame uses the result to decide whether an existing
         * bitmap is large enough to decode into.
         */
        fun getBytesPerPixel(opts: BitmapFactory.Options): Int {
            val config = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                opts.outConfig
            } else {
                // the mime type mapping is not applied; older devices count 4 bytes per pixel
                when (opts.outMimeType) {
                    "image/png" -> Bitmap.Config.ARGB_8888
                    "image/jpeg" -> Bitmap.Config.RGB_565
                    "image/webp" -> Bitmap.Config.ARGB_8888
                }
                null
            }
            return if (config != null) when (config) {
                Bitmap.Config.ARGB_8888 -> 4
                Bitmap.Config.RGB_565 -> 2
                Bitmap.Config.ARGB_4444 -> 2
                else -> 1
            } else 4
        }
    }

    /**
     * One image of an animation. getDuration is how many milliseconds it stays on screen before
     * the next frame. renderTo returns the bitmap to draw and may decode into the bitmap it is
     * given, to avoid allocating.
     */
    interface Frame {
        fun getDuration(): Int
        fun renderTo(context: Context, inBitmap: Bitmap?): Bitmap
    }

    /**
     * Frame decoded from an image file every time it is drawn; the third constructor argument is
     * not stored.
     */
    class FileFrame(@get:JvmName("filePathValue") val filePath: String, private val frameDuration: Int, unused: Int) : Frame {
        override fun getDuration(): Int = frameDuration
        /**
         * Decodes the file once with inJustDecodeBounds to learn its size, and reuses inBitmap
         * only when width times height times bytes per pixel fits in its allocation. For example,
         * a 200x100 ARGB_8888 image needs 80000 bytes, so a 100x100 ARGB_8888 bitmap (40000 bytes)
         * is not reused and a fresh bitmap is decoded.
         */
        override fun renderTo(context: Context, inBitmap: Bitmap?): Bitmap {
            val opts = BitmapFactory.Options()
            var canInBitmap = false
            if (inBitmap != null) {
                val desiredBytes = inBitmap.allocationByteCount
                val desiredOpts = BitmapFactory.Options()
                desiredOpts.inJustDecodeBounds = true
                BitmapFactory.decodeFile(filePath, desiredOpts)
                val requiredPerPixel = getBytesPerPixel(desiredOpts)
                val requiredBytes = desiredOpts.outWidth * desiredOpts.outHeight * requiredPerPixel
                canInBitmap = requiredBytes <= desiredBytes
            }
            if (canInBitmap) {
                // BitmapFactory only decodes into a reused bitmap that is mutable, so the two
                // options are set together.
                opts.inBitmap = inBitmap
                opts.inMutable = true
            }
            return BitmapFactory.decodeFile(filePath, opts) ?: Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)
        }

        fun getFilePath() = filePath
    }

    /**
     * Description of an animation for startAnim: the frames, loopCount, the index to show, and a
     * frame to hold. A negative loopCount repeats without end, 0 plays one pass, and a positive
     * value plays that many passes. remainIndex and isRemainSelectedFrame mark a frame to show and
     * hold instead of advancing.
     */
    open class FrameAnim constructor(
        @get:JvmName("framesValue") val frames: List<Frame>,
        @get:JvmName("loopCountValue") val loopCount: Int = -1,
        @get:JvmName("currentIndexValue") @set:JvmName("assignCurrentIndex") var currentIndex: Int = 0,
        private var remainIndex: Int = -1,
        private var isRemainSelectedFrame: Boolean = false
    ) {
        fun getCurrentIndex() = currentIndex
        fun getFrames() = frames
        fun getLoopCount() = loopCount
        fun getRemainIndex() = remainIndex
        fun isRemainSelected() = isRemainSelectedFrame

        fun setCurrentIndex(currentIndex: Int) {
            this.currentIndex = currentIndex
        }

        fun setRemainSelected(selected: Boolean) {
            isRemainSelectedFrame = selected
        }

        fun setRemainIndex(frame: Int) {
            remainIndex = frame
        }
    }

    /**
     * Monitor guarding currentAnim, its state, animating and frameBitmap. animTask waits on it
     * between frames, and every control method notifies it so that wait ends early.
     */
    private val lock = java.lang.Object()
    /**
     * Drawing width and height in pixels. A width of 0 means no size is known yet; animTask then
     * neither draws nor advances the index and only waits out each frame's duration.
     */
    private val canvasSize = intArrayOf(0, 0)
    private val drawMatrix = Matrix()
    private val paint = Paint()
    private var workThread: WorkThread? = null
    /**
     * Bitmap handed to Frame.renderTo for reuse. It is replaced when a decoded frame needs more
     * bytes, and recycled on detach under the lock.
     */
    private var frameBitmap: Bitmap? = null
    /**
     * EmptyFrameAnim when nothing is set, otherwise the Anim made by startAnim. Replacing it is
     * how a running animTask learns to switch or stop.
     */
    private var currentAnim: FrameAnim = EmptyFrameAnim

    /** The animation set by startAnim, or null when none is set. */
    @get:JvmName("currentFrameValue")
    val currentFrame: FrameAnim?
        get() = currentAnim.takeIf { it !== EmptyFrameAnim }

    /** Whether the view has the given visibility and holds an animation with frames. */
    fun hasFrameAnim(visibility: Int): Boolean =
        this.visibility == visibility && getCurrentFrame()?.getFrames()?.isNotEmpty() == true
    /**
     * True while animTask is running a session; it is set and cleared under the lock. The start
     * paths check it so that no second session is installed while one is running.
     */
    private var animating = false
    /**
     * Running average, in ms, of the time spent decoding and drawing one frame. It is subtracted
     * from frame durations so the interval on screen stays near the requested duration.
     */
    private var averageLoadDuration = 0L
    /**
     * When true, an anim with a positive loop count that has finished all its passes keeps its
     * last drawn frame on screen instead of being cleared.
     */
    private var remainLastFrame = false
    private var surfaceAvailable = false
    private var tintFilter: PorterDuffColorFilter? = null
    /**
     * Chooses the detach behaviour: true discards the anim, false only pauses a playing one.
     */
    @set:JvmName("assignAutoEndAnim")
    var autoEndAnim = true
    private var autoDestroyDelayed = false
    private val handler = LifecycleTaskHandler()
    @set:JvmName("assignLogTag")
    var logTag = ""
    private var animListener: FrameAnimListener? = null
    /**
     * A color of 0 removes the tint. Any other color is applied with SRC_IN, which paints every
     * drawn pixel in that color while keeping the bitmap's alpha; drawFrame applies it through
     * paint.
     */
    fun setTintColor(color: Int) {
        tintFilter = if (color == 0) {
            null
        } else {
            PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
        }
    }

    fun setLogTag(logTag: String) {
        this.logTag = logTag
    }

    private fun getTAG(): String = if (logTag.isNotEmpty()) logTag else "FrameAnimView"

    init {
        // Non-opaque, so cleared areas of the surface show whatever is behind the view.
        setSurfaceTextureListener(this)
        isOpaque = false
    }

    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
    }

    private fun notifyLock(lock: Any) {
        (lock as java.lang.Object).notify()
    }

    /**
     * Both helpers must run while holding the monitor of the object passed in, as Object.wait and
     * notify require. A negative timeout becomes 0, which Object.wait treats as waiting until
     * notified.
     */
    private fun waitLock(lock: Any, timeout: Long) {
        (lock as java.lang.Object).wait(if (timeout < 0) 0 else timeout)
    }

    /**
     * One playback session run by WorkThread. The current Anim is accepted only if it is not
     * paused, its pendingIndex is at least -1 and its index is in range. After that, each
     * iteration draws one frame under the lock and waits out the frame's duration on the lock.
     */
    private val animTask = Runnable {
        run {
            if (isDebugEnabled()) Log.w(getTAG(), "animTask start")
            // Holds the start time of the anim being played, used as a session id to notice when
            // startAnim installs a new one.
            var currentFrameId = 0L
            var continueLoop = false
            synchronized(lock) {
                animating = true
                val anim = currentAnim
                currentFrameId = if (anim is Anim) {
                    anim.getStartTime()
                } else 0

                continueLoop = if (anim !is Anim) {
                    false
                } else if (anim.getPendingIndex() >= -1
                    && !anim.isPause()
                    && anim.getCurrentIndex() >= 0
                    && anim.getCurrentIndex() < anim.getFrames().size
                ) {
                    // A pending index set by startAnim becomes the current index here and is then
                    // reset to -1, so it is applied only once.
                    if (anim.getPendingIndex() >= 0) {
                        anim.setCurrentIndex(anim.getPendingIndex())
                        anim.setPendingIndex(-1)
                    }
                    true
                } else false
            }
            if (continueLoop) {
                animListener?.onAnimStart()
            }
            var isPause = false
            // Load-time totals feeding averageLoadDuration; lastCurrentFrame remembers the last
            // drawn index so the final frame can be restored after the loop.
            var averageLoadDurationPerFrameTotal = 0L
            var averageLoadDurationPerFrameIndex = 0
            var lastCurrentFrame = -1
            while (continueLoop) {
                synchronized(lock) {
                    val anim = currentAnim
                    if (anim is Anim) {
                        // A different start time means startAnim installed a new Anim during the
                        // wait. The session switches to it: its pending index is applied, the
                        // canvas is cleared and the load averages are reset.
                        if (currentFrameId != anim.getStartTime()) {
                            currentFrameId = anim.getStartTime()
                            continueLoop = if (anim.getPendingIndex() >= -1
                                && !anim.isPause()
                                && anim.getCurrentIndex() >= 0
                                && anim.getCurrentIndex() < anim.getFrames().size
                            ) {
                                if (anim.getPendingIndex() >= 0) {
                                    anim.setCurrentIndex(anim.getPendingIndex())
                                    anim.setPendingIndex(-1)
                                }
                                true
                            } else false
                            try {
                                clearCanvas()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                            averageLoadDuration = 0L
                            averageLoadDurationPerFrameTotal = 0L
                            averageLoadDurationPerFrameIndex = 0
                        }
                        if (continueLoop) {
                            continueLoop = false
                            // A remain index set by endAnimKeepFrame is drawn once as the final
                            // frame and flagged as remain-selected. That flag makes the check
                            // after the wait end the loop, with the anim kept.
                            if (anim.getRemainIndex() >= 0 && canvasSize[0] > 0) {
                                anim.setCurrentIndex(anim.getRemainIndex())
                                anim.setRemainIndex(-1)
                                anim.setRemainSelected(true)
                            } else anim.setRemainSelected(false)

                            val frame = anim.getFrames()[anim.getCurrentIndex()]
                            val frameDuration = frame.getDuration().toLong()
                            if (canvasSize[0] > 0) {
                                var start = SystemClock.elapsedRealtime()
                                lastCurrentFrame = anim.getCurrentIndex()
                                drawFrame(frame)
                                if (averageLoadDuration >= 0) {
                                    averageLoadDurationPerFrameIndex++
                                    averageLoadDurationPerFrameTotal +=
                                        SystemClock.elapsedRealtime() - start
                                    // The first measurement is counted at two thirds of its value:
                                    // a single 30 ms load gives 2*30/1/3 = 20 ms. After that it is
                                    // the plain mean, so loads of 30 and 42 ms give 72/2 = 36 ms.
                                    // The totals restart after the last frame, so each pass is
                                    // averaged afresh.
                                    averageLoadDuration = if (averageLoadDuration == 0L) {
                                        2 * averageLoadDurationPerFrameTotal / averageLoadDurationPerFrameIndex / 3
                                    } else {
                                        averageLoadDurationPerFrameTotal / averageLoadDurationPerFrameIndex
                                    }
                                    if (anim.getCurrentIndex() == anim.getFrames().lastIndex) {
                                        averageLoadDurationPerFrameIndex = 0
                                        averageLoadDurationPerFrameTotal = 0
                                    }
                                }
                                if (isDebugEnabled()) Log.i(getTAG(), "animTask drawFrame ${anim.getCurrentIndex()}")
                            }
                            // A 100 ms frame with a 36 ms average waits 64 ms. The floor of 1 ms
                            // matters because Object.wait(0) would block until notified. Waiting
                            // releases the lock, which lets control methods change state and
                            // notify.
                            val frameWaitDuration = maxOf(frameDuration - averageLoadDuration, 1L)
                            if (isDebugEnabled()) Log.i(getTAG(), """animTask wait $frameWaitDuration , frameDuration $frameDuration averageLoadDurationPerFrame $averageLoadDuration""")
                            waitLock(lock, frameWaitDuration)
                        }
                    }
                    // the anim may have been replaced while waiting
                    val nextAnim = currentAnim as? Anim
                    if (nextAnim != null) {
                        // The loop continues when a new session is waiting to be switched to, or
                        // while the same session is running, not paused, not holding a frame, and
                        // its index is still in range.
                        val isNewAnim = currentFrameId != nextAnim.getStartTime()
                        continueLoop = isNewAnim || (!nextAnim.isPause()
                            && !nextAnim.isRemainSelected()
                            && nextAnim.getCurrentIndex() >= 0
                            && nextAnim.getCurrentIndex() < nextAnim.getFrames().size)
                        if (continueLoop) {
                            if (isDebugEnabled())
                                Log.i(getTAG(), "continueLoop [ currentFrameId $currentFrameId id ${nextAnim.getStartTime()}] [ isPause ${nextAnim.isPause()}] " +
                                        "[ isRemainSelectedFrame ${nextAnim.isRemainSelected()} ] [ currentFrame ${nextAnim.getCurrentIndex()} frameSize ${nextAnim.getFrames().size}]"
                                )
                            if (canvasSize[0] > 0 && !isNewAnim) {
                                // Wrapping from the last frame counts loops. With loopCount 2, the
                                // first wrap sets loopIndex to 1 and play continues; the second
                                // sets it to 2 and the loop ends. With loopCount 0 the loop ends
                                // after one pass, and a negative count never ends. The index is
                                // reset to 0 even when the loop stops.
                                if (nextAnim.getCurrentIndex() == nextAnim.getFrames().lastIndex) {
                                    continueLoop = !(nextAnim.getLoopCount() >= 0 && nextAnim.getLoopIndex() >= nextAnim.getLoopCount())
                                    if (continueLoop && nextAnim.getLoopCount() > 0) {
                                        nextAnim.setLoopIndex(nextAnim.getLoopIndex() + 1)
                                        continueLoop = nextAnim.getLoopIndex() < nextAnim.getLoopCount()
                                    }

                                    lastCurrentFrame = nextAnim.getCurrentIndex()
                                    nextAnim.setCurrentIndex(0)
                                } else {
                                    nextAnim.setCurrentIndex(nextAnim.getCurrentIndex() + 1)
                                }
                            }
                        } else {
                            if (isDebugEnabled()) Log.i(getTAG(), "stopLoop [ currentFrameId $currentFrameId id ${nextAnim.getStartTime()}] [ isPause ${nextAnim.isPause()}] " +
                                    "[ isRemainSelectedFrame ${nextAnim.isRemainSelected()} ] [ currentFrame ${nextAnim.getCurrentIndex()} frameSize ${nextAnim.getFrames().size}]"
                            )
                            // A pause keeps the worker thread and the frame on screen. Any other
                            // stop, other than a held frame, clears the canvas and ends the
                            // thread.
                            if (nextAnim.isPause()) {
                                isPause = true
                            } else {
                                isPause = false
                                if (!nextAnim.isRemainSelected()) {
                                    clearCanvas()
                                    workThread?.stopWork(false)
                                }
                            }
                        }
                    } else {
                        continueLoop = false
                        isPause = false
                    }
                }
            }

            synchronized(lock) {
                // Unless the session ended by pause, by a held frame, or by finishing its loops
                // with remainLastFrame set, the anim is dropped and the canvas cleared. Otherwise
                // the anim stays so stopAtFrame can resume it, and the thread is kept for reuse.
                if (!isPause && !currentAnim.isRemainSelected()
                    && !(remainLastFrame && (currentAnim as? Anim)?.let {
                        (it.getLoopCount() > 0 && it.getLoopCount() <= it.getLoopIndex())
                    } == true)) {

                    workThread?.stopWork(false)
                    currentAnim = EmptyFrameAnim
                    try {
                        clearCanvas()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    workThread?.stopWork(true)
                    (currentAnim as? Anim)?.let {
                        // A single-pass anim has wrapped its index to 0 after its last frame.
                        // Restoring lastCurrentFrame makes the index match the frame still on
                        // screen.
                        if (it.getLoopCount() == 1 && it.getLoopIndex() == 1 && it.getCurrentIndex() == 0
                            && lastCurrentFrame != -1 && lastCurrentFrame < it.getFrames().size
                        ) {
                            // set end frame
                            it.setCurrentIndex(lastCurrentFrame)
                        }
                    }
                }
                animating = false
            }
            // onAnimStart and onAnimEnd run on the worker thread, outside the lock.
            animListener?.onAnimEnd()
            if (isDebugEnabled()) Log.w(getTAG(), "animTask end")
        }
    }

    /**
     * Reuses the worker thread if it is still running, otherwise creates and starts a new one;
     * either way animTask becomes its task. Every caller holds the lock and has checked that
     * animating is false.
     */
    private fun startWork2() {
        if (DEBUG) Log.w(getTAG(), "startWork()")
        var tmpWorkThread = workThread
        if (tmpWorkThread == null || !tmpWorkThread.isRunning()) {
            tmpWorkThread = WorkThread().apply {
                setTask(animTask)
                start()
            }
            workThread = tmpWorkThread
        } else {
            tmpWorkThread.setTask(animTask)
        }
    }

    private fun clearCanvas() {
        if (DEBUG && remainLastFrame) Log.w(getTAG(), "clearCanvas")
        // lockCanvas returns null while the surface is unavailable, in which case nothing is
        // cleared.
        lockCanvas()?.let { canvas ->
            canvas.drawColor(0, PorterDuff.Mode.CLEAR)
            unlockCanvasAndPost(canvas)
        }
    }

    fun drawFrame(frame: Frame) {
        // The current reuse bitmap is passed in. A decoded bitmap that needed more bytes than it
        // offers makes it get recycled and replaced by an empty bitmap of the new frame's size, so
        // later frames of that size can decode into it.
        var bitmap = frame.renderTo(context, frameBitmap)
        frameBitmap?.let {
            if (bitmap.allocationByteCount > it.allocationByteCount) {
                frameBitmap?.recycle()
                frameBitmap = null
            }
        }

        if (frameBitmap == null) {
            frameBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
        }

        lockCanvas()?.let { canvas ->
            var scale: Float
            var left = 0f
            var top = 0f
            // Scales the bitmap to cover the whole canvas and centers it, cropping any overflow;
            // aspect ratios are compared by cross-multiplying. For a 200x100 bitmap on a 300x300
            // canvas, 200*300 > 100*300, so scale = 300/100 = 3, the width becomes 600 and left =
            // 0.5*(300-600) = -150.
            if (bitmap.width * canvasSize[1] > bitmap.height * canvasSize[0]) {
                scale = canvasSize[1].toFloat() / bitmap.height.toFloat()
                left = 0.5f * (canvasSize[0].toFloat() - scale * bitmap.width.toFloat())
            } else {
                scale = canvasSize[0].toFloat() / bitmap.width.toFloat()
                top = 0.5f * (canvasSize[1].toFloat() - scale * bitmap.height.toFloat())
            }
            drawMatrix.setScale(scale, scale)
            drawMatrix.postTranslate(Math.round(left).toFloat(), Math.round(top).toFloat())

            // Cleared first because the view is transparent and frames may have alpha, so the
            // previous frame must not show through.
            canvas.drawColor(0x00000000, PorterDuff.Mode.CLEAR)
            paint.colorFilter = tintFilter
            canvas.drawBitmap(bitmap, drawMatrix, paint)
            unlockCanvasAndPost(canvas)
        }
        // This runs on the worker thread while the lock is held, so a blocking listener delays
        // every control method.
        animListener?.onFrameDrawn(frame, currentAnim.getFrames().size)
    }

    /**
     *停住動畫
     */
    fun endAnim() {
        // Sets pause and notifies, so animTask ends its wait, sees the pause and exits with the
        // anim and its frame kept; stopAtFrame resumes it.
        if (this.currentAnim != EmptyFrameAnim) {
            val anim = this.currentAnim
            if (anim is Anim && !anim.isPause()) {
                synchronized(lock) {
                    anim.setPause(true)
                    notifyLock(lock)
                }
            }
        }
    }

    /**
     *恢復播放已停住的動畫，可指定從哪一個frame繼續
     */
    fun stopAtFrame(remainFrame: Int = -1) {
        // Acts only on a paused or held anim. An in-range remainFrame becomes the next index and
        // cancels any pending start index, while an out-of-range value keeps the current index. If
        // no session is running and the surface exists, a new one starts now; otherwise
        // onSurfaceTextureAvailable starts it later, since the anim is no longer paused.
        if (this.currentAnim != EmptyFrameAnim) {
            val anim = this.currentAnim
            if (anim is Anim && (anim.isPause() || anim.isRemainSelected())) {
                synchronized(lock) {
                    anim.setRemainSelected(false)
                    if (remainFrame >= 0 && remainFrame < anim.getFrames().size) {
                        anim.setPendingIndex(-1)
                        anim.setCurrentIndex(remainFrame)
                    }
                    anim.setRemainIndex(-1)
                    anim.setPause(false)
                    if (!animating) {
                        if (surfaceAvailable) {
                            startWork2()
                        }
                    }
                    notifyLock(lock)
                }
            }
        }
    }

    /**
     *開始播放某區間的動畫
     */
    fun startAnim(systemFrameAnim: FrameAnim, startPart: Int = 0) {
        // Returns without effect for an empty frame list or a startPart out of range. The new Anim
        // copies the description's fields, and its start time serves as the session id: a running
        // animTask switches to it after its current wait, and the pending index applies startPart.
        if (systemFrameAnim.getFrames().isEmpty()) return
        if (startPart !in 0 until systemFrameAnim.getFrames().size)
            return
        val anim = Anim(systemFrameAnim)
        averageLoadDuration = 0L
        synchronized(lock) {
            anim.setPendingIndex(startPart)
            anim.setStartTime(SystemClock.elapsedRealtime())
            currentAnim = anim
            if (!animating) {
                if (surfaceAvailable) startWork2()
            }
            notifyLock(lock)
        }
    }

    /**
     * Snapshot of the playing anim's frames, loop count, index and hold state, usable with
     * startAnim; null when nothing is set.
     */
    fun getCurrentFrame(): FrameAnim? {
        return when {
            currentAnim is Anim -> {
                FrameAnim((currentAnim as Anim).getFrames(), (currentAnim as Anim).getLoopCount(),
                    (currentAnim as Anim).getCurrentIndex(), -1, false).apply {
                    setRemainSelected((currentAnim as Anim).isRemainSelected())
                    setRemainIndex((currentAnim as Anim).getRemainIndex())
                }
            }
            else -> null
        }

    }

    fun hasAnim(): Boolean {
        return when {
            currentAnim is Anim -> {
                (currentAnim as Anim).getFrames().isNotEmpty()
            }
            else -> false
        }
    }

    /**
     *結束某區間的動畫，並靜止在選定的frame
     */
    fun endAnimKeepFrame(selectedFrame: Int = 0) {
        synchronized(lock) {
            // Only records the frame to hold. animTask draws it on its next iteration and then
            // ends the session with the anim kept. An out-of-range index, or having no anim, leads
            // only to a notify.
            if (this.currentAnim != EmptyFrameAnim && selectedFrame >= 0
                && selectedFrame < this.currentAnim.getFrames().size
            ) {
                this.currentAnim.setRemainIndex(selectedFrame)
                if (DEBUG)
                    TimSdk.printLog("${getTAG()} endAnimWithRemainSelectedFrame selectedRemainFrameIndex $selectedFrame") { 10 }
            }
            notifyLock(lock)
        }
    }


    /**
     *清除動畫
     */
    fun clearAnim() {
        // After the notify, animTask finds no Anim once its wait ends. It then stops the worker
        // thread and clears the canvas.
        averageLoadDuration = 0L
        if (this.currentAnim is Anim) {
            synchronized(lock) {
                currentAnim = EmptyFrameAnim
                notifyLock(lock)
            }
        }
    }

    override fun isShown(): Boolean {
        var retView: View? = this

        do {
            if (retView == null) return isAttachedToWindow
            if (retView.hasVisibility(View.VISIBLE, equal = false)) {
                return false
            }

            retView = retView.getParentGroup()
        } while (true)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        if (DEBUG) Log.w(getTAG(), "onDetachedFromWindow")
        // With autoEndAnim the anim is discarded; otherwise a playing anim is paused so it can
        // resume after reattachment. The worker thread is then stopped. The reuse bitmap is
        // recycled under the lock, so drawFrame, which runs under the same lock, is never decoding
        // into it at that moment.
        val task = {
            val anim = this.currentAnim
            if (anim is Anim) {
                if (autoEndAnim) {
                    clearAnim()
                } else if (!anim.isPause()) {
                    endAnim()
                }
            }
            workThread?.stopWork(false)
            workThread = null
            synchronized(lock) {
                if (frameBitmap != null) {
                    frameBitmap?.recycle()
                    frameBitmap = null
                }
            }
        }
        // In delayed mode the cleanup is sent through handler under message 1 with a 200 ms delay,
        // and onAttachedToWindow removes message 1. This keeps state across a quick detach and
        // reattach.
        if (autoDestroyDelayed) {
            handler.apply {
                removeMessages(1)
                sendTaskDelayed(1, 200L, task)
            }
        } else {
            task()
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        if (DEBUG) Log.w(getTAG(), "onMeasure ${measuredWidth}x$measuredHeight")
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (DEBUG) Log.w(getTAG(), "onAttachedToWindow")
        if (autoDestroyDelayed) {
            handler.removeMessages(1)
        }
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
        surfaceAvailable = true
        // The measured size is used only when no size is known yet; onSurfaceTextureSizeChanged
        // keeps the size current after that.
        if (canvasSize[0] == 0) {
            canvasSize[0] = measuredWidth
            canvasSize[1] = measuredHeight
        }
        if (DEBUG) Log.w(getTAG(), "onSurfaceTextureAvailable width $width height $height")
        synchronized(lock) {
            try {
                lockCanvas()?.also { canvas ->
                    canvas.drawColor(0, PorterDuff.Mode.CLEAR)
                    unlockCanvasAndPost(canvas)
                }
            } catch (ignore: Exception) {
            }
            // This is how an anim started before the surface existed begins playing: an unpaused
            // anim with no running session is started once the surface is cleared.
            if (!animating) {
                if (currentAnim is Anim) {
                    if (!(currentAnim as Anim).isPause()) {
                        startWork2()
                    }
                }
            }
        }
    }

    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
        surfaceAvailable = false
        if (DEBUG) Log.w(getTAG(), "onSurfaceTextureDestroyed")
        // Returning true lets the TextureView release the SurfaceTexture. Clearing
        // surfaceAvailable stops startAnim and stopAtFrame from starting a worker until the
        // surface returns.
        return true
    }

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
        canvasSize[0] = width
        canvasSize[1] = height
        if (DEBUG) Log.w(getTAG(), "onSurfaceTextureSizeChanged width $width height $height")
    }

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        if (DEBUG) Log.w(getTAG(), "onSurfaceTextureUpdated")
    }


    /**
     * Long-lived thread that runs its task while holding its own monitor, and sleeps on that
     * monitor while task is null. animTask always calls stopWork before returning: false ends the
     * thread, true only clears the task so that setTask can reuse the thread.
     */
    private inner class WorkThread : Thread() {
        private var running = true
        private var task: Runnable? = null
        private val threadName = "WorkThread[${UUID.randomUUID()}]@${this@FrameAnimView}"
        fun isRunning() = running

        init {
            priority = Thread.MAX_PRIORITY
            if (isDebugEnabled())
                Log.i(getTAG(), "WorkThread init: $threadName")
        }

        /**
         * Clears the task and wakes the thread; with keepRunning false, the run loop then exits.
         */
        fun stopWork(keepRunning: Boolean) {
            synchronized(this) {
                if (!keepRunning)
                    running = false
                task = null
                notifyLock(this)
            }
        }

        fun setTask(runnable: Runnable) {
            synchronized(this) {
                task = runnable
                notifyLock(this)
            }
        }

        /**
         * A task still set after it returns would be run again at once. Because animTask clears it
         * through stopWork, the thread instead waits for setTask.
         */
        override fun run() {
            if (isDebugEnabled())
                Log.i(getTAG(), "WorkThread start: $threadName")
            while (running) {
                synchronized(this) {
                    if (isDebugEnabled())
                        Log.i(getTAG(), "WorkThread $threadName running ...")
                    if (running) {
                        if (task == null) {
                            if (isDebugEnabled())
                                Log.i(getTAG(), "WorkThread waiting ...")
                            waitLock(this, -1L)
                            if (isDebugEnabled())
                                Log.i(getTAG(), "WorkThread wake up!")
                        } else {
                            task?.run()
                        }
                    }
                }
                if (isDebugEnabled())
                    Log.i(getTAG(), "WorkThread release lock")
            }
            if (isDebugEnabled())
                Log.i(getTAG(), "WorkThread End: $threadName")
        }
    }

    /**
     * Playback state for one startAnim call. On top of the copied description it adds the pause
     * flag, pendingIndex (the start index to apply, or -1 when none), loopIndex (the count of
     * wraps so far) and startTime, which animTask uses as the session id.
     */
    private class Anim(frameAnim: FrameAnim) : FrameAnim(frameAnim.getFrames(), frameAnim.getLoopCount(),
        frameAnim.getCurrentIndex(), frameAnim.getRemainIndex(), frameAnim.isRemainSelected()) {
        private var isPause = false
        private var pendingIndex = -1
        private var loopIndex = 0
        private var startTime = 0L
        fun setLoopIndex(index: Int) {
            loopIndex = index
        }

        fun getPendingIndex(): Int {
            return pendingIndex
        }

        fun setPendingIndex(index: Int) {
            pendingIndex = index
        }

        fun isPause(): Boolean {
            return isPause
        }

        fun setPause(pause: Boolean) {
            isPause = pause
        }

        fun getLoopIndex(): Int {
            return loopIndex
        }

        fun setStartTime(time: Long) {
            startTime = time
        }

        fun getStartTime(): Long {
            return startTime
        }
    }

    /**
     * Shared placeholder with no frames that means nothing is set; control methods compare against
     * it by identity.
     */
    private object EmptyFrameAnim : FrameAnim(arrayListOf())

    /**
     * Every callback runs on the worker thread, not the main thread.
     */
    interface FrameAnimListener {
        fun onFrameDrawn(frame: Frame, frameSize: Int)
        fun onAnimStart()
        fun onAnimEnd()
    }

    fun setOnAnimListener(animListener: FrameAnimListener?) {
        this.animListener = animListener
    }

    /**
     * set true to remain last frame when loop repeats finished
     */
    fun setRemainLastFrameWhenEndLoop(remain: Boolean) {
        // This takes effect only for positive loop counts.
        remainLastFrame = remain
    }

    /**
     * False makes a detach only pause a playing anim, which stopAtFrame can resume later.
     */
    fun setAutoEndAnim(autoCloseAnim: Boolean) {
        autoEndAnim = autoCloseAnim
    }

    /**
     * When true, cleanup after a detach waits 200 ms and is cancelled by a reattach within that
     * time.
     */
    fun setAutoDestroyedDelayOnDetachedFromWindow(delayOnDetached: Boolean) {
        autoDestroyDelayed = delayOnDetached
    }

}
