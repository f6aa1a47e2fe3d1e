/*
 * Keeps a logged-in user's ad plans and privacy-policy prompts in step with the server, stores ad
 * media under the app's files directory, and queues ad reports for upload. refreshAdsList or
 * updateLocation fetches plans for the user's location and stores them in AppConfig. It then
 * starts downAllAdsFiles, which fetches each plan's media and caches video sizes. getAdsPlans
 * picks the stored plans that may be shown, using the shown-count list kept by markAdsPlanShowing
 * and markAdsPlanShown, and deletes the folders of dead plans. Reports from tryPostAdsReport go
 * into a database table, which a background thread empties after being woken through the shared
 * lock.
 */
package com.jalvifen.zenvafen3.ads

import android.app.Activity
import android.location.Location
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.SystemClock
import android.text.method.LinkMovementMethod
import com.lorrerel.qutts.ApiCallback
import com.lorrerel.qutts.RequestSender
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.zenvafen.timsdk.SystemTimeAdjuster
import com.zenvafen.timsdk.adjustToSystemTime
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.ZenvaFenAppGlideModule
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.db.AppDatabase
import com.jalvifen.zenvafen3.entity.PrivacyPolicy
import com.jalvifen.zenvafen3.ui.BindDeviceActivity
import com.jalvifen.zenvafen3.ui.GuideActivity
import com.jalvifen.zenvafen3.ui.IMShowImageActivity
import com.jalvifen.zenvafen3.ui.LoginActivity
import com.jalvifen.zenvafen3.ui.MainActivity
import com.jalvifen.zenvafen3.ui.NextSignUpActivity
import com.jalvifen.zenvafen3.ui.PrivacyPolicyActivity
import com.jalvifen.zenvafen3.ui.RegisterActivity
import com.jalvifen.zenvafen3.ui.ResetPasswordActivity
import com.jalvifen.zenvafen3.ui.ScanningDevQRCodeActivity
import com.jalvifen.zenvafen3.ui.TipsActivity
import com.jalvifen.zenvafen3.ui.UnregisterAccountActivity
import com.jalvifen.zenvafen3.ui.VoipConverseActivity
import com.jalvifen.zenvafen3.ui.WelcomeActivity
import com.jalvifen.zenvafen3.utils.AFontHandler
import com.jalvifen.zenvafen3.utils.ActivityStackUtils
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler
import com.jalvifen.zenvafen3.utils.NetworkConnectionMonitor
import com.jalvifen.zenvafen3.utils.RunnableTask
import com.zenvafen.timsdk.TimSdk.ResultCallback
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.applyMatchedLocale
import com.jalvifen.zenvafen3.utils.getLanguageCompat
import com.jalvifen.zenvafen3.utils.getLocaleCompat
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setHtmlText
import com.jalvifen.zenvafen3.utils.startActivityWith
import com.jalvifen.zenvafen3.utils.withLock
import com.jalvifen.zenvafen3.utils.withParams
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.zhihu.matisse.internal.ui.AlbumPreviewActivity
import com.zhihu.matisse.internal.ui.ImageCropActivity
import com.zhihu.matisse.internal.ui.SelectedPreviewActivity
import com.zhihu.matisse.ui.MatisseActivity
import org.json.JSONObject
import java.io.File
import java.lang.ref.WeakReference
import java.net.URL
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.LinkedHashSet
import java.util.UUID
import kotlin.concurrent.thread
import kotlin.math.abs

/**
 * Never instantiated: everything lives in the companion. Its initializers create the media folder,
 * register the network listener and start the report thread the first time the companion is used.
 */
