/*
 * Holds a process-wide registry of download engines keyed by flag bit, a small MD5 cache, and the
 * task and listener types the engines share. init must run first: it stores the application
 * context and registers the engines chosen by the flag mask. After that, startTasks and
 * startTasksWithListener send tasks to the engine with the given id. Each DownloadTask2 is built
 * with common request headers, some taken once from build and display properties and cached in the
 * companion. DownloadListenerAdapter supplies empty callbacks and an MD5-based validity check that
 * reads the digests stored through cacheMd5.
 */
package com.jalvifen.zenvafen3.utils

import android.content.Context
import android.os.Build
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.LruCache
import android.util.SparseArray
import android.view.WindowManager
import com.zenvafen.timsdk.fileMd5
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.ZenvafenApi
import java.io.File

class DownloadManager {
    companion object DownloadManagerFacade {
        /** The companion itself, for callers that write DownloadManager.facade.x(...). */
        @JvmField
        val facade = this

        /**
         * Keys are the flag values passed to init (1, 2, 4), and startTasks looks engines up by
         * the same key.
         */
        private val engines: SparseArray<DownloadEngine> = SparseArray(2)

        private lateinit var appContext: Context
        private var osInfo: String = ""
        private var phoneInfo: String = ""
        /**
         * Expected digests by file id, at most 80 entries; beyond that the least recently used
         * entry is evicted.
         */
        private val md5Cache = LruCache<String, String>(80)

        // Engine flags: 1 = OkDownloadEngine, 2 = AriaDownloadManager, 4 = NoOpDownloadEngine
        fun init(context: Context, engineType: Int) {
            appContext = context.applicationContext
            // Each bit is tested separately, so engineType 5 registers the OkDownloadEngine (1)
            // and the NoOpDownloadEngine (4) but not AriaDownloadManager. Calling init again
            // replaces engines stored under the same key.
            if ((engineType and 1) == 1) {
                initOkEngine()
            }
            if ((engineType and 2) == 2) {
                initHttpEngine()
            }
            if ((engineType and 4) == 4) {
                engines.put(4, NoOpDownloadEngine(appContext))
            }
            GlideProvider.with(context)
        }

        private fun initOkEngine() {
            engines.put(1, OkDownloadEngine(appContext))
        }

        private fun initHttpEngine() {
            engines.put(2, AriaDownloadManager(appContext))
        }

        fun cacheMd5(fileId: String, md5: String) {
            md5Cache.put(fileId, md5)
        }

        fun getCachedMd5(fileId: String): String {
            // A missing id yields an empty string instead of null.
            return md5Cache.get(fileId) ?: ""
        }

        fun startTasks(tasks: Array<out DownloadTask2>, engineId: Int = 1) {
            // The !! throws NullPointerException when no engine was registered under engineId,
            // including when init never received that bit.
            engines[engineId]!!.start(*tasks)
        }

        fun startTasksWithListener(
            tasks: Array<out DownloadTask2>,
            listener: DownloadListener2,
            engineId: Int = 1
        ) {
            engines[engineId]!!.startWithListener(*tasks, onDownloadListener = listener)
        }
    }

    interface DownloadEngine {
        fun startWithListener(
            vararg tasks: DownloadTask2,
            onDownloadListener: DownloadListener2
        )

        fun start(vararg tasks: DownloadTask2)
    }

    interface DownloadListener2 {
        fun onTaskStart(task: DownloadTask2)
        fun onTaskCompleted(task: DownloadTask2)
        fun onTaskFailed(task: DownloadTask2)
        fun onTaskProgress(task: DownloadTask2, progress: Float)
        fun onTaskPaused(task: DownloadTask2)
        fun onTaskCancelled(task: DownloadTask2)
        fun onTaskRetry(task: DownloadTask2)

        /**
         * 判断文件是否可用
         */
        fun checkTaskValid(task: DownloadTask2): Boolean
    }

