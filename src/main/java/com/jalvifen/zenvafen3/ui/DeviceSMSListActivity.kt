/*
 * Shows one watch's SMS conversations as a list of contacts, filled first from the local database
 * and then kept in step with the server. onRefreshing reads the newest 24 contacts locally, loads
 * bind users and device info when needed, then calls SmsSyncManager.sync and rebuilds the list
 * from the database once the sync completes. onLoadMore pages older contacts: it fetches a date
 * range of history, replaces that range in the database and queries again. An MQTT
 * "New_Device_SMS" message arms smsChangeListener, which reloads the list once the sync manager
 * reports a change. Database work runs on the io executor and view updates go through the main
 * executor, while unreadContacts and bottomLineShown are shared with the adapter and applied
 * through partial payloads.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ajguan.library.EasyRefreshLayout
import com.ajguan.library.LoadModel
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.business.DeviceBindUsersScheduler
import com.jalvifen.zenvafen3.business.DraftListener
import com.jalvifen.zenvafen3.business.WatchDataSyncManager
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.config.UIConfig
import com.jalvifen.zenvafen3.db.AppDatabase
import com.jalvifen.zenvafen3.entity.Device
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.PageData
import com.jalvifen.zenvafen3.entity.WatchSMS
import com.jalvifen.zenvafen3.iot.MqttCustomMessage
import com.jalvifen.zenvafen3.iot.MqttMessageDispatcher
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.LifecycleTaskHandler
import com.jalvifen.zenvafen3.utils.TaskExecutors
import com.jalvifen.zenvafen3.utils.addDays
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.daysBetween
import com.jalvifen.zenvafen3.utils.getEndOfDay
import com.jalvifen.zenvafen3.utils.getStartOfDay
import com.jalvifen.zenvafen3.utils.withParams
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.RefreshHeaderView
import app.calllog.dao.WatchSmsDao
import kotlinx.android.synthetic.main.activity_device_sms.*
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Collections
import java.util.Locale

/**
 * Passed to MqttMessageDispatcher in loadViewAndDataAfterOnCreate and removed in onDestroy, which is how
 * onMessage gets called.
 */
class DeviceSMSListActivity : BaseActivity(), EasyRefreshLayout.EasyEvent, MqttMessageDispatcher.MessageListener {
    /**
     * Device serial from the launching intent; an empty value makes the activity finish before any
     * view is built. It keys every database query, server request and sync registration.
     */
    internal var serialNumber: String = ""
    /**
     * True until the first onRefreshing pass gets past its local read. While true, the local rows
     * are shown at once and bind users are always reloaded.
     */
    private var firstLoad: Boolean = true
    /**
     * Read by DeviceSMSLoadMoreView: when true, the footer is invisible in the Complete, End and
     * Fail states. Set to the inverse of the full-page check after each refresh or page load.
     */
    internal var hideLoadMoreIfNotFull: Boolean = true
    /**
     * Used only as a click throttle: a pending message 3 blocks further item clicks for one
     * second.
     */
    private val handler = LifecycleTaskHandler()
    private var loginName: String = ""

    /**
     * Numbers with unread messages. It is rebuilt on background threads and read by the adapter on
     * the main thread, so it is a synchronized set and is rebuilt while holding its own lock.
     */
    internal val unreadContacts: MutableSet<String> = Collections.synchronizedSet(mutableSetOf<String>())

    internal val adapter = DeviceSMSListAdapter(this)
    /**
     * Assigned in loadViewAndDataAfterOnCreate before the first refresh starts.
     */
    internal var smsDao: WatchSmsDao? = null
    /**
     * Copied from DeviceBindUsersScheduler; the adapter shows a matching bind user's name in place
     * of the phone number.
     */
    internal var bindUsers: List<DeviceBindUsersScheduler.PhoneContact>? = null

    /**
     * Looked up from the cached bound devices on create. If it is missing, onRefreshing requests
     * it, and the sync does not start without it.
     */
    private var device: Device? = null
    /**
     * Whether the last row shows its bottom line. The adapter applies it through the
     * "BottomLineOperation" payload on the last position and on a full bind of the last row.
     */
    internal var bottomLineShown: Boolean = false

    /**
     * Elapsed-realtime stamp of the last MQTT SMS notice, where zero means no reload is pending.
     * smsChangeListener only acts within 120 seconds of it and then resets it to zero, so one
     * notice causes at most one reload.
     */
    private var lastRefreshTime: Long = 0

