/*
 * Callable that passes every download queued in the adapter's pendingDownloads to DownloadHelper,
 * together with the activity's listener, and then empties the queue.
 */
package com.jalvifen.zenvafen3.ui

import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.jalvifen.zenvafen3.utils.DownloadHelper

class PendingDownloadFlush(
    private val activity: IMChatActivity,
    private val adapter: MessageAdapter
) : Function0<Unit> {
    override fun invoke() {
        (activity.mNewDownloadListener as InnerClassHelper.InnerClassTarget<DownloadHelper.OnDownloadListener>).notifyNeedCheck()
        DownloadHelper.startTasksWithListener(
            adapter.pendingDownloads.toTypedArray().copyOf(),
            activity.mNewDownloadListener
        )
        adapter.pendingDownloads.clear()
    }
}
