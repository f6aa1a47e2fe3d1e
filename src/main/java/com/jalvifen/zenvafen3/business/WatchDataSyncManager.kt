package com.jalvifen.zenvafen3.business

import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.zenvafen.timsdk.adjustToSystemTime
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.db.AppDatabase
import com.jalvifen.zenvafen3.entity.Device
import com.jalvifen.zenvafen3.entity.PageData
import com.jalvifen.zenvafen3.entity.WatchCallLog
import com.jalvifen.zenvafen3.entity.WatchCallUnReadState
import com.jalvifen.zenvafen3.entity.WatchSMS
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.addDays
import com.jalvifen.zenvafen3.utils.getEndOfDay
import com.jalvifen.zenvafen3.utils.getStartOfDay
import com.jalvifen.zenvafen3.utils.withParams
import app.calllog.dao.WatchCallLogDao
import app.calllog.dao.WatchSmsDao

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.LinkedHashMap

class WatchDataSyncManager() {
    companion object {

        private val callLogRefreshers = LinkedHashMap<String, CallLogRefresher>()
        private val smsRefreshers = LinkedHashMap<String, SmsRefresher>()

        private val refreshLock = Any()

        fun saveCallLogs(callLogList: List<WatchCallLog>) {
            if (callLogList.isEmpty()) return
            val database = AppDatabase.getDatabase(AppConfig.getAppContext())
            database.getWatchCallLogDao().insertAll(callLogList)
            val callLogDao = database.getUnReadStateDao()
            val user = AppConfig.getCurrentUser().LoginName
            val currentReadUser = "|" + user + "|"

            synchronized(refreshLock) {
                val unReadStates = ArrayList<WatchCallUnReadState>()
                for (callLog in callLogList) {
                    var unReadState = callLogDao.getById(callLog._id)
                    if (unReadState != null) {
                        if (!unReadState.unReadUsers.contains(currentReadUser)) {
                            unReadState.syncReadStateFromUnReadUsers()
                            unReadState.addUnReadUser(user)
                            unReadState.syncUnReadState()
                        } else {
                            continue
                        }
                    } else {
                        unReadState = WatchCallUnReadState(
                            callLog._id,
                            callLog.serialNumber,
                            currentReadUser,
                            callLog.createTime
                        )
                    }
                    unReadStates.add(unReadState)
                }
                if (!unReadStates.isEmpty())
                    callLogDao.insertAll(unReadStates)
            }
        }

        fun markCallLogsRead(watchCallUnReadStateList: List<WatchCallUnReadState>) {
            val unRead = ArrayList<WatchCallUnReadState>()
            for (watchCallUnReadState in watchCallUnReadStateList) {
                if (!watchCallUnReadState.unReadUsers.isNullOrEmpty()) {
                    unRead.add(watchCallUnReadState)
                }
            }
            if (!unRead.isEmpty()) {
                val callLogDao =
                    AppDatabase.getDatabase(AppConfig.getAppContext()).getUnReadStateDao()
                val loginName = AppConfig.getCurrentUser().LoginName

                synchronized(refreshLock) {
                    for (watchCallUnReadState in unRead) {
                        watchCallUnReadState.syncReadStateFromUnReadUsers()
                        watchCallUnReadState.markUserRead(loginName)
                        watchCallUnReadState.syncUnReadState()
                    }
                    callLogDao.insertAll(unRead)
                }
            }
        }

        fun setSmsLoadCompleteListener(
            dev: String,
            mOnWatchSMSLoadCompleteListener: OnWatchSMSLoadCompleteListener
        ) {
            val smsRefresher = smsRefreshers[dev]
            if (smsRefresher != null) {
                synchronized(smsRefresher.smsLoadCompleteListener) {
                    if (!smsRefresher.smsLoadCompleteListener.contains(mOnWatchSMSLoadCompleteListener)) {
                        smsRefresher.smsLoadCompleteListener.add(mOnWatchSMSLoadCompleteListener)
                    }
                }
            }
        }

        fun removeSmsRefreshListener(
            dev: String,
            mOnWatchSMSLoadCompleteListener: OnWatchSMSLoadCompleteListener
        ) {
            val smsRefresher = smsRefreshers[dev]
            if (smsRefresher != null) {
                synchronized(smsRefresher.smsLoadCompleteListener) {
                    if (smsRefresher.smsLoadCompleteListener.contains(mOnWatchSMSLoadCompleteListener)) {
                        smsRefresher.smsLoadCompleteListener.remove(mOnWatchSMSLoadCompleteListener)
                    }
                }
            }
        }

        fun startCallLogRefresh(device: Device, watchDataRefreshListener: DraftListener) {
            val callLogRefresher = callLogRefreshers[device.SerialNumber]
            if (callLogRefresher != null) {
                callLogRefresher.setRefreshListener(watchDataRefreshListener)
            } else {
                callLogRefreshers[device.SerialNumber] = CallLogRefresher(device, watchDataRefreshListener)
            }
            watchDataRefreshListener.onStart()
            ThreadPools.ioExecutor.execute {
                callLogRefreshers[device.SerialNumber]?.run()
            }
        }

        fun startSmsRefresh(device: Device, watchDataRefreshListener: DraftListener) {
            val smsRefresher = smsRefreshers[device.SerialNumber]
            if (smsRefresher != null) {
                smsRefresher.setRefreshListener(watchDataRefreshListener)
            } else {
                smsRefreshers[device.SerialNumber] = SmsRefresher(device, watchDataRefreshListener)
            }
            watchDataRefreshListener.onStart()
            ThreadPools.ioExecutor.execute {
                smsRefreshers[device.SerialNumber]?.run()
            }
        }
    }

