/*
 * Sends diagnostics to Firebase Crashlytics through static calls on the companion object.
 * reportDeviceInfo gathers OS, build and display facts into one batch of custom keys. The
 * exception helpers record throwables, and recordExceptionWithLog links a log line to its report
 * through a shared track id. The user id and the logout flag are stored in Crashlytics and
 * attached to later reports.
 */
package com.jalvifen.zenvafen3.debug

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.view.WindowManager
import com.google.firebase.crashlytics.CustomKeysAndValues
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.utils.ByteUtils

class CrashManager {
    companion object {
        @JvmStatic
        fun initialize(context: Context?) {
            // Nothing to set up here.
        }

        /**
         * Delegates to recordException2, so a null throwable produces no report.
         */
        @JvmStatic
        fun logException(e: Throwable?) {
            recordException2(e)
        }

        /**
         * Read fresh from the Crashlytics SDK on every access.
         */
        val hasPreviousCrash: Boolean
            get() = FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution()

        fun reportDeviceInfo(context: Context) {
            val ctx = context.applicationContext
            initialize(ctx)
            // Builds one line shaped like "Android <release>,API <sdk>, <BASE_OS>, <FINGERPRINT>,
            // <ID>". The BASE_OS part is added only from API 23 and only when it is non-empty.
            var os = "Android " + Build.VERSION.RELEASE
            os += ",API " + Build.VERSION.SDK_INT
            if (Build.VERSION.SDK_INT >= 23 && !TextUtils.isEmpty(Build.VERSION.BASE_OS)) {
                os += ", " + Build.VERSION.BASE_OS
            }
            os += ", " + ZenvafenApi.getBuildProperty("FINGERPRINT")
            os += ", " + ZenvafenApi.getBuildProperty("ID")
            val windowManager = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val displayMetrics = DisplayMetrics()
            // getRealMetrics reports the full display size, including the area used by system
            // bars.
            windowManager.getDefaultDisplay().getRealMetrics(displayMetrics)
            // Produces text such as "1080x2400, density 2.75, densityDpi 440".
            val sDisplay = (displayMetrics.widthPixels.toString() + "x" + displayMetrics.heightPixels + ", density " + displayMetrics.density
                    + ", densityDpi " + displayMetrics.densityDpi)

            // All keys are set in one setCustomKeys batch and stay on every later report until
            // they are overwritten.
            FirebaseCrashlytics.getInstance().setCustomKeys(CustomKeysAndValues.Builder()
                    .putString("OsInfo", os)

                    .putString("MANUFACTURER", ZenvafenApi.getBuildProperty("MANUFACTURER"))
                    .putString("BRAND", ZenvafenApi.getBuildProperty("BRAND"))
                    .putString("MODEL", ZenvafenApi.getBuildProperty("MODEL"))
                    .putString("DEVICE", ZenvafenApi.getBuildProperty("DEVICE"))
                    .putString("PRODUCT", ZenvafenApi.getBuildProperty("PRODUCT"))
                    .putString("BOARD", ZenvafenApi.getBuildProperty("BOARD"))
                    .putString("HARDWARE", ZenvafenApi.getBuildProperty("HARDWARE"))
                    .putString("ID", ZenvafenApi.getBuildProperty("ID"))
                    .putString("DeviceId", AppConfig.getImei())
                    .putString("SOC_MANUFACTURER", ZenvafenApi.getBuildProperty("SOC_MANUFACTURER"))
                    .putString("SOC_MODEL", ZenvafenApi.getBuildProperty("SOC_MODEL"))
                    .putString("SUPPORTED_ABIS", ZenvafenApi.getBuildProperty("SUPPORTED_ABIS"))
                    .putString("DISPLAY", sDisplay)

                    .build())
        }

        fun logMessage(msg: String) {
            FirebaseCrashlytics.getInstance().log(msg)
        }

        fun recordException2(e: Throwable?) {
            if (e != null) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        fun recordExceptionWithLog(e: Throwable?, log: String) {
            // The track id is "CE_EL_" plus the epoch milliseconds and a random suffix from 0 to
            // 999, for example CE_EL_<millis>_517.
            val trackId = "CE_EL_" + System.currentTimeMillis() + "_" + (Math.random() * 1000).toInt()
            logMessage(trackId + " " + log)
            // The same id appears first in the log line and then in the wrapper's message, so the
            // log line and the report can be matched. The wrapper is still recorded when e is
            // null, in which case it has no cause.
            FirebaseCrashlytics.getInstance().recordException(TrackCrashException("TrackId: " + trackId, e))
        }

        fun setUserId2(userId: String) {
            val digest: ByteArray = userId.toByteArray(Charsets.UTF_8)
            // The Crashlytics user id is "UID_" followed by ByteUtils.bytesToHex of the id's UTF-8
            // bytes.
            FirebaseCrashlytics.getInstance().setUserId("UID_" + ByteUtils.bytesToHex(digest))
        }

        fun setLogoutFlag(isLogout: Boolean) {
            // Stored as a Boolean custom key that attaches to every later report until it is set
            // again.
            FirebaseCrashlytics.getInstance().setCustomKey("IsUserLogout", isLogout)
        }

        // The names other callers use for the calls above.
        private var reported = false

        fun hasReported() = reported

        @JvmStatic
        fun report(e: Throwable?) {
            reported = true
            recordException2(e)
        }

        @JvmStatic
        fun reportException(e: Throwable?) = recordException2(e)

        @JvmStatic
        fun reportLogException(e: Throwable?) = logException(e)

        @JvmStatic
        fun e(e: Throwable?, log: String) = recordExceptionWithLog(e, log)

        fun onLogout(isLogout: Boolean) = setLogoutFlag(isLogout)
    }

    private class TrackCrashException(message: String?, cause: Throwable?) : RuntimeException(message, cause)
}
