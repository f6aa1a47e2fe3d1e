/*
 * Keeps one dim-screen wake lock per registered context, keyed by the context's hash code, and
 * holds or releases it on request, immediately or after a delay. Each lock has its own handler, so
 * a delayed release for one context never affects another. Callers must register a context first,
 * since keepScreenOn and makeScreenNotAlwaysOn do nothing for an unknown key. The power and
 * keyguard services are fetched lazily from the application context and cached in the companion,
 * shared by all callers.
 */
package com.jalvifen.zenvafen3.utils

import android.annotation.SuppressLint
import android.app.KeyguardManager
import android.content.Context
import android.os.PowerManager

/**
 * Keeps one screen wake lock per registered context and reports screen and keyguard state.
 */
@SuppressLint("InvalidWakeLockTag")
class ScreenWakeManager {

    /**
     * Pairs the lock with a handler so a pending delayed release stays tied to this one context.
     */
    private data class ScreenWakeLock(
        val wakeLock: PowerManager.WakeLock,
        val handler: LifecycleTaskHandler)

    companion object {

        private var powerManager: PowerManager? = null

        private var keyguardManager: KeyguardManager? = null

        /**
         * Keyed by hashCode, so registering the same context twice keeps the first entry.
         */
        private val wakeLocks = mutableMapOf<Int, ScreenWakeLock>()

        fun registerWakeLock(context: Context) {
            if (!wakeLocks.containsKey(context.hashCode())) {
                if (powerManager == null) {
                    powerManager = context.applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
                }

                if (keyguardManager == null) {
                    keyguardManager = context.applicationContext.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
                }

                // ACQUIRE_CAUSES_WAKEUP makes acquiring also turn the screen on, not just keep it
                // on.
                wakeLocks.put(
                    context.hashCode(), ScreenWakeLock(
                        powerManager!!.newWakeLock(
                            PowerManager.SCREEN_DIM_WAKE_LOCK
                                    or PowerManager.ACQUIRE_CAUSES_WAKEUP,
                            "CALL_ACTIVITY#${context::class.java.name}"),
                        LifecycleTaskHandler()))
            }
        }

        fun unregisterWakeLock(context: Context) {
            val wakeLock = wakeLocks[context.hashCode()]
            wakeLock?.let {
                releaseQuietly(it.wakeLock)
                wakeLocks.remove(context.hashCode())
            }
        }

        fun isKeyguardLocked(context: Context): Boolean {
            if (keyguardManager == null) {
                keyguardManager =
                    context.applicationContext.getSystemService(Context.KEYGUARD_SERVICE) as? KeyguardManager
            }
            // Reports false when the keyguard service could not be obtained.
            return keyguardManager?.isKeyguardLocked ?: false
        }

        fun isScreenOn(context: Context): Boolean {
            if (powerManager == null) {
                powerManager = context.applicationContext.getSystemService(Context.POWER_SERVICE) as? PowerManager
            }
            return powerManager?.isScreenOn ?: false
        }

        fun keepScreenOn(context: Context, timeout: Long = 0) {
            wakeLocks[context.hashCode()]?.let {
                // Cancels any delayed release from makeScreenNotAlwaysOn so it cannot drop this
                // new hold.
                it.handler.removeMessages(1)
                try {
                    // A lock already held keeps its old timeout, so one taken with 5000 ms is not
                    // extended by a later call with 10000 ms.
                    if (!it.wakeLock.isHeld) {
                        if (timeout > 0) {
                            it.wakeLock.acquire(timeout)
                        } else {
                            it.wakeLock.acquire()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }

        fun makeScreenNotAlwaysOn(context: Context, schedule: Int = 0) {
            wakeLocks[context.hashCode()]?.let {
                it.handler.removeMessages(1)
                // Delay is in milliseconds, so 3000 releases after three seconds unless
                // keepScreenOn cancels it first, and 0 or less releases at once.
                if (schedule > 0) {
                    it.handler.sendTaskDelayed(1, schedule.toLong()) {
                        releaseQuietly(it.wakeLock)
                    }
                } else {
                    releaseQuietly(it.wakeLock)
                }
            }
        }

        /**
         * Checks isHeld first because releasing a lock that is not held throws, and any error is
         * only printed.
         */
        private fun releaseQuietly(lock: PowerManager.WakeLock) {
            try {
                if (lock.isHeld) {
                    lock.release()
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
