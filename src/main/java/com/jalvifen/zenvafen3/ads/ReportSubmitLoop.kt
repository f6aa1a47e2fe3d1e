/*
 * Runs a blocking loop, meant for its own thread, that submits stored ad reports while
 * AppAdsManager.isReportThreadStarted is true. Each pass reads every report from adsDao while holding
 * the lock, then releases it and, only for a logged-in user, posts each report as
 * JSON. A report is marked submitted and written back only when its callback sees code 200. A
 * second locked step either clears hasNewAdsReport and runs another pass at once, or deletes old
 * reports and waits on the lock until another thread notifies it.
 */
package com.jalvifen.zenvafen3.ads

import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.zenvafen.timsdk.adjustToSystemTime
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.debug.CrashManager
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.addDays
import com.jalvifen.zenvafen3.utils.withLock
import java.util.Date

object ReportSubmitLoop : () -> Unit {
    override fun invoke() {
        while (AppAdsManager.isReportThreadStarted) {
            // A fresh empty list each pass, so a failed or empty read submits nothing this time
            // round.
            var adsReport: MutableList<AdsReport> = ArrayList()
            AppAdsManager.lock.withLock {
                try {
                    val reports = AppAdsManager.adsDao.getUnsubmitted()
                    if (reports.isNotEmpty()) {
                        adsReport = reports as MutableList<AdsReport>
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    // A read failure is reported and not rethrown, so the loop keeps running.
                    CrashManager.report(e)
                }
            }

            // Without a logged-in user the reports stay in the store and are read again on a later
            // pass.
            if (adsReport.isNotEmpty() && AppConfig.getCurrentUser()?.isLogined == true) {
                val gson = Gson()
                adsReport.forEach { report ->
                    val jsonTree = gson.toJsonTree(report) as JsonObject
                    // The submitted flag stays out of the payload, and CreateTime is replaced by a
                    // string formatted with the shared date format.
                    jsonTree.remove("isSubmit")
                    jsonTree.addProperty("CreateTime", AppConfig.dateTimeFormat.get()!!.format(report.CreateTime!!))
                    val postString = jsonTree.toString()
                    DebugLog.info(AppAdsManager.TAG, "start submit AdsReport: $postString")
                    ZenvafenApi.getApiService()
                            .postReport("""{"data":$postString}""")
                            .apply {
                                // The outcome arrives only in this callback; the loop itself never
                                // checks whether a post succeeded.
                                RequestSender.enqueue(this, object : ZenvafenApi.ResultCallback<String?>() {
                                    override fun onSuccess(call: ApiCall?, response: ZenvafenApi.ApiResponse<String?>?) {
                                        if (isValidResponse(response)) {
                                            DebugLog.info(AppAdsManager.TAG, "submit AdsReport success: ${report._id}")
                                            report.isSubmit = true
                                            AppAdsManager.adsDao.insert(report)
                                        } else {
                                            // A non-200 response is handled as a failure without
                                            // an exception, so the report stays unsubmitted in the
                                            // store.
                                            handleFailure(call, null)
                                        }
                                    }

                                    override fun isValidResponse(response: ZenvafenApi.ApiResponse<String?>?): Boolean = response?.code == 200

                                    override fun handleFailure(call: ApiCall?, e: Throwable?) {
                                        super.handleFailure(call, e)
                                        DebugLog.warn(AppAdsManager.TAG, "submit AdsReport failed: ${report._id}")
                                    }
                                })
                            }
                }
            }
            AppAdsManager.lock.withLock { lock ->
                if (AppAdsManager.hasNewAdsReport) {
                    // A set flag makes the loop run another pass without waiting, and the flag is
                    // cleared so the next pass can sleep.
                    AppAdsManager.hasNewAdsReport = false
                } else {
                    // Drop reports older than 30 days, then sleep until notified
                    val cutoffTime = Date().adjustToSystemTime().let {
                        val cutoffDate = it.addDays(-30)
                        cutoffDate
                    }
                    // The cutoff is the system-adjusted current time minus 30 days; stored reports
                    // older than its millisecond value are deleted. The wait that follows releases
                    // the lock's monitor while sleeping, and after waking the loop checks
                    // isReportThreadStarted again.
                    AppAdsManager.adsDao.deleteSubmitted(cutoffTime.time)
                    (lock as java.lang.Object).wait()
                }
            }
        }
    }
}