    interface OnWatchSMSLoadCompleteListener {
        fun onWatchSMSLoadComplete(serialNumber: String)
    }

    private class SmsRefresher(
        val device: Device,
        private var refreshListener: DraftListener
    ) : Runnable {

        @Volatile
        private var isRunning = false

        private var smsDao: WatchSmsDao? = null

        private var count: Long = 0

        private val sdf = SimpleDateFormat("yyyy-MM-dd")

        @Synchronized
        fun setRefreshListener(listener: DraftListener) {
            refreshListener = listener
        }

        val smsLoadCompleteListener: MutableList<OnWatchSMSLoadCompleteListener> = ArrayList()

        private fun refreshDataTimeRange(
            startTime: Date,
            endTime: Date,
            hasMore: Array<Boolean>
        ): List<WatchSMS>? {
            var result: List<WatchSMS>? = null

            val currentStartTime = sdf.format(startTime)
            val currentEndTime = sdf.format(endTime)
            val call = ZenvafenApi.searchSmsHistory.api

            RequestSender.execute(
                call.withParams(
                    "Serialnumber" to device.SerialNumber,
                    "StartTime" to currentStartTime,
                    "EndTime" to currentEndTime,
                ),
                object : ZenvafenApi.ResultCallback<PageData<WatchSMS>>() {
                    override fun onResult(
                        apiCall: ApiCall?,
                        response: ZenvafenApi.ApiResponse<PageData<WatchSMS>>?
                    ) {
                        if (isValidResponse(response)) {
                            result = response!!.data.items
                            hasMore[0] = count >= response.data.total
                            if (response.data.total == 0L) {
                                smsDao?.deleteBySerial(device.SerialNumber)
                            }
                        }
                    }
                }
            )
            return result
        }

        override fun run() {
            if (isRunning) {
                LogUtil.facade.info(
                    "gyTest",
                    "refreshWatchSMS start " + device.SerialNumber + " has running"
                )
                return
            }
            isRunning = true
            LogUtil.facade.info("gyTest", "refreshWatchSMS start " + device.SerialNumber)

            if (smsDao == null) {
                smsDao = AppDatabase.getDatabase(AppConfig.getAppContext()).getWatchSmsDao()
            }

            var realEndDate: Date? = null
            val localData = smsDao?.getConfig(device.SerialNumber)

            var startDate = device.CreateTime
            if (localData != null) {
                val timeTag = localData.serialNumber!!.split(",")
                val localStartTime = timeTag[0].toLong()
                val localEndTime = timeTag[1].toLong()
                if (timeTag[2].toBoolean()) {
                    startDate = Date(localEndTime)
                } else {
                    startDate = Date(localStartTime)
                    realEndDate = Date(localEndTime)
                }
            }

            startDate = startDate.getStartOfDay()

            val chunkDays = 45
            if (realEndDate == null) {
                realEndDate = startDate.addDays(chunkDays).getEndOfDay()
            }

            val stamp = Date().adjustToSystemTime().getEndOfDay().time
            if (startDate.time >= stamp) {
                realEndDate = Date().adjustToSystemTime().addDays(1).getEndOfDay()
                startDate =
                    realEndDate.addDays(-chunkDays).getStartOfDay()
            }

            var hasMore = arrayOf(false)
            count = 0
            LogUtil.facade.info("gyTest", "refreshWatchSMS start load form network")
            var watchCallLogList: List<WatchSMS>? = null
            while (true) {
                watchCallLogList = refreshDataTimeRange(startDate, realEndDate!!, hasMore)
                if (watchCallLogList != null) {
                    smsDao?.deleteBetween(
                        device.SerialNumber,
                        startDate.time,
                        realEndDate.time
                    )
                    if (!watchCallLogList.isEmpty()) {
                        for (watchCallLog in watchCallLogList) {
                            watchCallLog.syncReadState()
                        }

                        count += watchCallLogList.size
                        smsDao?.insertAll(watchCallLogList)
                    }
                }

                if (realEndDate.time > stamp || watchCallLogList == null && hasMore[0]) {
                    break
                }

                startDate = realEndDate.getStartOfDay()
                realEndDate = startDate.addDays(chunkDays).getEndOfDay()
            }
            val watch = WatchSMS(
                "Config_" + device.SerialNumber,
                "${startDate.time},${realEndDate.time},${watchCallLogList != null || hasMore[0]}",
                createTime = Date(stamp)
            )
            smsDao?.insert(watch)
            LogUtil.facade.info("gyTest", "refreshWatchSMS result " + (watchCallLogList != null))

            var pendingReleaseListener: DraftListener
            synchronized(this) {
                pendingReleaseListener = refreshListener
                if (watchCallLogList != null) {
                    refreshListener.onSuccess()
                } else {
                    refreshListener.onFailure()
                }
            }

            val currentListener = refreshListener
            if (pendingReleaseListener != currentListener) {
                if (watchCallLogList != null) {
                    currentListener.onSuccess()
                } else {
                    currentListener.onFailure()
                }
            }

            ThreadPools.mainThread.handler.postDelayed({
                LeakCleaner.clearReferences(currentListener)
            }, 1000L)

            if (watchCallLogList != null) {
                synchronized(smsLoadCompleteListener) {
                    for (listener in smsLoadCompleteListener) {
                        listener.onWatchSMSLoadComplete(device.SerialNumber)
                    }
                }
            }
            
            isRunning = false
        }
    }

