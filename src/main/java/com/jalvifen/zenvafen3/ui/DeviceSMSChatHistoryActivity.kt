/*
 * Displays the SMS conversation between one watch (serialNumber) and one contact number, kept in a
 * local DAO cache and refreshed from the network. Startup reads the intent extras and the login
 * name, then loadLatestMessages on the io executor shows the newest 50 cached rows, makes sure a
 * device is known and asks WatchDataSyncManager to sync before replacing the list. Pull-to-refresh
 * runs loadOlderMessages, which rewrites a date window of the cache from the server and prepends
 * older rows, while MQTT pushes register ReadStateListener to append newer rows once a sync
 * completes. Every load collects unread ids into readIds and oldestLoadedTime, which onDestroy
 * hands to SmsSyncTask to mark them read on the server and locally. ChatAdapter picks a one-line
 * or multi-line bubble for each row after it is measured.
 */
package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.graphics.BitmapFactory
import android.os.Bundle
import android.os.SystemClock
import android.util.LruCache
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ajguan.library.EasyRefreshLayout
import com.ajguan.library.LoadModel
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenvafen.timsdk.convertConnectedString
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.business.DeviceBindUsersScheduler
import com.jalvifen.zenvafen3.business.DraftListener
import com.jalvifen.zenvafen3.business.NotificationHelper
import com.jalvifen.zenvafen3.business.WatchDataSyncManager
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.config.UiConfig
import com.jalvifen.zenvafen3.db.AppDatabase
import com.jalvifen.zenvafen3.entity.Device
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.PageData
import com.jalvifen.zenvafen3.entity.WatchSMS
import com.jalvifen.zenvafen3.iot.MqttCustomMessage
import com.jalvifen.zenvafen3.iot.MqttMessageDispatcher
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.PhoneNumberFormatter
import com.jalvifen.zenvafen3.utils.RunnableTask
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.addDays
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.daysBetween
import com.jalvifen.zenvafen3.utils.getEndOfDay
import com.jalvifen.zenvafen3.utils.getStartOfDay
import com.jalvifen.zenvafen3.utils.postBeforeDraw
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import com.jalvifen.zenvafen3.utils.setHorizontalPadding
import com.jalvifen.zenvafen3.utils.setPaddingCompat
import com.jalvifen.zenvafen3.utils.setVerticalPadding
import com.jalvifen.zenvafen3.utils.startActivityWith
import com.jalvifen.zenvafen3.utils.withParams
import com.jalvifen.zenvafen3.widgets.MyEasyRefreshLayout
import com.jalvifen.zenvafen3.widgets.RefreshHeaderView
import app.calllog.dao.WatchSmsDao
import io.github.rockerhieu.emojicon.EmojiconTextView
import kotlinx.android.synthetic.main.sms_history_activity.*
import java.text.SimpleDateFormat
import java.util.Calendar

/**
 * Acts as the pull-to-refresh listener (a, onLoadMore) and as an MQTT listener for
 * "New_Device_SMS"; most state fields are declared further down and are touched from both the io
 * and main executors.
 */
