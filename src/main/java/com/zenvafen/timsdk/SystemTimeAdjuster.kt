/*
 * Keeps an estimate of server time that survives changes to the device clock. recordRequest stores
 * a request's elapsed-realtime start under its msgId. syncSystemTime parses the server time
 * returned for that msgId, raises the reference time in updateSyncTime, fills in the record, then
 * makes the cached record with the shortest round trip the current node and persists it to shared
 * preferences. computeSynchronizedTime adds the time elapsed since that node's response, or with
 * no node lifts the wall clock to at least the reference time. restoreSyncRecord reloads the
 * stored node and clearSyncData discards it; all state lives in the companion and is shared by the
 * whole process.
 */
package com.zenvafen.timsdk

import android.content.Context
import android.os.SystemClock
import androidx.annotation.Keep
import com.zenvafen.timsdk.utils.LruCache
import java.util.Date
import kotlin.math.abs
import kotlin.math.min

/**
 * 系统时间校验工具类
 */
class SystemTimeAdjuster {

    /**
     * 校验记录节点
     * @property msgId 系统时间校验id
     * @property requestTime 请求开始时间
     * @property responseTime 响应构建时间
     * @property systemTime 服务器返回的系统时间
     * @property localTime 修改系统时间时的本地时间戳
     */
    @Keep
    private data class TimeNodeRecord(val msgId: String, val requestTime: Long, var responseTime: Long = 0L, var systemTime: Long = 0L, var localTime: Long = 0L)

