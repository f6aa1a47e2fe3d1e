/*
 * Shows a watch's call history in a pull-to-refresh list: cached rows from the local database
 * appear first, a sync then refreshes them, and older pages come from the server as the user
 * scrolls. A refresh runs onRefreshing(), which hands refreshData to the IO pool; that reads up to 24 cached
 * rows, loads the phone book so numbers can show contact names, and starts a call-log sync whose
 * callbacks rebuild the list from the cache. Load-more runs loadMoreInBackground, which asks the
 * server for the 30 days up to the oldest shown row, rewrites that range in the cache and appends
 * the next 24 cached rows. Rows are deleted one at a time from a swipe menu or all at once from
 * the toolbar button; the server call comes first, and cache and list change only after it returns
 * code 200. The fields hideLoadMoreIfNotFullPage and showBottomLine carry state from the
 * background callbacks into the adapter's binding code.
 */
package com.jalvifen.zenvafen3.ui

import android.content.Context
import android.content.res.Resources
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.SystemClock
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ajguan.library.EasyRefreshLayout
import com.ajguan.library.LoadModel
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.loadmore.BaseLoadMoreView
import com.chad.library.adapter.base.loadmore.LoadMoreStatus
import com.chad.library.adapter.base.module.BaseLoadMoreModule
import com.chad.library.adapter.base.module.LoadMoreModule
import com.chad.library.adapter.base.util.getItemView
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.jalvifen.zenvafen3.BuildConfig
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.business.DeviceBindUsersScheduler
import com.jalvifen.zenvafen3.business.DraftListener
import com.jalvifen.zenvafen3.business.WatchDataSyncManager
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.config.ZenvafenApi.ApiResponse
import com.jalvifen.zenvafen3.db.AppDatabase
import com.jalvifen.zenvafen3.entity.Device
import com.jalvifen.zenvafen3.entity.Device_Bind
import com.jalvifen.zenvafen3.entity.PageData
import com.jalvifen.zenvafen3.entity.WatchCallLog
import com.jalvifen.zenvafen3.utils.LineDividerItemDecoration
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.PhoneNumberFormatter
import com.jalvifen.zenvafen3.utils.applyMatchedLocale
import com.jalvifen.zenvafen3.utils.buildStateDrawable
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.decodeResourceKeepAspect
import com.jalvifen.zenvafen3.utils.capitalizeFirst
import com.jalvifen.zenvafen3.utils.getLocaleCompat
import com.jalvifen.zenvafen3.utils.isToday
import com.jalvifen.zenvafen3.utils.isYesterday
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.withAlpha
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.MyEasyRefreshLayout
import com.jalvifen.zenvafen3.widgets.RefreshHeaderView
import com.jalvifen.zenvafen3.widgets.SwipeMenuBinder
import app.calllog.dao.WatchCallLogDao
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import kotlin.UninitializedPropertyAccessException
import kotlin.math.abs

/**
 * Receives onLoadMore from the adapter's load-more module and runs its own refresh in onRefreshing(), which
 * setup also calls directly once the views are ready.
 */
