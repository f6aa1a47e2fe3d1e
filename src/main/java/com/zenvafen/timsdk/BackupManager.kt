/*
 * Keeps a per-user list of backup and sync records for paired devices, stores it as JSON in
 * SharedPreferences, and updates it from backup system messages. On the app side, syncDevice and
 * allowBackup send a message and cache its parameters by message id. They apply those parameters
 * to the records once the send result reports code 10000. On the watch, handleMqttResponse does
 * the same when the acknowledgement arrives. Incoming messages go through dispatchMessage, which
 * parses each type into BackUpParams, feeds handleBackupMessageInternal and then calls the
 * registered BackupListener, while checkUserAndLogin guards every record access against a change
 * of logged-in user.
 */
package com.zenvafen.timsdk

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import com.zenvafen.timsdk.entity.BackUpRecord
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.utils.LruCache
import java.lang.reflect.Type
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Collections
import java.util.Date
import java.util.UUID

/**
 * Has no instance state; all state and entry points live in the companion object, so the records
 * are shared across the whole process.
 */
class BackupManager {//备份
    companion object {
        private val TAG = "BackupManager"

        /**
         * Only gates the extra record logging done through logRecord; record updates run the same
         * either way.
         */
        private var enabled: Boolean = false


        /**
         * In-memory records for currentUserId, newest first. getAllBackupRecords hands out this
         * same list, so code that iterates it must hold its lock.
         */
        private val allBackupRecordList: MutableList<BackUpRecord> = Collections.synchronizedList(mutableListOf())
        /**
         * Id of the user whose records are held in memory; while it is empty, saveRecords and
         * clearAllRecords do nothing.
         */
        private var currentUserId = ""

        //缓存的备份消息参数
        private data class BackUpParams(val dev: String, val user: String, val msgId: String, val msgType: String, var time: Date, val isSync: Boolean = false, val other: Any? = null)


        /**
         * Receives parsed backup events from dispatchMessage; while it is null, events only update
         * the records.
         */
        private var listener: BackupListener ?= null


        /**
         * Parameters of messages sent from this side, keyed by message id, so a later
         * acknowledgement can be turned into a record update. When get returns null, the result
         * handlers rebuild the parameters from their own fields, while handleMqttResponse ignores
         * the reply.
         */
        private val backupParamsCache = LruCache<String, BackUpParams>(150)

        /**
         * Applies a cached outgoing message on the watch once its MQTT acknowledgement succeeds.
         * The reply data must be a JSON object holding result.result_id, and only 10000 counts as
         * success. Any other code, empty data or an id missing from the cache is ignored. The
         * cached time is replaced by the reply's time, so the record carries the acknowledged
         * time. A time the formatter cannot read throws ParseException to the caller.
         */
        @Throws(ParseException::class)
        fun handleMqttResponse(customMessage: MqttCustomMessage){
            if (TimSdk.isWatch){
                backupParamsCache.get(customMessage.Msg_Id)?.let{
                    if (customMessage.data.isNotEmpty()){
                        val resultId = JsonParser.parseString(customMessage.data).asJsonObject.getAsJsonObject("result").getAsJsonPrimitive("result_id").asInt
                        //回执成功时才处理
                        if (resultId != ResponseCode.Result_OK){
                            return@let
                        }
                        it.time = TimSdk.getDateFormatterHolder().get().parse(customMessage.time) //修改时间
                        handleBackupMessageInternal(it)
                    }

                }
            }
        }

        /**
         * App-only: asks a device to sync from an existing backup. Ids are normalised to carry the
         * D_ and U_ prefixes, so "abc" becomes "D_abc" while "D_abc" is kept. Returns -7 on a
         * watch and -8 when no user is logged in, without sending. The record changes only after
         * SyncDeviceResultHandler sees code 10000.
         */
        fun syncDevice(
            syncDevice: String,
            appUser: String,
            backupId: String,
            syncBackUpDev: String,
            callback: ResultCallback<Any>
        ){//App通知设备同步

            if (TimSdk.isWatch){
                callback.onResult(-7, "不允许设备调用syncDevice()方法")
                return
            }
            if (!checkUserAndLogin()){
                callback.onResult(ResponseCode.Result_No_Login, "没有登录")
                return
            }
            var syncDev = syncDevice
            if(!syncDevice.startsWith("D_")){
                syncDev = "D_$syncDevice"
            }
            var user = appUser
            if(!appUser.startsWith("U_")){
                user = "U_$appUser"
            }
            val msgType = BackUpRecord.DeviceSync_App_Res
            val content = JsonObject().apply {
                addProperty("BackUpId", backupId)
                addProperty("BackUpDev", syncBackUpDev)
            }.toString()
            // The record time is taken at sending, from SystemTimeAdjuster, and is not read from
            // the reply.
            val time = Date(SystemTimeAdjuster.computeSynchronizedTime())
            val messageId = UUID.randomUUID().toString()
            // The handler is attached and the parameters are cached before sending, so a reply
            // that comes back at once still finds both.
            callback.addResultHandler(SyncDeviceResultHandler(messageId, syncDev, user, time, backupId, syncBackUpDev))

            // other holds [backupId, syncBackUpDev] in that order; handleBackupMessageInternal and
            // the listener read them by index.
            backupParamsCache.put(
                messageId, BackUpParams(syncDev, user, messageId, msgType, time, true, arrayOf(backupId, syncBackUpDev))
            )

            TimSdk.sendSystemMessage(
                TChatMessage(messageId, user, syncDev, content = content),
                msgType, callback)

        }

        /**
         * App-only: tells a device whether its backup request is allowed. It uses the same prefix
         * rules and -7/-8 early returns as syncDevice. The record is updated only after
         * AllowBackupResultHandler sees a send result of 10000.
         */
        fun allowBackup(
            backupDevice: String,
            appUser: String,
            result: Boolean,
            isAll: Boolean,
            callback: ResultCallback<Any>
        ){//当App允许设备备份时,通知设备
            if (TimSdk.isWatch){
                callback.onResult(-7, "不允许设备调用allowBackup()方法")
                return
            }
            if (!checkUserAndLogin()){
                callback.onResult(ResponseCode.Result_No_Login, "没有登录")
                return
            }
            var backupDev = backupDevice
            if(!backupDevice.startsWith("D_")){
                backupDev = "D_$backupDevice"
            }
            var user = appUser
            if(!appUser.startsWith("U_")){
                user = "U_$appUser"
            }
            val msgType = BackUpRecord.DeviceBackUp_App_Res
            // Content is built by hand. For example, result=true and isAll=false give
            // {"Result":1,"IsAll":false}, and dispatchMessage reads Result back as true only when
            // it equals 1.
            val content = "{\"Result\":${if (result) 1 else 0},\"IsAll\":$isAll}"
            val time = Date(SystemTimeAdjuster.computeSynchronizedTime())
            val messageId = UUID.randomUUID().toString()
            callback.addResultHandler(AllowBackupResultHandler(messageId, backupDev, user, time, result, isAll))

            // other holds [result, isAll] as Booleans, matching what dispatchMessage builds for
            // the same type.
            backupParamsCache.put(
                messageId, BackUpParams(backupDev, user, messageId, msgType, time, false, arrayOf(result, isAll))
            )

            TimSdk.sendSystemMessage(
                TChatMessage(messageId, user, backupDev, content = content),
                msgType, callback)

        }

        /**
         * True exactly for the six types that dispatchMessage handles; any other type would be
         * dropped there with no effect.
         */
        fun isBackupMessageType(msgType: String): Boolean{
            return msgType == BackUpRecord.DeviceBackUp_App_Res ||
                    msgType == BackUpRecord.DeviceBackUp_Dev_Req ||
                    msgType == BackUpRecord.DeviceBackUp_Dev_Complete ||
                    msgType == BackUpRecord.DeviceBackUp_Dev_Start ||
                    msgType == BackUpRecord.DeviceBackUp_Dev_UploadState ||
                    msgType == BackUpRecord.DeviceSync_App_Res
        }

        /**
         * Drops all records of the current user from memory and storage, and does nothing when no
         * user id is cached. With logging enabled, each record is logged as a warning before
         * removal. The list lock is held throughout, so no other thread changes the list
         * mid-iteration.
         */
        fun clearAllRecords(){
            TimSdkLog.logger.info(msg = "clearAllBackupRecordList")
            if (currentUserId.isNotEmpty()){
                if (isEnabled()){
                    synchronized(allBackupRecordList){
                        allBackupRecordList.listIterator().apply {
                            while(this.hasNext()){
                                val next = this.next()
                                if (isEnabled()){
                                    logRecord(next, "clearAllBackupRecordList", true)
                                }
                                this.remove()
                            }
                        }
                    }
                }else{
                    allBackupRecordList.clear()
                }

                val sharedPreferences2 = TimSdk.getAppContext()?.getSharedPreferences("TimSdk_Settings", Context.MODE_PRIVATE)
                // Stores an empty string instead of removing the key; loadRecordsFromPrefs treats
                // an empty value as no data and returns null.
                sharedPreferences2?.edit()?.putString("AllBackupRecordList_$currentUserId", "")
                    ?.apply()
            }
        }


        /**
         * Gson used only for the stored record list. Dates are written with TimSdk's shared date
         * formatter, so the deserializer below reads them back with the same pattern.
         */
        private val gson: Gson = GsonBuilder()
            .registerTypeAdapter(Date::class.java, object : JsonDeserializer<Date> {
                // Tries the shared formatter first, then PushMessageHandler's Gson Date adapter.
                // If both fail, the field becomes null instead of failing the whole list.
                override fun deserialize(json: JsonElement?, typeOfT: Type?, context: JsonDeserializationContext?): Date? {
                    return try {
                        (TimSdk.getDateFormatterHolder().get() as SimpleDateFormat?)?.parse(json!!.asString)!! // 尝试自定义格式解析
                    }catch (e: Exception){
                        try {
                            return PushMessageHandler.getGson().getAdapter(Date::class.java).fromJsonTree(json) as Date // 失败则用PushMessageHandler的Gson解析
                        }catch (e: Exception){
                            return null
                        }
                    }
                }
            })
            .registerTypeAdapter(Date::class.java, object : JsonSerializer<Date> {
                // A null date is written as JSON null.
                override fun serialize(date: Date?, type: Type?, context: JsonSerializationContext?): JsonElement {
                    return if (date == null) {
                        JsonNull.INSTANCE
                    } else JsonPrimitive(
                        (TimSdk.getDateFormatterHolder().get() as SimpleDateFormat?)?.format(
                            date
                        )
                    )
                }
            }).create()


        /**
         * Reads the stored record list for userId. Returns null when there is no app context or
         * the stored value is empty.
         */
        fun loadRecordsFromPrefs(userId: String): List<BackUpRecord>? {
            // 从SharedPreferences加载数据
            val sharedPreferences = TimSdk.getAppContext()?.getSharedPreferences("TimSdk_Settings", Context.MODE_PRIVATE)
            sharedPreferences?.let{
                val prefsStr = sharedPreferences.getString("AllBackupRecordList_$userId", "")!!
                if (prefsStr.isNotEmpty()){
                    val listString = gson.fromJson<ArrayList<BackUpRecord>>(prefsStr, TypeToken.getParameterized(ArrayList::class.java, BackUpRecord::class.java).type)
                    return listString
                }
            }
            return null
        }

        /**
         * Returns the live shared list, not a copy, so callers that add or remove change the state
         * that saveRecords writes. It reads SharedPreferences only while the list is empty. When
         * no user is logged in it returns a new empty list, unconnected to the stored records.
         */
        @Synchronized
        fun getAllBackupRecords():MutableList<BackUpRecord>{
            val list = mutableListOf<BackUpRecord>()
            //跟登录有关
            if (!checkUserAndLogin()){
                return list
            }

            // A non-empty list always belongs to currentUserId, because checkUserAndLogin clears
            // it on a user change.
            if (allBackupRecordList.isNotEmpty()) {
                return allBackupRecordList
            }

            val findAll = loadRecordsFromPrefs(currentUserId)
            if (findAll != null) {
                list.addAll(findAll)
            }

            allBackupRecordList.clear()
            allBackupRecordList.addAll(list)
            return allBackupRecordList

        }

        fun isEnabled(): Boolean {
            return enabled
        }

        /**
         * Writes the record between banner lines, using warn when isError is set and debug
         * otherwise. Callers use warn for removed records and debug for new or updated ones.
         */
        fun logRecord(backUpRecord: BackUpRecord, describe: String, isError: Boolean = false){
            val sb: StringBuffer = StringBuffer()
            sb.append("******************$describe Start******************\n")
            sb.append(backUpRecord.printBackUpRecord(false))
            sb.append("******************$describe End******************")

            if (isError){
                TimSdkLog.logger.warn(msg = sb.toString())
            }else{
                TimSdkLog.logger.debug(msg = sb.toString())
            }

        }

        /**
         * Must run before the list is touched. If the logged-in user differs from currentUserId,
         * saveRecords runs before the reassignment, so the old user's records go under the old
         * key. They are then dropped from memory, and the next getAllBackupRecords loads the new
         * user's records. Returns false when no user is logged in.
         */
        private fun checkUserAndLogin(): Boolean{
            if (currentUserId != TimSdk.getCurUserId()){
                if (allBackupRecordList.isNotEmpty()){
                    //直接全部保存并清空
                    saveRecords()
                    allBackupRecordList.clear()
                }
            }
            currentUserId = TimSdk.userId
            return currentUserId.isNotEmpty()
        }

        /**
         * Replaces any previous listener; passing null stops the callbacks.
         */
        fun setListener(lis: BackupListener?){
            listener = lis

        }

        /**
         * Turns an incoming backup message into BackUpParams, applies it to the records and only
         * then calls the listener. The two app response types go from user to device, so dev is
         * message.to and user is message.from; device types are the reverse. Messages with empty
         * or non-object content, or of an unknown type, are dropped, and createTime must be set.
         */
        fun dispatchMessage(message: TChatMessage, msgType: String){
            val backupParam: BackUpParams?

            if (msgType == BackUpRecord.DeviceSync_App_Res){
                val content = message.content
                if (content.isNullOrEmpty()){
                    return
                }
                val element = JsonParser.parseString(content)
                val contentJson = element as? JsonObject ?: return
                val backUpId = contentJson.getAsJsonPrimitive("BackUpId")?.asString
                val backUpDev = contentJson.getAsJsonPrimitive("BackUpDev")?.asString
                // A sync response missing either id is dropped before any record changes.
                if (backUpId.isNullOrEmpty() || backUpDev.isNullOrEmpty()){
                    return
                }
                // other holds [BackUpId, BackUpDev], the same order syncDevice caches.
                backupParam = BackUpParams(message.to, message.from, message.msgId, msgType, message.createTime!!, true, arrayOf(backUpId, backUpDev))
            }else if (msgType == BackUpRecord.DeviceBackUp_App_Res){
                val content = message.content
                if (content.isNullOrEmpty()){
                    return
                }
                val element = JsonParser.parseString(content)
                val contentJson = element as? JsonObject ?: return
                // Result is required, while IsAll falls back to false when absent.
                val resultNum = contentJson.getAsJsonPrimitive("Result") ?: return
                val isAllJson = contentJson.getAsJsonPrimitive("IsAll")
                backupParam = BackUpParams(
                    message.to,
                    message.from,
                    message.msgId,
                    msgType,
                    message.createTime!!,
                    false,
                    arrayOf(
                        resultNum.asInt == 1,
                        isAllJson?.asBoolean ?: false
                    )
                )
            }else if (msgType == BackUpRecord.DeviceBackUp_Dev_Req){
                // A backup request carries no content; only its direction, id and time are used.
                backupParam = BackUpParams(message.from, message.to, message.msgId, msgType, message.createTime!!, false)

            }
            else if (msgType == BackUpRecord.DeviceBackUp_Dev_Complete){
                val content = message.content
                if (content.isNullOrEmpty()){
                    return
                }
                val element = JsonParser.parseString(content)
                val contentJson = element as? JsonObject ?: return
                // BackUpId and isSync must both be present here; unlike the app response types,
                // there is no fallback.
                val backupId = contentJson.getAsJsonPrimitive("BackUpId").asString
                val isSync = contentJson.getAsJsonPrimitive("isSync").asBoolean
                backupParam = BackUpParams(message.from, message.to, message.msgId, msgType, message.createTime!!, isSync, backupId)

            }else if (msgType == BackUpRecord.DeviceBackUp_Dev_Start){
                val content = message.content
                if (content.isNullOrEmpty()){
                    return
                }
                val element = JsonParser.parseString(content)
                val contentJson = element as? JsonObject ?: return
                val isSync = contentJson.getAsJsonPrimitive("isSync").asBoolean

                backupParam = BackUpParams(message.from, message.to, message.msgId, msgType, message.createTime!!, isSync)

            }else if (msgType == BackUpRecord.DeviceBackUp_Dev_UploadState){
                val content = message.content
                if (content.isNullOrEmpty()){
                    return
                }
                val element = JsonParser.parseString(content)
                val contentJson = element as? JsonObject ?: return
                val percentage = contentJson.getAsJsonPrimitive("Percentage").asInt
                val step = contentJson.getAsJsonPrimitive("Step").asInt
                val isSync = contentJson.getAsJsonPrimitive("isSync").asBoolean
                // The progress is wrapped with the message id and creation time;
                // handleBackupMessageInternal later rebuilds it with info.time.
                backupParam = BackUpParams(message.from, message.to, message.msgId, msgType, message.createTime!!, isSync, BackUpRecord.UploadState(message.msgId, percentage, step, message.createTime!!))

            }else {
                //其他类型
                backupParam = null
            }
            // Records are updated before the listener runs, so a listener reading
            // getAllBackupRecords already sees the change. For DeviceSync_App_Res, other is the
            // same array that handleBackupMessageInternal edits, so a BackUpDev of "D_abc" reaches
            // onSyncDevice as "abc". Listener return values are ignored.
            backupParam?.let {
                handleBackupMessageInternal(it)
                if (msgType == BackUpRecord.DeviceSync_App_Res){
                    listener?.let{listenerNoNull->
                        val arr = it.other as Array<String>
                        listenerNoNull.onSyncDevice(it.dev, it.user, arr[0], arr[1], it.msgId)
                    }
                }else if (msgType == BackUpRecord.DeviceBackUp_App_Res){

                    listener?.let{listenerNoNull->
                        val arr = it.other as Array<Boolean>
                        listenerNoNull.onBackupAllowed(it.dev, it.user, arr[0], arr[1], it.msgId)
                    }

                }else if (msgType == BackUpRecord.DeviceBackUp_Dev_Req){
                    listener?.let{listenerNoNull->
                        listenerNoNull.onDeviceBackupRequest(it.dev, it.user, it.msgId)
                    }
                }else if (msgType == BackUpRecord.DeviceBackUp_Dev_Complete){
                    listener?.let{listenerNoNull->
                        listenerNoNull.onBackupCompleted(it.dev, it.other as String, it.msgId, it.isSync)
                    }

                }else if (msgType == BackUpRecord.DeviceBackUp_Dev_Start){
                    listener?.let{listenerNoNull->
                        listenerNoNull.onBackupStarted(it.dev, it.msgId, it.isSync)
                    }

                }else if (msgType == BackUpRecord.DeviceBackUp_Dev_UploadState){
                    listener?.let{listenerNoNull->
                        listenerNoNull.onBackupUploadState(it.dev, it.other as BackUpRecord.UploadState, it.msgId, it.isSync)
                    }

                }
            }
        }

        /**
         * Send-result hook for syncDevice. On code 10000 it applies the cached parameters, or
         * rebuilds equal ones from its fields when the cache lookup returns null. Any other code
         * changes nothing, and the result is passed on unchanged.
         */
        private class SyncDeviceResultHandler(private val msgId: String,
                                              private val backupDev: String,
                                              private val appUser: String,
                                              private val time: Date,
                                              private val backupId: String,
                                              private val syncBackUpDev: String)
            : ResultCallback.ResultHandler<Any> {
            override fun handle(resultCode: Int, result: Any?): Any? {
                val param = backupParamsCache.get(msgId)

                if (resultCode == ResponseCode.Result_OK){
                    handleBackupMessageInternal(param ?: BackUpParams(backupDev, appUser, msgId, BackUpRecord.DeviceSync_App_Res, time, true, arrayOf(backupId, syncBackUpDev)))
                    //                回执成功
                }
                return result
            }
        }

        /**
         * Works like SyncDeviceResultHandler for allowBackup, rebuilding other as [success,
         * isAll].
         */
        private class AllowBackupResultHandler(
            private val msgId: String,
            private val backupDev: String,
            private val appUser: String,
            private val time: Date,
            private val success: Boolean,
            private val isAll: Boolean
            )
            : ResultCallback.ResultHandler<Any> {
            override fun handle(resultCode: Int, result: Any?): Any? {
                val param = backupParamsCache.get(msgId)

                if (resultCode == ResponseCode.Result_OK){
                    handleBackupMessageInternal(param ?: BackUpParams(backupDev, appUser, msgId, BackUpRecord.DeviceBackUp_App_Res, time, false, arrayOf(success, isAll)))
    //                回执成功
                }
                return result
            }
        }

        /**
         * Applies one backup event to the record list and then saves the whole list. New records
         * go to index 0, so list.find returns the newest record for a device. Sync responses and
         * backup requests replace the device's old record, and an app backup response moves the
         * pending non-sync record to the front. Start, upload state and completion update the
         * newest record for the device.
         */
        private fun handleBackupMessageInternal(info: BackUpParams){
            if (info.msgType == BackUpRecord.DeviceSync_App_Res) {
                val list = this.getAllBackupRecords()
                // The newest record for the device is replaced whether or not it is a sync record.
                val sameDevOldBackup = synchronized(list) { list.find { it.backupDev == info.dev } }
                if (sameDevOldBackup != null){
                    if (isEnabled()){
                        logRecord(sameDevOldBackup, "handleBackupMessageInternal[${info.msgType} ${info.msgId}] Remove", true)

                    }
                    list.remove(sameDevOldBackup)
                }
                val newRecord = BackUpRecord(info.dev)

                // Both branches put the record at the head; on an empty list add and add(0) give
                // the same result.
                if (allBackupRecordList.isNotEmpty()){
                    allBackupRecordList.add(0, newRecord)
                }else{
                    allBackupRecordList.add(newRecord)
                }

                val resList = info.other as Array<String>
                // Strips the D_ prefix from BackUpDev in place, so "D_abc" becomes "abc". The
                // array is shared with the cached params and with the listener call that follows.
                if (resList[1].startsWith("D_")){
                    resList[1] = resList[1].substring(2)
                }
                newRecord.appResponseSync(info.user, resList[0], resList[1], info.time, info.msgId)


                if (isEnabled()){
                    logRecord(newRecord, "handleBackupMessageInternal[${info.msgType} ${info.msgId}]", false)
                }
                saveRecords()


            } else if (info.msgType == BackUpRecord.DeviceBackUp_Dev_Req){
                val list = this.getAllBackupRecords()
                // Only a pending non-sync record is replaced; a sync record for the same device is
                // left alone.
                val sameDevOldBackup = synchronized(list) { list.find { it.backupDev == info.dev && !it.isSync } }
                if (sameDevOldBackup != null){
                    if (isEnabled()){
                        logRecord(sameDevOldBackup, "handleBackupMessageInternal[${info.msgType} ${info.msgId}] Remove", true)

                    }
                    list.remove(sameDevOldBackup)
                }

                //创建一个新的记录
                val newRecord = BackUpRecord(info.dev)

                if (allBackupRecordList.isNotEmpty()){
                    allBackupRecordList.add(0, newRecord)
                }else{
                    allBackupRecordList.add(newRecord)
                }
                newRecord.devRequestBackup(info.user, info.time, info.msgId)


                if (isEnabled()){
                    logRecord(newRecord, "handleBackupMessageInternal[${info.msgType} ${info.msgId}]", false)
                }

                saveRecords()

            } else if (info.msgType == BackUpRecord.DeviceBackUp_App_Res){
                val list = this.getAllBackupRecords()
                // A found non-sync record is removed and re-added at the head, keeping its earlier
                // state and becoming newest. Without one, a new record for info.user is created.
                val sameDevOldBackup = synchronized(list) { list.find { it.backupDev == info.dev && !it.isSync } }
                if (sameDevOldBackup != null){
                    if (isEnabled()){
                        logRecord(sameDevOldBackup, "handleBackupMessageInternal[${info.msgType} ${info.msgId}] Remove", true)

                    }
                    list.remove(sameDevOldBackup)
                }

                //不管有没有找到,都要更新或创建一个
                val newRecord = sameDevOldBackup ?: BackUpRecord(info.dev).also{
                    it.appUser = info.user
                }
                if (allBackupRecordList.isNotEmpty()){
                    allBackupRecordList.add(0, newRecord)
                }else{
                    allBackupRecordList.add(newRecord)
                }
                // This line only casts; other holds [result, isAll].
                info.other as Array<Boolean>
                newRecord.appResponseBackup(info.other[0], info.other[1], info.time, info.msgId)

                if (isEnabled()){
                    logRecord(newRecord, "handleBackupMessageInternal[${info.msgType} ${info.msgId}]", false)
                }

                saveRecords()

            } else if (info.msgType == BackUpRecord.DeviceBackUp_Dev_Start){
                val list = this.getAllBackupRecords()
                var backupRecord = synchronized(list) { list.find { it.backupDev == info.dev } }
                // A sync event needs a sync record. When the newest record for the device is
                // missing or is not a sync record, a new sync record is put at the head. A
                // non-sync event with no record for the device is only logged.
                if (info.isSync && backupRecord?.isSync != true){
                    //同步时没有同步记录则新建
                    backupRecord = BackUpRecord(info.dev).also{
                        it.isSync = true
                        it.appUser = info.user
                    }

                    if (allBackupRecordList.isNotEmpty()){
                        allBackupRecordList.add(0, backupRecord)
                    }else{
                        allBackupRecordList.add(backupRecord)
                    }
                }

                if (backupRecord == null){
                    TimSdkLog.logger.error(msg = "$TAG notifyStartBackup 无法记录")
                } else {
                    backupRecord.devStartBackup(info.time, info.msgId)


                    if (isEnabled()){
                        logRecord(backupRecord, "handleBackupMessageInternal[${info.msgType} ${info.msgId}]", false)
                    }


                    saveRecords()
                }

            } else if (info.msgType == BackUpRecord.DeviceBackUp_Dev_UploadState){
                val list = this.getAllBackupRecords()
                var backupRecord = synchronized(list) { list.find { it.backupDev == info.dev } }
                // Follows the same record rule as the start branch. Unlike the other branches, it
                // never calls logRecord.
                if (info.isSync && backupRecord?.isSync != true){
                    //同步时没有同步记录则新建
                    backupRecord = BackUpRecord(info.dev).also{
                        it.isSync = true
                        it.appUser = info.user
                    }

                    if (allBackupRecordList.isNotEmpty()){
                        allBackupRecordList.add(0, backupRecord)
                    }else{
                        allBackupRecordList.add(backupRecord)
                    }
                }

                if (backupRecord == null){
                    TimSdkLog.logger.error(msg = "$TAG notifyBackupState 无法记录")
                } else {
                    info.other as BackUpRecord.UploadState
                    // Rebuilt with info.time, so the stored state carries the event time kept in
                    // the params.
                    backupRecord.updateDeviceBackUpUploadState(BackUpRecord.UploadState(info.other.msgId, info.other.Percentage, info.other.Step, info.time))

                    saveRecords()
                }

            } else if (info.msgType == BackUpRecord.DeviceBackUp_Dev_Complete){
                val list = this.getAllBackupRecords()
                var backupRecord = synchronized(list) { list.find { it.backupDev == info.dev } }
                if (info.isSync && backupRecord?.isSync != true){
                    //同步时没有同步记录则新建
                    backupRecord = BackUpRecord(info.dev).also{
                        it.isSync = true
                        it.appUser = info.user
                    }

                    if (allBackupRecordList.isNotEmpty()){
                        allBackupRecordList.add(0, backupRecord)
                    }else{
                        allBackupRecordList.add(backupRecord)
                    }
                }

                if (backupRecord == null){
                    TimSdkLog.logger.error(msg = "$TAG notifyBackupCompleted 无法记录")
                } else {
                    // other holds the BackUpId read from the completion message in
                    // dispatchMessage.
                    backupRecord.devBackupComplete(info.other as String, info.time, info.msgId)

                    if (isEnabled()){
                        logRecord(backupRecord, "handleBackupMessageInternal[${info.msgType} ${info.msgId}]", false)
                    }

                    saveRecords()
                }

            }

        }


        /**
         * Writes the whole list as JSON under the current user's key, and is skipped with no user
         * id or no app context. Serialising under the list lock keeps concurrent changes out of
         * the middle of a write, and apply() stores the result asynchronously.
         */
        fun saveRecords(){
            if (currentUserId.isNotEmpty()){
                val sharedPreferences = TimSdk.getAppContext()?.getSharedPreferences("TimSdk_Settings", Context.MODE_PRIVATE)
                sharedPreferences?.let{
                    synchronized(allBackupRecordList) {
                        val jsonString = gson.toJson(allBackupRecordList)
                        sharedPreferences.edit().putString("AllBackupRecordList_$currentUserId", jsonString).apply()
                    }
                }


            }

        }

    }

