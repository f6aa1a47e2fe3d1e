/*
 * Deletes cached SNS media files that no database row still refers to, working on an IntentService
 * worker thread. Callers use startClear, which records "fileId:type" entries both in memory and in
 * per-user SharedPreferences, so pending deletions outlive the process. It then starts the
 * service, binding it on Android O and later. Each run handles the pending set at most once every
 * five minutes unless an immediate clear is asked for. The first run in a process also sweeps the
 * voice, picture and video directories for old unreferenced files. A pause flag makes a run retry
 * later or stop early, and every run ends by posting an unbind to the main thread.
 */
package com.zenvafen.timsdk

import android.annotation.SuppressLint
import android.app.IntentService
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.ComponentName
import android.os.Binder
import android.os.Build
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.SystemClock
import com.zenvafen.timsdk.dao.IMDatabaseHelper
import com.zenvafen.timsdk.dao.DaoKeys.SnsMediaColumns.SnsMediaTable as SNSMediaTable
import com.zenvafen.timsdk.dao.DaoKeys.SnsNotificationColumns.SnsNotificationTable as SNSNotificationTable
import com.zenvafen.timsdk.entity.SNSMediaEntity
import com.zenvafen.timsdk.entity.SNSNotification
import com.zenvafen.timsdk.entity.TMessageType
import java.io.File
import java.util.Collections

class SNSMediaFileAutoClearService : IntentService("SNSMediaFileAutoClearServiceThread") {

