/*
 * Wraps android.util.Log so that messages are written only when forced debug mode is on or the
 * device identifier from AppConfig is in a fixed set. Every level method returns Log's result when
 * it logs, or -1 when the message is suppressed. Each one passes its tag through sanitizeTag
 * first, except errorNoTag. forceDebug is a single companion field switched by enableForceDebug
 * and disableForceDebug, so it applies to every caller in the process.
 */
package com.jalvifen.zenvafen3.utils

import android.os.Build
import android.util.Log
import com.jalvifen.zenvafen3.config.AppConfig

class DebugLog {

    companion object {
        /**
         * The companion itself, for callers that write DebugLog.facade.info(...).
         */
        @JvmField
        val facade = this

        private var forceDebug = false

        /**
         * Identifiers compared against AppConfig.getImei() by isDebugDevice.
         */
        private val debugDeviceIds = setOf(
            "356963090350090",
            "356963090360090",
            "865182031271323",
            "865182031271331"
        )

        /**
         * Tag prefixes that sanitizeTag rewrites.
         */
        private val invalidTags = setOf(
            "IMS"
        )

        fun debug(tag: String, msg: String): Int {
            return if (isLoggable()) {
                Log.d(sanitizeTag(tag), msg)
            } else {
                -1
            }
        }

        fun debugWithThrowable(tag: String, msg: String, thr: Throwable?): Int {
            return if (isLoggable()) {
                // A null throwable falls back to the two-argument overload.
                if (thr == null) {
                    Log.d(sanitizeTag(tag), msg)
                } else {
                    Log.d(sanitizeTag(tag), msg, thr)
                }
            } else {
                -1
            }
        }

        fun errorNoTag(msg: String): Int {
            return if (isLoggable()) {
                // Uses an empty tag, so sanitizeTag is bypassed.
                Log.e("", msg)
            } else {
                -1
            }
        }

        fun error(tag: String, msg: String): Int {
            return if (isLoggable()) {
                Log.e(sanitizeTag(tag), msg)
            } else {
                -1
            }
        }

        fun errorWithThrowable(tag: String, msg: String, thr: Throwable?): Int {
            return if (isLoggable()) {
                if (thr == null) {
                    Log.e(sanitizeTag(tag), msg)
                } else {
                    Log.e(sanitizeTag(tag), msg, thr)
                }
            } else {
                -1
            }
        }

        fun disableForceDebug() {
            forceDebug = false
        }

        fun enableForceDebug() {
            forceDebug = true
        }

        /**
         * Rewrites a tag that starts with an entry of invalidTags, checking entries in set order
         * and stopping at the first match. String.replace substitutes every occurrence, not only
         * the prefix: "IMSCall" becomes "InvalidTag_IMS_Call". Tags of length 0 or 1 are returned
         * unchanged.
         */
        fun sanitizeTag(tag: String): String {
            var customTag = tag
            if (tag.length > 1) {
                // 用了invalid开头的日志类别
                for (invalidTag in invalidTags) {
                    if (customTag.startsWith(invalidTag)) {
                        customTag =
                            customTag.replace(invalidTag, "InvalidTag_${invalidTag}_")
                        break
                    }
                }
            }
            return customTag
        }

        fun info(tag: String, msg: String): Int {
            return if (isLoggable()) {
                Log.i(sanitizeTag(tag), msg)
            } else {
                -1
            }
        }

        fun infoWithThrowable(tag: String, msg: String, thr: Throwable?): Int {
            return if (isLoggable()) {
                if (thr == null) {
                    Log.i(sanitizeTag(tag), msg)
                } else {
                    Log.i(sanitizeTag(tag), msg, thr)
                }
            } else {
                -1
            }
        }

        fun isLoggable(): Boolean {
            // forceDebug is checked first, so the device lookup is skipped whenever debug is
            // forced.
            return forceDebug || isDebugDevice()
        }

        fun isDebugDevice(): Boolean {
            // From API 29 on, the identifier is never read, and only forceDebug can enable
            // logging.
            if (Build.VERSION.SDK_INT >= 29) {
                return false
            }
            return debugDeviceIds.contains(AppConfig.getImei())
        }

        fun verboseWithThrowable(tag: String, msg: String, thr: Throwable?): Int {
            return if (isLoggable()) {
                if (thr == null) {
                    Log.v(sanitizeTag(tag), msg)
                } else {
                    Log.v(sanitizeTag(tag), msg, thr)
                }
            } else {
                -1
            }
        }

        fun warn(tag: String, msg: String): Int {
            return if (isLoggable()) {
                Log.w(sanitizeTag(tag), msg)
            } else {
                -1
            }
        }

        fun warnWithThrowable(tag: String, msg: String, thr: Throwable?): Int {
            return if (isLoggable()) {
                if (thr == null) {
                    Log.w(sanitizeTag(tag), msg)
                } else {
                    Log.w(sanitizeTag(tag), msg, thr)
                }
            } else {
                -1
            }
        }
    
        // Short names the callers use for the level methods above.
        fun i(tag: String, msg: String): Int = info(tag, msg)

        fun d(tag: String, msg: String): Int = debug(tag, msg)

        fun w(tag: String, msg: String): Int = warn(tag, msg)

        fun e(tag: String, msg: String, thr: Throwable? = null): Int = errorWithThrowable(tag, msg, thr)

        fun log(tag: String, msg: String): Int = info(tag, msg)

        fun notice(tag: String, msg: String): Int = info(tag, msg)

        fun verbose(tag: String, msg: String, thr: Throwable? = null): Int = verboseWithThrowable(tag, msg, thr)

        fun enable() = enableForceDebug()

        fun enableDebugLog() = enableForceDebug()

        fun disable() = disableForceDebug()
    }
}
