/*
 * Copies files bundled under assets subfolders into the app's media storage, so they can be used
 * through an absolute file path. A strategy is registered for each assets folder, and every lookup
 * or sync goes through it. The strategy computes the destination path and copies a file when the
 * local copy is missing or its length differs from the asset. Folders must be registered before
 * lookups or syncs. An unregistered folder makes getFilePathFromAssets return "" and
 * syncResourceFromAssets report false.
 */
package com.zenvafen.timsdk.utils

import android.os.SystemClock
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import java.io.File

/**
 * 业务可能存在把一些文件放在assets路径下面，这里负责把assets里的资源同步到app文件夹下。
 */
class TimAssetsResourceHelper {

    companion object {
        /**
         * Keyed by assets folder name. Registering the same folder again replaces the earlier
         * strategy.
         */
        private val strategies = mutableMapOf<String, ResourceStrategy>()

        fun registerStrategy(dir: String, strategy: ResourceStrategy? = null) {
            // The name is used as a relative asset path, so empty names and names starting with
            // '/' are ignored.
            if (dir.isEmpty() || dir[0] == '/') return
            // The default strategy is built with "" and then given dir. Every registered strategy
            // therefore ends up with dir equal to its key.
            strategies[dir] = (strategy ?: DefaultResourceStrategy("")).apply {
                this.dir = dir
            }
        }

        /**
         * 根据文件Id获取本地文件绝对路径，获取不到返回空字符串
         * @param dir 放置在assets路径的文件夹名字
         * @param fileId 文件名，设计上是文件id
         * @param copyIfMissing 是否需要从assets拷贝该文件
         * @param isAsync 同步处理才能确保该文件路径在本函数返回时是存在的
         */
        fun getFilePathFromAssets(dir: String, fileId: String, copyIfMissing: Boolean = false, isAsync: Boolean = true): String {
            val strategy = strategies[dir]
            return strategy?.getFilePath(fileId)?.apply {
                // The path is returned whether or not a copy runs. With isAsync true, the file may
                // not exist yet when the caller uses the path.
                if (isNotEmpty() && copyIfMissing) {
                    TimSdk.runTask(isAsync) {
                        strategy.copyResourceIfNeeded(fileId)
                    }
                }
            } ?: ""
        }

        fun syncAllResourceFromAssets() {
            // Runs as a single background task. Each folder is synced synchronously inside it, one
            // after another, with no callback.
            TimSdk.runTask(true) {
                strategies.values.forEach { strategy ->
                    syncResourceFromAssets(strategy.dir, false)
                }
            }
        }

        /**
         * 把assets文件夹下的文件都拷贝到app文件夹下。
         * @param dir 放置在assets路径的文件夹名字
         * @param isAsync 是否要异步方式执行，无论同步还是异步，都会在资源拷贝完成后进行回调
         */
        fun syncResourceFromAssets(dir: String, isAsync: Boolean = true, callback: ((Boolean) -> Unit)? = null) {
            // For an unregistered folder, the callback gets false right away on the caller's
            // thread. When there is no callback, the elvis chain ends in Unit.
            val strategy = strategies[dir] ?: return callback?.invoke(false) ?: Unit
            TimSdk.runTask(isAsync) {
                val context = TimSdk.appContext
                val allFile = context?.resources?.assets?.list(strategy.dir)
                // With no app context the listing is null, and this is still reported as success.
                if (allFile == null) {
                    callback?.invoke(true)
                    return@runTask
                }
                val now = SystemClock.elapsedRealtime()
                var completedCount = 0
                for (fileId in allFile) {
                    // Only files already up to date or copied successfully are counted. The
                    // callback gets true even if some copies fail.
                    if (strategy.copyResourceIfNeeded(fileId)) {
                        completedCount++
                    }
                }
                TimSdkLog.i(msg = "TimAssetsResourceHelper.syncResourceFromAssets  /assets/${strategy.dir} ==>  allFileSize ${allFile.size} completedCount $completedCount  copyTime ${SystemClock.elapsedRealtime() - now}ms")
                callback?.invoke(true)
            }
        }
    }

