/*
 * Wraps android.util.Log for the SDK, and every public level method returns silently while
 * TimSdk.isAutoLoginEnabled is false. On first use the companion's init block seeds that flag from
 * the isTimSdkLogEnable entry in the private TimSdk_Settings preferences, when TimSdk.appContext
 * is set, and keeps the current value as the default. A message without a throwable goes through
 * printLong, which splits it into chunks and hands each chunk to printLog. A message with a
 * throwable goes straight to Log without being split. The short overloads only fill in default
 * arguments.
 */
package com.zenvafen.timsdk

import android.content.Context
import android.util.Log
import kotlin.ranges.coerceAtMost

class TimSdkLog {
    companion object {

        /** Java callers reach the companion as TimSdkLog.companion. */
        @JvmField
        val companion: Companion = this

        /** The SDK's short-form logger (msg / throwable argument names). */
        @JvmField
        val logger: TimLogger = TimLogger

        @JvmField
        val Logger2: TimLogger = TimLogger

        /**
         * Runs once, when the companion is first touched, so a later preference change is not read
         * here. With no context the flag keeps its value and only the status warning is logged.
         */
        init {
            if (TimSdk.appContext != null) {
                TimSdk.setAutoLoginEnabledValue(
                    TimSdk.appContext!!.getSharedPreferences("TimSdk_Settings", Context.MODE_PRIVATE)
                        .getBoolean("isTimSdkLogEnable", TimSdk.isAutoLoginEnabled)
                )
            }
            Log.w("TimSdk", "TimSdk 日志功能已" + if (TimSdk.isAutoLoginEnabled) "开启" else "关闭")
        }

        // 超长内容按 3072 个字符分段输出
        fun printLong(type: Int, tag: String, msg: String) {
            val lenLong = 3072
            val countTemp = msg.length
            // A message of up to 3072 characters, including an empty one, is printed in a single
            // call.
            if (countTemp <= lenLong) {
                printLog(type, tag, msg)
                return
            }
            // The count rounds up. For example, 7000 characters give 2 + 1 = 3 chunks (0–3072,
            // 3072–6144 and 6144–7000), while exactly 6144 characters give 2.
            val countLine = countTemp / lenLong + if (countTemp % lenLong == 0) 0 else 1
            var start = 0
            for (i in 0 until countLine) {
                // coerceAtMost keeps the last chunk's end inside the string, so the final piece
                // may be shorter than 3072.
                val temp = msg.substring(start, (start + lenLong).coerceAtMost(countTemp))
                printLog(type, tag, temp)
                start += lenLong
            }
        }

        //封装了公用的部分
        fun printLog(type: Int, tag: String, content: String) {
            // Only the five standard priority constants print anything, and any other type value
            // is dropped with no output.
            when (type) {
                Log.VERBOSE -> {
                    Log.v(tag, content)
                }
                Log.DEBUG -> {
                    Log.d(tag, content)
                }
                Log.INFO -> {
                    Log.i(tag, content)
                }
                Log.WARN -> {
                    Log.w(tag, content)
                }
                Log.ERROR -> {
                    Log.e(tag, content)
                }
            }
        }

        fun error(tag: String = "TimSdk", msg: String, exception: Throwable? = null) {
            if (TimSdk.isAutoLoginEnabled) {
                // With a throwable the message goes to Log in one piece, so a long message is not
                // chunked on this path.
                if (exception != null) {
                    Log.e(tag, msg, exception)
                } else {
                    printLong(Log.ERROR, tag, msg)
                }
            }
        }

        fun e(msg: String, exception: Throwable? = null) {
            error(msg = msg, exception = exception)
        }

        fun i(msg: String) {
            info(msg = msg, exception = null)
        }

        fun verbose(msg: String) {
            if (TimSdk.isAutoLoginEnabled) printLong(Log.VERBOSE, "TimSdk", msg)
        }

        fun exception(tag: String, msg: String, exception: Throwable) {
            error(tag, msg, exception)
        }

        fun info(tag: String = "TimSdk", msg: String, exception: Throwable? = null) {
            if (TimSdk.isAutoLoginEnabled) {
                if (exception != null) {
                    Log.i(tag, msg, exception)
                } else {
                    printLong(Log.INFO, tag, msg)
                }
            }
        }

        fun warn(tag: String = "TimSdk", msg: String, exception: Throwable? = null) {
            if (TimSdk.isAutoLoginEnabled) {
                if (exception != null) {
                    Log.w(tag, msg, exception)
                } else {
                    printLong(Log.WARN, tag, msg)
                }
            }
        }

        fun debug(tag: String = "TimSdk", msg: String, exception: Throwable? = null) {
            if (TimSdk.isAutoLoginEnabled) {
                if (exception != null) {
                    Log.d(tag, msg, exception)
                } else {
                    printLong(Log.DEBUG, tag, msg)
                }
            }
        }

        /**
         * These overloads pass a null throwable to the full methods, and the single-argument forms
         * also take the default tag TimSdk.
         */
        fun info(msg: String) {
            info(msg = msg, exception = null)
        }

        fun warn(msg: String) {
            warn(msg = msg, exception = null)
        }

        fun info(tag: String, msg: String) {
            info(tag, msg, null)
        }

        fun error(tag: String, msg: String) {
            error(tag, msg, null)
        }

        fun warn(tag: String, msg: String) {
            warn(tag, msg, null)
        }
    }
}

/**
 * The SDK-wide logger under its short names (Logger, Logger2, TimSdkLog.logger, TimLogger). Each
 * level hands on to TimSdkLog, so the same on/off switch applies; log writes at debug level.
 */
object TimLogger {
    @JvmStatic
    @JvmOverloads
    fun error(tag: String = "TimSdk", msg: String, throwable: Throwable? = null) = TimSdkLog.error(tag, msg, throwable)


    @JvmStatic
    @JvmOverloads
    fun info(tag: String = "TimSdk", msg: String, throwable: Throwable? = null) = TimSdkLog.info(tag, msg, throwable)


    @JvmStatic
    @JvmOverloads
    fun warn(tag: String = "TimSdk", msg: String, throwable: Throwable? = null) = TimSdkLog.warn(tag, msg, throwable)


    @JvmStatic
    @JvmOverloads
    fun debug(tag: String = "TimSdk", msg: String, throwable: Throwable? = null) = TimSdkLog.debug(tag, msg, throwable)


    @JvmStatic
    @JvmOverloads
    fun log(tag: String = "TimSdk", msg: String, throwable: Throwable? = null) = TimSdkLog.debug(tag, msg, throwable)


    /** A noteworthy event (calls, logins): info level. */
    @JvmStatic
    fun event(msg: String) = TimSdkLog.info(msg)
}

internal val Logger: TimLogger get() = TimLogger

internal val logger: TimLogger
    @JvmName("getLoggerValue") get() = TimLogger

internal val Logger2: TimLogger get() = TimLogger