class AppAdsManager private constructor() {
    companion object {
        /**
         * Created by getAvailableAds from the first activity it sees. Until then refreshAdsList
         * sends the stored location instead of asking for a fresh fix.
         */
        private var fusedLocationClient: FusedLocationProviderClient? = null
        /**
         * Synchronized wall-clock time of the latest ad-list request, set by refreshAdsList and
         * updateLocation.
         */
        var lastAdsRequestTime: Long = 0L
        /**
         * Uptime in ms from SystemClock.elapsedRealtime of the last privacy-policy query. A value
         * of 0 lets refreshAdsList query again at once.
         */
        var lastPrivacyPolicyCheckTime: Long = 0L
        /**
         * Uptime in ms. While it is above 0, checkNotAgreePrivacyPolicy skips the server. Once
         * elapsedRealtime passes it, checkPrivacyPolicy may show the dialog on any screen instead
         * of just MainActivity. It is volatile because checkPrivacyPolicy reads it on an I/O
         * thread.
         */
        @Volatile
        var popupDeadline: Long = 0L
        /**
         * Guarded by lock. tryPostAdsReport sets it so the submit thread skips its 60 second wait
         * and uploads at once.
         */
        internal var hasNewAdsReport = false
        /**
         * Weak, so a dialog whose activity is gone can be collected. A get() result of null also
         * allows a new dialog to be shown.
         */
        var privacyDialogRef: WeakReference<ZenvafenStyleDialog>? = null
        private var lastUpdateCheckTime: Long = 0L
        /**
         * Hash of the activity seen on the previous force-update check, used to tell a repeat call
         * on the same screen from a screen change.
         */
        private var lastActivityHash = 0
        /**
         * Once true it stays true: the server is no longer asked, and the dialog is only re-shown
         * on each new activity.
         */
        var isForceUpdateNeeded = false
        /**
         * The server's text for the forced-update prompt (its Msg field); the dialog falls back
         * to the app's own text while it is empty.
         */
        var forceUpdateMessage: String? = null
        var updateDialogRef: WeakReference<ZenvafenStyleDialog>? = null

        private val isDebugMode = false
        val TAG = "AppAdsManager"
        val mainHandler = LifecycleTaskHandler()
        /**
         * 30 minutes in milliseconds (1,800,000), the minimum gap between tips ads checked by
         * shouldShowTips.
         */
        private val tipsShowInterval = 30 * 60 * 1000
        /**
         * Screens where neither ads nor the privacy-policy check appear: the start, login,
         * sign-up, device-binding, call and image-picker screens added in the init block below.
         */
        internal val noAdsActivities = mutableSetOf<Class<out Activity>>()
        internal val lock = Any()
        internal val isPrivacyPolicyCheckEnabled = true
        /**
         * Ids of policies the user declined in this process. checkPrivacyPolicy ignores them until
         * clearPendingPolicies empties the set.
         */
        val handledPrivacyPolicyIds: MutableSet<String> = LinkedHashSet()
        /**
         * Starts true because the second init block launches the thread. stopAdsReportSubmitThread
         * clears it and checkStartAdsReportSubmitThread relaunches the thread.
         */
        var isReportThreadStarted = true
        /**
         * Each plan gets a subfolder named by its _id, holding its media under file ids.
         * getAdsPlans deletes subfolders of plans that are no longer valid.
         */
        private var APP_ADS_ROOT: File? = File(AppConfig.getAppContext().filesDir, "ZenvafenAds")
        /**
         * Separates the fields of the stored location string, which reads
         * timestamp;latitude;longitude.
         */
        private const val START_TAG_SEPARATOR = ";"
        /**
         * 15 days in milliseconds (1,296,000,000). A stored location further than this from now is
         * not sent with an ad request.
         */
        private const val TIMESTAMP_VALIDITY_DURATION: Long = 15L * 24 * 60 * 60 * 1000

        /**
         * Runs before adsDao is assigned, so nothing in this block may touch the database.
         */
        init {
            if (APP_ADS_ROOT?.exists() != true) {
                APP_ADS_ROOT?.mkdirs()
            }
            noAdsActivities.add(WelcomeActivity::class.java)
            noAdsActivities.add(PrivacyPolicyActivity::class.java)
            noAdsActivities.add(GuideActivity::class.java)
            noAdsActivities.add(LoginActivity::class.java)
            noAdsActivities.add(RegisterActivity::class.java)
            noAdsActivities.add(NextSignUpActivity::class.java)
            noAdsActivities.add(TipsActivity::class.java)
            noAdsActivities.add(ResetPasswordActivity::class.java)
            noAdsActivities.add(ScanningDevQRCodeActivity::class.java)
            noAdsActivities.add(BindDeviceActivity::class.java)
            noAdsActivities.add(VoipConverseActivity::class.java)
            noAdsActivities.add(MatisseActivity::class.java)
            noAdsActivities.add(ImageCropActivity::class.java)
            noAdsActivities.add(AlbumPreviewActivity::class.java)
            noAdsActivities.add(SelectedPreviewActivity::class.java)
            noAdsActivities.add(IMShowImageActivity::class.java)
            noAdsActivities.add(UnregisterAccountActivity::class.java)

            // On reconnect, any pending run under message 1 is replaced by one 800 ms later. A
            // burst of connect events therefore ends in a single OnConnectAdsCheck run, which ends
            // with checkStartAdsReportSubmitThread. A connection already up when this class loads
            // (the process started before any screen) gets its run the same way.
            val onConnect = object : NetworkConnectionMonitor.NetworkChangeListener {
                override fun onConnectionChanged(isConnected: Boolean) {
                    if (isConnected) {
                        mainHandler.removeMessages(1)
                        mainHandler.sendTaskDelayed(1, 800L, OnConnectAdsCheck)
                    }
                }
            }
            NetworkConnectionMonitor.addListener(onConnect)
            onConnect.onConnectionChanged(NetworkConnectionMonitor.isConnectedNow())
        }

        /**
         * Companion initializers run in source order, so this DAO is ready before the init block
         * below starts the thread that reads it. Moving it after that block would let the thread
         * see it unset.
         */
        internal val adsDao = AppDatabase.getDatabase(AppConfig.getAppContext()).getAdsReportDao()

        init {
            startAdsReportSubmitThread()
        }

        private var lastAdsKey: String = ""
        /**
         * Ids of plans on screen between markAdsPlanShowing and markAdsPlanShown. The cleanup in
         * getAdsPlans skips their folders. The set is synchronized because that cleanup reads it
         * on an I/O thread.
         */
        private val showingAds: MutableSet<String> = Collections.synchronizedSet(LinkedHashSet())

        /**
         * Same layout that downAllAdsFiles writes: root/planId/fileId. Throws if the root is null.
         */
        fun getAdsFile(adsPlanId: String, fileId: String): File =
            File(APP_ADS_ROOT!!.absolutePath + "/" + adsPlanId + "/" + fileId)

        /**
         * Does nothing for a logged-out user. Otherwise it picks a location, requests the ad list
         * and, at most once per 5 minutes of uptime (300,000 ms), asks which privacy policies are
         * not yet agreed to, allowing 3 retries.
         */
        @JvmStatic
        fun refreshAdsList() {
            val currentUser = AppConfig.getCurrentUser()
            if (currentUser != null && currentUser.isLogined) {
                val loginName = AppConfig.getCurrentUser()!!.LoginName
                lastAdsRequestTime = SystemTimeAdjuster.computeSynchronizedTime()

                var lastLocation: Location? = null
                val lastLocationStr = AppConfig.get(AppConfig.ConfigKey.lastUserLocation, String::class.java, "")
                // A stored value like "T;12.5;-3.25" is used only if it has exactly three parts, T
                // is a number within 15 days of now in either direction, and both coordinates
                // parse. Otherwise no stored location is passed on.
                if (lastLocationStr.isNotEmpty()) {
                    val parts = lastLocationStr.split(START_TAG_SEPARATOR)
                    val timestamp = parts[0].toLongOrNull()
                    if (parts.size == 3 && timestamp != null && abs(lastAdsRequestTime - timestamp) <= TIMESTAMP_VALIDITY_DURATION) {
                        val lat = parts[1].toDoubleOrNull()
                        val lng = parts[2].toDoubleOrNull()
                        if (lat != null && lng != null) {
                            val location = Location("")
                            location.latitude = lat
                            location.longitude = lng
                            lastLocation = location
                        }
                    }
                }

                // Without a client no fresh fix is requested. With one, a success goes through
                // setupAds, which may rewrite the stored location, and a failure sends the request
                // with the stored location.
                if (fusedLocationClient == null) {
                    refreshAdsListInternal(loginName, lastLocation)
                } else {
                    fusedLocationClient!!.lastLocation.addOnSuccessListener { currentLocation ->
                        setupAds(loginName, currentLocation, lastLocation)
                    }
                    fusedLocationClient!!.lastLocation.addOnFailureListener { exception ->
                        DebugLog.i(TAG, "refreshAdsList getLastLocation error: $exception")
                        refreshAdsListInternal(loginName, lastLocation)
                    }
                }

                // elapsedRealtime is used here because lastPrivacyPolicyCheckTime holds uptime,
                // not the synchronized clock used above.
                if (lastPrivacyPolicyCheckTime == 0L || SystemClock.elapsedRealtime() - lastPrivacyPolicyCheckTime > 5 * 60 * 1000L) {
                    val user = AppConfig.getCurrentUser()
                    if (user != null && user.isLogined) {
                        checkNotAgreePrivacyPolicy(3)
                    }
                }
            }
        }

        /**
         * Chooses the location sent with the request and keeps the stored one current. A null fix
         * falls back to the stored location. An identical fix is sent without rewriting, so the
         * stored timestamp keeps the time it was first seen there and ages out after 15 days. A
         * new or first fix is stored with the current time.
         */
        private fun setupAds(loginName: String, currentLocation: Location?, lastLocation: Location?) {
            DebugLog.i(TAG, "refreshAdsList lastLocation $currentLocation")
            if (currentLocation != null) {
                if (lastLocation == null) {
                    AppConfig.put(AppConfig.ConfigKey.lastUserLocation, "${SystemTimeAdjuster.computeSynchronizedTime()}${START_TAG_SEPARATOR}${currentLocation.latitude}${START_TAG_SEPARATOR}${currentLocation.longitude}")
                } else if (lastLocation.latitude == currentLocation.latitude && lastLocation.longitude == currentLocation.longitude) {
                    refreshAdsListInternal(loginName, currentLocation)
                    return
                } else {
                    AppConfig.put(AppConfig.ConfigKey.lastUserLocation, "${SystemTimeAdjuster.computeSynchronizedTime()}${START_TAG_SEPARATOR}${currentLocation.latitude}${START_TAG_SEPARATOR}${currentLocation.longitude}")
                }
            }
            refreshAdsListInternal(loginName, currentLocation ?: lastLocation)
        }

        /**
         * Latitude and longitude go out as 0.0 when no location is known. On success the returned
         * list, even null, replaces the stored plan list and downAllAdsFiles starts fetching
         * media. A failure is only logged and leaves the previous list in place.
         */
        private fun refreshAdsListInternal(loginName: String, currentLocation: Location?) {
            RequestSender.send(
                ZenvafenApi.getAppAdvertisement.api.withParams(
                    "LoginName" to loginName,
                    "lat" to (currentLocation?.latitude ?: 0.0),
                    "lng" to (currentLocation?.longitude ?: 0.0)
                ),
                object : ApiCallback<ArrayList<AdsPlan>>() {
                    override fun onSuccess(response: ArrayList<AdsPlan>?) {
                        AppConfig.put(AppConfig.ConfigKey.adsPlanList, response)
                        downAllAdsFiles()
                    }

                    override fun onFailure(code: Int, message: String) {
                        DebugLog.i(TAG, "refreshAdsList onFailure $code $message")
                    }
                })
        }

        /**
         * Stores the published policies as the list the policy page reads and reports whether the
         * request succeeded.
         */
        fun refreshPrivacyPolicyList(callback: ResultCallback? = null) {
            RequestSender.send(
                ZenvafenApi.searchPrivacyPolicy.api,
                object : ApiCallback<ArrayList<PrivacyPolicy>>() {
                    override fun onSuccess(response: ArrayList<PrivacyPolicy>?) {
                        AppConfig.put(AppConfig.ConfigKey.allPrivacyPolicyList, response)
                        callback?.onResult(true)
                    }

                    override fun onFailure(code: Int, message: String) {
                        callback?.onResult(false)
                    }
                })
        }

        /**
         * Daemon thread at priority 10, so it does not keep the process alive. Each pass waits up
         * to 60 seconds on lock unless a report is already pending. Then, if still running and
         * online, it uploads every stored report in one request.
         */
        private fun startAdsReportSubmitThread() {
            thread(start = true, isDaemon = true, name = "AdsReportSubmitThread", priority = 10) {
                while (isReportThreadStarted) {
                    lock.withLock {
                        // Object.wait and notifyAll require holding the monitor of lock. A notify
                        // from tryPostAdsReport or stopAdsReportSubmitThread ends the wait early.
                        if (!hasNewAdsReport) {
                            (it as java.lang.Object).wait(60 * 1000L)
                        }
                        // Cleared while the lock is held, so a report inserted after this point
                        // sets it again and causes another pass.
                        hasNewAdsReport = false
                    }
                    if (isReportThreadStarted && NetworkConnectionMonitor.isConnectedNow()) {
                        // Reads the whole table on this thread; an empty table sends nothing.
                        val reports = adsDao.getUnsubmitted()
                        if (reports.isNotEmpty()) {
                            RequestSender.send(
                                ZenvafenApi.postAppAdvertisementReport.api.withParams("Reports" to reports),
                                object : ApiCallback<Any>() {
                                    override fun onSuccess(response: Any?) {
                                        // Deletes exactly the rows that were sent, so reports
                                        // inserted during the upload stay queued. On failure all
                                        // rows remain and are retried on a later pass, at most 60
                                        // seconds later while online. The answer comes on the
                                        // main thread, where Room refuses to write.
                                        Schedulers.ioExecutor.execute { adsDao.delete(reports) }
                                    }

                                    override fun onFailure(code: Int, message: String) {
                                        DebugLog.i(TAG, "submit ads reports failed: $code $message")
                                    }
                                })
                        }
                    }
                }
            }
        }

        /**
         * Skipped while a popup deadline is set or nobody is logged in. The check time is stamped
         * before sending so refreshAdsList does not start a second query meanwhile.
         */
        internal fun checkNotAgreePrivacyPolicy(retryCount: Int) {
            if (popupDeadline > 0L) return
            val currentUser = AppConfig.getCurrentUser()
            if (currentUser == null || !currentUser.isLogined) return
            lastPrivacyPolicyCheckTime = SystemClock.elapsedRealtime()
            val loginName = AppConfig.getCurrentUser()?.LoginName
            RequestSender.send(
                ZenvafenApi.searchNotAgreePrivacyPolicy.api.withBody(JSONObject().put("LoginName", loginName).toString()),
                object : ApiCallback<ArrayList<PrivacyPolicy>>() {
                    override fun onSuccess(response: ArrayList<PrivacyPolicy>?) {
                        // Stores the list, even null, then checks it against whichever activity is
                        // on top.
                        AppConfig.put(AppConfig.ConfigKey.disagreePrivacyPolicyList, response)
                        ActivityStackUtils.getCurrentActivity()?.let { checkPrivacyPolicy(it) }
                    }

                    override fun onFailure(code: Int, message: String) {
                        DebugLog.i(TAG, "searchNotAgreePrivacyPolicy onFailure $code $message")
                        // Resetting to 0 lets the next refreshAdsList query again at once.
                        // Starting from a count of 3, a failing server sees at most 4 requests
                        // from one call.
                        lastPrivacyPolicyCheckTime = 0L
                        if (retryCount > 0) {
                            checkNotAgreePrivacyPolicy(retryCount - 1)
                        }
                    }
                })
        }

        /**
         * True when no tips ad was recorded (stored 0) or more than 30 minutes have passed. For
         * example, last shown 31 minutes ago gives 1,860,000 > 1,800,000, so true.
         */
        private fun shouldShowTips(): Boolean {
            val lastTipsAdsShownTime: Long = AppConfig.get(AppConfig.ConfigKey.lastTipsAdsShownTime, Long::class.java, 0L)
            return lastTipsAdsShownTime == 0L || SystemTimeAdjuster.computeSynchronizedTime() - lastTipsAdsShownTime > tipsShowInterval
        }

        // Reads the video size of a freshly stored media file and caches it on the ads case
        private fun isMediaValid(adsCase: AdsCase, file: File, mediaIndex: Int): Boolean {
            // Only a non-empty video whose size for this slot is not yet cached is measured.
            // Images and already measured videos return false, which makes downAllAdsFiles skip
            // them.
            if (adsCase.MediaType == "video" && file.length() > 0L) {
                if ((mediaIndex == 1 && adsCase.videoSize1.isNullOrEmpty()) || (mediaIndex == 2 && adsCase.videoSize2.isNullOrEmpty())) {
                    var mmr = MediaMetadataRetriever()
                    try {
                        try {
                            // If opening through a file Uri throws, the retriever is released and
                            // a new one is tried with the plain path. A second failure lands in
                            // the outer catch and the method returns false.
                            mmr.setDataSource(AppConfig.getAppContext(), Uri.fromFile(file))
                        } catch (ex: Exception) {
                            try {
                                mmr.release()
                            } catch (e: Exception) {
                            }
                            mmr = MediaMetadataRetriever()
                            mmr.setDataSource(file.absolutePath)
                        }
                        // A missing width, height or rotation entry makes !! throw, which the
                        // outer catch turns into false.
                        val width = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)!!.toInt()
                        val height = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)!!.toInt()
                        var rotation = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION)!!.toInt()
                        // Negative rotations, or ones not a multiple of 90, count as 0. At 90 or
                        // 270 degrees width and height swap: a 1920x1080 stream rotated 90 is
                        // stored as "1080x1920".
                        rotation = if (rotation < 0 || rotation % 90 != 0) 0 else rotation
                        var videoWidth = width
                        var videoHeight = height
                        if ((rotation / 90) % 2 != 0) {
                            videoWidth = height
                            videoHeight = width
                        }
                        if (mediaIndex == 1) {
                            adsCase.videoSize1 = "${videoWidth}x${videoHeight}"
                        } else {
                            adsCase.videoSize2 = "${videoWidth}x${videoHeight}"
                        }
                        return true
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                    } finally {
                        try {
                            mmr.release()
                        } catch (e: Exception) {
                        }
                    }
                }
            }
            return false
        }

        /**
         * Accepts "WxH" with both sides positive and the longer side at most 1920. "1080x1920"
         * passes and "2160x3840" fails. Text without an x, or with non-numbers, throws inside the
         * try and returns false.
         */
        private fun isVideoDimensionValid(videoSize: String): Boolean {
            if (videoSize.isNotEmpty()) {
                val dimensions = videoSize.split("x")
                try {
                    val width = dimensions[0].toInt()
                    val height = dimensions[1].toInt()
                    if (width > 0 && height > 0 && Math.max(width, height) <= 1920) {
                        return true
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            }
            return false
        }

        /**
         * Sorts one plan into invalidPlans or result and records in validIds which plan folders
         * must be kept. Invalid plans return before validIds.add, so their folders become
         * candidates for deletion.
         */
        private fun classifyAdsPlan(
            plan: AdsPlan,
            currentTime: Long,
            checkDownloaded: Boolean,
            invalidPlans: MutableList<AdsPlan>,
            validIds: MutableSet<String>,
            result: MutableList<AdsPlan>
        ) {
            val endTime = plan.EndTime?.time ?: 0L
            val startTime = plan.StartTime?.time ?: 0L
            val isAdsApp = plan.Type == AdsPlan.TYPE_APP_Start

            // Missing start and end times both read as 0, and 0 <= 0 marks the plan invalid. A
            // plan is live only from startTime through endTime inclusive, and only with at least
            // one item.
            if (endTime <= startTime || currentTime < startTime || currentTime > endTime || plan.Items.isNullOrEmpty()) {
                invalidPlans.add(plan)
                return
            }
            // checkAdsPlanRate returns true for any plan, so every live plan reaches this branch.
            if (checkAdsPlanRate(plan)) {
                // Items are scanned for a stored file over 1024 bytes, checking img2_id before
                // img1_id. A video file also needs an app-start plan and a cached size no larger
                // than 1920. The plan is kept when the scan ends with valid set.
                if (checkDownloaded) {
                    val dir = File(APP_ADS_ROOT, plan._id)
                    var valid = false
                    for (item in plan.Items!!) {
                        // An empty name would make file2 the folder itself; the placeholder
                        // NULLFILE keeps the check on a file name.
                        val file2 = File(dir, if (item.Img2_id.isNullOrEmpty()) "NULLFILE" else item.Img2_id!!)
                        if (file2.exists() && file2.isFile && file2.length() > 1024L) {
                            valid = !(item.MediaType == "video" && (!isAdsApp || !isVideoDimensionValid(item.videoSize2 ?: "")))
                        }
                        if (valid) break
                        val file1 = File(dir, item.Img1_id)
                        if (!(file1.exists() && file1.isFile && file1.length() > 1024L)) continue
                        valid = !(item.MediaType == "video" && (!isAdsApp || !isVideoDimensionValid(item.videoSize1 ?: "")))
                        if (valid) break
                    }
                    if (valid) {
                        result.add(plan)
                    }
                } else {
                    result.add(plan)
                }
            }
            // Reached for every live plan, downloaded or not, so the files of a plan still being
            // fetched are not deleted.
            validIds.add(plan._id)
        }

        /**
         * Returns the plans that can be shown, with never-shown ones taking priority. Plans shown
         * before but still below playCount are used only when no never-shown plan has a current
         * case. A non-empty adsType limits results to that type, and checkDownloaded to plans
         * whose media is on disk. The call also prunes the shown list and deletes dead plan
         * folders.
         */
        fun getAdsPlans(checkDownloaded: Boolean = false, adsType: String = ""): List<AdsPlan> {
            val adsPlans = ArrayList<AdsPlan>()
            // With debug mode on, a typed query returns nothing.
            if (isDebugMode && adsType.isNotEmpty()) {
                return adsPlans
            }
            val currentTime = SystemTimeAdjuster.computeSynchronizedTime()
            // plans already shown but still below their play count
            val shownPlans = ArrayList<AdsPlan>()
            val shownValidIds = LinkedHashSet<String>()
            // Id of the most recently shown plan. It comes from the last shown entry, since
            // markAdsPlanShown appends there. For a typed query with several entries, it comes
            // from the last entry ending in that type instead.
            var lastShownAdsPlanId = ""
            val shownAdsConfigs = LinkedHashSet<String>()
            val savedPlans = AppConfig.getList(AppConfig.ConfigKey.adsPlanList, AdsPlan::class.java)
            if (savedPlans != null) {
                val invalidPlans = ArrayList<AdsPlan>()
                val validIds: MutableSet<String> = LinkedHashSet()
                val shownList = AppConfig.getList(AppConfig.ConfigKey.adsPlanShownList, String::class.java)
                if (shownList != null) {
                    shownAdsConfigs.addAll(shownList)
                    if (shownList.isNotEmpty() && lastShownAdsPlanId.isEmpty()) {
                        var lastShownAdConfig = shownList[shownList.lastIndex]
                        if (adsType.isNotEmpty() && shownList.size > 1) {
                            for (adsConfig in shownList) {
                                if (adsConfig.endsWith(adsType)) {
                                    lastShownAdConfig = adsConfig
                                }
                            }
                        }
                        // Takes everything before the first colon: "p7:2:t" gives "p7".
                        lastShownAdsPlanId = lastShownAdConfig.substring(0, lastShownAdConfig.indexOf(":"))
                        DebugLog.i(TAG, "getInvalidAdsList lastShownAdConfig $lastShownAdConfig")
                    }
                }

                // Each saved plan lands in one bucket. A malformed or used-up shown count sends it
                // to invalidPlans. A shown count below playCount sends it to shownPlans. A
                // never-shown plan goes to adsPlans. A plan of another type goes only to validIds,
                // which keeps its files.
                for (ads in savedPlans) {
                    val matchedConfigs = shownAdsConfigs.filter {
                        val isMatched = it.startsWith(ads._id)
                        // shownValidIds collects plans that have a shown entry and have not ended;
                        // only their entries survive the pruning below.
                        if (isMatched && currentTime <= (ads.EndTime?.time ?: 0L)) {
                            shownValidIds.add(ads._id)
                        }
                        isMatched
                    }
                    if (matchedConfigs.isNotEmpty()) {
                        // entries are stored as "id:count:type"
                        val start = matchedConfigs[0].indexOf(":")
                        val end = matchedConfigs[0].lastIndexOf(":")
                        val count = try {
                            Integer.valueOf(matchedConfigs[0].substring(start + 1, end))
                        } catch (e: Exception) {
                            -1
                        }
                        // With playCount 3, "p7:2:t" gives 2 < 3, so the plan stays a candidate in
                        // shownPlans. "p7:3:t" gives 3, so it counts as used up. "p7:x:t" gives
                        // -1, so it is invalid.
                        if (count == -1) {
                            invalidPlans.add(ads)
                            continue
                        }
                        if (count < ads.PlayCount) {
                            if (adsType.isNotEmpty() && ads.Type != adsType) {
                                validIds.add(ads._id)
                                continue
                            }
                            classifyAdsPlan(ads, currentTime, checkDownloaded, invalidPlans, validIds, shownPlans)
                            continue
                        }
                        if (count >= ads.PlayCount) {
                            invalidPlans.add(ads)
                            continue
                        }
                    }
                    if (adsType.isNotEmpty() && ads.Type != adsType) {
                        validIds.add(ads._id)
                    } else {
                        classifyAdsPlan(ads, currentTime, checkDownloaded, invalidPlans, validIds, adsPlans)
                    }
                }

                // Drops shown entries of plans that ended or left the saved list, and writes back
                // only if something was removed. Runs only when at least one shown plan is still
                // current.
                if (shownValidIds.isNotEmpty()) {
                    val shownAdsConfigList = AppConfig.getList(AppConfig.ConfigKey.adsPlanShownList, String::class.java)
                    if (shownAdsConfigList != null) {
                        val size = shownAdsConfigList.size
                        val iterator = shownAdsConfigList.iterator()
                        while (iterator.hasNext()) {
                            val shownAdsConfig = iterator.next()
                            if (shownValidIds.none { shownAdsConfig.startsWith(it) }) {
                                DebugLog.i(TAG, "getInvalidAdsList Key_AdsPlanShownList remove $shownAdsConfig")
                                iterator.remove()
                            }
                        }
                        if (shownAdsConfigList.size != size) {
                            AppConfig.put(AppConfig.ConfigKey.adsPlanShownList, shownAdsConfigList)
                        }
                    }
                }

                // Runs off the calling thread over a snapshot of showingAds. It deletes every plan
                // folder not in validIds and not on screen, stray folders included. It starts only
                // when some plan was found invalid.
                if (invalidPlans.isNotEmpty()) {
                    Schedulers.ioExecutor.execute {
                        val showing = setOf(*showingAds.toTypedArray())
                        APP_ADS_ROOT?.listFiles()?.forEach { file ->
                            if (file.isDirectory && !validIds.contains(file.name) && !showing.contains(file.name)) {
                                DebugLog.i(TAG, "getInvalidAdsList delete ${file.absolutePath}")
                                file.deleteRecursively()
                            }
                        }
                    }
                }
            }

            // Plans whose currentAdsCase is null have nothing to display and are dropped.
            val iterator = adsPlans.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().getCurrentAdsCase() == null) {
                    iterator.remove()
                }
            }
            if (adsPlans.isEmpty()) {
                val shownIterator = shownPlans.iterator()
                while (shownIterator.hasNext()) {
                    if (shownIterator.next().getCurrentAdsCase() == null) {
                        shownIterator.remove()
                    }
                }
            }
            if (adsPlans.isEmpty() && shownPlans.isNotEmpty() && shownPlans.isNotEmpty()) {
                // For a typed query, shown plans of that type are re-listed in the order of their
                // shown entries, and plans not found there go in front. The most recently shown
                // plan therefore ends up last.
                if (adsType.isNotEmpty() && shownAdsConfigs.size > 1 && shownPlans.size > 1) {
                    val remainingPlans = ArrayList<AdsPlan>()
                    remainingPlans.addAll(shownPlans)
                    shownPlans.clear()
                    for (config in shownAdsConfigs) {
                        val parts = config.split(":")
                        if (parts[2] == adsType) {
                            val plan = remainingPlans.firstOrNull { it._id == parts[0] }
                            if (plan != null) {
                                shownPlans.add(plan)
                                remainingPlans.remove(plan)
                            }
                        }
                    }
                    shownPlans.addAll(0, remainingPlans)
                }
                // rotate so that the plan after the last shown one comes first
                var nextIndex = -1
                var index = 0
                for (plan in shownPlans) {
                    if (lastShownAdsPlanId == plan._id) {
                        nextIndex = index + 1
                        break
                    }
                    index++
                }
                // Example: shownPlans [A, B, C] with B shown last gives nextIndex 2 and the result
                // [C, A, B]. If C was last, nextIndex equals the size and the order stays [A, B,
                // C]. No match, a single plan, or checkDownloaded false also keep the order.
                if (nextIndex != shownPlans.size && nextIndex != -1 && shownPlans.size != 1 && checkDownloaded) {
                    adsPlans.addAll(shownPlans.subList(nextIndex, shownPlans.size))
                    adsPlans.addAll(shownPlans.subList(0, nextIndex))
                    return adsPlans
                }
                adsPlans.addAll(shownPlans)
                return adsPlans
            }
            return adsPlans
        }

        /**
         * Accepts every plan; maxTolerance is not read.
         */
        @Suppress("UNUSED_PARAMETER")
        private fun checkAdsPlanRate(plan: AdsPlan, maxTolerance: Float = 5e-5f): Boolean = true

        /**
         * Clears the reference only when a live dialog was dismissed.
         */
        fun dismissPrivacyPolicyDialog() {
            val dialog = privacyDialogRef?.get()
            if (dialog != null) {
                dialog.dismissAllowingStateLoss()
                privacyDialogRef = null
            }
        }

        /**
         * Moves the plan from showing to shown and increments its count. The first entry starting
         * with its id, e.g. "p7:2:t", is removed and "p7:3:t" appended at the end, where
         * getAdsPlans looks for the last shown plan. With no entry the count becomes 1.
         */
        fun markAdsPlanShown(adsPlan: AdsPlan) {
            showingAds.remove(adsPlan._id)
            val shownList = AppConfig.getList(AppConfig.ConfigKey.adsPlanShownList, String::class.java) ?: ArrayList()
            var count = 0
            val iterator = shownList.iterator()
            while (iterator.hasNext()) {
                val idCount = iterator.next()
                if (!idCount.startsWith(adsPlan._id)) {
                    continue
                }
                iterator.remove()
                val start = idCount.indexOf(":")
                val end = idCount.lastIndexOf(":")
                if (start != -1) {
                    try {
                        count = Integer.valueOf(idCount.substring(start + 1, end))
                    } catch (e: Exception) {
                        // a malformed entry counts as never shown
                    }
                }
                break
            }
            count++
            val shownSet = LinkedHashSet<String>()
            shownSet.addAll(shownList)
            val config = adsPlan._id + ":" + count + ":" + adsPlan.Type
            shownSet.add(config)
            DebugLog.i(TAG, "markAdsPlanShown Key_AdsPlanShownList add $config")
            AppConfig.put(AppConfig.ConfigKey.adsPlanShownList, ArrayList(shownSet))
        }

        /**
         * Protects the plan's folder from cleanup until markAdsPlanShown is called for it.
         */
        fun markAdsPlanShowing(adsPlan: AdsPlan) {
            showingAds.add(adsPlan._id)
        }

        /**
         * Stores the given location with the current synchronized time even for a logged-out user.
         * For a logged-in user it then requests ads with that location directly, skipping the
         * fused client and the privacy-policy check.
         */
        fun updateLocation(latitude: Double, longitude: Double) {
            AppConfig.put(AppConfig.ConfigKey.lastUserLocation, "${SystemTimeAdjuster.computeSynchronizedTime()}${START_TAG_SEPARATOR}${latitude}${START_TAG_SEPARATOR}${longitude}")
            val user = AppConfig.getCurrentUser()
            if (user != null && user.isLogined) {
                lastAdsRequestTime = SystemTimeAdjuster.computeSynchronizedTime()
                val loginName = user.loginName
                val location = Location("").apply {
                    this.latitude = latitude
                    this.longitude = longitude
                }
                refreshAdsListInternal(loginName, location)
            }
        }

        /**
         * Lets checkNotAgreePrivacyPolicy query the server again and takes the deadline path out
         * of checkPrivacyPolicy.
         */
        fun resetPopupDeadline() {
            popupDeadline = 0L
        }

        /**
         * Shows at most one privacy dialog at a time. An empty stored list closes any open dialog
         * instead.
         */
        fun showPrivacyPolicyDialog(activity: Activity) {
            val policies = AppConfig.getList(AppConfig.ConfigKey.disagreePrivacyPolicyList, PrivacyPolicy::class.java)
            if (policies.isNullOrEmpty()) {
                dismissPrivacyPolicyDialog()
                return
            }
            if (privacyDialogRef?.get() != null) {
                return
            }
            val dialog = ZenvafenStyleDialog.createDialog(activity, R.string.dialog_title_attention, -1)
            privacyDialogRef = WeakReference(dialog)
            val buttonListener = object : ZenvafenStyleDialog.OnButtonClickListener {
                override fun onClick(isPositive: Boolean) {
                    // Agreeing opens the policy screen with the agree-submission flag. Declining
                    // marks every listed policy as handled, so checkPrivacyPolicy stops prompting
                    // for them until clearPendingPolicies.
                    if (isPositive) {
                        activity.startActivityWith(PrivacyPolicyActivity::class.java) {
                            putExtra("Key_ResultType", 1)
                            putExtra("Key_NeedSubmitAgree", true)
                        }
                    } else {
                        policies.forEach { handledPrivacyPolicyIds.add(it._id) }
                        dismissPrivacyPolicyDialog()
                    }
                }
            }
            val messageView = dialog.getMessageView()
            messageView.isClickable = true
            messageView.movementMethod = LinkMovementMethod.getInstance()
            // A highlight color of 0 is fully transparent, so tapping a link shows no highlight.
            messageView.highlightColor = 0
            val message = activity.getString(R.string.tips_privacy_policy)
            val handler = AFontHandler(messageView.context)
            handler.attachTo(messageView)
            // A link tap within 1000 ms of the previous one is ignored. The tapped url goes to the
            // policy screen as Key_Anchor.
            handler.setLinkListener { view, url ->
                if (view.releaseLock(1000)) return@setLinkListener
                activity.startActivityWith(PrivacyPolicyActivity::class.java) {
                    putExtra("Key_ResultType", 1)
                    putExtra("Key_NeedSubmitAgree", true)
                    putExtra("Key_Anchor", url)
                }
            }
            messageView.setHtmlText(message, null, handler)
            dialog.setButtonTexts(R.string.dialog_button_cancel, rightBtn = R.string.dialog_button_go_to_settings)
            dialog.setOnButtonClickListener(buttonListener)
            dialog.showNow()
        }

        /**
         * notifyAll wakes a waiting submit thread so it sees the cleared flag and exits now rather
         * than after up to 60 seconds.
         */
        fun stopAdsReportSubmitThread() {
            lock.withLock {
                isReportThreadStarted = false
                (it as java.lang.Object).notifyAll()
            }
        }

        /**
         * Returns the cached force-update flag, so the first call returns false before the server
         * answers. The server is asked when the flag is unset and either the same activity called
         * again or more than 10 minutes (600,000 ms) have passed. Once the flag is set, moving to
         * another activity re-shows the dialog there.
         */
        fun tryCheckCurrentVersionAppNeedForceUpdate(): Boolean {
            val activity = ActivityStackUtils.getCurrentActivity()
            val hashCode = activity?.hashCode() ?: 0
            val isSameActivity = lastActivityHash == hashCode
            lastActivityHash = hashCode
            // When it runs, replaces any previous dialog with a new one on the activity then on
            // top.
            val task = {
                val currentActivity = ActivityStackUtils.getCurrentActivity()
                if (currentActivity != null) {
                    updateDialogRef?.get()?.dismissAllowingStateLoss()
                    val dialog = ZenvafenStyleDialog.createDialog(currentActivity, R.string.tips_force_update, -1)
                    updateDialogRef = WeakReference(dialog)
                    dialog.showNow()
                }
            }

            if (!isForceUpdateNeeded && (isSameActivity || SystemTimeAdjuster.computeSynchronizedTime() - lastUpdateCheckTime > 10 * 60 * 1000L)) {
                lastUpdateCheckTime = SystemTimeAdjuster.computeSynchronizedTime()
                val locale = AppConfig.getAppContext().getLocaleCompat()
                RequestSender.send(
                    ZenvafenApi.isForcedUpdate.api.withParams("language" to (locale.language + "-" + locale.country)),
                    object : ApiCallback<Boolean>() {
                        override fun onSuccess(response: Boolean?) {
                            // Only an explicit true sets the flag. False, null or a failure leave
                            // it unset, so a later call asks again.
                            if (response == true) {
                                isForceUpdateNeeded = true
                                task.invoke()
                            }
                        }

                        override fun onFailure(code: Int, message: String) {
                            DebugLog.i(TAG, "tryCheckCurrentVersionAppNeedForceUpdate onFailure $code $message")
                        }
                    })
            } else if (isForceUpdateNeeded) {
                // Re-shown only when the dialog is gone or belongs to another activity. Message 2
                // keeps one pending task, run 200 ms later.
                if (updateDialogRef?.get()?.context != activity) {
                    mainHandler.removeMessages(2)
                    mainHandler.sendTaskDelayed(2, 200L, task)
                }
            }
            return isForceUpdateNeeded
        }

        /**
         * Fills in a missing login name, time, language and id. Then, on an I/O thread, it
         * attaches the stored coordinates and inserts the report; the notify wakes the submit
         * thread for an immediate upload.
         */
        fun tryPostAdsReport(adsReport: AdsReport) {
            if (adsReport.LoginName.isEmpty()) {
                adsReport.LoginName = AppConfig.getCurrentUser().LoginName
            }
            if (adsReport.CreateTime == null) {
                adsReport.CreateTime = Date().adjustToSystemTime()
            }
            if (adsReport.language.isEmpty()) {
                adsReport.language = AppConfig.getAppContext().getLanguageCompat()
            }
            if (adsReport._id.isEmpty()) {
                adsReport._id = UUID.randomUUID().toString()
            }
            Schedulers.ioExecutor.execute {
                AppConfig.get(AppConfig.ConfigKey.lastUserLocation, String::class.java, "").let {
                    val parts = it.split(START_TAG_SEPARATOR)
                    // Uses the middle and last parts of timestamp;lat;lng. Unlike refreshAdsList,
                    // the age of the timestamp is not checked here.
                    if (parts.size == 3) {
                        adsReport.LocationMatch_latitude = parts[1].toDouble()
                        adsReport.LocationMatch_longitude = parts[2].toDouble()
                    }
                }
                lock.withLock {
                    adsDao.insert(adsReport)
                    hasNewAdsReport = true
                    (it as java.lang.Object).notifyAll()
                }
            }
        }

        /**
         * Relaunches the report thread only after it was stopped, and only while online with the
         * app in the foreground. The flag is set before starting so the new loop keeps running.
         */
        fun checkStartAdsReportSubmitThread() {
            if (!isReportThreadStarted && NetworkConnectionMonitor.isConnectedNow() && ActivityStackUtils.isAppInForeground(AppConfig.getAppContext())) {
                isReportThreadStarted = true
                startAdsReportSubmitThread()
            }
        }

        /**
         * True for a logged-in user on any screen outside noAdsActivities.
         */
        fun canShowAds(activity: Activity): Boolean {
            if (!noAdsActivities.contains(activity.javaClass)) {
                val currentUser = AppConfig.getCurrentUser()
                if (currentUser != null && currentUser.isLogined) {
                    return true
                }
            }
            return false
        }

        /**
         * True while a plan is on screen, between markAdsPlanShowing and markAdsPlanShown.
         */
        fun isAdShowing(): Boolean = showingAds.isNotEmpty()

        /**
         * Foreground step: the force-update check first; while an update is required nothing
         * else is shown. Otherwise the privacy-policy check runs on the top screen.
         */
        fun showAdsIfNeeded(activity: Activity?) {
            if (tryCheckCurrentVersionAppNeedForceUpdate()) return
            activity?.let { checkPrivacyPolicy(it) }
        }

        /**
         * On an I/O thread, counts the unhandled policies with valid text for the current locale.
         * If any are valid, the dialog shows once the popup deadline has passed, or on
         * MainActivity. If every stored policy was declined, the dialog closes and the stored list
         * is cleared.
         */
        fun checkPrivacyPolicy(activity: Activity) {
            val currentUser = AppConfig.getCurrentUser()
            if (currentUser != null && currentUser.isLogined && !noAdsActivities.contains(activity.javaClass) && isPrivacyPolicyCheckEnabled) {
                Schedulers.ioExecutor.execute {
                    val policies = AppConfig.getList(AppConfig.ConfigKey.disagreePrivacyPolicyList, PrivacyPolicy::class.java)
                    var validCount = 0
                    if (!policies.isNullOrEmpty()) {
                        var hasUnhandled = false
                        for (policy in policies) {
                            if (!handledPrivacyPolicyIds.contains(policy._id)) {
                                if (checkPrivacyPolicyValid(activity, policy)) {
                                    validCount++
                                }
                                hasUnhandled = true
                            }
                        }
                        if (validCount > 0) {
                            if (popupDeadline > 0L && SystemClock.elapsedRealtime() > popupDeadline) {
                                activity.runOnUiThread { showPrivacyPolicyDialog(activity) }
                            } else if (activity.javaClass == MainActivity::class.java) {
                                activity.runOnUiThread { showPrivacyPolicyDialog(activity) }
                            }
                        } else if (!hasUnhandled) {
                            activity.runOnUiThread { dismissPrivacyPolicyDialog() }
                            AppConfig.put(AppConfig.ConfigKey.disagreePrivacyPolicyList, null)
                        }
                    }
                }
            }
        }

        /**
         * Also creates the fused location client from this activity if none exists; refreshAdsList
         * then uses it for fresh fixes. Returns true for a logged-in user outside noAdsActivities
         * when shouldShowTips allows.
         */
        fun getAvailableAds(activity: Activity): Boolean {
            if (fusedLocationClient == null) {
                fusedLocationClient = LocationServices.getFusedLocationProviderClient(activity)
            }
            if (!noAdsActivities.contains(activity.javaClass)) {
                val currentUser = AppConfig.getCurrentUser()
                if (currentUser != null && currentUser.isLogined && shouldShowTips()) {
                    return true
                }
            }
            return false
        }

        /**
         * Picks the Spanish, simplified Chinese or English data that matches the activity's locale
         * and validates it. If that fails, English is tried. A null item is invalid.
         */
        fun checkPrivacyPolicyValid(activity: Activity, item: PrivacyPolicy?): Boolean {
            var isValid = false
            if (item != null) {
                var matched = false
                item.initData()
                activity.getLocaleCompat().applyMatchedLocale(arrayOf(Constant.Locale_US, Constant.Locale_ES, Constant.Locale_SIMPLIFIED_CHINESE)) { locale ->
                    val policyData = when (locale) {
                        Constant.Locale_ES -> item.privacyPolicyData_es
                        Constant.Locale_SIMPLIFIED_CHINESE -> item.privacyPolicyData_zh
                        else -> item.privacyPolicyData_en
                    }
                    matched = policyData != null && policyData.checkValidate(68)
                }
                if (!matched) {
                    val policyData = item.privacyPolicyData_en
                    matched = policyData != null && policyData.checkValidate(68)
                }
                isValid = matched
            }
            return isValid
        }

        /**
         * Resets policy state so the next refreshAdsList queries at once and declined policies can
         * prompt again. The cached stored list is dropped too.
         */
        @JvmStatic
        fun clearPendingPolicies() {
            handledPrivacyPolicyIds.clear()
            lastPrivacyPolicyCheckTime = 0L
            popupDeadline = 0L
            AppConfig.ConfigKey.disagreePrivacyPolicyList.clearCached()
        }

        /**
         * Fetches the full privacy-policy list; PrivacyPolicyFetchCallback stores it and runs task
         * with its state (1 policies, 0 none, -1 failure) in task.args[0].
         */
        fun requestAd(task: RunnableTask?) {
            RequestSender.send(ZenvafenApi.searchPrivacyPolicy.api, PrivacyPolicyFetchCallback(task))
        }

        /**
         * Runs on the I/O executor, synchronized on the companion so two runs never download at
         * once. For each live plan from getAdsPlans(false), it makes sure one file per item is
         * stored, preferring img2_id over img1_id, and caches video sizes.
         */
        fun downAllAdsFiles() {
            val companion = this
            Schedulers.ioExecutor.execute {
                synchronized(companion) {
                    DebugLog.i(TAG, "start downAllAdsFiles ...")
                    var hasNewFile = false
                    for (plan in getAdsPlans(false)) {
                        val dir = File(APP_ADS_ROOT, plan._id)
                        // The canonical path checks keep plan and file ids that contain path
                        // segments from reading or writing outside the ads folder.
                        if (!isWithinDir(APP_ADS_ROOT!!, dir)) continue
                        for (item in plan.Items!!) {
                            val file2 = File(dir, if (item.Img2_id.isNullOrEmpty()) "NULLFILE" else item.Img2_id!!)
                            if (!isWithinDir(dir, file2) || !isWithinDir(dir, File(dir, item.Img1_id))) continue
                            // An already stored second file is only re-checked. Downloads happen
                            // only while online.
                            if (!item.Img2_id.isNullOrEmpty() && file2.exists()) {
                                if (!isMediaValid(item, file2, 2)) continue
                            } else {
                                if (!NetworkConnectionMonitor.isConnectedNow()) continue
                                // Downloads go to a .temp name and are copied over only after
                                // downloadFile reports more than 1024 bytes, so a partial download
                                // never sits under the name classifyAdsPlan checks. A failed
                                // second-file download falls through to the first file.
                                if (!item.Img2_id.isNullOrEmpty() && downloadFile(item.Img2_id!!, dir.absolutePath, ".temp")) {
                                    val tempFile = File(dir, item.Img2_id + ".temp")
                                    tempFile.copyTo(file2, true)
                                    tempFile.delete()
                                    DebugLog.i(TAG, "downloadFile " + dir.name + "/" + file2.name + " success!!!")
                                    if (!isMediaValid(item, file2, 2)) continue
                                } else {
                                    val file1 = File(dir, item.Img1_id)
                                    if (!file1.exists()) {
                                        if (!downloadFile(item.Img1_id, dir.absolutePath, ".temp")) continue
                                        val tempFile = File(dir, item.Img1_id + ".temp")
                                        tempFile.copyTo(file1, true)
                                        tempFile.delete()
                                        DebugLog.i(TAG, "downloadFile " + dir.name + "/" + file1.name + " success!!!")
                                        if (!isMediaValid(item, file1, 1)) continue
                                    } else if (!isMediaValid(item, file1, 1)) {
                                        continue
                                    }
                                }
                            }
                            // Reached only when isMediaValid has just cached a video size, so
                            // images and already measured videos never set hasNewFile.
                            hasNewFile = true
                        }
                    }
                    // Notifies observers of the plan list after new video sizes were cached.
                    if (hasNewFile) {
                        AppConfig.persist(AppConfig.ConfigKey.adsPlanList)
                    }
                    DebugLog.i(TAG, "end downAllAdsFiles")
                }
            }
        }

        /**
         * Requires file to be strictly inside base after resolving ".." and links. For base /a/b,
         * /a/b/x passes while /a/bc/x and /a/b itself fail. Any error counts as outside.
         */
        private fun isWithinDir(base: File, file: File): Boolean {
            return try {
                file.canonicalPath.startsWith(base.canonicalPath + File.separator)
            } catch (e: Exception) {
                false
            }
        }

        /**
         * Returns true only when the body was written and is more than 1024 bytes, the same
         * threshold classifyAdsPlan uses. Any exception is logged and yields false.
         */
        private fun downloadFile(fileId: String?, dirPath: String, suffix: String): Boolean {
            try {
                val dir = File(dirPath)
                if (!dir.exists()) {
                    dir.mkdirs()
                }
                var url = Constant.DownloadFile_Base_URL + fileId
                val serverConfig = AppConfig.getList(AppConfig.ConfigKey.curServerIndex, Int::class.java)
                // When the first two server config values are both 0, the default base URL prefix
                // is swapped for the one from Constant.getFileServerUrl.
                if (!serverConfig.isNullOrEmpty() && serverConfig[0] == 0 && serverConfig[1] == 0) {
                    val index = url.indexOf(ZenvaFenAppGlideModule.downloadPath)
                    if (index != -1) {
                        url = Constant.getFileServerUrl() + url.substring(index + ZenvaFenAppGlideModule.downloadPath.length)
                    }
                }
                DebugLog.i(TAG, "downloadFile $url")
                if (fileId.isNullOrEmpty()) {
                    return false
                }
                val file = File(dir, fileId + suffix)
                if (!isWithinDir(dir, file)) {
                    return false
                }
                val connection = URL(url).openConnection()
                // The stored session cookie, when present and non-empty, is sent with the request.
                val cookie: String? = AppConfig.get(AppConfig.ConfigKey.cookie, String::class.java)
                if (cookie != null && cookie.isNotEmpty()) {
                    connection.addRequestProperty("Cookie", cookie)
                }
                // The whole body is read into memory before writing, and writeBytes replaces any
                // leftover file with the same temp name.
                val bytes = connection.getInputStream().use { it.readBytes() }
                file.writeBytes(bytes)
                return file.exists() && file.length() > 1024L
            } catch (e: Exception) {
                DebugLog.e(TAG, "downloadFile $fileId", e)
            }
            return false
        }
    }
}
