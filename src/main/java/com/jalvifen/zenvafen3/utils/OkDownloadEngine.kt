/*
 * Adapts the OkDownload library to DownloadManager's engine interface. The constructor installs a
 * process-wide OkDownload singleton. Each DownloadTask2 is turned into a DownloadTaskRequest,
 * which builds one library DownloadTask and tags it with itself. Library callbacks reach
 * OkDownloadListener, which reads that tag back to map library events onto DownloadListener2
 * calls. The request's lastEvent field is the state those callbacks share: taskStart, connectStart
 * and connectEnd overwrite it, and infoReady reads it. DownloadLogger separately writes every
 * task's monitor events to TimSdkLog.
 */
package com.jalvifen.zenvafen3.utils

import android.content.Context
import com.liulishuo.okdownload.DownloadMonitor
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.core.breakpoint.BlockInfo
import com.liulishuo.okdownload.core.breakpoint.BreakpointInfo
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.cause.ResumeFailedCause
import com.liulishuo.okdownload.core.connection.DownloadUrlConnection
import com.liulishuo.okdownload.core.file.ProcessFileStrategy
import com.liulishuo.okdownload.core.listener.DownloadListener4WithSpeed
import com.liulishuo.okdownload.core.listener.assist.Listener4SpeedAssistExtend
import com.zenvafen.timsdk.TimSdkLog
import java.util.Locale

class OkDownloadEngine(context: Context) : DownloadManager.DownloadEngine {

    init {
        // Both connect and read time out after 15000 ms, that is 15 seconds, for every connection
        // the singleton opens.
        val connectionFactory: DownloadUrlConnection.Factory =
            DownloadUrlConnection.Factory(DownloadUrlConnection.Configuration().connectTimeout(15000).readTimeout(15000))
        val builder: OkDownload.Builder =
            OkDownload.Builder(context).connectionFactory(connectionFactory).processFileStrategy(ProcessFileStrategy())
        builder.monitor(DownloadLogger())
        // Installs the configured instance process-wide, so later OkDownload.with() calls use it,
        // including the breakpoint store lookup in taskEnd.
        OkDownload.setSingletonInstance(builder.build())
    }

    override fun startWithListener(vararg tasks: DownloadManager.DownloadTask2, onDownloadListener: DownloadManager.DownloadListener2) {
        val innerTasks: Array<DownloadTask?> = arrayOfNulls(tasks.size)
        var i = 0
        for (taskRequest in tasks) {
            // wrapTask returns a request that already is a DownloadTaskRequest unchanged, so
            // start() on it builds its internal task at most once.
            val wrapTask: DownloadTaskRequest = wrapTask(taskRequest)
            wrapTask.start()
            innerTasks[i] = wrapTask.internalTask
            i++
        }
     // All tasks share one listener instance, which tells them apart only through each task's tag.
     DownloadTask.enqueue(innerTasks, OkDownloadListener(onDownloadListener))

    }


    override fun start(vararg tasks: DownloadManager.DownloadTask2) {
        val innerTasks: Array<DownloadTask?> = arrayOfNulls(tasks.size)
        var i = 0
        for (taskRequest in tasks) {
            val wrapTask: DownloadTaskRequest = wrapTask(taskRequest)
            wrapTask.start()
            innerTasks[i] = wrapTask.internalTask
            i++
        }
        DownloadTask.cancel(innerTasks as Array<DownloadTask>)
    }

    /**
     * Returns the argument itself when it already is a DownloadTaskRequest, so its started flag
     * and internal task are kept. Any other DownloadTask2 is copied into a new request with the
     * same url, directory, fileId and fileName, and then copyStateFrom runs on it.
     */
    private fun wrapTask(gTaskRequest: DownloadManager.DownloadTask2): DownloadTaskRequest {
        return if (gTaskRequest is DownloadTaskRequest) gTaskRequest else DownloadTaskRequest(
            gTaskRequest.url,
            gTaskRequest.downDir,
            gTaskRequest.fileId,
            gTaskRequest.fileName
        )
            .also { it.copyStateFrom(gTaskRequest) }
    }

    /**
     * Translates OkDownload listener callbacks into DownloadListener2 calls. Callbacks whose task
     * tag is not a DownloadTaskRequest are ignored, and the block, fetch and trial-connection
     * hooks do nothing.
     */
    private class OkDownloadListener(private val callback: DownloadManager.DownloadListener2) : DownloadListener4WithSpeed() {

