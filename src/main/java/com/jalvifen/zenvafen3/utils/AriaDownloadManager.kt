/*
 * Adapts the Aria download library to DownloadManager.DownloadEngine. Construction makes two calls
 * on Aria, with the context and with this. startWithListener then prepares each task in turn through
 * enqueueTask, which keeps the task and its listener under the task's URL. The overrides below
 * write a log line with an event label and the task key, which prints as null when the task is
 * null; completion and failure also tell the kept listener.
 */
package com.jalvifen.zenvafen3.utils

import android.content.Context
import com.arialyy.aria.core.Aria
import com.arialyy.aria.core.common.HttpOption
import com.arialyy.aria.core.download.DownloadTaskListener
import com.arialyy.aria.core.task.DownloadTask
import java.util.concurrent.ConcurrentHashMap

class AriaDownloadManager(context: Context) : DownloadTaskListener, DownloadManager.DownloadEngine {
    private val tag = "AriaDownloadEngine"
    private val logger = DebugLog.facade
    private val listeners = ConcurrentHashMap<String, Pair<DownloadManager.DownloadTask2, DownloadManager.DownloadListener2>>()

    init {
        Aria.init(context)
        Aria.download(this).register()
    }

    private fun enqueueTask(t: DownloadManager.DownloadTask2, listener: DownloadManager.DownloadListener2) {
        val downloadTarget = Aria.download(this).load(t.url)
        // 设置 Url Headers
        val headers = t.headers
        // Headers are attached only when the collection is non-empty, so an empty one leaves the
        // target unchanged.
        if (headers.isNotEmpty()) {
            val httpOption = HttpOption()
            httpOption.addHeaders(headers)
            downloadTarget.option(httpOption)
        }

        // For example, downDir "/a/b" and fileName "x.mp4" give "/a/b/x.mp4", and "/a/b/" gives
        // the same. An empty downDir throws on last().
        val dirPath = if (t.downDir.last() == '/') "${t.downDir}" else "${t.downDir}/"
        downloadTarget.setFilePath(dirPath + t.fileName)

        listeners[t.url] = t to listener
        downloadTarget.create()
    }

    override fun start(vararg tasks: DownloadManager.DownloadTask2) {

    }

    override fun startWithListener(
        vararg tasks: DownloadManager.DownloadTask2,
        onDownloadListener: DownloadManager.DownloadListener2
    ) {
        // Tasks are handed over in array order, and an empty array does nothing.
        for(t in tasks) {
            enqueueTask(t, onDownloadListener)
        }
    }

    override fun onTaskCancel(t: DownloadTask?) {
        logger.info(tag, "onTaskCancel ${t?.key}")
    }

    override fun onTaskComplete(t: DownloadTask?) {
        logger.info(tag, "onTaskComplete ${t?.key}")
        listeners.remove(t?.key ?: return)?.let { (task, listener) -> listener.onTaskCompleted(task) }
    }

    override fun onTaskFail(task: DownloadTask?, e: Exception?) {
        logger.error(tag, "onTaskFail ${task?.key}  $e")
        listeners.remove(task?.key ?: return)?.let { (t, listener) -> listener.onTaskFailed(t) }
    }

    override fun onTaskPre(t: DownloadTask?) {
        logger.info(tag, "onTaskPre ${t?.key}")
    }

    override fun onTaskResume(t: DownloadTask?) {
        logger.info(tag, "onTaskResume ${t?.key}")
    }

    override fun onTaskRunning(t: DownloadTask?) {
        logger.info(tag, "onTaskRunning ${t?.key}")
    }

    override fun onTaskStart(t: DownloadTask?) {
        logger.info(tag, "onTaskStart ${t?.key}")
    }

    override fun onTaskStop(t: DownloadTask?) {
        logger.info(tag, "onTaskStop ${t?.key}")
    }

    override fun onWait(t: DownloadTask?) {
        logger.info(tag, "onWait ${t?.key}")
    }

    override fun onNoSupportBreakPoint(t: DownloadTask?) {
        logger.info(tag, "onNoSupportBreakPoint ${t?.key}")
    }

    override fun onPre(t: DownloadTask?) {
        logger.info(tag, "onPre ${t?.key}")
    }

}