    /**
     * A backup request's result for a fragment: code 10000 reaches onSuccess, any other code
     * onFail, both on the main thread and only while the fragment is still added.
     */
    abstract class FListener(private val fragment: androidx.fragment.app.Fragment) : ResultCallback<Any>() {

        abstract fun onSuccess(ret: String)

        abstract fun onFail(code: Int, msg: String)

        override fun onResultOnUiThread(errorCode: Int, o: Any?) {
            if (!fragment.isAdded) {
                return
            }
            if (errorCode == ResponseCode.Result_OK) {
                onSuccess(o?.toString() ?: "")
            } else {
                onFail(errorCode, o?.toString() ?: "")
            }
        }
    }

    //备份消息的回调
    open class BackupListener{

        /**
         * Every callback does nothing and returns false by default, so subclasses override only
         * the ones they need; dispatchMessage ignores the returned value.
         */
        open fun onBackupAllowed(backupDev: String, appUser: String, success: Boolean, isAll: Boolean, msgId: String): Boolean {
            return false
        }

        open fun onSyncDevice(backupDev: String, appUser: String, backupId: String, syncBackUpDev: String, msgId: String): Boolean {
            return false
        }

        open fun onDeviceBackupRequest(backupDev: String, appUser: String, msgId: String): Boolean {
            return false
        }

        open fun onBackupStarted(backupDev: String, msgId: String, isSync: Boolean): Boolean {
            return false
        }

        open fun onBackupUploadState(backupDev: String, uploadState: BackUpRecord.UploadState, msgId: String, isSync: Boolean): Boolean {
            return false
        }

        open fun onBackupCompleted(backupDev: String, backupId: String, msgId: String, isSync: Boolean): Boolean {
            return false
        }
    }

}
