/*
 * Unpacks the 7z archives bundled in the assets into subdirectories of filesDir/AppResource and
 * checks them again on later starts. startLoading queues a check, and the worker thread runs
 * checkResources. That check re-extracts everything when the completion marker file is missing,
 * re-extracts only the directories the manifest reports invalid, or simply finishes. Every path
 * ends by clearing isBusy and firing the one-shot LoadCallback. State lives in the companion, so
 * it outlives service instances, and on API 26+ the service unbinds itself after each intent.
 */
package com.jalvifen.zenvafen3.obb

import android.app.IntentService
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Binder
import android.os.Build
import android.os.IBinder
import com.hzy.lib7z.IExtractCallback
import com.hzy.lib7z.Z7Extractor
import com.jalvifen.zenvafen3.utils.ByteUtils
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.ThreadPools
import java.io.File

class AppResourceLoadService : IntentService("AppResourceLoadThread") {

    /**
     * Passing the intent to onStart places it on the IntentService work queue, so binding alone is
     * enough to start the work.
     */
    override fun onBind(intent: Intent?): IBinder {
        onStart(intent, -1)
        return Binder()
    }

    override fun onCreate() {
        super.onCreate()
        isServiceRunning = true
        // Every worker method reads this shared context, so onCreate must have run before any of
        // them; the service lifecycle ensures this.
        appContext = applicationContext
    }

    /**
     * Also called directly by unbindServiceSafely when unbinding fails, so isServiceRunning is
     * cleared either way.
     */
    override fun onDestroy() {
        LogUtil.info(TAG, "onDestroy")
        isServiceRunning = false
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        return super.onStartCommand(intent, flags, startId)
    }

    override fun onHandleIntent(intent: Intent?) {
        // A missing intent or a missing extra becomes WORK_NONE, which does no work, but the
        // unbind below still happens.
        when (intent?.getIntExtra(EXTRA_WORK, WORK_NONE) ?: WORK_NONE) {
            WORK_CHECK -> {
                // A null array leads to the default directories; an empty array, which
                // startLoading sends when no dirs are given, leads there too inside
                // checkResources.
                intent!!.getStringArrayExtra(EXTRA_DIRS)?.let {
                    checkResources(*it)
                } ?: checkResources()
            }

            WORK_LOAD -> loadResources()
            WORK_CLEAR -> handleCleanupAction()
        }

        // On API 26+ the service was bound rather than started, so it unbinds after each intent by
        // posting to the main-thread handler.
        if (Build.VERSION.SDK_INT >= 26) {
            val service = this
            ThreadPools.mainExecutor.handler.post {
                unbindServiceSafely(service)
            }
        }
    }

    private fun handleCleanupAction() {
    }

    private fun checkResources(vararg dirs: String) {
        isBusy = true
        LogUtil.info(TAG, "startCheck ${ByteUtils.serializableArrayToString(arrayOf<java.io.Serializable>(*dirs))}")
        val startAt = System.currentTimeMillis()

        // The manifest is loaded once, only when it is not already synced.
        val manifestHelper = AppResourceManifest.Companion
        if (!manifestHelper.isManifestSynced()) {
            manifestHelper.init(appContext)
        }

        // loadResources creates this marker last, so when it is absent no extraction has completed
        // under the current name; the whole tree is then deleted and rebuilt.
        val markedCompletedFilePath =
            "${appContext.filesDir.absolutePath}/$RESOURCE_DIR/$RESOURCE_MANIFEST_NAME"
        val markedCompletedFile = File(markedCompletedFilePath)
        if (!markedCompletedFile.exists()) {
            clearExtractedResources()
            LogUtil.info(TAG, "startCheck end take ${System.currentTimeMillis() - startAt}ms")
            loadResources()
            return
        }

        // Dirs given by the caller are used as they are, so they must be full paths; defaults
        // become "<filesDir>/AppResource/Gifs" and the like.
        var checkDirs = arrayOf(*dirs)
        if (checkDirs.isEmpty()) {
            checkDirs = arrayOf("GifFrames", "GreetingCard", "Internal_Image", "Gifs")
            checkDirs.indices.forEach { dirIndex ->
                checkDirs[dirIndex] =
                    "${appContext.filesDir.absolutePath}/$RESOURCE_DIR/${checkDirs[dirIndex]}"
            }
        }

        val dirsToRedownload = manifestHelper.findInvalidDirs(appContext, *checkDirs)
        if (dirsToRedownload.isNotEmpty()) {
            // The delete path is filesDir/AppResource plus each returned entry, so the result of
            // findInvalidDirs is used as names under that root.
            dirsToRedownload.forEach { dir ->
                File("${appContext.filesDir.absolutePath}/$RESOURCE_DIR/$dir").deleteRecursively()
            }

            LogUtil.info(TAG, "startCheck end take ${System.currentTimeMillis() - startAt}ms")
            // loadResources clears isBusy and fires the callback itself, so this path returns
            // straight after it.
            loadResources(*dirsToRedownload.toTypedArray())
            return
        }

        isBusy = false
        LogUtil.info(TAG, "startCheck end take ${System.currentTimeMillis() - startAt}ms")

        // The first call invokes and clears the callback; after the 16 ms sleep the second call
        // reaches only a callback registered in that gap through setLoadCallback.
        fireCallback()
        Thread.sleep(16)
        fireCallback()
    }