    companion object {

        /**
         * Set in onCreate. startClearing and unbindServiceSafely read it, so the service must have
         * been created at least once before they run.
         */
        @SuppressLint("StaticFieldLeak")
        private lateinit var context: Context
        /**
         * Holds the elapsedRealtime of the last pending-list pass. It starts at 0.
         */
        private var lastClearTime = 0L
        /**
         * Written under the Companion lock, the same monitor onHandleIntent checks under. It is
         * volatile so that the deletion loops see a pause mid-run.
         */
        @Volatile
        private var clearPaused = false
        fun setPausedSafely(paused: Boolean) {
            synchronized(this) {
                clearPaused = paused
            }
        }
        private val mainHandler = Handler(Looper.getMainLooper())
        /**
         * Holds "fileId:type" entries, mirrored under the per-user SharedPreferences key.
         */
        private val willRemoveFileIds = Collections.synchronizedSet(mutableSetOf<String>())
        /**
         * Because this lives in the companion, the directory sweep happens once per process, not
         * once per service instance.
         */
        private var firstRun = true
        /**
         * Returns without starting anything when no user is set, because both the preferences key
         * and the run depend on curUserId.
         */
        fun startClear(context: Context, isImmediatelyClear: Boolean = false, vararg fileIdAndTypes: String) {
            if (TimSdk.curUserId.isNullOrEmpty()) {
                //该状态不能启动Service
                Logger.error(msg = "SNSMediaFileAutoClearService 无法启动 curUserId为空!!!")
                return
            }
            val context = context.applicationContext
            val intent = Intent(context, SNSMediaFileAutoClearService::class.java)
            if (fileIdAndTypes.isNotEmpty()) {
                willRemoveFileIds += fileIdAndTypes
                val sp = context.getSharedPreferences("TimSdk_Settings",Context.MODE_PRIVATE)
                if(sp != null) {
                    val key = "SNS_Will_Remove_FileIds_" + TimSdk.curUserId
                    val set = LinkedHashSet<String>(sp.getStringSet(key,LinkedHashSet<String>())!!)
                    // New entries are merged into the persisted set, so a later run can reload
                    // them when the in-memory set is empty.
                    set.addAll(fileIdAndTypes)
                    sp.edit().putStringSet(key,set).apply()
                }
            }
            intent.putExtra("isImmediatelyClear", isImmediatelyClear)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // On O and later the service is bound. onBind queues the intent, and
                // scheduleUnbind releases the binding after each run.
                context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE)
            } else {
                context.startService(intent)
            }
        }
        /**
         * The paused retry uses this, reusing the application context stored in onCreate.
         */
        internal fun startClearing(isImmediatelyClear: Boolean) {
            startClear(context, isImmediatelyClear)
        }
        private val serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
                Logger.info(msg = "SNSMediaFileAutoClearService onServiceConnected")
            }
            override fun onServiceDisconnected(name: ComponentName?) {
                Logger.info(msg = "SNSMediaFileAutoClearService onServiceDisconnected")
            }
        }
        private fun unbindServiceSafely(service: Service) {
            try {
                context.unbindService(serviceConnection)
            } catch (e: Exception) {
                // When unbinding throws, the stack trace is printed and the service's onDestroy is
                // called directly.
                service.onDestroy()
                e.printStackTrace()
            }
        }

    }

    override fun onBind(intent: Intent?): IBinder {
        // onStart hands the intent to the IntentService worker queue, so binding alone triggers
        // onHandleIntent. The returned Binder exposes no API.
        onStart(intent, -1)
        return Binder()
    }

    override fun onCreate() {
        context = applicationContext
        Logger.info(msg = "SNSMediaFileAutoClearService onCreate")
        super.onCreate()
    }

    override fun onDestroy() {
        Logger.info(msg = "SNSMediaFileAutoClearService onDestroy")
        super.onDestroy()
    }

    private fun scheduleUnbind() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Only the O+ path binds, so only it unbinds. The unbind is posted so that it runs on
            // the main thread, not on the worker.
            mainHandler.post { unbindServiceSafely(this) }
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        val curUserId = TimSdk.curUserId
        if (curUserId.isNullOrEmpty()) {
            //该状态不能正常运行
            Logger.error(msg = "SNSMediaFileAutoClearService 无法正常运行 curUserId为空!!!")
            scheduleUnbind()
            return
        }
        val database = IMDatabaseHelper.getDatabase()
        if (database == null) {
            //该状态不能正常运行
            Logger.error(msg = "SNSMediaFileAutoClearService 无法正常运行 数据库未初始化!!!")
            scheduleUnbind()
            return
        }
        // A null intent or a missing extra means a normal, rate-limited clear.
        val isImmediatelyClear = intent?.getBooleanExtra("isImmediatelyClear", false) ?: false
        synchronized(Companion) {
            if (clearPaused) {
                // While paused, the run re-requests itself after 1500 ms with the same flag and
                // releases its current binding.
                mainHandler.postDelayed({
                    startClearing(isImmediatelyClear)
                }, 1500)
                scheduleUnbind()
                return
            }
        }
        // Reloads pending entries from preferences when memory is empty, such as after a process
        // restart.
        if (willRemoveFileIds.isEmpty()) {
            val sp = context.getSharedPreferences("TimSdk_Settings",Context.MODE_PRIVATE)
            if(sp != null) {
                val key = "SNS_Will_Remove_FileIds_" + curUserId
                val set = sp.getStringSet(key, LinkedHashSet<String>())!!
                if(set.isNotEmpty())
                    willRemoveFileIds.addAll(set)
            }
        }
        val snsMediaTable = SNSMediaTable
        val commentMediaIds = mutableListOf<String>()
        // For example, with the last pass at 1,000,000 ms and now at 1,200,000 ms, 200,000 is less
        // than 300,000. The pass is skipped unless isImmediatelyClear is set.
        if (willRemoveFileIds.isNotEmpty() && (isImmediatelyClear || SystemClock.elapsedRealtime() - lastClearTime >= 300_000)) {
            //5分钟以上才清理一次
            lastClearTime = SystemClock.elapsedRealtime()
            // Takes a snapshot under the set's own lock, so that startClear adding entries cannot
            // disturb the iteration.
            val list: List<String> = synchronized(willRemoveFileIds) { willRemoveFileIds.toList() }
            for (fileIdAndType in list) {
                val array = fileIdAndType.split(":")
                val fileId = array[0]
                val mediaList = IMDatabaseHelper.queryWithSafeArgs(
                    snsMediaTable, SNSMediaEntity::class.java, "", "WHERE ${snsMediaTable.columnFileIdField} = ? LIMIT 1 OFFSET 0",
                    arrayOf(fileId)
                )
                val mediaEntity = mediaList.firstOrNull()
                val snsNotificationTable = SNSNotificationTable
                val notifications = IMDatabaseHelper.queryWithSafeArgs(
                    snsNotificationTable, SNSNotification::class.java, "",
                    "WHERE ${snsNotificationTable.columnSnsCoverField} = ? LIMIT 1 OFFSET 0",
                    arrayOf(fileId)
                )
                val notification = notifications.firstOrNull()
                // Files still referenced as SNS media or as a notification cover are kept. Their
                // entry stays pending for later passes.
                if (mediaEntity != null || notification != null) {
                    continue
                }
                // An entry whose type does not deserialize stays pending and is skipped.
                val tMessageType = TMessageType.Text.deserialize(array[1]) ?: continue
                val mediaDirPath = TimSdk.fileStoreHandlerField.getMediaDirPath(tMessageType)
                if (mediaDirPath.isEmpty()) {
                    //错误
                    continue
                }
                // The prefix match removes "fileId.ext" and any other file whose name starts with
                // that id.
                val files = File(mediaDirPath).listFiles { _, name ->
                    //必须以fileId名称开头
                    name.startsWith(fileId)
                }
                // A pause stops the loop before this entry is marked, so it and the remaining
                // entries stay pending.
                if (clearPaused) {
                    break
                }
                // The entry counts as handled even when no files exist, so it is dropped from the
                // pending set.
                commentMediaIds += fileIdAndType
                if (files.isNullOrEmpty()) {
                    continue
                }
                files.forEach {
                    it.delete()
                }
            }
            // Removes the handled entries from both memory and the persisted per-user set.
            if (commentMediaIds.isNotEmpty()) {
                willRemoveFileIds.removeAll(commentMediaIds)
                val sp = context.getSharedPreferences("TimSdk_Settings",Context.MODE_PRIVATE)
                if(sp != null) {
                    val key = "SNS_Will_Remove_FileIds_" + curUserId
                    val set = LinkedHashSet<String>(sp.getStringSet(key, LinkedHashSet<String>())!!)
                    if(set.isNotEmpty()){
                        set.removeAll(commentMediaIds)
                    }
                    sp.edit().putStringSet(key,set).apply()
                }
            }
        }
        if (firstRun) {
            firstRun = false
            val types = arrayOf(TMessageType.Voice, TMessageType.Picture, TMessageType.Video)
            for (type in types) {
                val mediaDir = TimSdk.fileStoreHandlerField.getMediaDirPath(type)
                val folder = File(mediaDir)
                if (!folder.isDirectory || !folder.exists() || clearPaused) {
                    //没有该目录
                    continue
                }
                val files = folder.listFiles()
                for (file in files) {
                    // Takes the name up to the first dot as the fileId, so "abc.v1.mp4" gives
                    // "abc".
                    val fileNameNoExtension = file.name.substring(
                        0, if (file.name.indexOf('.') != -1) file.name.indexOf('.')
                        else file.name.length
                    )
                    val fileId = fileNameNoExtension
                    val mediaList = IMDatabaseHelper.queryWithSafeArgs(
                        snsMediaTable, SNSMediaEntity::class.java, "", "WHERE ${snsMediaTable.columnFileIdField} = ? LIMIT 1 OFFSET 0",
                        arrayOf(fileId)
                    )
                    val mediaEntity = mediaList.firstOrNull()
                    val snsNotificationTable = SNSNotificationTable
                    val notifications = IMDatabaseHelper.queryWithSafeArgs(
                        snsNotificationTable, SNSNotification::class.java, "",
                        "WHERE ${snsNotificationTable.columnSnsCoverField} = ? LIMIT 1 OFFSET 0",
                        arrayOf(fileNameNoExtension)
                    )
                    val notification = notifications.firstOrNull()
                    if (mediaEntity != null || notification != null) {
                        continue
                    }
                    // While paused, the remaining files are skipped but not deleted. The sweep
                    // will not run again in this process.
                    if (clearPaused) {
                        continue
                    }
                    //限制下只删除三天前的数据
                    if (SystemTimeAdjuster.computeSynchronizedTime() - file.lastModified() > 3 * 86_400_000) {
                        file.delete()
                    }
                }
            }
        }
        // Every completed run releases its binding here.
        scheduleUnbind()
    }

}