    companion object {

        /**
         * 当前使用的时间校验节点
         */
        private var currentRecord: TimeNodeRecord? = null

        /**
         * 系统时间戳(服务器时间戳)
         */
        private var syncSystemTime: Long = 0L

        /**
         * 修改系统时间戳时的本地启动后时间戳
         */
        private var syncElapsedTime: Long = 0L

        /**
         * 时间戳过滤的最大时间差
         */
        private var syncTimeoutMs = 30 * 1000

        /**
         * 系统时间戳 = 系统参考时间戳 + (响应时间戳 - 请求时间戳) * 0.5f + ( 手机启动至今时间戳 - 响应时间戳)
         * 时间戳 = 系统参考时间戳 + (响应时间戳 - 请求时间戳) * offsetTimeRatio + ( 手机启动至今时间戳 - 响应时间戳)
         */
        private var offsetTimeRatio = 0.5f

        /**
         * 最近20次请求的系统时间校验记录
         */
        private val timeNodeCache = LruCache<String, TimeNodeRecord>(20)

        private val isDisabled = false

        private var enabled = true

        /**
         * 获取当前的精准系统时间
         */
        @JvmStatic
        val synchronizedSystemTime: Long
            get() = computeSynchronizedTime()

        fun getOffsetTimeRatio(): Float {
            return offsetTimeRatio
        }

        /**
         * 设置当前时间校验超时时间
         */
        fun setSyncTimeoutMs(timeout: Int) {
            // No range check is made: with 0, every response whose round trip is at least 1 ms is
            // rejected in syncSystemTime.
            syncTimeoutMs = timeout
        }

        fun getSyncTimeoutMs() = syncTimeoutMs

        @Synchronized
        fun syncSystemTime(msgId: String, systemTime: String) {
            // Stays 0 when parsing throws or yields null, which skips both the reference update
            // and the record handling below.
            var time = 0L
            try {
                val parsedTime = TimSdk.dateFormatterHolder.get().parse(systemTime)
                if (parsedTime != null) {
                    time = parsedTime.time
                }
            } catch (e: Exception) {
                TimSdkLog.logger.error(msg = "SystemTimeAdjuster.syncSystemTime() parse time error:${systemTime}")
            }

            if (time > 0L) { //更新同步时间
                updateSyncTime(time)
            }

            // Only responses to requests logged by recordRequest are matched; an msgId absent from
            // the cache still updates the reference time but changes no node.
            if (msgId.isNotEmpty() && time > 0L && timeNodeCache.size() > 0) {
                val cachedRecord = timeNodeCache.get(msgId)
                if (cachedRecord != null) {
                    var record: TimeNodeRecord = cachedRecord
                    // Both clocks are read at response time: responseTime anchors later
                    // elapsed-time arithmetic and localTime is what restoreSyncRecord compares
                    // against the wall clock.
                    record.responseTime = SystemClock.elapsedRealtime()
                    record.localTime = System.currentTimeMillis()
                    // The round trip, e.g. request at 1000 ms and response at 1080 ms elapsed
                    // gives 80 ms.
                    var recordTime = record.responseTime - record.requestTime
                    //对时时间 = 本次校验时的系统时间 - 本次矫正结束时对应的设备启动至今时间(SystemClock.elapsedRealtime)
                    // 此处应选用时间差较小的那个节点作为校验节点
                    record.systemTime = time

                    /**
                     * 时间差超出允许范围则本次时间校验节点无效
                     * 如果请求开始时间和结束时间差值大于超时时间则无效
                     */
                    if (record.systemTime == 0L || (recordTime > getSyncTimeoutMs())) {
                        // The slow node is dropped so it can never be chosen later; the current
                        // node stays as it was.
                        timeNodeCache.remove(msgId)
                        return
                    }
                    // Remembered so persistence and logging happen only when the chosen node
                    // changes.
                    val lastMsgId = currentRecord?.msgId
                    // Picks the node with the smallest positive round trip: with this response at
                    // 300 ms and a cached 120 ms node, the 120 ms node stays current. Nodes still
                    // awaiting a response have responseTime 0, give a negative difference and are
                    // skipped.
                    for (node in timeNodeCache.snapshot().values) {
                        val timeOffset = node.responseTime - node.requestTime
                        if (timeOffset > 0 && timeOffset < recordTime) {
                            record = node
                            recordTime = timeOffset
                        }
                    }
                    currentRecord = record
                    if (record.msgId != lastMsgId) { // 持久化存储
                        // Gson stores the record as JSON keyed by its property names, so renaming
                        // TimeNodeRecord fields would stop restoreSyncRecord from reading earlier
                        // data.
                        TimSdk.appContext?.getSharedPreferences("TimSdk_Settings", Context.MODE_PRIVATE)?.edit()?.putString("SystemTimeSyncData", PushMessageHandler.gson.toJson(record))?.apply()
                        val offsetTime = recordTime
                        TimSdkLog.logger.info(msg = "SystemTimeAdjuster.syncSystemTime() 时间校验节点已更新:  msgId = ${record.msgId}  systemTime = ${record.systemTime} responseTime = ${record.responseTime}  timeOffset = $offsetTime")
                        TimSdkLog.logger.info(msg = "SystemTimeAdjuster.syncSystemTime() 当前IM系统UTC时间为: ${TimSdk.dateFormatterHolder.get().format(Date().adjustToSystemTime())}  offsetTimeRatio = ${getOffsetTimeRatio()}  系统参考时间:$systemTime")
                    }
                }
            }
        }

        /**
         * Runs only while no node is in memory. A stored node is adopted only when neither its
         * responseTime nor its localTime exceeds the current elapsed-realtime and wall-clock
         * readings; otherwise the stored data is cleared. Parse errors are only printed.
         */
        fun restoreSyncRecord() {
            if (currentRecord == null) {
                TimSdk.appContext?.getSharedPreferences("TimSdk_Settings", Context.MODE_PRIVATE)?.let {
                    val jsonObjectStr = it.getString("SystemTimeSyncData", null)
                    if (!jsonObjectStr.isNullOrEmpty()) {
                        try {
                            val timeNode = PushMessageHandler.gson.fromJson<TimeNodeRecord>(jsonObjectStr, TimeNodeRecord::class.java)
                            if (timeNode != null) {
                                if (timeNode.responseTime <= SystemClock.elapsedRealtime() && timeNode.localTime <= System.currentTimeMillis()) {
                                    if (isDisabled) return
                                    currentRecord = timeNode
                                    if (!TimSdk.isWatch && abs(System.currentTimeMillis() - computeSynchronizedTime()) > 10000) {
                                        // On a non-watch device whose wall clock is more than 10 s
                                        // away from the restored estimate, clearSyncData also
                                        // resets currentRecord, so the node just restored is
                                        // discarded.
                                        clearSyncData(TimSdk.appContext!!)
                                    }

                                } else {
                                    clearSyncData(TimSdk.appContext!!)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }

        private val syncTimePair: Array<Long>
            /**
             * Reads both fields under the companion lock, so updateSyncTime cannot change one of
             * them between the two reads.
             */
            @Synchronized get() = arrayOf(syncSystemTime, syncElapsedTime)

        /**
         * 计算精准系统时间
         */
        fun computeSynchronizedTime(ratio: Float = getOffsetTimeRatio()): Long {
            val (syncTime, elapsedTime) = syncTimePair
            val record = currentRecord
            var systemTime: Long
            if (record != null) {
                systemTime = record.run {
                    // 对时时间 + (本次响应验证时间 - 本次请求开始时间)的一半(网络延迟时间) + (手机启动至今时间 - 本次响应时间 = 接收响应到当前获取对时的耗时时间)
                    val offsetMultiple = if (ratio <= 0 || ratio > 1) 0.5f else ratio
                    // A ratio outside (0, 1] falls back to 0.5. The share of the round trip is
                    // capped at 50 ms: request at 1000 and response at 1080 with ratio 0.5 give
                    // 40, while a 200 ms round trip gives 50.
                    val responseDelay = min(50, ((responseTime - requestTime) * offsetMultiple).toInt())
                    // Then adds the time since the response: at elapsed 3080 the result is
                    // systemTime + 40 + 2000.
                    this.systemTime + responseDelay + SystemClock.elapsedRealtime() - responseTime
                }
                // 如果当前系统时间小于上次系统时间 那么以上次系统时间 + 50ms 为准
                if (systemTime < syncTime) {
                    // Keeps the result ahead of the highest server time seen: an estimate 30 ms
                    // behind syncTime gives fixTime 80, so the result becomes syncTime + 50.
                    val fixTime = syncTime - systemTime + 50
                    systemTime += fixTime
                    TimSdkLog.logger.info(msg = "SystemTimeAdjuster.getSynchronizedSystemTime() syncSystemTime < lastGetSystemTime  ==> $systemTime  offset $fixTime")
                }
            } else {
                // Without a node the wall clock is used, only ever raised by the reference time
                // projected forward.
                systemTime = System.currentTimeMillis()
                // 如果当前系统时间小于上次系统时间 那么以上次系统时间 + 50ms 为准
                if (syncTime > 0L) {
                    // Projects the reference by the elapsed time since it was set: set at elapsed
                    // 5000, read at 8000, guess is syncTime + 3000; a wall clock at syncTime +
                    // 1000 becomes syncTime + 3050.
                    val guessSystemTime = syncTime + SystemClock.elapsedRealtime() - elapsedTime
                    if (systemTime < guessSystemTime) {
                        val fixTime = guessSystemTime - systemTime + 50
                        systemTime += fixTime
                        TimSdkLog.logger.info(msg = "SystemTimeAdjuster.getSynchronizedSystemTime() localTimeNow < guessSystemTime  ==> $systemTime  offset $fixTime")
                    }
                }
            }
            return systemTime
        }

        /**
         * 更新系统参考时间
         * @param time 系统参考时间
         */
        @Synchronized
        private fun updateSyncTime(time: Long) {
            val oldTime = syncSystemTime
            // The reference only moves forward; an older server time leaves both fields unchanged,
            // so syncElapsedTime always belongs to the current syncSystemTime.
            syncSystemTime = syncSystemTime.coerceAtLeast(time)
            if (oldTime != syncSystemTime) { //更新时间点
                syncElapsedTime = SystemClock.elapsedRealtime()
            }
        }

        /**
         * 记录请求时的时间节点
         */
        @Synchronized
        fun recordRequest(msgId: String) {
            if (msgId.isNotEmpty()) {
                // Only requestTime is set now; the response fields stay 0 until syncSystemTime
                // matches this msgId.
                timeNodeCache.put(msgId, TimeNodeRecord(msgId, SystemClock.elapsedRealtime()))
            }
        }

        /**
         * 系统时间是否可用
         */
        fun isEnabled(): Boolean {
            return enabled
        }

        fun clearSyncData(context: Context) {
            currentRecord = null
            // syncSystemTime and syncElapsedTime are left as they are, so the wall-clock fallback
            // keeps its lower bound after clearing.
            timeNodeCache.clear()
            context.getSharedPreferences("TimSdk_Settings", Context.MODE_PRIVATE).edit().remove("SystemTimeSyncData").apply()
        }
    }
}