    /**
     * Registered with SmsSyncManager by onMessage and unregistered on the io thread after its
     * first accepted change, so it works as a one-shot reload.
     */
    private val smsChangeListener = object : WatchDataSyncManager.OnWatchSMSLoadCompleteListener {
        override fun onWatchSMSLoadComplete(dev: String) {
            // Changes are ignored when they are for another device, when no notice is pending,
            // when the notice is older than 120 seconds, or while mRefreshLayout.isRefreshing() returns true.
            if (dev != serialNumber) return
            if (lastRefreshTime <= 0) return
            if (SystemClock.elapsedRealtime() - lastRefreshTime > 120 * 1000) return
            if (mRefreshLayout.isRefreshing()) return
            // Cleared before the background work starts, so a second change that arrives meanwhile
            // is ignored.
            lastRefreshTime = 0

            val activity = this@DeviceSMSListActivity
            val listener = this

            // load database data and refresh
            TaskExecutors.io.execute {
                WatchDataSyncManager.removeSmsRefreshListener(activity.serialNumber, listener)
                // Reloads as many contacts as are already shown so paging is not lost, and falls
                // back to 24 for an empty list. For example, after one page load the list has 48
                // rows, so 48 are queried.
                val pageSize = adapter.data.size.let { if (it <= 0) 24 else it }
                val list = smsDao?.getDistinctLatest(serialNumber, pageSize)
                if (list != null) {
                    TaskExecutors.main.execute {
                        // Checked again on the main thread because the state can change between
                        // the query and this post.
                        if (activity.mRefreshLayout.isRefreshing()) {
                            return@execute
                        }

                        activity.adapter.setList(list)
                    }
                }

                // Runs even when the query returned null, so the unread markers are still
                // refreshed.
                updateUnreadContacts(refreshUI = true)
            }
        }
    }

    /**
     * Sets the title and a right icon with a normal state and a 0.7-alpha state; clicks on the
     * icon go to onToolbarRightButtonClick.
     */
    override fun setupToolbar() {
        super.setupToolbar()

        // title
        titleView?.setText(R.string.device_sms_title)

        // right button: clear all messages
        val iconSize = UIConfig.Dimens.toolbarIconSize

        // Only configured when the toolbar exists. The decoded bitmap must be non-null because of
        // the !!.
        toolbarField?.let {
            rightLayout?.visibility = View.VISIBLE
            id_ivRight.visibility = View.VISIBLE
            val bitmap =
                BitmapUtils.decodeResource(
                    resources,
                    R.drawable.common_icon_add_synchronous,
                    0,
                    iconSize
                )!!

            val stateImage = BitmapUtils.buildStateDrawable(
                BitmapDrawable(resources, bitmap),
                BitmapDrawable(
                    resources,
                    BitmapUtils.withAlpha(bitmap, 0.7f)
                )
            )
            id_ivRight.setImageDrawable(stateImage)

            // min size
            id_ivRight.minimumHeight = 0
            id_ivRight.minimumWidth = 0
        }
    }

    /**
     * Pull-to-refresh entry point: it updates the last row's bottom line, then starts a full
     * refresh.
     */
    override fun onRefreshing() {
        // show the bottom line unless the first load is still pending
        bottomLineShown = !firstLoad
        // Only the last row carries the bottom line, so only that position is rebound with the
        // payload; nothing is rebound for an empty list.
        adapter.data.size.let {
            if (it > 0) {
                adapter.notifyItemChanged(it - 1, "BottomLineOperation")
            }
        }

        // reload the list
        onRefreshing(true)
    }

    /**
     * Finishes early, before setContentView, when there is no serial or no logged-in user. The
     * order of steps matters: views, adapter and smsDao must exist before onRefreshing posts its
     * results, and the MQTT listener is registered last.
     */
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        serialNumber = this.intent.getStringExtra("Key_SelectedDevice") ?: ""

        if (serialNumber.isEmpty()) {
            this.finish()
            return
        }

