/*
 * Runs a set of checks whenever a connection comes up. It starts with debug tasks and the
 * forced-update query, then may schedule a privacy-policy check for a logged-in user. The policy
 * list and the ads list are refreshed when the stored policy refresh time is missing or at least a day old, and the
 * sequence ends with AppAdsManager.checkStartAdsReportSubmitThread. All state lives in AppAdsManager and AppConfig,
 * and this object only decides which of their calls to make.
 */
package com.jalvifen.zenvafen3.ads

import android.os.SystemClock
import com.zenvafen.timsdk.adjustToSystemTime
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.debug.DebugManager
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.daysBetween
import com.jalvifen.zenvafen3.utils.withLock
import java.util.Date
import java.util.concurrent.TimeUnit
import kotlin.math.abs

internal object OnConnectAdsCheck : ()->Unit {
    override fun invoke() {
        DebugManager.checkDebugTask()
        AppAdsManager.tryCheckCurrentVersionAppNeedForceUpdate()
        val user = AppConfig.getCurrentUser()
        // A check is scheduled only when none is pending and the last successful one is unrecorded
        // or more than five minutes old, so quick reconnects don't repeat the request.
        // elapsedRealtime keeps wall-clock changes out of that window.
        if (user?.isLogined == true && AppAdsManager.popupDeadline == 0L
                && (AppAdsManager.lastPrivacyPolicyCheckTime == 0L || SystemClock.elapsedRealtime() - AppAdsManager.lastPrivacyPolicyCheckTime > TimeUnit.MINUTES.toMillis(5))) {
            AppAdsManager.checkNotAgreePrivacyPolicy(3)
        }

        val refreshTime = AppConfig.get<Long>(AppConfig.ConfigKey.allPrivacyPolicyRefreshTime, Long::class.java, 0L)
        if (refreshTime == null || refreshTime != 0L) {
            val adjustedToday = Date().adjustToSystemTime()
            val lastRefreshDate = Date().apply { time = refreshTime }
            // The stored time is compared with the server-adjusted date, and abs makes the order
            // irrelevant. A refresh stored yesterday gives 1 and triggers a new one, while one
            // from earlier today gives 0 and does not.
            if (abs(adjustedToday.daysBetween(lastRefreshDate)) >= 1) {
                AppAdsManager.refreshPrivacyPolicyList()
                AppAdsManager.refreshAdsList()
            }
        } else {
            AppAdsManager.refreshPrivacyPolicyList()
            AppAdsManager.refreshAdsList()
        }

        if (AppAdsManager.isReportThreadStarted) {
            ThreadPools.IO.execute {
                // hasNewAdsReport is set on an IO thread while holding the lock, so
                // it doesn't race other users of that lock.
                AppAdsManager.lock.withLock {
                    AppAdsManager.hasNewAdsReport = true
                }
            }
        }

        AppAdsManager.checkStartAdsReportSubmitThread()
    }
}