    /**
     * Extracts synchronously on the IntentService worker thread, one archive per directory.
     */
    private fun loadResources(vararg dirs: String) {
        isBusy = true
        LogUtil.info(TAG, "startLoad ${ByteUtils.serializableArrayToString(arrayOf<java.io.Serializable>(*dirs))}")
        val startAt = System.currentTimeMillis()

        var dirsToDownload = dirs
        if (dirsToDownload.isEmpty()) {
            dirsToDownload = arrayOf(
                "Gifs",
                "GifFrames",
                "GreetingCard",
                "Internal_Image"
            )
        }

        val mAssetManager = appContext.assets
        val resourcePath = "${appContext.filesDir.absolutePath}/$RESOURCE_DIR/"

        dirsToDownload.forEach {
            val resourceDirPath = resourcePath + it
            val resourceDir = File(resourceDirPath)
            // Creating a subdirectory also creates the AppResource root, which the marker file
            // below needs as its parent.
            if (!resourceDir.exists()) {
                resourceDir.mkdirs()
            }
            // Each archive is read from the asset "<dir>/Resources.7z"; AssetExtractCallback only
            // logs, so an extraction error does not stop the loop or the marker creation.
            Z7Extractor.extractAsset(
                mAssetManager,
                getArchivePath(it),
                resourceDir.absolutePath,
                AssetExtractCallback(getArchivePath(it))
            )
        }

        val createdMarkedCompletedFilePath =
            "${appContext.filesDir.absolutePath}/$RESOURCE_DIR/$RESOURCE_MANIFEST_NAME"
        // createNewFile leaves an existing marker untouched, so repeated loads are harmless.
        File(createdMarkedCompletedFilePath).createNewFile()

        isBusy = false
        LogUtil.info(TAG, "startLoad end take ${System.currentTimeMillis() - startAt}ms")

        fireCallback()
        Thread.sleep(16)
        fireCallback()
    }

    private fun getArchivePath(dirName: String): String = "$dirName/Resources.7z"

    /**
     * Deleting the root also removes the marker, so the next check extracts everything again.
     */
    private fun clearExtractedResources() {
        LogUtil.info(TAG, "clearAllExtractedResources")
        val rootDirFile = File(appContext.filesDir, RESOURCE_DIR)
        rootDirFile.deleteRecursively()
        LogUtil.info(TAG, "clearAllExtractedResources done")
    }

    /**
     * Logs extraction progress for one archive; each archive gets a new instance, so progressCount
     * starts again from zero.
     */
    abstract class ExtractCallback(private val resourcePath: String) : IExtractCallback {
        private var progressCount = 0

        override fun onStart() {
            LogUtil.info(TAG, "start extract from $resourcePath")
        }

