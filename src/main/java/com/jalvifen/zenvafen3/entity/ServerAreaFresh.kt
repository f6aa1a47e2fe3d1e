/*
 * Whether a server area's list is recent enough to pick a server from without asking the server
 * list again: it has a chosen server and was refreshed within the last day of uptime.
 */
package com.jalvifen.zenvafen3.entity

import android.os.SystemClock

private const val AREA_FRESH_MS = 24 * 3600 * 1000L

fun ServerArea.isAreaFresh(): Boolean {
    val refreshedAt = lastRefreshElapsedRealTime
    return curServerInfo != null && refreshedAt > 0L &&
        SystemClock.elapsedRealtime() - refreshedAt in 0 until AREA_FRESH_MS
}