    /**
     * dir is mutable so that registerStrategy can set it after the strategy is built.
     */
    abstract class ResourceStrategy(var dir: String) {
        abstract fun getFilePath(fileId: String): String
        abstract fun copyResourceIfNeeded(fileId: String): Boolean

        /**
         * Opening "$dir/$fileId" throws when the asset is missing. The exception is logged and the
         * method returns false.
         */
        fun checkResourceExist(fileId: String): Boolean {
            val context = TimSdk.appContext ?: return false
            var exist = false
            try {
                context.resources.assets.open("$dir/$fileId")?.run {
                    exist = true
                    close()
                }
            } catch (e: Exception) {
                TimSdkLog.e(msg = "TimAssetsResourceHelper.checkResourceExist ${e.message}")
            }
            return exist
        }

        /**
         * Returns available() from a freshly opened asset stream, or 0 when there is no context or
         * opening fails. copyResourceIfNeeded compares this value with the local file's length.
         */
        fun getResourceSize(fileId: String): Int {
            val context = TimSdk.appContext ?: return 0
            var count = 0
            try {
                context.resources.assets.open("$dir/$fileId")?.run {
                    count = available()
                    close()
                }
            } catch (e: Exception) {
            }
            return count
        }
    }


    open class DefaultResourceStrategy(dir: String) : ResourceStrategy(dir){
        override fun getFilePath(fileId: String): String {
            // An empty fileId or a missing asset gives "".
            if (fileId.isNotEmpty() && checkResourceExist(fileId)) {
                val fileStoreHandler = TimSdk.fileStoreHandler
                // A placeholder voice message whose sessionId is the marker string makes the file
                // store return a media path that contains that marker.
                val mediaPathHandler: BaseTMessage = TChatMessage()
                mediaPathHandler.sessionId = "TimAssetsResourceHelper"
                mediaPathHandler.type = TMessageType.Voice

                val mediaPath = fileStoreHandler.getMessageMediaPath(mediaPathHandler)
                // 删除末尾的路径后和dir拼接成完整路径，注意getMessageMediaPath可能返回null
                return mediaPath?.run {
                    val key = "TimAssetsResourceHelper"
                    var directory = try {
                        // The path is cut just before the marker. If mediaPath were
                        // /a/b/TimAssetsResourceHelper/c, directory would be /a/b/ and the result
                        // /a/b/$dir/$fileId.
                        val keyIndex = indexOf(key)
                        if (keyIndex > 0) {
                            substring(0, keyIndex)
                        } else {
                            // If the marker is absent or at index 0, the path is kept up to and
                            // including its last '/'. With no '/' at all this yields "", and the
                            // method returns "".
                            substring(0, lastIndexOf('/') + 1)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                        ""
                    }
                    if (directory.isNotEmpty()) directory + "$dir/$fileId" else ""
                } ?: ""
            }
            return ""
        }

        override fun copyResourceIfNeeded(fileId: String): Boolean {
            val pathInCache = getFilePath(fileId)
            if (pathInCache.isEmpty()) return false
            val file = File(pathInCache)
            // The copy is skipped when the file exists with the same length as the asset.
            if (file.exists() && file.length() == getResourceSize(fileId).toLong()) return true
            file.parentFile?.takeIf { !it.exists() }?.mkdirs()
            val context = TimSdk.appContext ?: return false
            return try {
                // Overwrites the destination. Any exception, such as a missing asset or an
                // unwritable path, returns false.
                context.resources.assets.open("$dir/$fileId").use { from ->
                    file.outputStream().use { to ->
                        from.copyTo(to, DEFAULT_BUFFER_SIZE)
                    }
                }
                true
            } catch (e: Exception) {
                false
            }
        }
    }

}