class DeviceCallLogListActivity : BaseActivity(), EasyRefreshLayout.EasyEvent {
    /**
     * Binds one WatchCallLog per row using a swipe-menu wrapper around the item layout, and swaps
     * in a load-more footer whose visibility follows the activity's flags.
     */
    private val adapter: BaseQuickAdapter<WatchCallLog, BaseViewHolder> = object :
        BaseQuickAdapter<WatchCallLog, BaseViewHolder>(R.layout.adapter_call_log_list_item), LoadMoreModule {
        // Replaces the default module only so the footer can use the app's own layout and views
        // for each load-more state.
        override fun addLoadMoreModule(baseQuickAdapter: BaseQuickAdapter<*, *>): BaseLoadMoreModule {
            return object : BaseLoadMoreModule(baseQuickAdapter) {
                init {
                    loadMoreView = object : BaseLoadMoreView() {
                        override fun getRootView(parent: ViewGroup): View {
                            return parent.getItemView(R.layout.adapter_load_more)
                        }

                        override fun getLoadingView(holder: BaseViewHolder): View {
                            return holder.getView(R.id.load_more_loading_view)
                        }

                        override fun getLoadComplete(holder: BaseViewHolder): View {
                            return holder.getView(R.id.load_more_load_complete_view)
                        }

                        override fun getLoadEndView(holder: BaseViewHolder): View {
                            return holder.getView(R.id.load_more_load_end_view)
                        }

                        override fun getLoadFailView(holder: BaseViewHolder): View {
                            return holder.getView(R.id.load_more_load_fail_view)
                        }

                        // The parent convert shows the view for the current state; the root item's
                        // visibility is then set from hideLoadMoreIfNotFullPage.
                        override fun convert(holder: BaseViewHolder, position: Int, loadMoreStatus: LoadMoreStatus) {
                            super.convert(holder, position, loadMoreStatus)
                            LogUtil.facade.i(
                                "gyTest",
                                "LoadMoreStatus $loadMoreStatus isNeedHideLoadMoreViewIfNoFullPage $hideLoadMoreIfNotFullPage"
                            )

                            // Loading is always visible. Complete, End and Fail are made
                            // INVISIBLE, which keeps the footer's height, when
                            // hideLoadMoreIfNotFullPage is true. For example, if checkFullPage
                            // finds that every row fits on screen, isNeedEmpty is false, the flag
                            // becomes true and the footer text is hidden.
                            when (loadMoreStatus) {
                                LoadMoreStatus.Loading -> holder.itemView.visibility = View.VISIBLE
                                LoadMoreStatus.Complete,
                                LoadMoreStatus.End,
                                LoadMoreStatus.Fail -> {
                                    if (hideLoadMoreIfNotFullPage) {
                                        holder.itemView.visibility = View.INVISIBLE
                                    } else {
                                        holder.itemView.visibility = View.VISIBLE
                                    }
                                }

                                else -> {}
                            }
                        }
                    }
                }
            }
        }

        // A full bind shows the last row's divider according to showBottomLine, like the
        // "BottomLineOperation" partial bind; the other rows hide it.
        override fun convert(helper: BaseViewHolder, watchCallLog: WatchCallLog) {
            if (watchCallLog.isIncoming) {
                helper.setImageResource(
                    R.id.imgStatus, R.mipmap.first_layer_call_log_incomming
                )
            } else if (watchCallLog.isOutgoing) {
                helper.setImageResource(
                    R.id.imgStatus, R.mipmap.first_layer_call_log_outgoing
                )
            }
            // Shows the number unless a cached contact has exactly the same telNo and a non-empty
            // name. contacts stays null until the phone book has been fetched, so early binds show
            // raw numbers.
            var defaultName = watchCallLog.telNo
            contacts?.find { it.telNo == defaultName }?.let {
                defaultName = if (it.name.isNullOrEmpty()) defaultName else it.name
            }
            // Null createTime gives an empty string (see convertTime).
            val timeStr =
                convertTime(context, watchCallLog.createTime)
            val tvTelNo = helper.getView<TextView>(R.id.tvTelNo)
            tvTelNo.text = defaultName
            // TextView needs the selected state for marquee ellipsizing to scroll, if the layout
            // uses it.
            tvTelNo.isSelected=true
            helper.setGone(R.id.divider, !showBottomLine || watchCallLog !== data.lastOrNull())
            helper.setText(R.id.tvCallLogTime, timeStr)
            // A positive duration is shown as text, e.g. 125 seconds becomes the
            // "format_duration_minutes" text for 2, and the name keeps the primary color.
            if (watchCallLog.duration_Second > 0) {
                val formattedDuration = formatDuration(watchCallLog.duration_Second)
                helper.setText(
                    R.id.tvCallLogText,
                    formattedDuration
                )
                helper.setTextColor(R.id.tvTelNo, AppContextHolder.ColorValues.textPrimaryColor)
            } else {
                // Zero-length calls get a label only when needWarn() is true. Types 3, 6 and 5 map
                // to the missed, cancelled and rejected strings; any other type leaves the label
                // unchanged.
                if (watchCallLog.needWarn()) {
                    when (watchCallLog.type) {
                        3 -> helper.setText(
                            R.id.tvCallLogText,
                            R.string.call_type_MISSED
                        )

                        6 -> helper.setText(
                            R.id.tvCallLogText,
                            R.string.call_type_CANCELLED
                        )

                        5 -> helper.setText(
                            R.id.tvCallLogText,
                            R.string.call_type_REJECTED
                        )
                    }
                    // Only type 3 gets the fixed color constant for the name; every other case
                    // uses the primary text color.
                    helper.setTextColor(
                        R.id.tvTelNo,
                        if (watchCallLog.type == 3) -1762228 else AppContextHolder.ColorValues.textPrimaryColor
                    )
                } else {
                    // Clears the label because the holder may be recycled from a row that showed a
                    // duration or a call type.
                    helper.setText(
                        R.id.tvCallLogText,
                        ""
                    )
                    helper.setTextColor(R.id.tvTelNo, AppContextHolder.ColorValues.textPrimaryColor)
                }
            }

            // The click listener is set again on every bind, so it always captures the
            // WatchCallLog now bound to this holder.
            SwipeMenuBinder.fromView(helper.itemView)?.let { menuLayout ->
                menuLayout.setItemClickListener(R.id.right_menu_1) {
                    // -1 is RecyclerView.NO_POSITION: the holder is no longer attached to a row,
                    // so the tap is ignored.
                    if (helper.adapterPosition == -1) return@setItemClickListener
                    // releaseLock returns true for repeated taps, which would otherwise send
                    // duplicate delete requests.
                    if (it.releaseLock()) {
                        return@setItemClickListener
                    }
                    showProgressBar()
                    // Sends the device serial and this row's _id as a JSON body. The callback goes
                    // through createActivityProxy, tied to this activity.
                    RequestSender.enqueue(
                        ZenvafenApi.batchRemoveTelCallHistory.api
                            .request("{\"Serialnumber\":\"${serialNumber}\",\"ids\":[\"${watchCallLog._id}\"]}"),
                        createActivityProxy(
                            this@DeviceCallLogListActivity,
                            object : ZenvafenApi.ResultCallback<String>() {
                                override fun handleFailure(call: ApiCall?, throwable: Throwable?) {
                                    super.handleFailure(call, throwable)
                                    // Failure callbacks are moved to the main executor before
                                    // touching dialogs. Network errors and non-200 replies both
                                    // show the "device not online" message.
                                    ThreadPools.mainExecutor.execute {
                                        dismissLoading()
                                        showSimpleDialog(
                                            R.string.common_failed,
                                            R.string.device_not_online
                                        )
                                    }
                                }

                                override fun isValidResponse(response: ApiResponse<String>?): Boolean {
                                    return response != null && response.code == 200
                                }

                                override fun onSuccess(
                                    call: ApiCall?,
                                    response: ApiResponse<String>?
                                ) {
                                    // On success the cached row is deleted on the IO pool, and the
                                    // row is removed from the list by lookup instead of by
                                    // adapterPosition, because the position may have changed while
                                    // the request was running.
                                    if (isValidResponse(response)) {
                                        ThreadPools.ioExecutor.execute {
                                            watchCallLogDao?.delete(watchCallLog)
                                        }
                                        // indexOf uses equals; -1 means the row is already gone,
                                        // for example after the list was cleared or refreshed.
                                        val pos = adapter.data.indexOf(watchCallLog)
                                        if (pos != -1) {
                                            adapter.removeAt(pos)
                                        }
                                        dismissLoading()
                                        showSimpleDialog(
                                            R.string.common_success,
                                            R.string.phone_book_contact_done,
                                            R.string.common_ok
                                        )
                                    } else {
                                        // A non-200 or null reply goes to the same failure path as
                                        // a network error.
                                        handleFailure(call, null)
                                    }
                                }
                            })
                    )
                }
            }
        }

        // Partial binds handle the "BottomLineOperation" payload, also when coalesced with others,
        // which shows or hides the divider from showBottomLine without rebinding the rest of the
        // row. Any other payload changes nothing.
        override fun convert(helper: BaseViewHolder, baseMessage: WatchCallLog, payloads: List<Any>) {
            if (payloads.contains("BottomLineOperation")) {
                helper.setGone(R.id.divider, !showBottomLine)
            }
        }

        // Each holder wraps the inflated item in a SwipeMenuBinder root. The item's own layout
        // params move to that root so it takes the item's size. The !! throws if inflate() returns
        // null.
        override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            val itemView = parent.getItemView(R.layout.adapter_call_log_list_item)
            val lp = itemView.layoutParams
            itemView.isClickable = true

            // iOS-style swipe menu with the "top" action hidden, so only delete shows.
            val swipeMenuBinder = SwipeMenuBinder().bind(itemView).inflate()
            swipeMenuBinder?.getSwipeMenu()?.setIos(true)
            swipeMenuBinder?.setItemVisible(R.id.right_menu_2, false)
            swipeMenuBinder?.rootView?.layoutParams = lp

            val holder = createBaseViewHolder(swipeMenuBinder?.rootView!!)
            // The formatter is attached once per holder, so every name or number set later in
            // convert passes through it, using the hyphen string as separator.
            val phoneNumberEditText = holder.getViewOrNull<TextView>(R.id.tvTelNo)
            phoneNumberEditText?.addTextChangedListener(
                PhoneNumberFormatter(
                    phoneNumberEditText,
                    getString(R.string.hyphen_text)
                )
            )
            return holder
        }
    }
    /**
     * Empty means no device was passed; setup then finishes the activity right away.
     */
    private var serialNumber: String = ""
    /**
     * Taken from the cached device binds or, failing that, from getDeviceDetail. refreshData
     * starts no sync while it is null.
     */
    private var device: Device? = null
    /**
     * Assigned only in loadViewAndDataAfterOnCreate, after the serial check, so touches can arrive
     * while it is still uninitialized.
     */
    private lateinit var gestureDetector: GestureDetector
    /**
     * True when the last fling or scroll moved more on X than on Y; e.g. a scroll of distanceX 12
     * and distanceY 3 sets it to true.
     */
    private var horizontalScrolling = false
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // The detector only watches gestures. The event always goes on to super, and the
        // uninitialized-property case is swallowed for touches that arrive before setup or after
        // an early finish.
        try {
            gestureDetector.onTouchEvent(ev)
        } catch (throwable: UninitializedPropertyAccessException) {

        }
        return super.dispatchTouchEvent(ev)
    }

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        // The extra holds the selected device's serial number; a missing extra counts as empty.
        serialNumber = intent.getStringExtra("Key_SelectedDevice") ?: ""
        if (serialNumber.isEmpty()) {
            finish()
            return
        }
        // Finds the bind whose Serialnumber matches and uses its Dev, so no detail request is
        // needed.
        AppConfig.getList(AppConfig.ConfigKey.deviceBinds, Device_Bind::class.java)?.let {
            it.find {
                it.Serialnumber == this.serialNumber
            }?.let { deviceBind ->
                device = deviceBind.Dev
            }
        }
        setContentView(R.layout.activity_device_call_log_list)
        gestureDetector =
            GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
                override fun onFling(
                    e1: MotionEvent?,
                    e2: MotionEvent?,
                    velocityX: Float,
                    velocityY: Float
                ): Boolean {
                    // Both callbacks return false, so the gestures are only recorded and never
                    // consumed.
                    horizontalScrolling = abs(velocityX) > abs(velocityY)
                    return false
                }

                override fun onScroll(
                    e1: MotionEvent?,
                    e2: MotionEvent?,
                    distanceX: Float,
                    distanceY: Float
                ): Boolean {
                    horizontalScrolling = abs(distanceX) > abs(distanceY)
                    return false
                }
            })
        setupToolbar()
        val mRefreshLayout = findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout)
        mRefreshLayout.addEasyEvent(this)
        mRefreshLayout.setEnablePullToRefresh(true)
        // The layout's own load-more is turned off; paging goes through the adapter's load-more
        // module instead.
        mRefreshLayout.setLoadMoreModel(LoadModel.NONE)
        mRefreshLayout.setRefreshHeadView(RefreshHeaderView(this).enableLoading())

        val mRecyclerView = findViewById<RecyclerView>(R.id.mRecyclerView)
        mRecyclerView.layoutManager = object : LinearLayoutManager(this) {}
        val animator = DefaultItemAnimator()
        mRecyclerView.itemAnimator = animator
        // Dividers start this many pixels in from the left edge of each row.
        val leftOffset = AppContextHolder.ToolbarDimens.dpToPx(60f)
        mRecyclerView.addItemDecoration(object : LineDividerItemDecoration(
            -9012360,
            AppContextHolder.ToolbarDimens.shadowOffset
        ) {
            override fun getDividerBounds(
                childView: View,
                position: Int,
                state: RecyclerView.State,
                canvasTransform: Boolean
            ): RectF {
                val rectF = super.getDividerBounds(childView, position, state, canvasTransform)
                // Only the left edge moves; the other bounds come from the base decoration.
                rectF.left += leftOffset.toFloat()
                return rectF;
            }


            override fun applyItemOffsets(
                outRect: Rect,
                view: View,
                parent: RecyclerView,
                state: RecyclerView.State,
                position: Int,
                itemCount: Int
            ) {
                // No offset after the last row or for NO_POSITION; e.g. with itemCount 5, position
                // 4 gets none.
                if (position != itemCount - 1 && position != -1) {
                    super.applyItemOffsets(outRect, view, parent, state, position, itemCount)
                }
            }

            override fun drawDivider(
                childView: View,
                itemCount: Int,
                position: Int,
                canvas: Canvas,
                parent: RecyclerView,
                state: RecyclerView.State,
                rotationX: Boolean,
                rotationY: Boolean
            ) {
                // Same rule as applyItemOffsets, so no line is drawn where no space was reserved.
                if (position != itemCount - 1 && position != -1) {
                    super.drawDivider(
                        childView,
                        itemCount,
                        position,
                        canvas,
                        parent,
                        state,
                        rotationX,
                        rotationY
                    )
                }
            }
        }
        )
        mRecyclerView.adapter = adapter
        adapter.loadMoreModule.setOnLoadMoreListener {
            onLoadMore()
        }
        // Load-more stays off until cached rows are shown or a refresh finishes.
        adapter.loadMoreModule.isEnableLoadMore = false
        // The DAO must be set before onRefreshing() runs, because refreshData and the delete callbacks read
        // it.
        watchCallLogDao = AppDatabase.getInstance(this).getWatchCallLogDao()
        showProgressBar()

        // Starts the first refresh while isFirstLoad is still true, so cached rows can show before
        // the sync finishes.
        onRefreshing()
    }

    /**
     * Returns on an empty list because loadMoreInBackground reads the last row. Pull-to-refresh is
     * turned off during the load so a refresh cannot replace the list while pages are being
     * appended; the load callbacks turn it back on.
     */
    override fun onLoadMore() {
        if (adapter.data.isEmpty()) return
        LogUtil.facade.i("gyTest", "onLoadMore()")
        findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).setEnablePullToRefresh(false)
        ThreadPools.ioExecutor.execute {
            loadMoreInBackground()
        }
    }

    /**
     * Asks for confirmation, then clears every call log for this device on the server.
     */
    override fun onToolbarRightButtonClick(v: View) {
        showSimpleTwoButtonsDialog(
            R.string.clear_call_logs,
            R.string.clear_call_logs_tips,
            R.string.common_cancel,
            R.string.common_confirm,
            object : ZenvafenStyleDialog.DialogCallback() {
                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                    super.onRightClick(dialog)
                    showProgressBar()
                    RequestSender.enqueue(
                        ZenvafenApi.clearTelCallHistory.api
                            .request("{\"Serialnumber\":\"${serialNumber}\"}"),
                        createActivityProxy(
                            this@DeviceCallLogListActivity,
                            object : ZenvafenApi.ResultCallback<String>() {
                                override fun handleFailure(call: ApiCall?, throwable: Throwable?) {
                                    super.handleFailure(call, throwable)
                                    ThreadPools.mainExecutor.execute {
                                        dismissLoading()
                                        showSimpleDialog(
                                            R.string.common_failed,
                                            R.string.device_not_online
                                        )
                                    }
                                }

                                override fun isValidResponse(response: ApiResponse<String>?): Boolean {
                                    return response != null && response.code == 200
                                }

                                override fun onSuccess(
                                    call: ApiCall?,
                                    response: ApiResponse<String>?
                                ) {
                                    // On success the cache is cleared for this serial on the IO
                                    // pool and the adapter's list is cleared right away, so the
                                    // screen does not wait for the database.
                                    if (isValidResponse(response)) {
                                        ThreadPools.ioExecutor.execute {
                                            watchCallLogDao?.deleteBySerial(serialNumber)
                                        }
                                        adapter.data.clear()
                                        adapter.notifyDataSetChanged()
                                        dismissLoading()
                                        showSimpleDialog(
                                            R.string.common_success,
                                            R.string.phone_book_contact_done,
                                            R.string.common_ok
                                        )
                                    } else {
                                        handleFailure(call, null)
                                    }
                                }
                            })
                    )
                }
            })
    }


    /**
     * Adds the title and a right-hand image button to the base toolbar; the button's taps reach
     * onToolbarRightButtonClick.
     */
    override fun setupToolbar() {
        super.setupToolbar()
        val tvTitle: TextView? = titleView
        tvTitle?.setText(R.string.device_call_log)
        val buttonSize = AppContextHolder.ToolbarDimens.marginSmall
        toolbarField?.let {
            rightLayout?.visibility = View.VISIBLE
            findViewById<ImageView>(R.id.id_ivRight).visibility = View.VISIBLE
            // The icon is decoded at a size taken from marginSmall, keeping its aspect ratio; !!
            // throws if decoding fails.
            val bitmap = decodeResourceKeepAspect(
                resources,
                R.mipmap.ic_notes,
                0,
                buttonSize
            )!!
            // The state drawable pairs the icon with a copy at 70% alpha.
            findViewById<ImageView>(R.id.id_ivRight).setImageDrawable(
                buildStateDrawable(
                    BitmapDrawable(resources, bitmap),
                    BitmapDrawable(resources, bitmap.withAlpha(0.7f))
                )
            )
            // Zero minimums let the ImageView shrink to the decoded icon's size.
            findViewById<ImageView>(R.id.id_ivRight).minimumHeight = 0
            findViewById<ImageView>(R.id.id_ivRight).minimumWidth = 0
        }
    }

    /**
     * Null until setup; every use goes through ?., so calls made before then do nothing.
     */
    private var watchCallLogDao: WatchCallLogDao? = null
    /**
     * Cached phone-book entries for this serial, used by convert to match names to numbers.
     */
    private var contacts: List<DeviceBindUsersScheduler.PhoneContact>? = null

    companion object {
        /**
         * Formats a call time for the list. A null time gives "". Today and yesterday show only
         * the time; older calls also show the date. The format is chosen inside the locale that
         * applyMatchedLocale selects from US, ES and simplified Chinese.
         */
        fun convertTime(context: Context, time: Date?): String {
            var timeStr = ""
            time?.let {
                val isYesterday = time.isYesterday()
                val isToday = time.isToday()
                context.getLocaleCompat().applyMatchedLocale(arrayOf(
                    Constant.Locale_US,
                    Constant.Locale_ES,
                    Constant.Locale_SIMPLIFIED_CHINESE
                )) { locale ->
                    val calendar = Calendar.getInstance()
                    calendar.time = time
                    // The quoted 'MMMM' prints as literal text, a placeholder that is replaced
                    // later with capitalizeFirst's output. For example, 14:05 today prints as
                    // "02:05 PM".
                    var format = if (isYesterday || isToday) {
                        "hh:mm a"
                    } else {
                        "hh:mm a, 'MMMM' d, yyyy"
                    }
                    // The Chinese pattern puts the year, month and day first and has no month
                    // placeholder.
                    if (locale == Constant.Locale_SIMPLIFIED_CHINESE) {
                        format = if (isYesterday || isToday) "ahh时mm分" else "yyyy年M月d日ahh时mm分"
                    }
                    val dateFormat = SimpleDateFormat(
                        format,
                        locale
                    )
                    timeStr = dateFormat.format(time)
                    // Dotted AM/PM markers, matched without regard to case, are turned into plain
                    // AM/PM.
                    timeStr = timeStr.replace("A. M.", "AM", true)
                    timeStr = timeStr.replace("P. M.", "PM", true)
                    if (calendar.get(Calendar.HOUR_OF_DAY) == 0)
                        timeStr = timeStr.replace("00:", "12:")

                    // "Yesterday" is put before the time in Chinese and after it, following ", ",
                    // in other locales.
                    if (isYesterday) {
                        if (locale == Constant.Locale_SIMPLIFIED_CHINESE) {
                            timeStr =
                                context.getString(R.string.time_zone_yesterday) + timeStr
                        } else {
                            timeStr += ", " + context.getString(R.string.time_zone_yesterday)
                        }
                    }
                    // Only the non-Chinese dated pattern contains the placeholder; it is replaced
                    // with the locale's full month name after capitalizeFirst runs.
                    if (timeStr.contains("MMMM")) {
                        val mounth =
                            SimpleDateFormat("MMMM", locale).format(time)
                        timeStr =
                            timeStr.replace("MMMM", mounth.capitalizeFirst(locale))
                    }

                }

            }
            return timeStr
        }
    }

    /**
     * Picks one unit from the size of the value. Whole minutes are rounded down, and above an hour
     * leftover seconds are dropped; e.g. 3725 gives 1 hour plus 2 minutes, from 3725/3600 and
     * (3725%3600)/60.
     */
    private fun formatDuration(seconds: Int): String {
        return when {
            seconds < 60 -> getQuantityOrString(
                "format_duration_seconds",
                seconds
            )
            seconds < 3600 -> getQuantityOrString("format_duration_minutes", seconds / 60)

            else -> {
                val hours = seconds / 3600
                val minutes = (seconds % 3600) / 60
                getQuantityOrString(
                    "format_duration_hours",
                    hours
                ) + " " + getQuantityOrString(
                    "format_duration_minutes",
                    minutes
                )
            }
        }
    }

    /**
     * Looks up a plurals resource by name in the app package. If there is none, getIdentifier
     * returns 0 and getQuantityString throws NotFoundException, so a string resource with the same
     * name is formatted with the quantity instead.
     */
    private fun getQuantityOrString(name: String, quantity: Int): String {
        var id: Int
        return try {
            id = resources.getIdentifier(name, "plurals", BuildConfig.APPLICATION_ID)
            resources.getQuantityString(id, quantity, quantity)
        } catch (e: Resources.NotFoundException) {
            id = resources.getIdentifier(name, "string", BuildConfig.APPLICATION_ID)
            resources.getString(id, quantity)
        } catch (e: NoClassDefFoundError) {
            id = resources.getIdentifier(name, "string", BuildConfig.APPLICATION_ID)
            resources.getString(id, quantity)
        }
    }

    /**
     * Reports whether the list overflows the screen. The callback does not run if the RecyclerView
     * is missing.
     */
    private fun checkFullPage(callback: (Boolean) -> Unit) {
        val mRecyclerView = findViewById<RecyclerView>(R.id.mRecyclerView) ?: return
        // The 55 ms delay lets the list lay out newly added rows before visible positions are
        // read.
        mRecyclerView.postDelayed({
            val lm = mRecyclerView.layoutManager as LinearLayoutManager
            val lastCompletePosition = lm.findLastCompletelyVisibleItemPosition()
            // True when the last row or the first row is not completely visible; e.g. 10 rows,
            // with the last completely visible at 9 and the first at 0, gives false, meaning
            // everything fits.
            val isNeedEmpty = lastCompletePosition + 1 != mRecyclerView.adapter!!.itemCount ||
                    lm.findFirstCompletelyVisibleItemPosition() != 0
            callback(isNeedEmpty)
        }, 55)
    }

    /**
     * Runs on the IO pool, so database reads and the phone-book fetch block only this thread.
     */
    private fun loadMoreInBackground() {
        // onLoadMore has already checked that the list is not empty, so last() does not throw
        // here.
        val lastItem = adapter.data.last()
        val recentCacheData = if (watchCallLogDao != null)
            watchCallLogDao?.getRecentBefore(
                serialNumber,
                lastItem.createTime!!.time,
                24
            ) else
            null
        // contacts is updated here only when the phone book was not already cached.
        if (DeviceBindUsersScheduler.getCachedContacts(serialNumber) == null) {
            try {
                DeviceBindUsersScheduler.fetchPhoneBook(serialNumber)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            contacts = DeviceBindUsersScheduler.getCachedContacts(serialNumber)
        }
        // Window: 30 days ending on the day of the oldest shown row; e.g. a last row on day D asks
        // for D-30 to D as yyyy-MM-dd.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd")

        val lestItemCreateTime = lastItem.createTime!!
        val calendar: Calendar = Calendar.getInstance()
        calendar.setTime(lestItemCreateTime)
        val endDate = dateFormat.format(calendar.time)
        // After this, calendar holds the last row's exact time minus 30 days, not midnight, and
        // onSuccess uses it for the cache deletion.
        calendar.add(Calendar.DAY_OF_YEAR, -30)
        val startDate = dateFormat.format(calendar.time)
        // recentCacheData is read before the request is sent, so a failure can still show the next
        // cached page.
        RequestSender.execute(
            ZenvafenApi.searchTelCallHistory.api
                .request("{\"Serialnumber\":\"${serialNumber}\",\"StartTime\":\"${startDate}\",\"EndTime\":\"${endDate}\"}"),
            createActivityProxy(
                this, object : ZenvafenApi.ResultCallback<PageData<WatchCallLog>>() {
                    override fun handleFailure(call: ApiCall?, throwable: Throwable?) {
                        super.handleFailure(call, throwable)
                        // On failure the footer flag is updated, the cached page is appended if
                        // there is one, and otherwise the load is marked failed. Pull-to-refresh
                        // is turned back on in both cases.
                        checkFullPage { isNeedEmpty ->
                            hideLoadMoreIfNotFullPage = !isNeedEmpty
                            if (recentCacheData == null || recentCacheData.isEmpty()) {
                                adapter.loadMoreModule.loadMoreFail()
                            } else {
                                adapter.addData(recentCacheData)
                                adapter.loadMoreModule.loadMoreComplete()
                            }
                            findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).setEnablePullToRefresh(true)
                        }
                    }

                    override fun onSuccess(
                        call: ApiCall?,
                        response: ApiResponse<PageData<WatchCallLog>>?
                    ) {
                        if (isValidResponse(response)) {
                            // Deletes cached rows from the window start up to the last row's time
                            // before inserting server rows, so rows removed on the server do not
                            // stay in the cache.
                            watchCallLogDao?.deleteInRange(
                                serialNumber,
                                calendar.timeInMillis,
                                lestItemCreateTime.time
                            )
                            findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).setEnablePullToRefresh(true)
                            // The next page is read back from the cache after the insert, so rows
                            // are shown in the DAO's order and limited to 24.
                            response!!.data!!.items?.let {
                                if (it.isNotEmpty()) {
                                    watchCallLogDao?.insertAll(it)
                                    val page = watchCallLogDao?.getRecentBefore(
                                        serialNumber,
                                        lastItem.createTime!!.time,
                                        24
                                    )
                                    // Rows are added on the main thread; an empty page adds
                                    // nothing.
                                    ThreadPools.mainExecutor.execute {
                                        if (page == null || page.isEmpty()) return@execute
                                        showOnMain(page)
                                    }
                                }
                            }
                            // -1 means no DAO, which forces loadMoreComplete below.
                            val cacheCount =
                                watchCallLogDao?.countBySerial(serialNumber)
                                    ?: -1L
                            // Setting this to false and then calling
                            // checkDisableLoadMoreIfNotFullPage has the module check the current
                            // row count against the screen.
                            adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
                            adapter.loadMoreModule.checkDisableLoadMoreIfNotFullPage()
                            checkFullPage { isNeedEmpty ->
                                hideLoadMoreIfNotFullPage = !isNeedEmpty
                                // Paging ends once the cache holds at least the server's total;
                                // e.g. total 40 with 40 cached gives End, while 25 cached gives
                                // Complete and allows another load.
                                if (cacheCount != -1L &&
                                    response!!.data.total <= cacheCount
                                ) {
                                    adapter.loadMoreModule.loadMoreEnd()
                                } else
                                    adapter.loadMoreModule.loadMoreComplete()
                            }
                        } else {
                            handleFailure(call, null)
                        }
                    }

                    private fun showOnMain(cachePage: List<WatchCallLog>) {
                        if (cachePage.isEmpty()) return
                        adapter.addData(cachePage)
                    }
                })
        )
    }

    /**
     * Runs on the IO pool, started from onRefreshing(). The first call may show cached rows straight away;
     * every call then needs a device before it starts the sync.
     */
    private fun refreshData() {
        val cacheData =
            watchCallLogDao?.getRecent(serialNumber, 24)
        // The phone book is always fetched on the first load; after that only when it is missing
        // from the cache. Fetch errors are printed and the cached value is used, which may be
        // null.
        if (isFirstLoad || DeviceBindUsersScheduler.getCachedContacts(serialNumber) == null) {
            try {
                DeviceBindUsersScheduler.fetchPhoneBook(serialNumber)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        contacts = DeviceBindUsersScheduler.getCachedContacts(serialNumber)
        // Cached rows are shown only on the first load, and load-more is turned on so older pages
        // can be fetched before the sync ends.
        if (!cacheData.isNullOrEmpty() && isFirstLoad) {
            ThreadPools.mainExecutor.execute {
                adapter.loadMoreModule.isEnableLoadMore = true
                adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
                adapter.setList(cacheData)
            }
        }
        isFirstLoad = false
        // With no device from the binds, a detail request is made. device is checked again right
        // after the call; if it is still null, the loading indicator is dismissed and no sync
        // starts.
        if (device == null) {
            RequestSender.execute(
                ZenvafenApi.getDeviceDetail.api
                    .request("{\"SerialNumber\":\"${serialNumber}\"}"),
                createActivityProxy(
                    this,
                    object : ZenvafenApi.ResultCallback<Device>() {
                        override fun onSuccess(call: ApiCall?, response: ApiResponse<Device>?) {
                            if (isValidResponse(response)) {
                                device = response!!.data
                            }
                        }
                    }
                )
            )
            if (device == null) {
                ThreadPools.mainExecutor.execute {
                    if (InnerClassHelper.isActivityDestroyed(thisActivity)) return@execute
                    dismissLoading()
                    findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).refreshComplete()
                    adapter.loadMoreModule.isEnableLoadMore = true
                    adapter.loadMoreModule.isAutoLoadMore = true
                }
                return
            }
        }
        // Start time for finishRefreshAfterMinDelay, which keeps the refresh indicator visible for
        // at least 800 ms.
        val startTime = SystemClock.elapsedRealtime()
        WatchDataSyncManager.startCallLogRefresh(device!!, object : DraftListener {
            override fun onStart() {
            }

            // Sync failure leaves the current list in place, hides the last row's divider, and
            // turns load-more back on with auto-loading once the delay has passed.
            override fun onFailure() {
                if (InnerClassHelper.isActivityDestroyed(getThisActivity())) return

                finishRefreshAfterMinDelay(startTime) {
                    try {
                        dismissLoading()
                        val lastPosition = adapter.data.size
                        showBottomLine = false
                        if (lastPosition > 0) {
                            adapter.notifyItemChanged(lastPosition - 1, "BottomLineOperation")
                        }
                        val mRefreshLayout = findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout)
                        if (!mRefreshLayout.isEnablePullToRefresh()) {
                            mRefreshLayout.setEnablePullToRefresh(true)
                        }
                        adapter.loadMoreModule.isEnableLoadMore = true
                        adapter.loadMoreModule.isAutoLoadMore = true
                        adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
                    } catch (e: Exception) {
                    }
                }
                checkFullPage { isNeedEmpty ->
                    hideLoadMoreIfNotFullPage = !isNeedEmpty
                }
            }

            override fun onSuccess() {
                // Read on the callback's thread before moving to the main thread, so the list is
                // replaced with the 24 most recent cached rows from after the sync.
                val recentData =
                    watchCallLogDao?.getRecent(serialNumber, 24)
                ThreadPools.mainExecutor.execute {
                    if (InnerClassHelper.isActivityDestroyed(getThisActivity()))
                        return@execute
                    // Load-more stays off while the list is replaced; it is turned back on after
                    // the minimum delay.
                    adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = true
                    adapter.loadMoreModule.isEnableLoadMore = false
                    adapter.setList(recentData)
                    val lastPosition = adapter.data.size
                    showBottomLine = false
                    if (lastPosition > 0) {
                        adapter.notifyItemChanged(lastPosition - 1, "BottomLineOperation")
                    }
                    finishRefreshAfterMinDelay(startTime) {
                        try {
                            dismissLoading()
                            val mRefreshLayout = findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout)
                            if (!mRefreshLayout.isEnablePullToRefresh()) {
                                mRefreshLayout.setEnablePullToRefresh(true)
                            }
                            adapter.loadMoreModule.isEnableLoadMore = true
                            adapter.loadMoreModule.isAutoLoadMore = true
                        } catch (e: Exception) {
                        }
                    }
                    checkFullPage { isNeedEmpty ->
                        hideLoadMoreIfNotFullPage = !isNeedEmpty
                    }
                }
            }
        })
    }

    /**
     * Cleared after the first refreshData, so cached rows are shown straight away only once.
     */
    private var isFirstLoad = true
    /**
     * Runs on each refresh. Load-more is turned off until the refresh callbacks turn it back on,
     * and refreshData is handed to the IO pool.
     */
    override fun onRefreshing() {
        LogUtil.facade.i("gyTest", "onRefreshing()")
        // false on the first load, so the last row's divider is shown only during later refreshes,
        // and the refresh callbacks hide it again.
        showBottomLine = !isFirstLoad
        adapter.data.size.let {
            if (it > 0)
                adapter.notifyItemChanged(it - 1, "BottomLineOperation")
        }
        ThreadPools.ioExecutor.execute {
            refreshData()
        }
        adapter.loadMoreModule.isAutoLoadMore = false
        adapter.loadMoreModule.isEnableLoadMore = false
        adapter.loadMoreModule.isEnableLoadMoreIfNotFullPage = false
    }

    /**
     * Runs onFinished no sooner than 800 ms after startTime; e.g. at 300 ms elapsed it waits 500
     * ms more, and at 800 ms or later it runs at once.
     */
    private fun finishRefreshAfterMinDelay(startTime: Long, onFinished: () -> Unit) {
        val elapsed = SystemClock.elapsedRealtime() - startTime
        if (elapsed < 800) {
            val mRefreshLayout = findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout)
            (mRefreshLayout).postDelayed(
                {
                    (mRefreshLayout).refreshComplete()
                    onFinished()
                },
                800 - elapsed
            )
        } else {
            findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).refreshComplete()
            onFinished()
        }
    }

    /**
     * Set from checkFullPage results (true when every row fits) and read by the footer's convert
     * to hide the Complete, End and Fail views.
     */
    private var hideLoadMoreIfNotFullPage = true
    /**
     * Read by the "BottomLineOperation" partial bind and by a full bind to decide whether the last
     * row shows its divider.
     */
    private var showBottomLine = false
}