        override fun onGetFileNum(fileNum: Int) {
            LogUtil.info(TAG, "onGetFileNum $fileNum $resourcePath")
        }

        override fun onProgress(name: String?, size: Long) {
            progressCount++
            LogUtil.info(
                TAG,
                "onProgress $progressCount $name fileSize $size"
            )
        }

        override fun onError(errorCode: Int, message: String?) {
            LogUtil.error(
                TAG,
                "onError $resourcePath errorCode $errorCode message $message"
            )
        }

        override fun onSucceed() {
            LogUtil.info(TAG, "extract from $resourcePath succeed")
        }
    }

    class AssetExtractCallback(resourcePath: String) : ExtractCallback(resourcePath)

    /**
     * Called at most once per registration, because fireCallback clears it after the call.
     */
    interface LoadCallback {
        fun onLoaded()
    }

    companion object {
        private const val TAG = "AppResourceLoadService"

        private const val RESOURCE_DIR = "AppResource"
        /**
         * Renaming this marker makes every existing install miss it, which triggers a full clear
         * and re-extract on the next check.
         */
        private const val RESOURCE_MANIFEST_NAME = "AppResourceManifest_V20230320_0"

        private const val EXTRA_WORK = "Action"
        private const val EXTRA_DIRS = "Dirs"
        private const val WORK_NONE = 0
        private const val WORK_CHECK = 1
        private const val WORK_LOAD = 2
        private const val WORK_CLEAR = 3

        private lateinit var appContext: Context

        private var isServiceRunning = false

        /**
         * Starts true, so isBusy() reports busy until the first check or load has finished.
         */
        private var isBusy = true

        private var loadCallback: LoadCallback? = null

        /**
         * A single shared instance, because unbindService must receive the same connection that
         * was passed to bindService.
         */
        private val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                LogUtil.info(TAG, "onServiceConnected")
            }

            override fun onServiceDisconnected(name: ComponentName?) {
                LogUtil.info(TAG, "onServiceDisconnected")
            }
        }

        /**
         * Synchronized on the companion together with setLoadCallback, so a callback is either
         * fired and cleared here or registered after the clear, never lost in between.
         */
        @Synchronized private fun fireCallback() {
            loadCallback?.onLoaded()
            loadCallback = null
        }

        private fun startLoadService(context: Context, intent: Intent) {
            // Binding with BIND_AUTO_CREATE creates the service on API 26+, where Android rejects
            // startService calls made from the background.
            if (Build.VERSION.SDK_INT >= 26) {
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            } else {
                context.startService(intent)
            }
        }

        fun updateFrame(
            op: String,
            animName: String,
            loopIndex: Int,
            frameAppResource: AppResource,
            frameFileMd5: String,
            totalFrames: Int,
            loopAppResource: AppResource?
        ) {
        }

        fun isBusy(): Boolean {
            return isBusy
        }

        /**
         * @param dirs directories to check; the defaults are used if empty
         */
        fun startLoading(context: Context, vararg dirs: String) {
            // Set before the service exists, so isBusy() is already true when startLoading
            // returns.
            isBusy = true

            val appContext = context.applicationContext
            val starter = Intent(context, AppResourceLoadService::class.java)
            starter.putExtra(EXTRA_WORK, WORK_CHECK)
            // Always puts an array, empty when no dirs are given, and copyOf keeps a separate copy
            // of the vararg array.
            starter.putExtra(EXTRA_DIRS, arrayOf(*dirs))
            startLoadService(appContext, starter)
        }

        fun isServiceRunning(): Boolean {
            return isServiceRunning
        }

        @Synchronized fun setLoadCallback(callback: LoadCallback?) {
            loadCallback = callback
        }

        /**
         * If unbinding throws, for example because the connection is not bound, the catch calls
         * onDestroy on the instance, which clears isServiceRunning.
         */
        private fun unbindServiceSafely(service: AppResourceLoadService) {
            try {
                appContext.unbindService(serviceConnection)
            } catch (e: Exception) {
                service.onDestroy()
                e.printStackTrace()
            }
        }
    }
}
