/*
 * Background loop that expires pending requests and triggers periodic data syncs while TimSdk
 * stays initialized. With no pending requests it blocks on TimSdk.lock until notified. Otherwise
 * it sweeps the requests, sleeps up to 300 ms on the same lock, and then checks whether a sync is
 * due.
 */
package com.zenvafen.timsdk

import android.os.SystemClock
import com.zenvafen.timsdk.dao.TSessionManager

object CoreThreadLoop : Function0<Unit> {
    override fun invoke() {
        val timeoutKeys: MutableList<String?> = ArrayList<String?>()
        while (TimSdk.isInitialized) {
            if (TimSdk.pendingRequests.isEmpty()) {
                Logger.debug(msg = "startCoreThread  Wait。。。")
                synchronized(TimSdk.lock) {
                    if (TimSdk.pendingRequests.isEmpty()) {
                        (TimSdk.lock as Object).wait()
                    }
                    Unit
                }
                continue
            }

            val now: Long = SystemClock.elapsedRealtime()
            // Collect requests that were consumed or timed out; unconsumed ones get a -6 result
            for (entry in TimSdk.pendingRequests.entries) {
                val requestInfo = entry.value
                if (requestInfo != null) {
                    // A request with a requestTime of zero or less, or one already consumed, is
                    // always collected. An unconsumed one expires once the elapsed time reaches
                    // its timeout: sent at 1000 with timeout 5000, at now 7000 the elapsed 6000
                    // makes it expire.
                    if (requestInfo.requestTime > 0) {
                        if (!requestInfo.isConresumed && now - requestInfo.requestTime < requestInfo.timeout) {
                            continue
                        }
                    }
                    timeoutKeys.add(requestInfo.msgId)
                    if (!requestInfo.isConresumed) {
                        TimSdk.postTask(true) {
                            try {
                                requestInfo.handleResult(ResponseCode.Result_Error_Time_Out, null)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
            // Keys are removed after the sweep rather than inside it, so the map stays unchanged
            // while its entries are iterated. Null entries are never collected, so they are never
            // removed here.
            if (!timeoutKeys.isEmpty()) {
                for (key in timeoutKeys) {
                    TimSdk.pendingRequests.remove(key)
                }
                timeoutKeys.clear()
            }
            try {
                synchronized(TimSdk.lock) {
                    (TimSdk.lock as Object).wait(300L)
                    Unit
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }

            if (TimSdk.isAutoReconnect) {
                val userId: String? = TimSdk.curUserId
                if (!userId.isNullOrEmpty() && SystemClock.elapsedRealtime() - TimSdk.lastSyncTime >= TimSdk.pingInterval && TimSdk.isMqttConnected) {
                    Logger.debug(msg = "syncDataFromNetwork 定时同步数据中...")
                    TSessionManager.startFullSync {
                        Logger.debug(msg = "syncDataFromNetwork 数据同步完成")
                    }
                    // Stamped when the sync starts, not when it completes, so the next sync is due
                    // pingInterval after this start.
                    TimSdk.lastSyncTime = SystemClock.elapsedRealtime()
                }
            }
        }
    }
}
