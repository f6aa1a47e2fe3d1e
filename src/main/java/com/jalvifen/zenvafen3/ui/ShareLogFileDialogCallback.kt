/*
 * Dialog callback for sharing a log file. Cancel does only the base handling. Confirm turns the
 * path held in logPath into a Uri and opens a share chooser for it.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Intent
import android.net.Uri
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import java.io.File
import kotlin.jvm.internal.Ref
import w3.FileUris
import w3.ShareChooser

internal class ShareLogFileDialogCallback(
    private val logPath: Ref.ObjectRef<String?>,
    private val activity: SettingsActivity
) : ZenvafenStyleDialog.DialogCallback() {

    override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
        super.onLeftClick(dialog)
    }

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        super.onRightClick(dialog)
        // The path is read from the shared ref at click time, so a value stored after the dialog
        // was built is still used. A null or empty path makes the click do nothing.
        val path = logPath.element
        if (path.isNullOrEmpty()) {
            return
        }
        val logUri: Uri? = FileUris.getUri(activity.getThisActivity(), "*/*", File(logPath.element))
        val uri = logUri ?: return
        val activity = activity
        if ("4.3.2".contains("beta")) {
            try {
                val intent = Intent("android.intent.action.SEND")
                intent.putExtra("android.intent.extra.EMAIL", arrayOf("support@app.example"))
                intent.putExtra("android.intent.extra.SUBJECT", "Android ZenvaFen3 Log File")
                intent.putExtra("android.intent.extra.TEXT", "You can enter the problem you are experiencing here.")
                intent.putExtra("android.intent.extra.STREAM", uri)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
                intent.type = "message/rfc882"
                Intent.createChooser(intent, "Choose Email Client")
                activity.startActivity(intent)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        } else {
            ShareChooser.Builder(activity.getThisActivity())
                .setType("*/*")
                .setRequestCode(100)
                .setStream(uri)
                .setTitle("Share Log File")
                .build()
                .show()
        }
    }
}
