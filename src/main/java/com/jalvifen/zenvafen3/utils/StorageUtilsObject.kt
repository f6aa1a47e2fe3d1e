/*
 * StorageUtils is the name the callers give the storage helpers of StorageUtils.kt; each member
 * hands on to the function there. @JvmStatic, so Java callers reach them as StorageUtils.x too.
 */
package com.jalvifen.zenvafen3.utils

import android.app.Activity
import android.content.Context
import android.net.Uri
import java.io.File
import com.jalvifen.zenvafen3.utils.getNamedDir as getNamedDirTop
import com.jalvifen.zenvafen3.utils.getTotalSize as getTotalSizeTop
import com.jalvifen.zenvafen3.utils.hasStoragePermission as hasStoragePermissionTop
import com.jalvifen.zenvafen3.utils.requestDirectoryAccess as requestDirectoryAccessTop

object StorageUtils {
    @JvmStatic
    fun getNamedDir(context: Context, dirName: String): File? = context.getNamedDirTop(dirName)

    @JvmStatic
    fun getTotalSize(file: File): Long = file.getTotalSizeTop()

    @JvmStatic
    fun hasStoragePermission(context: Context): Boolean = context.hasStoragePermissionTop()

    @JvmStatic
    fun requestDirectoryAccess(context: Activity, filePath: String, callBack: (resultCode: Int, resultUri: Uri?) -> Unit) =
        requestDirectoryAccessTop(context, filePath, callBack)
}
