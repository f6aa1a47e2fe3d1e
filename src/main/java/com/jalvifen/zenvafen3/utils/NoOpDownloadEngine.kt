/*
 * Download engine whose start methods ignore every task and never call the listener, so nothing is
 * downloaded.
 */
package com.jalvifen.zenvafen3.utils

import android.content.Context

class NoOpDownloadEngine(context: Context) : DownloadManager.DownloadEngine {
    override fun start(vararg tasks: DownloadManager.DownloadTask2) {
    }

    override fun startWithListener(
        vararg tasks: DownloadManager.DownloadTask2,
        onDownloadListener: DownloadManager.DownloadListener2
    ) {
    }
}