        override fun blockEnd(
            task: DownloadTask,
            blockIndex: Int,
            info: BlockInfo?,
            blockSpeed: SpeedCalculator
        ) {
        }

        override fun connectEnd(task: DownloadTask, blockIndex: Int, responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>) {

            var fileCheck = ""
            val tagValue = task.tag as? DownloadTaskRequest
            // The lookup uses the exact key "Filecheck". A missing header or an empty value list
            // leaves fileCheck empty, and then nothing is cached.
            responseHeaderFields["Filecheck"]?.let {
               var fileCheckPart =  if (it.isEmpty()) ""
                else it[0]

               fileCheck =  fileCheckPart

            }

            tagValue?.lastEvent = "connectEnd"

            if (fileCheck.isNotEmpty() && tagValue != null) {
                // Caches the first header value uppercased under the request's fileId, so "ab12"
                // is stored as "AB12".
                DownloadManager.facade.cacheMd5(tagValue.fileId, fileCheck.uppercase(Locale.getDefault()))
            }
        }


        override fun connectStart(task: DownloadTask, blockIndex: Int, requestHeaderFields: MutableMap<String, MutableList<String>>) {
            (task.tag as? DownloadTaskRequest)?.let {
                it.lastEvent = "connectStart"
            }
        }

        override fun connectTrialEnd(task: DownloadTask, responseCode: Int, responseHeaderFields: MutableMap<String, MutableList<String>>) {
        }

        override fun connectTrialStart(task: DownloadTask, requestHeaderFields: MutableMap<String, MutableList<String>>) {
        }

        override fun fetchEnd(task: DownloadTask, blockIndex: Int, contentLength: Long) {
        }

        override fun fetchStart(task: DownloadTask, blockIndex: Int, contentLength: Long) {
        }

        override fun infoReady(task: DownloadTask, info: BreakpointInfo, fromBreakpoint: Boolean, model: Listener4SpeedAssistExtend.Listener4SpeedModel) {
            // Forwards onTaskStart only while lastEvent still holds "taskStart", meaning no
            // connectStart or connectEnd has overwritten it since taskStart ran.
            if ((task.tag as? DownloadTaskRequest)?.lastEvent == "taskStart")
                (task.tag as? DownloadTaskRequest)?.let {
                    callback.onTaskStart(it)
                }

        }

        override fun progress(task: DownloadTask, currentOffset: Long, taskSpeed: SpeedCalculator) {
            (task.tag as? DownloadManager.DownloadTask2)?.let { gTaskRequest ->
                if (gTaskRequest != null) {
                    task.info?.let {
                        // The fraction comes from the task's breakpoint info rather than
                        // currentOffset, so 512 of 2048 bytes gives 0.25. Nothing is reported
                        // while task.info is null.
                        callback.onTaskProgress(gTaskRequest,   it.totalOffset  * 1.0F / it.totalLength)
                    }
                }
            }
        }

        override fun progressBlock(task: DownloadTask, blockIndex: Int, currentBlockOffset: Long, blockSpeed: SpeedCalculator) {
        }