        // find out Device
        AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)?.let { binds ->
            binds.find { it.Serialnumber == serialNumber }?.let {
                // A miss leaves device null, which makes onRefreshing fetch it from the server.
                device = it.Dev
            }
        }

        // Passed to queryUnreadContacts together with the serial.
        loginName = (AppConfig.getCurrentUser()?.loginName) ?: ""
        if (loginName.isEmpty()) {
            this.finish()
            return
        }

        setContentView(R.layout.activity_device_sms)
        setupToolbar()

        mRefreshLayout.addEasyEvent(this)
        mRefreshLayout.setEnablePullToRefresh(true)
        // Paging is driven by the adapter's load-more module rather than the refresh layout.
        mRefreshLayout.setLoadMoreModel(LoadModel.NONE)
        mRefreshLayout.setRefreshHeadView(RefreshHeaderView(this).enableLoading())

        // RecyclerView
        mRecyclerView.layoutManager = LinearLayoutManager(this)
        mRecyclerView.itemAnimator = DefaultItemAnimator()
        // Dividers are indented 28 dp from the left, and DeviceSMSListDivider skips the last row.
        mRecyclerView.addItemDecoration(
            DeviceSMSListDivider(
                UIConfig.Dimens.dp2px(28.0f),
                -9012360,
                UIConfig.Dimens.dividerHeight
            )
        )

        // LoadMore
        mRecyclerView.adapter = adapter
        adapter.loadMoreModule.setOnLoadMoreListener { loadMoreData() }
        // Kept off until a sync finishes; the sync callbacks in onRefreshing turn it back on.
        adapter.loadMoreModule.isEnableLoadMore = false

        // The clicks come from the child view id that the adapter registers in
        // onCreateDefViewHolder.
        adapter.setOnItemChildClickListener { _, view, position ->
            onItemChildClicked(view, position)
        }

        smsDao = AppDatabase.getInstance(hostActivity()).getWatchSmsDao()

        showLoading()
        // The loading view is dismissed by the sync callbacks after the refresh header has shown
        // for at least 800 ms, or earlier when device info cannot be obtained.
        onRefreshing(false)

        MqttMessageDispatcher.addListener("New_Device_SMS", this)
    }

    override fun onDestroy() {
        super.onDestroy()

        MqttMessageDispatcher.removeListener("New_Device_SMS", this)
        // Removes the one-shot listener in case a notice armed it and no change followed.
        WatchDataSyncManager.removeSmsRefreshListener(serialNumber, smsChangeListener)
    }

    /**
     * Loads older contacts. It anchors on the first row of the oldest day shown, reads local rows
     * before that time, asks the server for a history window ending at that day, replaces that
     * range locally and queries again. If the server call fails, it falls back to the rows it read
     * first.
     */
    override fun onLoadMore() {
        // Paging needs a last item to anchor on, so nothing happens for an empty list.
        if (adapter.data.isEmpty()) {
            return
        }

        LogUtil.i("gyTest", "onLoadMore()")

        // Pull-to-refresh stays off until the server answer is handled, so a refresh cannot
        // overlap the page load.
        mRefreshLayout.setEnablePullToRefresh(false)

        TaskExecutors.io.execute(object : Runnable {
            private val smsListActivity = this@DeviceSMSListActivity

            override fun run() {
                // load from database
                var lastItem = smsListActivity.adapter.data.last()
                // Walks back from the last row to the first row that shares its day. The scan
                // stops at the first row whose daysBetween to the last row is negative, and takes the
                // row after it. For example, with four rows where row 2 gives 0 and row 1 gives -1,
                // the anchor is row 2. If all rows give 0, the anchor stays the last row.
                if (smsListActivity.adapter.data.size > 1) {
                    for (i in smsListActivity.adapter.data.lastIndex - 1 downTo 0) {
                        val cc = smsListActivity.adapter.data[i].createTime!!
                        val x = lastItem.createTime!!
                        if (cc.daysBetween(x) < 0) {
                            lastItem = smsListActivity.adapter.data[i + 1]
                            break
                        }
                    }
                }

                // The limit is the shown count plus 24, and the results are older than the
                // anchor's time.
                val list = smsListActivity.smsDao?.getDistinctBefore(
                    smsListActivity.serialNumber,
                    lastItem.createTime!!.time,
                    smsListActivity.adapter.data.size + 24
                )

                // Each returned row is replaced by the first row that queryByContact gives for its
                // contact.
                smsListActivity.updateLocalList(list as? MutableList<WatchSMS>)

                // Removes the returned rows whose contact is already in the list.
                smsListActivity.filterDuplicateSms(list as MutableList<WatchSMS>?)

                // get bindUsers
                if (DeviceBindUsersScheduler.getCachedContacts(smsListActivity.serialNumber) == null) {
                    // A failed bind-user load is only logged; bindUsers then takes whatever the
                    // scheduler holds.
                    try {
                        DeviceBindUsersScheduler.fetchPhoneBook(smsListActivity.serialNumber)
                    } catch (t: Exception) {
                        t.printStackTrace()
                    }

                    smsListActivity.bindUsers = DeviceBindUsersScheduler.getCachedContacts(smsListActivity.serialNumber)
                }

                // check days
                var daysToOffset = -30
                // The window reaches 30 days back from the anchor and is widened when the local
                // rows already go further back. For example, a daysBetween of -45 widens it to 45
                // days, while -10 keeps -30.
                if (list != null && list.isNotEmpty()) {
                    val diffResult = lastItem.createTime!!.daysBetween(list.last().createTime!!)
                    if (diffResult <= daysToOffset) {
                        daysToOffset = diffResult
                    }
                }

                // Locale.US keeps the formatted digits ASCII on every device locale.
                val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                val start = lastItem.createTime!!
                val calendar = Calendar.getInstance()
                calendar.time = start
                val endTime = format.format(calendar.time)
                // From here on, calendar holds the window start, and onSuccess reads it again to
                // find the range to clear.
                calendar.add(Calendar.DAY_OF_YEAR, daysToOffset)
                val startTime = format.format(calendar.time)

                // request server to update
                val api = ZenvafenApi.searchSmsHistory.api
                // Sends the serial and the yyyy-MM-dd window, with the callback wrapped by
                // createActivityProxy.
                RequestSender.execute(
                    // post parameters
                    api.withParams(
                        "Serialnumber" to smsListActivity.serialNumber,
                        "StartTime" to startTime,
                        "EndTime" to endTime
                    ),
                    smsListActivity.createActivityProxy(object :
                        ZenvafenApi.ResultCallback<PageData<WatchSMS>>() {
                        override fun onSuccess(
                            call: ApiCall?,
                            res: ZenvafenApi.ApiResponse<PageData<WatchSMS>>?
                        ) {
                            // On success, local rows from the start of the window day to the end
                            // of the day before the anchor are deleted and replaced with the
                            // server items. The anchor day itself is not cleared, and the same
                            // local query then runs again.
                            if (isSuccess(res)) {
                                // clear the local range covered by the request
                                smsListActivity.smsDao?.deleteBetween(
                                    smsListActivity.serialNumber,
                                    calendar.time.getStartOfDay().time,
                                    start.addDays(-1).getEndOfDay().time
                                )

                                // unlock ui
                                smsListActivity.mRefreshLayout.setEnablePullToRefresh(true)

                                val items = res!!.data!!.items
                                if (items != null && items.isNotEmpty()) {
                                    for (o in items) {
                                        // syncReadState is applied to each item before insert, so
                                        // the unread queries see the synced state.
                                        o.syncReadState()
                                    }
                                    smsListActivity.smsDao?.insertAll(items)
                                }

                                // query local database
                                val newList = smsListActivity.smsDao?.getDistinctBefore(
                                    smsListActivity.serialNumber,
                                    lastItem.createTime!!.time,
                                    smsListActivity.adapter.data.size + 24
                                )

                                smsListActivity.updateLocalList(newList as? MutableList<WatchSMS>)
                                smsListActivity.filterDuplicateSms(newList as MutableList<WatchSMS>?)

                                // When there are no older contacts, load-more is switched off if
                                // the list does not fill the page.
                                if (newList == null || newList.isEmpty()) {
                                    smsListActivity.adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
                                    smsListActivity.adapter.loadMoreModule.checkDisableLoadMoreIfNotFullPage()
                                } else {
                                    TaskExecutors.main.execute { smsListActivity.adapter.addData(newList) }
                                }

                                smsListActivity.updateUnreadContacts(true)

                                // total count in the local database
                                val lastIndexInAll = if (smsListActivity.smsDao == null) {
                                    -1L
                                } else {
                                    // -1 marks an unknown count and leads to loadMoreComplete
                                    // instead of loadMoreEnd.
                                    smsListActivity.smsDao!!.countContacts(smsListActivity.serialNumber)
                                }

                                smsListActivity.checkFullPageThen {
                                    smsListActivity.hideLoadMoreIfNotFull = !it

                                    // Paging ends once the server total is no larger than the
                                    // local contact count. For example, a total of 40 with 40
                                    // stored contacts gives loadMoreEnd, while 41 gives
                                    // loadMoreComplete and paging continues.
                                    if (lastIndexInAll != -1L && res.data!!.total <= lastIndexInAll) {
                                        smsListActivity.adapter.loadMoreModule.loadMoreEnd()
                                    } else {
                                        smsListActivity.adapter.loadMoreModule.loadMoreComplete()
                                    }
                                }
                            } else {
                                // A non-success result takes the same fallback path as a network
                                // error.
                                onError(call, null)
                            }
                        }

                        override fun onError(
                            call: ApiCall?,
                            e: Throwable?
                        ) {
                            super.onError(call, e)

                            smsListActivity.checkFullPageThen {
                                smsListActivity.hideLoadMoreIfNotFull = !it

                                // The rows read before the request are shown instead; with none,
                                // the footer shows the fail state.
                                if (list.isNullOrEmpty()) {
                                    smsListActivity.adapter.loadMoreModule.loadMoreFail()
                                } else {
                                    smsListActivity.adapter.addData(list)
                                    smsListActivity.adapter.loadMoreModule.loadMoreComplete()

                                    TaskExecutors.io.execute { smsListActivity.updateUnreadContacts(true) }
                                }
                                // Pull-to-refresh is re-enabled on both branches, undoing the lock
                                // set at the start of onLoadMore.
                                smsListActivity.mRefreshLayout.setEnablePullToRefresh(true)
                            }
                        }
                    }))
            }
        })
    }

    /**
     * Asks for confirmation, then clears all SMS for the device on the server. Local rows are
     * deleted and the list is emptied only after a 200 response.
     */
    override fun onToolbarRightButtonClick(view: View) {
        showConfirmDialog(
            R.string.device_sms_delete_all_title,
            R.string.device_sms_delete_all_alert,
            R.string.dialog_no_button_text,
            R.string.dialog_positive_button_text,
            object : ZenvafenStyleDialog.DialogCallback() {
                private val smsListActivity = this@DeviceSMSListActivity
                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                    super.onRightClick(dialog)

                    smsListActivity.showLoading()

                    RequestSender.enqueue(
                        ZenvafenApi.clearSmsHistory
                            .api
                            .request("{\"Serialnumber\":\"${smsListActivity.serialNumber}\"}"),
                        smsListActivity.createActivityProxy(object : ZenvafenApi.ResultCallback<String>() {
                            override fun onError(
                                call: ApiCall?,
                                e: Throwable?
                            ) {
                                super.onError(call, e)

                                TaskExecutors.main.execute {
                                    smsListActivity.dismissLoading()

                                    smsListActivity.showTipDialog(
                                        R.string.zenvafen_server_error,
                                        R.string.request_failed
                                    )
                                }
                            }

                            override fun isSuccess(res: ZenvafenApi.ApiResponse<String>?): Boolean {
                                // Only a non-null result with code 200 counts as success.
                                return res != null && res.code == 200
                            }

                            override fun onSuccess(
                                call: ApiCall?,
                                res: ZenvafenApi.ApiResponse<String>?
                            ) {
                                if (isSuccess(res)) {
                                    // local database
                                    TaskExecutors.io.execute {
                                        // The database delete runs in the background while the
                                        // list is cleared at once.
                                        smsListActivity.smsDao?.deleteBySerial(smsListActivity.serialNumber)
                                    }

                                    // ui
                                    smsListActivity.adapter.data.clear()
                                    smsListActivity.adapter.notifyDataSetChanged()

                                    smsListActivity.dismissLoading()
                                    smsListActivity.showTipDialog(
                                        R.string.device_delete_sms_succeed_title,
                                        R.string.device_delete_sms_succeed_content,
                                        R.string.confirm
                                    )
                                } else {
                                    onError(call, null)
                                }
                            }
                        }))
                }
            })
    }

    /**
     * A message whose data contains this device's serial arms a one-shot reload. A null message
     * only refreshes the unread markers, and any other message is ignored.
     */
    override fun onMessage(message: MqttCustomMessage?) {
        fun updateSms() {
            if (mRefreshLayout.isRefreshing()) {
                return
            }

            // Stamps the time that smsChangeListener checks against its 120-second window.
            lastRefreshTime = SystemClock.elapsedRealtime()

            WatchDataSyncManager.setSmsLoadCompleteListener(serialNumber, smsChangeListener)
        }

        (message != null && message.data?.contains("\"SerialNumber\":\"$serialNumber\"") == true).let {
            if (it) {
                updateSms()
            } else if (message == null) {
                updateUnreadContacts(true)
            }
        }
    }

    /**
     * The list counts as not full only when the last item is the last fully visible one and the
     * first item is fully visible too. For example, 5 items all on screen give last 4, count 5 and
     * first 0, so isFullPage is false.
     */
    private fun scrollToBottomStatic(view: RecyclerView, isFullPageTask: (Boolean) -> Unit) {
        val layoutManager = view.layoutManager as LinearLayoutManager
        val lastVisiblePosition = layoutManager.findLastCompletelyVisibleItemPosition()
        val itemCount = view.adapter!!.itemCount

        // whether the last fully visible item is the last item
        val isScrolledToBottom = lastVisiblePosition + 1 == itemCount
        // Check if the first item is also fully visible, indicating that all content fits in the view
        val firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition()
        val isFullPage = !isScrolledToBottom || firstVisiblePosition != 0

        isFullPageTask.invoke(isFullPage)
    }

    /**
     * Returns without calling task when there is no view; otherwise the task runs after a 55 ms
     * delay.
     */
    private fun checkFullPageThen(task: (Boolean) -> Unit) {
        val view = mRecyclerView

        if (view == null) {
            return
        }

        // check after layout whether the list fills the page
        view.postDelayed({ scrollToBottomStatic(view, task) }, 55)
    }

    /**
     * Every new row is checked, and rows for contacts already shown are removed. For
     * example, shown contacts A and B with new rows B, C, A leave C.
     */
    private fun filterDuplicateSms(list: MutableList<WatchSMS>?) {
        if (list.isNullOrEmpty()) {
            return
        }

        // filter the sms from contacts already shown
        val oldContacts = mutableSetOf<String?>()
        for (o in adapter.data) {
            oldContacts += o.telNo
        }
        // is duplicate
        run {
            val iter = list.iterator()
            while (iter.hasNext()) {
                if (oldContacts.contains(iter.next().telNo)) {
                    iter.remove()
                }
            }
        }
    }

    /**
     * Clicks within one second of the last accepted one are dropped. A position with no item
     * returns before the throttle starts.
     */
    private fun onItemChildClicked(view: View, position: Int) {
        if (handler.hasMessages(3)) {
            return
        }

        val watchSMS = adapter.getItemOrNull(position) ?: return
        handler.sendEmptyMessageDelayed(3, 1000)

        DeviceSMSChatHistoryActivity.start(this, serialNumber, watchSMS.telNo)
    }

    private fun loadMoreData() {
        onLoadMore()
    }

    /**
     * Replaces each row in place with the first result of queryByContact for its serial and
     * number, limited to 1.
     */
    private fun updateLocalList(list: MutableList<WatchSMS>?) {
        if (list != null && list.isNotEmpty()) {
            list.forEachIndexed { index, sMS ->
                list[index] =
                    smsDao!!.getLatest(sMS.serialNumber, sMS.telNo, 1)[0]
            }
        }
    }

    /**
     * Full refresh. Load-more is switched off at once on the calling thread, then the io task
     * shows local rows on the first load, reloads bind users, makes sure the device is known and
     * starts SmsSyncManager.sync.
     */
    private fun onRefreshing(loading: Boolean) {
        LogUtil.i("gyTest", "onRefreshing()")

        // load from database
        TaskExecutors.io.execute(object : Runnable {
            val smsListActivity = this@DeviceSMSListActivity

            override fun run() {
                val list = smsListActivity.smsDao?.getDistinctLatest(smsListActivity.serialNumber, 24)
                smsListActivity.updateLocalList(list as? MutableList<WatchSMS>)

                // Bind users are reloaded on the first load, or whenever the scheduler has none
                // cached.
                val needQuery = smsListActivity.firstLoad || DeviceBindUsersScheduler.getCachedContacts(smsListActivity.serialNumber) == null
                if (needQuery) {
                    try {
                        DeviceBindUsersScheduler.fetchPhoneBook(smsListActivity.serialNumber)
                    } catch (t: Exception) {
                        t.printStackTrace()
                    }
                }
                smsListActivity.bindUsers = DeviceBindUsersScheduler.getCachedContacts(smsListActivity.serialNumber)

                // Local rows go straight to the list only on the first load; later refreshes wait
                // for the sync result.
                if (list != null && list.isNotEmpty() && smsListActivity.firstLoad) {
                    smsListActivity.updateUnreadContacts()
                    TaskExecutors.main.execute {
                        smsListActivity.refreshList(list)
                    }
                }

                // Cleared before the network steps, so an early return below still counts the
                // first load as done.
                smsListActivity.firstLoad = false

                // device is checked again straight after the request call. If it is still null,
                // the loading view is dismissed and this refresh stops without syncing.
                if (smsListActivity.device == null) {
                    val deviceCall = ZenvafenApi.getDeviceDetail.api
                        .request("{\"SerialNumber\":\"${smsListActivity.serialNumber}\"}")
                    RequestSender.execute(deviceCall, smsListActivity.createActivityProxy(object :
                        ZenvafenApi.ResultCallback<Device>() {
                        override fun onSuccess(
                            call: ApiCall?,
                            res: ZenvafenApi.ApiResponse<Device>?
                        ) {
                            if (isSuccess(res)) {
                                smsListActivity.device = res!!.data
                            }
                        }
                    }))

                    if (smsListActivity.device == null) {
                        TaskExecutors.main.execute {
                            smsListActivity.dismissLoadingIfAlive()
                            if (!InnerClassHelper.isActivityDestroyed(smsListActivity.hostActivity())) {
                                smsListActivity.mRefreshLayout.refreshComplete()
                                smsListActivity.adapter.loadMoreModule.isEnableLoadMore = true
                                smsListActivity.adapter.loadMoreModule.isAutoLoadMore = true
                            }
                        }
                        return
                    }
                }

                // Start time used by finishRefreshAfterDelay to enforce its 800 ms minimum.
                val reqStartTime = SystemClock.elapsedRealtime()
                WatchDataSyncManager.startSmsRefresh(smsListActivity.device!!, object : DraftListener {
                    private val smsListActivity: DeviceSMSListActivity = this@DeviceSMSListActivity

                    override fun onStart() {}

                    // On failure the current list is kept. After the minimum header time, loading
                    // is dismissed, load-more is re-enabled without the not-full-page rule and the
                    // bottom line is hidden.
                    override fun onFailure() {
                        // skip if the activity has been destroyed
                        if (InnerClassHelper.isActivityDestroyed(smsListActivity.hostActivity())) {
                            return
                        }

                        try {
                            smsListActivity.finishRefreshAfterDelay(reqStartTime) {
                                try {
                                    smsListActivity.dismissLoading()

                                    if (!smsListActivity.mRefreshLayout.isEnablePullToRefresh()) {
                                        smsListActivity.mRefreshLayout.setEnablePullToRefresh(true)
                                    }

                                    smsListActivity.adapter.loadMoreModule.isEnableLoadMore = true
                                    smsListActivity.adapter.loadMoreModule.isAutoLoadMore = true
                                    smsListActivity.adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false

                                    val size = smsListActivity.adapter.data.size
                                    smsListActivity.bottomLineShown = false
                                    size.let { if (it > 0) smsListActivity.adapter.notifyItemChanged(it - 1, "BottomLineOperation") }
                                } catch (t: Exception) {}
                            }

                            smsListActivity.postLoadMoreTask { isFullPage ->
                                smsListActivity.hideLoadMoreIfNotFull = !isFullPage
                            }

                            smsListActivity.updateUnreadContacts(true)
                        } catch (t: Exception) {
                            t.printStackTrace()
                        }
                    }

                    // Rereads the newest 24 contacts after the sync and replaces the list on the
                    // main thread, unless the activity has already been destroyed.
                    override fun onSuccess() {
                        smsListActivity.updateUnreadContacts()
                        val list = smsListActivity.smsDao?.getDistinctLatest(smsListActivity.serialNumber, 24)
                        smsListActivity.updateLocalList(list as? MutableList<WatchSMS>)

                        TaskExecutors.main.execute {
                            if (!InnerClassHelper.isActivityDestroyed(smsListActivity.hostActivity())) {
                                smsListActivity.adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
                                // Load-more stays off while the new list is set and is only
                                // switched on after the refresh header finishes.
                                smsListActivity.adapter.loadMoreModule.isEnableLoadMore = false
                                smsListActivity.adapter.setList(list)

                                val size = smsListActivity.adapter.data.size
                                smsListActivity.bottomLineShown = false
                                size.let { if (it > 0) smsListActivity.adapter.notifyItemChanged(it - 1, "BottomLineOperation") }

                                try {
                                    smsListActivity.finishRefreshAfterDelay(reqStartTime) {
                                        try {
                                            smsListActivity.dismissLoading()

                                            if (!smsListActivity.mRefreshLayout.isEnablePullToRefresh()) {
                                                smsListActivity.mRefreshLayout.setEnablePullToRefresh(true)
                                            }

                                            smsListActivity.adapter.loadMoreModule.isEnableLoadMore = true
                                            smsListActivity.adapter.loadMoreModule.isAutoLoadMore = true
                                        } catch (t: Exception) {}
                                    }

                                    smsListActivity.postLoadMoreTask { isFullPage ->
                                        smsListActivity.hideLoadMoreIfNotFull = !isFullPage
                                    }
                                } catch (t: Exception) {
                                    t.printStackTrace()
                                }
                            }
                        }
                    }
                })
            }
        })

        // disable load more while refreshing; it is enabled again when the refresh finishes
        adapter.loadMoreModule.isAutoLoadMore = false
        adapter.loadMoreModule.isEnableLoadMore = false
        adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
    }

    /**
     * Keeps load-more off while the first local rows are shown; the sync callbacks turn it back
     * on.
     */
    private fun refreshList(list: List<WatchSMS>) {
        adapter.loadMoreModule.isEnableLoadMore = false
        adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
        adapter.setList(list)
    }

    private fun dismissLoadingIfAlive() {
        if (!InnerClassHelper.isActivityDestroyed(this.hostActivity())) {
            this.dismissLoading()
        }
    }

    /**
     * Runs completeTask after mRefreshLayout.refreshComplete(), no sooner than 800 ms after reqStartTime. For
     * example, a sync that took 300 ms waits another 500 ms, while one that took 900 ms runs at
     * once.
     */
    private fun finishRefreshAfterDelay(reqStartTime: Long, completeTask: () -> Unit) {
        val flySeconds = SystemClock.elapsedRealtime() - reqStartTime

        // keep the refresh header visible for at least 800 milliseconds
        if (flySeconds < 800) {
            val layout = mRefreshLayout
            layout.postDelayed({
                layout.refreshComplete()
                completeTask()
            }, 800 - flySeconds)
        } else {
            mRefreshLayout.refreshComplete()
            completeTask()
        }
    }

    /**
     * The task receives whether the list fills the view, as decided by scrollToBottomStatic.
     */
    private fun postLoadMoreTask(task: (Boolean) -> Unit) {
        checkFullPageThen(task)
    }

    /**
     * Replaces the unread set with the result of queryUnreadContacts; a null result leaves the set
     * as it was. With refreshUI, the visible rows are rebound with payload 1 so that only their
     * unread markers change.
     */
    fun updateUnreadContacts(refreshUI: Boolean = false) {
        val db = smsDao ?: return
        val newList = db.getUnreadTelNos(serialNumber, loginName) ?: return

        // Each call on a Collections.synchronizedSet locks the set itself, so the adapter's
        // contains calls wait until the clear and refill are done.
        synchronized(unreadContacts) {
            unreadContacts.clear()
            if (newList.isNotEmpty()) {
                unreadContacts.addAll(newList)
            }

            if (refreshUI) {
                val activity = this
                mRecyclerView.post { activity.notifyVisibleItemsChanged() }
            }
        }
    }

    /**
     * For example, first 2 and last 9 rebind 8 rows with payload 1. A -1 at either end means
     * nothing is laid out, so nothing is notified.
     */
    private fun notifyVisibleItemsChanged() {
        val layoutManager = mRecyclerView.layoutManager as LinearLayoutManager
        val first = layoutManager.findFirstVisibleItemPosition()
        val last = layoutManager.findLastVisibleItemPosition()

        if (first != -1 && last != -1) {
            adapter.notifyItemRangeChanged(first, last - first + 1, 1)
        }
    }
}