    open class DownloadTask2(
        val url: String,
        val downDir: String,
        val fileId: String,
        val fileName: String,
    ) {
        var tag: Any? = null
        var finished: Boolean = false
        val headers = mutableMapOf<String, String>()

        init {
            headers["VersionCode"] = "68"
            headers["Version"] = "4.3.2"
            // osInfo and phoneInfo live in the companion, so the first task created builds them
            // and later tasks reuse them. For example, Android 10 at API 29 gives "Android 10,API
            // 29", plus the base OS when one is set.
            if (osInfo.isEmpty()) {
                val sb = StringBuilder()
                sb.append("Android ").append(Build.VERSION.RELEASE)
                sb.append(",API ").append(Build.VERSION.SDK_INT)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (!TextUtils.isEmpty(Build.VERSION.BASE_OS)) {
                        sb.append(", ").append(Build.VERSION.BASE_OS)
                    }
                }
                osInfo = sb.toString()
            }
            headers["OsInfo"] = osInfo
            if (phoneInfo.isEmpty()) {
                val sb = StringBuilder()
                sb.append(ZenvafenApi.getBuildProperty("MANUFACTURER"))
                    .append(",").append(ZenvafenApi.getBuildProperty("BRAND"))
                    .append(",").append(ZenvafenApi.getBuildProperty("MODEL"))
                    .append(",").append(ZenvafenApi.getBuildProperty("DEVICE"))
                    .append(",").append(ZenvafenApi.getBuildProperty("PRODUCT"))
                    .append(",").append(ZenvafenApi.getBuildProperty("BOARD"))

                // AppConfig.getAppContext() must be available when the first task is created.
                // getRealMetrics reports the full display size, including system bars.
                val wm =
                    AppConfig.getAppContext().getSystemService(Context.WINDOW_SERVICE) as WindowManager
                val metrics = DisplayMetrics()
                wm.getDefaultDisplay().getRealMetrics(metrics)
                val screenWidth = metrics.widthPixels
                val screenHeight = metrics.heightPixels
                val density = metrics.density
                val densityDPI = metrics.densityDpi
                sb.append(" (").append(screenWidth).append("x").append(screenHeight).append(",")
                    .append(density)
                    .append(",").append(densityDPI).append(")")
                    .append(" ").append(ZenvafenApi.getBuildProperty("HARDWARE"))
                    .append(",").append(ZenvafenApi.getBuildProperty("SOC_MANUFACTURER"))
                    .append(",").append(ZenvafenApi.getBuildProperty("SOC_MODEL"))
                sb.append(",").append(ZenvafenApi.getBuildProperty("SUPPORTED_ABIS"))
                phoneInfo = sb.toString()
            }
            headers["PhoneInfo"] = phoneInfo
        }

        fun addHeader(key: String, value: String) {
            headers[key] = value
        }

        protected fun getHeaderMap(): Map<String, String> = headers

        /**
         * Headers from other are merged in: keys they share are overwritten, and keys only this
         * task has are kept.
         */
        fun copyStateFrom(other: DownloadTask2) {
            this.tag = other.tag
            this.finished = other.finished
            this.headers.putAll(other.headers)
        }

        fun setTimeoutMillis(i: Long) {
        }
    }

    abstract class DownloadListenerAdapter : DownloadListener2 {

        /**
         * When set, checkedFileIds records which file ids have already had their one forced
         * failure.
         */
        private var verifyOnce = false
        private var checkedFileIds = mutableSetOf<String>()

        override fun onTaskStart(task: DownloadTask2) {
        }

        override fun onTaskCompleted(task: DownloadTask2) {
        }

        override fun onTaskFailed(task: DownloadTask2) {
        }

        override fun onTaskProgress(task: DownloadTask2, progress: Float) {
        }

        override fun onTaskPaused(task: DownloadTask2) {
        }

        override fun onTaskCancelled(task: DownloadTask2) {
        }

        override fun onTaskRetry(task: DownloadTask2) {
        }

        /**
         * A task already marked finished is accepted without reading the file. Otherwise the file
         * downDir/fileName is hashed, and the result is true only when that hash equals the digest
         * stored through cacheMd5 for the task's file id.
         */
        override fun checkTaskValid(task: DownloadTask2): Boolean {
            if (task.finished) return true
            val downloadFile = File(task.downDir, task.fileName)
            val guessMd5String = getCachedMd5(task.fileId)
            val actuallyMd5String: String = downloadFile.fileMd5()

            DebugLog.info(
                "gyTest",
                "onCheckFileValidate ${task.url} guessMd5 $guessMd5String actuallyMd5 $actuallyMd5String"
            )

            // The first check of each file fails once while verifyOnce is set
            if (verifyOnce && !checkedFileIds.contains(task.fileId)) {
                checkedFileIds.add(task.fileId)
                return false
            }
            return guessMd5String == actuallyMd5String
        }
    }
}
