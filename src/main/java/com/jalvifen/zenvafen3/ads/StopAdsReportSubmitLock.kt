/*
 * Clears showingAds and wakes every thread waiting on lock, letting the submit loop exit.
 */
package com.jalvifen.zenvafen3.ads

object StopAdsReportSubmitLock : (Any) -> Unit {
    override fun invoke(lock: Any) {
        AppAdsManager.isReportThreadStarted = false
        // Wake up the waiting submit loop so it can exit
        (lock as java.lang.Object).notifyAll()
    }
}
