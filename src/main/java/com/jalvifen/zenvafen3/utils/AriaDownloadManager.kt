/*
 * Adapts the Aria download library to DownloadManager.DownloadEngine. Construction makes two calls
 * on a_2 with the context and with this. startWithListener then prepares each task in turn through
 * enqueueTask. The overrides below only write a log line with an event label and the task key,
 * which prints as null when the task is null.
 */
package com.jalvifen.zenvafen3.utils

import android.content.Context
import com.arialyy.aria.core.common.d_2
import com.arialyy.aria.core.download.j_2
import e.a_2
import r.e_2

class AriaDownloadManager(context: Context) : j_2, DownloadManager.DownloadEngine {
    private val tag = "AriaDownloadEngine"
    private val logger = DebugLog.facade

    init {
        a_2.d(context)
        a_2.b(this).j()
    }

    private fun enqueueTask(t: DownloadManager.DownloadTask2, oDL: DownloadManager.DownloadListener2) {
        val atarget = a_2.b(this).i(t.url)
        // 设置 Url Headers
        val headers = t.headers
        // Headers are attached only when the collection is non-empty, so an empty one leaves the
        // target unchanged.
        if (headers.isNotEmpty()) {
            val d3 = d_2()
            d3.a(headers)
            atarget.g(d3)
        }

        // For example, downDir "/a/b" and fileName "x.mp4" give "/a/b/x.mp4", and "/a/b/" gives
        // the same. An empty downDir throws on last().
        val f1 = if (t.downDir.last() == '/') "${t.downDir}" else "${t.downDir}/"
        atarget.h(f1 + t.fileName)

        t.timeoutMillis = atarget.d()
    }

    override fun start(vararg tasks: DownloadManager.DownloadTask2) {

    }

    override fun startWithListener(
        tasks: Array<DownloadManager.DownloadTask2>,
        onDownloadListener: DownloadManager.DownloadListener2
    ) {
        // Tasks are handed over in array order, and an empty array does nothing.
        for(t in tasks) {
            enqueueTask(t, onDownloadListener)
        }
    }

    override fun q(t: e_2?) {
        logger.info(tag, "onTaskCancel ${t?.key}")
    }

    override fun b(t: e_2?) {
        logger.info(tag, "onTaskComplete ${t?.key}")
    }

    override fun m(task: e_2?, e: Exception?) {
        logger.error(tag, "onTaskFail ${task?.key}  $e")
    }

    override fun r(t: e_2?) {
        logger.info(tag, "onTaskPre ${t?.key}")
    }

    override fun l(t: e_2?) {
        logger.info(tag, "onTaskResume ${t?.key}")
    }

    override fun o(t: e_2?) {
        logger.info(tag, "onTaskRunning ${t?.key}")
    }

    override fun j(t: e_2?) {
        logger.info(tag, "onTaskStart ${t?.key}")
    }

    override fun k(t: e_2?) {
        logger.info(tag, "onTaskStop ${t?.key}")
    }

    override fun n(t: e_2?) {
        logger.info(tag, "onWait ${t?.key}")
    }

    override fun w(t: e_2?) {
        logger.info(tag, "onNoSupportBreakPoint ${t?.key}")
    }

    override fun d(t: e_2?) {
        logger.info(tag, "onPre ${t?.key}")
    }

}
