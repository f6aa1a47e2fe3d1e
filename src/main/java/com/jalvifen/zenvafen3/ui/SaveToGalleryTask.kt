/*
 * Saves a file to the gallery through MediaSaver, using the file's detected MIME type and name,
 * and then runs the caller's Runnable through ThreadPools whether the save succeeded or failed.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Context
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.MediaSaver
import com.jalvifen.zenvafen3.utils.RunnableTask
import com.jalvifen.zenvafen3.utils.ThreadPools
import java.io.File

class SaveToGalleryTask(args: Array<Any>) : RunnableTask(arrayOf<Any?>(*args)) {

    override fun onError(tr: Throwable) {
        (getArgs()[2] as Array<Boolean>)[0] = false
        // Failure and success run the same Runnable at args[3]. They differ only in args[2][0],
        // which is false here and true after a successful save.
        val callback = getArgs()[3] as Runnable
        ThreadPools.execute(callback)
        tr.printStackTrace()
    }

    override fun execute() {
        val file = getArgs()[1] as File
        MediaSaver.saveFile(getArgs()[0] as Context, 0, BitmapUtils.getFileMimeType(file.absolutePath),
            file.name, file.absolutePath)
        (getArgs()[2] as Array<Boolean>)[0] = true

        val callback = getArgs()[3] as Runnable
        ThreadPools.execute(callback)
    }
}
