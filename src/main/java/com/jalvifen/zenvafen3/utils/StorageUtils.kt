/*
 * Chooses where the app keeps its MyData folder and asks for directory access.
 * hasStoragePermission decides which folder getAppStorageDir picks: external files or the cache
 * dir. getNamedDir builds subfolders from that result. requestDirectoryAccess launches the system
 * folder picker and hands the chosen tree Uri back through onDirectoryPicked.
 */
package com.jalvifen.zenvafen3.utils

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Environment
import android.provider.DocumentsContract
import androidx.core.content.ContextCompat
import com.ralvarex.activitylauncher.ActivityLauncher
import java.io.File

fun Context.hasStoragePermission(): Boolean {

    var isState = false
    // If the state query throws, the exception is printed and the media is treated as not mounted.
    try {
        isState = Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    } catch (e: Exception) {
        e.printStackTrace()
    }
    // All three must hold: mounted media plus both the read and the write runtime grants.
    return (isState
            && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
}

fun Context.getAppStorageDir(): File? {
    val dataDir = if (hasStoragePermission()) {
        // When getExternalFilesDir returns null, a fixed path under /sdcard is used instead.
        // Without permission, the folder goes under cacheDir.
        getExternalFilesDir("MyData") ?: File("/sdcard/Android/data/${packageName}/files/MyData").canonicalFile
    } else {
        File(cacheDir.absolutePath + File.separator + "MyData")
    }
    return dataDir
}

fun Context.getNamedDir(dirName: String): File? {
     val storageDir = getAppStorageDir()
    return storageDir?.let { File(it, dirName) }
}

/**
 * 如果不是文件，返回其下所有文件的总长度
 * 如果是文件形态，返回文件长度
 */
fun File.getTotalSize(): Long {
    var sizeTotal = 0L
    if (isFile) {
        return this.length()
    }
    // walk visits the directory itself and every subdirectory as well as the files; only the
    // files' length values are added in.
    for (file in this.walk()) {
        if (file.isFile) {
            sizeTotal += file.length()
        }
    }
    return sizeTotal
}

fun requestDirectoryAccess(context: Activity, filePath: String, callBack: (resultCode: Int, resultUri: Uri?) -> Unit) {
    try {
        val defaultUri = MediaSaver.toDocumentUri(filePath)
        ActivityLauncher.init(context).startActivityForResult(Intent(Intent.ACTION_OPEN_DOCUMENT_TREE).apply {
            // The grant flags and initial-location extras are set only when filePath converts to a
            // document Uri. Otherwise the picker opens with no starting location.
            if (defaultUri != null) {
                flags = Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION
                putExtra(DocumentsContract.EXTRA_INITIAL_URI, defaultUri)
                putExtra("android.content.extra.SHOW_ADVANCED", true)
                putExtra("android.content.extra.FANCY", true)
            }
        }) { resultCode, intent -> onDirectoryPicked(callBack, resultCode, intent) }
    } catch (e: Exception) {
        e.printStackTrace()
        callBack(Activity.RESULT_CANCELED, null)
    }
}

private fun onDirectoryPicked(callBack: (resultCode: Int, resultUri: Uri?) -> Unit, resultCode: Int, intent: Intent?) {
    val uri: Uri? = intent?.data
    DebugLog.facade.info("StorageUtls", "startRequestFileDirAccessPermission uri ${uri?.toString()}")
    callBack(resultCode, uri)
}
