/*
 * Given a file, a context and a set of URIs in its argument array, deletes the file, asks
 * the media scanner by broadcast to scan the file, and then revokes read permission on each URI.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.jalvifen.zenvafen3.utils.RunnableTask
import java.io.File

class MediaScanTask(private val args: Array<Any?>) : RunnableTask(args) {

    override fun onError(tr: Throwable) {
        super.onError(tr)
    }

    override fun execute() {
        val outputFile = args[0] as File
        outputFile.deleteRecursively()
        val uriSet = args[2] as MutableSet<Uri>
        val ctx = args[1] as Context

        val intent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
        val picUri = Uri.fromFile(outputFile)
        intent.data = picUri
        ctx.sendBroadcast(intent)
        if (uriSet.isNotEmpty()) {
            for (uri in uriSet) {
                // A failure on one URI is printed, and the loop goes on to the next.
                try {
                    ctx.revokeUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

}
