/*
 * A countdown that runs on a Handler bound to the given Looper: onTick receives the milliseconds
 * remaining at each interval, and onFinish runs once when the time is up. start records an
 * absolute deadline on the elapsedRealtime clock and posts the first message at once. Each handled
 * message recomputes the time left, calls onTick and schedules the next message, taking off the
 * time onTick itself took. cancel, start and message handling share the cancelled flag and the
 * deadline under this object's monitor, and calling start after cancel clears the flag.
 */
package com.zenvafen.timsdk.utils

import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.SystemClock

abstract class LooperCountDownTimer(private val millisInFuture: Long, private val countDownInterval: Long, private val looper: Looper) {
    /**
     * Deadline on the elapsedRealtime clock, so changes to the wall clock do not shift it.
     */
    private var stopTimeMillis: Long = 0
    private var cancelled = false

    @Synchronized
    fun cancel() {
        // A message already dequeued but waiting for the monitor sees this flag and returns
        // without calling a callback.
        cancelled = true
        handler.removeMessages(MSG_WHAT)
    }

    @Synchronized
    fun start(): LooperCountDownTimer {
        cancelled = false
        // A zero or negative duration calls onFinish on the calling thread, with no ticks.
        if (millisInFuture <= 0) {
            onFinish()
            return this
        }

        handler.removeMessages(MSG_WHAT)
        stopTimeMillis = SystemClock.elapsedRealtime() + millisInFuture
        // The first tick is posted with no delay.
        handler.sendMessage(handler.obtainMessage(MSG_WHAT))
        return this
    }

    abstract fun onTick(millisUntilFinished: Long)
    abstract fun onFinish()

    /**
     * Both callbacks run on the looper's thread while holding the timer's monitor.
     */
    private val handler = object : Handler(looper) {
        override fun handleMessage(msg: Message) {
            synchronized(this@LooperCountDownTimer) {
                if (cancelled) {
                    return
                }
                val millisLeft = stopTimeMillis - SystemClock.elapsedRealtime()

                // Once the deadline has passed, onFinish runs and no further message is posted.
                if (millisLeft <= 0) {
                    onFinish()
                } else {
                    val lastTickStart = SystemClock.elapsedRealtime()
                    onTick(millisLeft)
                    // take remaining milliseconds to subtract to be more accurate
                    val lastTickDuration = SystemClock.elapsedRealtime() - lastTickStart
                    var delay: Long

                    // For example, interval 1000, 400 ms left and an onTick that took 50 ms gives
                    // a delay of 350, which is clamped at 0.
                    if (millisLeft < countDownInterval) {
                        // just calculate the rest between the given time and the elapsed one
                        delay = millisLeft - lastTickDuration
                        if (delay < 0) delay = 0
                    } else {
                        // For example, with interval 1000 and an onTick that took 2300 ms, the
                        // delay goes -1300 → -300 → 700, so two ticks are skipped and the next one
                        // stays on the interval grid.
                        delay = countDownInterval - lastTickDuration

                        // special case: user's onTick took more than the tick time.  Special
                        // case is when the onTick generated a drift so big that we even
                        // had to skip intervals, thus completely messing the correct
                        // sequence of ticks.
                        while (delay < 0) delay += countDownInterval
                    }

                    sendMessageDelayed(obtainMessage(MSG_WHAT), delay)
                }
            }
        }
    }

    companion object {
        private const val MSG_WHAT = 1
    }

}
