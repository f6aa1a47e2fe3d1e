/*
 * Tracks one HTTP transfer's connection and streams so that it can be cancelled; isCanceled
 * reports the flag set by cancel.
 */
package com.jalvifen.zenvafen3.utils

import java.io.BufferedInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import network.RequestTask
import upload.FileBody

internal class DownloadConnection : RequestTask {
    var connection: HttpURLConnection? = null
    var inputStream: BufferedInputStream? = null
    var outputStream: OutputStream? = null
    private var canceled: Boolean = false
    var tag: Any? = null
    var listeners: MutableList<FileBody>? = null

    /**
     * Sets the flag before closing anything. Each resource is closed in its own try, so one
     * failure does not skip the rest. It then calls h on every listener and clears all references,
     * so a repeated call only sets the flag again.
     */
    fun cancel() {
        canceled = true
        try {
            inputStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            outputStream?.close()
        } catch (e: IOException) {
            e.printStackTrace()
        }
        try {
            connection?.disconnect()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        listeners?.forEach {
            it.close()
        }
        listeners = null
        inputStream = null
        outputStream = null
        connection = null
    }

    override fun isCanceled() = canceled
}