class DeviceSMSChatHistoryActivity : BaseActivity(), EasyRefreshLayout.EasyEvent,
    MqttMessageDispatcher.MessageListener {

    /**
     * The title starts as the masked contact number and is then replaced by the contact's name
     * when a cached bound contact matches.
     */
    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.text = mobileNumberFormater.apply(contactName)
        refreshContactName()
    }

    /**
     * Jumps without animation and does nothing on an empty list.
     */
    private fun scrollToBottom() {
        if (adapter.itemCount > 0) {
            val lastPosition = adapter.itemCount - 1
            (mRecyclerView.layoutManager as LinearLayoutManager).scrollToPositionWithOffset(
                lastPosition,
                0
            )
            mqttLogger.notice("messageListSmoothToBottom", "Call End")
        }
    }

    /**
     * Runs on the io executor, started only by onRefreshing(), which guarantees that adapter.data is
     * non-empty so that data[0], the oldest shown message, can serve as the anchor.
     */
    private fun loadOlderMessages() {
        val t = SystemClock.elapsedRealtime()
        val firstSms = adapter.data[0]
        val baseTimeNeedNet = firstSms.createTime!!

        val dao = smsDao
        // Up to 24 cached rows older than the anchor, which are shown directly if the network
        // request fails.
        val beforeList = dao?.getBefore(serialNumber, contactName, baseTimeNeedNet.time, 24)
            ?.toList()

        // The server window defaults to the 30 days ending on the anchor's day. It widens only
        // when the day difference to the oldest cached row is -30 or less: a difference of -46
        // gives dayOffset -46 and a 46-day window, while -12 keeps -30.
        val days = 30
        var dayOffset = -days
        if (beforeList != null && beforeList.isNotEmpty()) {
            val oldestCreateTime = beforeList[0].createTime!!
            val dayDiffLtM = baseTimeNeedNet.daysBetween(oldestCreateTime)
            if (dayDiffLtM <= -days)
                dayOffset = dayDiffLtM
        }

        // Both bounds are whole dates, and `calendar` is left on the start date because onSuccess
        // reads it again to compute the delete range.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")
        val calendar = Calendar.getInstance()
        calendar.time = baseTimeNeedNet
        val endTime = dateFormat.format(calendar.time)
        calendar.add(Calendar.DAY_OF_YEAR, dayOffset)
        val startTime = dateFormat.format(calendar.time)

        RequestSender.execute(
            ZenvafenApi.searchSmsHistory.api.withParams(
                "Serialnumber" to serialNumber,
                "StartTime" to startTime,
                "EndTime" to endTime
            ),
            createActivityProxy(
                this,
                object : ZenvafenApi.ResultCallback<PageData<WatchSMS>>() {

                    // Also reached from onSuccess when the response is invalid; it falls back to
                    // showing the locally cached older rows on the main executor.
                    override fun handleFailure(call: ApiCall?, e: Throwable?) {
                        super.handleFailure(call, e)
                        Schedulers.mainExecutor.execute {
                            findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).refreshComplete()
                            if (beforeList != null && beforeList.isNotEmpty()) {
                                findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).setEnablePullToRefresh(
                                    true
                                )
                                adapter.addData(0, beforeList)
                            }
                        }
                    }

                    override fun onSuccess(
                        call: ApiCall?,
                        resp: ZenvafenApi.ApiResponse<PageData<WatchSMS>>?
                    ) {
                        // The cached window from the start of the start day to the end of the day
                        // before the anchor is deleted and replaced by the server items, so the
                        // server decides that range; the anchor's own day is left untouched.
                        if (isValidResponse(resp)) {
                            // 清理所有存在的数据
                            val startTime = calendar.time.getStartOfDay()
                            val endTime = baseTimeNeedNet.addDays(-1).getEndOfDay()
                            smsDao?.deleteBetween(
                                serialNumber, startTime.time, endTime.time
                            )

                            mRefreshLayout.setEnablePullToRefresh(true)
                            val items = resp!!.data!!.items
                            if (!items.isNullOrEmpty()) {
                                // A row counts as read by this user only when readUsers contains
                                // the login name wrapped in pipes; unread rows add their ids to
                                // readIds and pull oldestLoadedTime down to the earliest
                                // createTime, with 0 meaning not yet set.
                                val myReadMarker = "|${loginName}|"
                                for (wi in items) {
                                    wi.syncReadState()
                                    if (!wi.readUsers.contains(myReadMarker)) {
                                        if (wi.createTime!!.time < oldestLoadedTime || oldestLoadedTime == 0L) {
                                            oldestLoadedTime = wi.createTime!!.time
                                        }
                                        readIds.add(wi._id)
                                    }
                                }
                                smsDao?.insertAll(items)
                            }

                            // 数据保存完毕、加载旧数据
                            val finalList =
                                smsDao?.getBefore(serialNumber, contactName, firstSms.createTime!!.time, 24)
                                    ?.toList()
                            // Keeps the refresh spinner up for at least 800 ms after the request
                            // began before prepending.
                            finishRefreshAfterDelay(t) {
                                if (!finalList.isNullOrEmpty()) {
                                    adapter.addData(0, finalList)
                                }
                            }
                        } else {
                            handleFailure(call, null)
                        }
                    }
                }))
    }

    /**
     * Taken from the saved device binds in loadViewAndDataAfterOnCreate or from getDeviceDetail; a
     * sync can only be started once it is set.
     */
    private var device: Device? = null

    private fun refreshLatest() {
        DebugLog.facade.i("gyTest", "refreshLatest()")
        Schedulers.ioExecutor.execute {
            loadLatestMessages()
        }
    }

    /**
     * Returns quietly when no contacts are cached for the device or none has a telNo equal to
     * contactName.
     */
    private fun refreshContactName() {
        val serialNumberContacts =
            DeviceBindUsersScheduler.getCachedContacts(serialNumber) ?: return
        val me = serialNumberContacts.firstOrNull { it.telNo == contactName } ?: return
        titleView?.text = me.name
    }

    private fun hideLoadingDialog() {
        if (!InnerClassHelper.isActivityDestroyed(thisActivity)) {
            dismissLoading()
        }
    }

    /**
     * Runs on the io executor. The cached rows are shown only on the first call; later calls rely
     * on the sync listener to replace the list.
     */
    private fun loadLatestMessages() {
        val t = SystemClock.elapsedRealtime()
        val latest: List<WatchSMS>? = smsDao?.getLatest(serialNumber, contactName, 50)
        if (latest != null) {
            val loginNameWrap = "|${loginName}|"
            for (wi in latest) {
                if (!wi.readUsers.contains(loginNameWrap)) {
                    readIds.add(wi._id)
                    if (wi.createTime!!.time < oldestLoadedTime || oldestLoadedTime == 0L)
                        oldestLoadedTime = wi.createTime!!.time
                }
            }
        }
        val listFix = latest?.toList()

        // Contacts are fetched from the network on the first load or when none are cached; any
        // exception is printed and swallowed so the message load goes on.
        if (firstLoad || DeviceBindUsersScheduler.getCachedContacts(serialNumber) == null) {
            try {
                DeviceBindUsersScheduler.fetchPhoneBook(serialNumber)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                DebugLog.facade.i("gyTest", "loadChildPhotoContactsFromNetwork finish")
            }
        }
        DeviceBindUsersScheduler.getCachedContacts(serialNumber)

        if (!listFix.isNullOrEmpty() && firstLoad) {
            // load local data first time
            Schedulers.mainExecutor.execute {
                applyLatestList(listFix)
            }
        }
        // Cleared after the first pass, so the cached list is shown only once per activity.
        firstLoad = false

        // The device detail is requested only when neither the saved binds nor an earlier call
        // supplied one.
        if (device == null) {
            DebugLog.facade.i("gyTest", "GetDeviceDetial...")
            RequestSender.execute(
                ZenvafenApi.getDeviceDetail.api
                    .withBody(
                        "{\"SerialNumber\":\"${serialNumber}\"}"
                    ), createActivityProxy(
                    this, object : ZenvafenApi.ResultCallback<Device>() {
                        override fun onSuccess(
                            call: ApiCall?,
                            resp: ZenvafenApi.ApiResponse<Device>?
                        ) {
                            if (isValidResponse(resp)) {
                                device = resp!!.data
                            }
                        }
                    }
                )
            )
            // If device is still null at this point the loading dialog is dismissed and no sync is
            // started for this call.
            if (device == null) {
                Schedulers.mainExecutor.execute {
                    hideLoadingDialog()
                }
                return
            }
        }
        DebugLog.facade.i("gyTest", "refreshWatchSMS...")
        val d = device!!
        // The listener's callbacks reuse t, so the spinner timing covers the whole sync.
        WatchDataSyncManager.startSmsRefresh(
            d,
            object : DraftListener {
                override fun onStart() {
                }

                // Only stops the spinner and dialog; the list keeps what it already shows.
                override fun onFailure() {
                    if (!InnerClassHelper.isActivityDestroyed(thisActivity)) {
                        finishRefreshAfterDelay(t) {
                            try {
                                dismissLoading()
                            } catch (e: Exception) {
                            }
                        }
                    }
                }

                // Re-reads the newest 50 cached rows after the sync, records the unread ones and
                // replaces the whole list on the main executor.
                override fun onSuccess() {
                    val refreshed: List<WatchSMS>? =
                        smsDao?.getLatest(serialNumber, contactName, 50)
                    if (refreshed != null) {
                        val loginNameWrap = "|${loginName}|"
                        for (wi in refreshed) {
                            if (!wi.readUsers.contains(loginNameWrap)) {
                                readIds.add(wi._id)
                                if (wi.createTime!!.time < oldestLoadedTime || oldestLoadedTime == 0L)
                                    oldestLoadedTime = wi.createTime!!.time
                            }
                        }
                    }
                    val finalList = refreshed?.toList()

                    Schedulers.mainExecutor.execute {
                        if (!InnerClassHelper.isActivityDestroyed(thisActivity)) {
                            adapter.setList(finalList)
                            scrollToBottom()
                            finishRefreshAfterDelay(t) {
                                try {
                                    dismissLoading()
                                    val refreshLayout = mRefreshLayout
                                    // Pull-to-refresh is re-enabled only when no pull is currently
                                    // running.
                                    if (!refreshLayout.isRefreshing) {
                                        mRefreshLayout.setEnablePullToRefresh(true)
                                    }
                                } catch (e: Exception) {
                                }
                            }
                        }
                    }
                }
            }
        )
    }

    /**
     * Keeps the refresh indicator visible for at least 800 ms counted from t. With 300 ms elapsed,
     * finishing and refreshTask are posted 500 ms later; with 1000 ms elapsed both run immediately
     * on the calling thread.
     */
    private fun finishRefreshAfterDelay(
        t: Long,
        refreshTask: () -> Unit
    ) {
        val elapsed = SystemClock.elapsedRealtime() - t
        if (elapsed < 800) {
            val refreshLayout = mRefreshLayout
            refreshLayout.postDelayed({
                refreshLayout.refreshComplete()
                refreshTask()
            }, 800 - elapsed)
        } else {
            mRefreshLayout.refreshComplete()
            refreshTask()
        }
    }

    /**
     * Must run on the main thread, since it changes the adapter and the title.
     */
    private fun applyLatestList(listFix: List<WatchSMS>?) {
        refreshContactName()
        adapter.setList(listFix)
        scrollToBottom()
    }

    /**
     * A missing serial number, contact or login name finishes the activity before any layout is
     * set.
     */
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        serialNumber = intent.getStringExtra("Key_SelectedDevice") ?: ""
        if (serialNumber.isEmpty()) {
            finish()
            return
        }
        contactName = intent.getStringExtra("Key_SelectedContact") ?: ""
        if (contactName.isEmpty()) {
            finish()
            return
        }

        // This conversation is registered as the current chat before the login check.
        NotificationHelper.currentTag = "SMS_D_${serialNumber}_${contactName}"

        loginName = AppConfig.getCurrentUser()?.loginName ?: ""
        if (loginName.isEmpty()) {
            finish()
            return
        }
        val dbs = AppConfig.getList(
            AppConfig.ConfigKey.deviceBinds,
            Device_Bind::class.java
        )
        // A device found in the saved binds lets loadLatestMessages skip the device detail
        // request.
        if (dbs != null) {
            for (db in dbs) {
                if (db.Serialnumber == serialNumber) {
                    device = db.Dev
                    break
                }
            }
        }
        setContentView(R.layout.sms_history_activity)

        // Must be assigned before setupToolbar, which reads this lateinit formatter.
        mobileNumberFormater = PhoneNumberFormatter.MaskFormatter(
            getString(R.string.mobile_number_format_128)
        )

        setupToolbar()

        val refreshLayout = mRefreshLayout
        refreshLayout.addEasyEvent(this)
        refreshLayout.setEnablePullToRefresh(true)
        // Only pull-down is used; onLoadMore is never needed.
        refreshLayout.setLoadMoreModel(LoadModel.NONE)
        refreshLayout.setRefreshHeadView(
            RefreshHeaderView(this).enableLoading()
        )

        val recyclerView = mRecyclerView
        recyclerView.setVerticalPadding(0, DisplayUtils.dpToPx(thisActivity, 4f))
        recyclerView.isNestedScrollingEnabled = false
        recyclerView.requestDisallowInterceptTouchEvent(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.itemAnimator = null
        recyclerView.adapter = adapter

        // The DAO has to exist before refreshLatest, because loadLatestMessages queries it.
        smsDao = AppDatabase.getInstance(thisActivity).getWatchSmsDao()
        MqttMessageDispatcher.addListener("New_Device_SMS", this)
        showProgressBar()
        refreshLatest()
    }

    /**
     * Pull-to-refresh callback. With an empty list there is no oldest message to anchor on, so it
     * only stops the spinner.
     */
    override fun onRefreshing() {
        if (adapter.data.isEmpty()) {
            findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).refreshComplete()
            return
        }
        DebugLog.facade.i("gyTest", "onRefreshing()")
        Schedulers.ioExecutor.execute {
            loadOlderMessages()
        }
    }

    override fun onLoadMore() {
    }

    /**
     * elapsedRealtime of the last push for this device; 0 means no push is pending.
     */
    private var lastReceivedTime = 0L

    /**
     * Pushes are matched by a plain substring search for this device's SerialNumber in the JSON
     * payload; a match arms ReadStateListener, so new rows are read only after the sync manager
     * reports a finished SMS load for the device.
     */
    override fun onMessage(message: MqttCustomMessage?) {
        val data = message?.data
        if (
            data != null &&
            data.contains("\"SerialNumber\":\"${serialNumber}\"")
        ) {
            lastReceivedTime = SystemClock.elapsedRealtime()
            DebugLog.facade.i("gyTest", "onReceived ${message?.cmd}")
            WatchDataSyncManager.setSmsLoadCompleteListener(serialNumber, readStateListener)
        }
    }

    /**
     * Reloads only when a push for this device arrived within the last 120000 ms (2 minutes). It
     * resets lastReceivedTime, so one push leads to at most one reload, and it unregisters itself
     * on the io thread.
     */
    private inner class ReadStateListener : WatchDataSyncManager.OnWatchSMSLoadCompleteListener {
        override fun onWatchSMSLoadComplete(dev: String) {
            if (dev != serialNumber) {
                return
            }
            val needRefresh =
                lastReceivedTime > 0 && SystemClock.elapsedRealtime() - lastReceivedTime <= 120000
            DebugLog.facade.i("gyTest", "onLoadCompleted $dev needRefresh $needRefresh")
            if (needRefresh) {
                lastReceivedTime = 0
                val listener = this
                Schedulers.ioExecutor.execute {
                    WatchDataSyncManager.removeSmsRefreshListener(serialNumber, listener)
                    val refreshAdapter = adapter
                    // Without a last shown message there is no anchor for getAfter, so nothing is
                    // appended.
                    if (refreshAdapter.data.isEmpty()) {
                        return@execute
                    }
                    try {
                        // Rows are queried strictly by createTime after the newest shown message
                        // and appended at the end.
                        val sms = refreshAdapter.data.last()
                        val dao = smsDao
                        if (dao != null) {
                            val addList = dao.getAfter(
                                serialNumber,
                                contactName,
                                sms.createTime!!.time
                            )
                            if (!addList.isNullOrEmpty()) {
                                val loginNameWrap = "|${loginName}|"
                                for (wi in addList) {
                                    if (!wi.readUsers.contains(loginNameWrap)) {
                                        readIds.add(wi._id)
                                        if (wi.createTime!!.time < oldestLoadedTime || oldestLoadedTime == 0L)
                                            oldestLoadedTime = wi.createTime!!.time
                                    }
                                }
                                DebugLog.facade.i(
                                    "gyTest",
                                    "onLoadCompleted $dev addCount ${addList.size}"
                                )
                                // Auto-scroll happens only if the last row was visible before the
                                // append. With 20 items and last visible position 19 the list
                                // scrolls; at position 15 or NO_POSITION it stays where it is.
                                Schedulers.mainExecutor.execute {
                                    val lastVisiblePosition =
                                        (mRecyclerView.layoutManager as LinearLayoutManager)
                                            .findLastVisibleItemPosition()
                                    val isScrollTop =
                                        lastVisiblePosition == RecyclerView.NO_POSITION ||
                                                lastVisiblePosition != refreshAdapter.itemCount - 1
                                    refreshAdapter.addData(addList)
                                    if (!isScrollTop) {
                                        scrollToBottom()
                                    }
                                }
                            }
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * The earliest createTime among collected unread rows, passed to markRead after the server
     * accepts the batch.
     */
    private var oldestLoadedTime = 0L
    private lateinit var mobileNumberFormater: PhoneNumberFormatter.MaskFormatter
    private var smsDao: WatchSmsDao? = null

    private var serialNumber = ""
    private var contactName = ""
    private var firstLoad = true
    /**
     * A set, so an id seen by several loads is sent once.
     */
    private val readIds = mutableSetOf<String>()
    private var loginName = ""
    /**
     * Maps the hash of a message id to the bubble drawable last chosen for it (up to 80 entries),
     * so a rebound row starts with its previous bubble before it is measured again.
     */
    private val messageBodyBgCache = LruCache<Int, Int>(40 * 2)

    /**
     * The read sync receives a snapshot of the values in an array and runs on the io executor.
     * SmsSyncTask is a nested, non-inner class, so it holds no reference to the finished activity.
     */
    override fun onDestroy() {
        super.onDestroy()
        MqttMessageDispatcher.removeListener("New_Device_SMS", this)
        // 提交已读
        if (readIds.isNotEmpty() && loginName.isNotEmpty()) {
            Schedulers.ioExecutor.execute(
                SmsSyncTask(
                    arrayOf(
                        serialNumber, contactName, loginName, readIds.toList(),
                        oldestLoadedTime, smsDao
                    )
                )
            )
            oldestLoadedTime = 0
        }
    }

    /**
     * The argument order must match the array built in onDestroy, or the casts throw. For ids a
     * and b, the ids field becomes ["a","b"].
     */
    private class SmsSyncTask(args: Array<Any?>) : RunnableTask(args) {
        override fun execute() {
            val dev = getArgs()[0] as String
            val contact = getArgs()[1] as String
            val loginName = getArgs()[2] as String
            val _ids = getArgs()[3] as List<String>
            val oldestLoadedTime = getArgs()[4] as Long
            val dao = getArgs()[5] as? WatchSmsDao
            RequestSender.execute(
                ZenvafenApi.batchSetReadSms.api.withBody(
                    "{\"Serialnumber\":\"${dev}\",\"LoginName\":\"${loginName}\",\"ids\":[\"${
                        _ids.convertConnectedString("\",\"")
                    }\"]}"
                ), SmsSyncCallback(dao, dev, contact, loginName, oldestLoadedTime)
            )
        }
    }

    /**
     * Only code 200 counts as success; the cached rows are then marked read up to oldestLoadedTime
     * and pending "New_Device_SMS" listeners are notified and cleared.
     */
    private class SmsSyncCallback(
        private val dao: WatchSmsDao?,
        private val dev: String,
        private val contact: String,
        private val loginName: String,
        private val oldestLoadedTime: Long
    ) : ZenvafenApi.ResultCallback<String>() {
        override fun isValidResponse(resp: ZenvafenApi.ApiResponse<String>?): Boolean {
            return resp != null && resp.code == 200
        }

        override fun onSuccess(call: ApiCall?, resp: ZenvafenApi.ApiResponse<String>?) {
            if (isValidResponse(resp)) {
                dao?.markRead(dev, contact, loginName, oldestLoadedTime)
                MqttMessageDispatcher.notifyAndClear("New_Device_SMS")
            }
        }
    }

    private val readStateListener = ReadStateListener()

    private val adapter = ChatAdapter()

    /**
     * Layout id 0 is passed because onCreateDefViewHolder picks the send or receive layout by view
     * type.
     */
    private inner class ChatAdapter : BaseQuickAdapter<WatchSMS, BaseViewHolder>(0) {
        private var constraintMinWidth = 0
        private var bodyWidth = 0
        // The left, top, right and bottom padding of bodyText, copied once from the first holder;
        // -1 means not yet captured.
        private val paddings = intArrayOf(-1, -1, -1, -1)
        private var bodyMaxWidth = 0

        // region view holder
        private val TYPE_RECEIVED = 1
        private val TYPE_SEND = 2

        // The measurements run only once, while bodyWidth is 0. The padding is taken off bodyText
        // and later applied to bodyContent in convert. Only the bounds of sms4 are decoded:
        // rightIc asks for height marginSmall, and the width follows the aspect ratio, so a 40x60
        // image with marginSmall 12 gives width 8.
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            val viewHolder = super.onCreateViewHolder(parent, viewType)
            if (bodyWidth == 0 && (viewType == TYPE_RECEIVED || viewType == TYPE_SEND)) {
                val body = viewHolder.getView<View>(R.id.bodyText)
                if (paddings[1] == -1) {
                    paddings[0] = body.paddingLeft
                    paddings[1] = body.paddingTop
                    paddings[2] = body.paddingRight
                    paddings[3] = body.paddingBottom
                }
                body.setPaddingCompat(0, 0, 0, 0)

                val resources = parent.resources
                val rightIc = intArrayOf(0, UiConfig.Dimens.marginSmall)
                val options = BitmapFactory.Options()
                options.inJustDecodeBounds = true
                BitmapFactory.decodeResource(resources, R.drawable.sms4, options)
                val rightWh = intArrayOf(options.outWidth, options.outHeight)
                if (rightIc[0] == 0) {
                    rightIc[0] = rightWh[0] * rightIc[1] / rightWh[1]
                } else if (rightIc[1] == 0) {
                    rightIc[1] = rightWh[1] * rightIc[0] / rightWh[0]
                }
                // bodyMaxWidth becomes the left and right padding of every item view.
                bodyMaxWidth = rightIc[0] + UiConfig.Dimens.paddingLarge


                val displayMetrics = context.resources.displayMetrics
                bodyWidth =
                    displayMetrics.widthPixels - (viewHolder.itemView.run { paddingLeft + paddingRight })

                constraintMinWidth =
                    (viewHolder.getView<View>(R.id.bodyContent)
                        .layoutParams as ConstraintLayout.LayoutParams)
                        .matchConstraintMinWidth
            }
            // Applied to every holder, including those created after the first.
            viewHolder.itemView.setHorizontalPadding(bodyMaxWidth, bodyMaxWidth)
            return viewHolder
        }

        // A position with no item falls back to the received layout.
        override fun getDefItemViewType(position: Int): Int {
            val wi = getItemOrNull(position)
            return if (wi != null) {
                if (wi.isSend) TYPE_SEND else TYPE_RECEIVED
            } else {
                TYPE_RECEIVED
            }
        }

        // Binds the time header, restores the cached bubble, then measures the text before drawing
        // to choose the final bubble.
        override fun convert(holder: BaseViewHolder, item: WatchSMS) {
            DebugLog.facade.i(
                "gyTest",
                "convert ${holder.layoutPosition} ${holder.itemView.hashCode()}"
            )
            // region 时间线
            val prevItem = getItemOrNull(holder.adapterPosition - 1)
            val dateValue = needsTimeHeader(prevItem, item)
            if (dateValue) {
                holder.setGone(R.id.content_date, false)
                holder.setText(
                    R.id.content_date, DeviceCallLogListActivity.convertTime(
                        context,
                        item.createTime!!
                    )
                )
            } else {
                holder.setGone(R.id.content_date, true)
            }
            // endregion
            val bodyContent = holder.getView<ViewGroup>(R.id.bodyContent)
            val params = bodyContent.layoutParams as ConstraintLayout.LayoutParams
            params.width = -2
            params.matchConstraintMinWidth = constraintMinWidth
            bodyContent.setPaddingCompat(0, 0, 0, 0)

            val bodyText = holder.getView<TextView>(R.id.bodyText)
            (bodyText as? EmojiconTextView)?.let { it.setUseSystemDefault(true) }

            val smsContent = item.sms_Context
            // The tag holds the message id that the view shows. Text and maxLines are reset only
            // when a recycled view switches to another message, so rebinding the same message
            // keeps its measured maxLines.
            val tagChanged = (bodyContent.tag != item._id).also {
                bodyContent.tag = item._id
            }
            // 处理重复复用
            if (tagChanged) {
                bodyText.setText(smsContent)
                bodyText.setMaxLines(Int.MAX_VALUE)
            }
            // 预加载气泡
            bodyContent.setBodyBackground(item._id, messageBodyBgCache.get(item._id.hashCode()) ?: 0)
            bodyContent.setPaddingCompat(
                paddings[0],
                paddings[1],
                paddings[2],
                paddings[3]
            )
            bodyText.layoutParams.width = -2 // 默认情况
            bodyText.setPaddingCompat(0, 0, 0, 0)

            // Runs once layout is known. The tag check drops the work if the view was rebound to
            // another message in the meantime.
            bodyText.postBeforeDraw {
                if (bodyContent.tag != item._id) {
                    // 到这个页面表示出现错误了
                    DebugLog.facade.notice("gyTest", "文本设置出现错误了")
                    return@postBeforeDraw
                }
                val isSend = item.isSend
                // For example, 120 px of text with 16 px left and right padding gives textWidth
                // 152.
                val hPaddingSum = (paddings[0] + paddings[2])
                val textWidth =
                    (bodyText.paint.measureText(
                        bodyText.text,
                        0,
                        bodyText.text.length
                    ) + hPaddingSum).toInt()
                // A single line taking more than 40% of the measured height is locked to one line:
                // lineHeight 40 against height 60 gives 0.67.
                if (bodyText.lineCount == 1 && bodyText.lineHeight * 1F / bodyText.measuredHeight > 0.4F) {
                    bodyText.maxLines = 1
                }
                val large: Boolean
                // Multi-line text gets the sms3/sms1 bubbles with default sizing; any other text
                // is centered on one line in the sms6/sms5 bubbles, with no vertical padding and a
                // minimum width of textWidth.
                if (bodyText.lineCount > 1 && bodyText.maxLines > 1) {
                    bodyContent.setBodyBackground(
                        item._id,
                        if (isSend) R.drawable.sms3 else R.drawable.sms1
                    )
                    large = false
                } else {
                    bodyText.maxLines = 1
                    (bodyText.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER
                    bodyContent.setBodyBackground(
                        item._id,
                        if (isSend) R.drawable.sms6 else R.drawable.sms5
                    )
                    large = true
                }
                bodyContent.setPaddingCompat(
                    paddings[0],
                    paddings[1],
                    paddings[2],
                    paddings[3]
                )
                if (large) {
                    bodyContent.setVerticalPadding(0, 0)
                    (bodyContent.layoutParams as ConstraintLayout.LayoutParams)
                        .matchConstraintMinWidth = textWidth
                }
                bodyText.invalidate()
            }
        }

        // Resource 0 clears the background and padding and stores 0 as the last one. Otherwise the
        // choice is cached under the key's hash, and the drawable is set only when it differs from
        // the last one stored on the view.
        private fun View.setBodyBackground(key: String, resourceId: Int) {
            if (resourceId == 0) {
                setBackgroundCompat(null)
                setPaddingCompat(0, 0, 0, 0)
                setTag(R.id.tag_last_bodyContent, 0)
            } else {
                messageBodyBgCache.put(key.hashCode(), resourceId)
                val lastOne = getTag(R.id.tag_last_bodyContent)
                if (lastOne !is Int || resourceId != lastOne) {
                    setTag(R.id.tag_last_bodyContent, resourceId)
                    setBackgroundResource(resourceId)
                }
            }
        }

        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            DebugLog.facade.i("gyTest", "onCreateDefViewHolder $viewType")
            return if (viewType == TYPE_SEND) {
                createBaseViewHolder(parent, R.layout.sms_history_activity_item_send)
            } else if (viewType == TYPE_RECEIVED) {
                createBaseViewHolder(parent, R.layout.sms_history_activity_item_recv)
            } else {
                super.onCreateDefViewHolder(parent, viewType)
            }
        }

        // A header shows for the first row, after a row with no time, after a gap of more than 3
        // minutes (180000 ms) or on a new day. Rows at 10:00 and 10:02 share a header; 10:00 and
        // 10:04 do not. A row with no time never gets one.
        private fun needsTimeHeader(prevSms: WatchSMS?, s: WatchSMS): Boolean {
            if (s.createTime == null) {
                return false
            }
            if (prevSms != null) {
                if (prevSms.createTime == null) {
                    return true
                }
                val diff = s.createTime!!.time - prevSms.createTime!!.time
                return diff > 3 * 60000 || prevSms.createTime!!.daysBetween(s.createTime!!) != 0
            }
            return true
        }
        // endregion
    }

    companion object {
        /**
         * The extra keys must match those read in loadViewAndDataAfterOnCreate; an empty value
         * finishes the new activity at once.
         */
        fun start(
            activity: Activity,
            selectedDev: String,
            contact: String
        ) {
            activity.startActivityWith(DeviceSMSChatHistoryActivity::class.java) {
                putExtra("Key_SelectedDevice", selectedDev)
                putExtra(
                    "Key_SelectedContact",
                    contact
                )
            }
        }
    }
}