        override fun taskEnd(task: DownloadTask, cause: EndCause, realCause: java.lang.Exception?, taskSpeed: SpeedCalculator) {

            val tagValue: DownloadTaskRequest? = task.tag as? DownloadTaskRequest
            var inCause = cause
            if (tagValue != null) {
                if (cause == EndCause.ERROR) {
                    // Only an ERROR whose message contains this block-info offset text is a
                    // candidate for being treated as completed.
                    val mustInformUI = if (realCause != null && null != realCause.message && realCause.message?.contains("The current offset on block-info isn't update correct", false) == true) {
                        true
                    } else {
                        false
                    }
                    if (mustInformUI) {
                        task.file?.let {
                            if (it.exists()) {
                                // The offset error counts as completed when the number between "," and "!=" equals the file length
                                val secondPart = realCause?.message!!.substring(realCause.message!!.indexOf(",") + 1, realCause.message!!.indexOf("!="))
                                // Example: if the text between the first "," and "!=" trims to
                                // "1024" and the file on disk is 1024 bytes long, the cause
                                // becomes COMPLETED. A missing file or any other length keeps
                                // ERROR.
                                if ((secondPart.trim() == it.length().toString())) {
                                    inCause = EndCause.COMPLETED
                                }

                            }
                        }
                    }
                }

                // inCause holds the possibly reclassified cause; the original cause only drove the
                // check above.
                when (inCause) {
                    EndCause.COMPLETED -> {
                        if (callback.checkTaskValid(tagValue))
                            callback.onTaskCompleted(tagValue)
                        else {
                            // When checkTaskValid is false, the breakpoint is removed and the file
                            // deleted. The re-enqueued task then starts from zero instead of
                            // resuming or passing as already completed, and this same listener
                            // handles it again.
                            OkDownload.with().breakpointStore().remove(task.id);
                            task.file!!.delete()
                            executor.sendTaskDelayed(1, 500) { task.enqueue(this) }
                        }
                    }

                    EndCause.CANCELED -> {
                        callback.onTaskCancelled(tagValue)
                    }

                    // A same-task-busy end reports nothing to the callback.
                    EndCause.SAME_TASK_BUSY -> {
                    }

                    else -> {
                        // Any other cause, including an ERROR not reclassified above, asks the
                        // callback to retry.
                        callback.onTaskRetry(tagValue)
                    }
                }
            }
        }

        override fun taskStart(task: DownloadTask) {
            val tagValue: DownloadTaskRequest? = task.tag as? DownloadTaskRequest
            if (tagValue != null) {
                // infoReady reports the start; this only lets it tell that no connection event
                // has happened yet.
                tagValue.lastEvent = "taskStart"
            }
        }

        companion object ListenerCompanion {
            /**
             * One handler shared by all listener instances; taskEnd uses it to delay re-enqueueing
             * a task.
             */
            private val executor = LifecycleTaskHandler()
        }
     }


    /**
     * Installed as the singleton's monitor, so it logs start, end and resume decisions for every
     * task, whether or not the task has a listener.
     */
    internal class DownloadLogger : DownloadMonitor {
        override fun taskDownloadFromBeginning(task: DownloadTask, info: BreakpointInfo, cause: ResumeFailedCause?) {
            TimSdkLog.logger.log(msg = "taskDownloadFromBeginning  " + task + "  " + info + "  " + cause)
        }

        override fun taskDownloadFromBreakpoint(task: DownloadTask, info: BreakpointInfo) {
            TimSdkLog.logger.log(msg = "taskDownloadFromBreakpoint  " + task + "  " + info)
        }

        override fun taskEnd(task: DownloadTask?, cause: EndCause?, realCause: java.lang.Exception?) {
            TimSdkLog.logger.log(msg = "taskEnd  " + task + " " + cause + " " + realCause)
        }

        override fun taskStart(task: DownloadTask?) {
            TimSdkLog.logger.log(msg = "taskStart  " + task)
        }
    }


    /**
     * Wraps one DownloadTask2 and owns the library task built from it. The library task's tag
     * points back here, which is how OkDownloadListener finds the request.
     */
    class DownloadTaskRequest(url: String, downDir: String, fileId: String, fileName: String) : DownloadManager.DownloadTask2(url, downDir, fileId, fileName) {
        private var started = false
        lateinit var internalTask: DownloadTask
        /**
         * Never changed here, so every built task passes as already completed when its file has
         * already been fully downloaded.
         */
        private var passIfCompleted = true
        /**
         * OkDownloadListener writes "taskStart", "connectStart" or "connectEnd" here, and
         * infoReady compares against it.
         */
        var lastEvent = ""

        fun start() {
            // The started flag makes start idempotent, so internalTask is initialised only on the
            // first call. Reading internalTask before any start() throws, because it is lateinit.
            if (!started) {
                started = true
                val builder = DownloadTask.Builder(url, downDir, fileName).setPassIfAlreadyCompleted(passIfCompleted)
                if (getHeaderMap().isNotEmpty()) {
                    getHeaderMap().entries.forEach { mapEntry ->
                        builder.addHeader(mapEntry.key, mapEntry.value)
                    }
                }
                internalTask = builder.build()
                // The tag must be set before the task is enqueued, since every listener callback
                // resolves the request from it.
                internalTask.tag = this
                setTimeoutMillis(internalTask.id.toLong())
            }
        }
    }
}