    private class CallLogRefresher(
        val device: Device,
        private var refreshListener: DraftListener
    ) : Runnable {

        @Volatile
        private var isRunning = false

        private var callLogDao: WatchCallLogDao? = null

        private var count: Long = 0

        private val sdf = SimpleDateFormat("yyyy-MM-dd")

        @Synchronized
        fun setRefreshListener(listener: DraftListener) {
            this.refreshListener = listener
        }

        private fun loadCallLogsFromServer(
            startTime: Date,
            endTime: Date,
            hasMore: Array<Boolean>
        ): List<WatchCallLog>? {
            var result: List<WatchCallLog>? = null

            val currentStartTime = sdf.format(startTime)
            val currentEndTime = sdf.format(endTime)
            val call = ZenvafenApi.searchTelCallHistory.api

            RequestSender.execute(
                call.withParams(
                    "Serialnumber" to device.SerialNumber,
                    "StartTime" to currentStartTime,
                    "EndTime" to currentEndTime,
                ),
                object : ZenvafenApi.ResultCallback<PageData<WatchCallLog>>() {
                    override fun onResult(
                        apiCall: ApiCall?,
                        response: ZenvafenApi.ApiResponse<PageData<WatchCallLog>>?
                    ) {
                        if (isValidResponse(response)) {
                            result = response!!.data.items
                            hasMore[0] = count >= response.data.total
                            if (response.data.total == 0L) {
                                callLogDao?.deleteBySerial(device.SerialNumber)
                            }
                        }
                    }
                }
            )
            return result
        }

        override fun run() {

            if (isRunning) return
            isRunning = true

            if (callLogDao == null) {
                callLogDao =
                    AppDatabase.getDatabase(AppConfig.getAppContext()).getWatchCallLogDao()
            }

            var realEndDate: Date? = null
            val localData = callLogDao?.getConfig(device.SerialNumber)

            var startDate = device.CreateTime
            if (localData != null) {
                val timeTag = localData.serialNumber!!.split(",")
                val localStartTime = timeTag[0].toLong()
                val localEndTime = timeTag[1].toLong()
                if (timeTag[2].toBoolean()) {
                    startDate = Date(localEndTime)
                } else {
                    startDate = Date(localStartTime)
                    realEndDate = Date(localEndTime)
                }
            }
            startDate = startDate.getStartOfDay()

            val chunkDays = 90
            if (realEndDate == null) {
                realEndDate = startDate.addDays(chunkDays).getEndOfDay()
            }

            val stamp = Date().adjustToSystemTime().getEndOfDay().time
            if (startDate.time >= stamp) {
                realEndDate = Date().adjustToSystemTime().addDays(1).getEndOfDay()
                startDate = realEndDate.addDays(-chunkDays).getStartOfDay()
            }
            var hasMore = arrayOf(false)
            count = 0
            var watchCallLogList: List<WatchCallLog>? = null
            while (true) {
                watchCallLogList = loadCallLogsFromServer(startDate, realEndDate!!, hasMore)

                if (watchCallLogList != null) {
                    callLogDao?.deleteInRange(
                        device.SerialNumber,
                        startDate.time,
                        realEndDate.time
                    )
                    if (!watchCallLogList.isEmpty()) {
                        count += watchCallLogList.size
                        callLogDao?.insertAll(watchCallLogList)
                    }
                }
                if (realEndDate.time > stamp || watchCallLogList == null && hasMore[0]) {
                    break
                }
                startDate = realEndDate.getStartOfDay()
                realEndDate = startDate.addDays(chunkDays).getEndOfDay()
            }

            callLogDao?.insert(
                WatchCallLog(
                    "Config_" + device.SerialNumber,
                    "${startDate.time},${realEndDate.time},${watchCallLogList != null || hasMore[0]}",
                    createTime = Date(stamp)
                )
            )
            LogUtil.facade.info("gyTest", "refreshWatchCallLogs result " + (watchCallLogList != null))

            val pendingReleaseListener: DraftListener
            synchronized(this) {
                pendingReleaseListener = refreshListener
                if (watchCallLogList != null) {
                    refreshListener.onSuccess()
                } else {
                    refreshListener.onFailure()
                }
            }
            val currentListener = refreshListener
            if (pendingReleaseListener != currentListener) {
                if (watchCallLogList != null) {
                    currentListener.onSuccess()
                } else {
                    currentListener.onFailure()
                }
            }

            ThreadPools.mainThread.handler.postDelayed({
                LeakCleaner.clearReferences(currentListener)
            }, 1000L)
            isRunning = false
        }
    }
}
