/*
 * Callable that passes every download queued in the adapter's pendingDownloads to DownloadHelper,
 * together with the activity's listener, and then empties the queue.
 */
package com.jalvifen.zenvafen3.ui

import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.jalvifen.zenvafen3.utils.DownloadManager

class PendingDownloadFlush(
    private val activity: IMChatActivity,
    private val adapter: IMChatMessageAdapter
) : Function0<Unit> {
    override fun invoke() {
        (activity.mNewDownloadListener as InnerClassHelper.InnerClassTarget<DownloadManager.DownloadListener2>).notifyNeedCheck()
        DownloadManager.startTasksWithListener(
            adapter.pendingDownloads.toTypedArray().copyOf(),
            activity.mNewDownloadListener
        )
        adapter.pendingDownloads.clear()
    }
}
