/*
 * Handles two kinds of broadcasts: boot-type actions clear the stored time-sync node once per
 * process, and a custom log-switch action stores the requested flag, persists it and tells the
 * single registered LogSwitchListener.
 */
package com.zenvafen.timsdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class TimBroadcastReceiver : BroadcastReceiver() {
    companion object {
        /**
         * Held in the companion, so only the first boot or USER_PRESENT broadcast in a process
         * clears data; later unlocks do nothing.
         */
        private var bootHandled = false

        /**
         * Only one listener is held; setting another replaces it and null removes it.
         */
        private var logSwitchListener: LogSwitchListener? = null

        fun setLogSwitchListener(listener: LogSwitchListener?) {
            logSwitchListener = listener
        }
    }

    interface LogSwitchListener {
        fun onLogSwitchChanged(isEnable: Boolean)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        if (intent != null) {
            Log.w("TimSdk", "接收到广播: ${intent.action}")
            when (intent.action) {
                "android.intent.action.QUICKBOOT_POWERON", "android.intent.action.LOCKED_BOOT_COMPLETED", "android.intent.action.BOOT_COMPLETED", "android.intent.action.USER_PRESENT" -> {
                    //检测到设备开机
                    if (context != null && !TimBroadcastReceiver.bootHandled) {
                        TimBroadcastReceiver.bootHandled = true
                        TimSdkLog.logger.info(msg = "SystemTimeAdjuster.syncSystemTime() 检测到设备开机 清除缓存的时间校验节点")
                        // Elapsed realtime restarts at boot, so a node whose responseTime came
                        // from an earlier boot no longer lines up with
                        // SystemClock.elapsedRealtime().
                        SystemTimeAdjuster.clearSyncData(context)
                    }
                }
                "com.zenvafen.timsdk.timsdk.ACTION.TLog_Switch" -> {
                    val appContext = TimSdk.appContext
                    if (appContext != null) {
                        // A missing extra counts as false and turns the switch off.
                        val isEnable = intent.getBooleanExtra("isEnable", false)
                        TimSdk.isAutoLoginEnabled = isEnable
                        Log.w("TimSdk", "TimSdk 日志功能已${if (TimSdk.isAutoLoginEnabled) "开启" else "关闭"}")
                        // Persisted under isTimSdkLogEnable in the same preferences file that
                        // holds the time-sync node.
                        appContext.getSharedPreferences("TimSdk_Settings", Context.MODE_PRIVATE).edit().putBoolean("isTimSdkLogEnable", TimSdk.isAutoLoginEnabled).apply()
                        logSwitchListener?.onLogSwitchChanged(TimSdk.isAutoLoginEnabled)
                    }
                }
                else -> {}
            }
        }
    }
}
