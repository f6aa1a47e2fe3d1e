/*
 * Shows the saved text responses for the currently bound device and lets the user add or delete
 * them. Startup builds the toolbar and the tips animation, then fills the adapter twice: once from
 * the local database and once from the network, both keyed by serialTag. Deleting a row goes
 * through a permission check, a confirmation dialog, a TimSdk delete and a success dialog, and
 * only then is the row removed from the adapter. An adapter observer switches between the list and
 * the tips layout. The toolbar add button stays disabled until the first load callback enables it.
 */
package com.jalvifen.zenvafen3.ui

import android.app.Activity
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ajguan.library.EasyRefreshLayout
import com.ajguan.library.LoadModel
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenvafen.timsdk.ResponseCode
import com.zenvafen.timsdk.ResultCallback
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.entity.IMFavoriteData
import com.zenvafen.timsdk.entity.IMFavoritePage
import com.zenvafen.timsdk.entity.TMessageType
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.obb.AppResourceId
import com.jalvifen.zenvafen3.obb.AppResourceManifest
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.clearRequestLock
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.expandTouchArea
import com.jalvifen.zenvafen3.utils.postponeRunnable
import com.jalvifen.zenvafen3.utils.setLeftMarginCompat
import com.jalvifen.zenvafen3.utils.setRightMarginCompat
import com.jalvifen.zenvafen3.utils.tryLock
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.GifLayout
import kotlinx.android.synthetic.main.activity_recycler_view.*
import pl.droidsonroids.gif.GifDrawable

/**
 * Quote/Canned Response List.
 */
class CustomTextResponsesActivity : BaseActivity(), EasyRefreshLayout.EasyEvent {

    /**
     * Key passed to every TimSdk and IMDaoHelper call. It is set to "D_" plus the bound device's
     * serial number in loadViewAndDataAfterOnCreate, before any load starts.
     */
    private var serialTag: String = ""
    /**
     * Page size for local queries and for the page math. pageSize * 4 (40) is the row count above
     * which onLoadMore goes to the network, and it is also the size onRefreshing() requests.
     */
    private val pageSize = 10
    /**
     * Drawable taken from the tips layout in setupToolbar. It is kept only so onDestroy can call
     * recycle() on it.
     */
    private var gifDrawable: GifDrawable? = null

    /**
     * True only until the first local query runs. That query passes -1 instead of pageSize.
     * Afterwards the flag stays false, which lets the observer show the tips when the list is
     * empty.
     */
    private var hasMoreData: Boolean = true

    /**
     * Each row shows the response text and a delete icon. The whole delete flow runs from the
     * click listener bound here.
     */
    private val adapter: BaseQuickAdapter<IMFavoriteData, BaseViewHolder> = object : BaseQuickAdapter<IMFavoriteData, BaseViewHolder>(R.layout.item_custom_text_response) {
        override fun convert(helper: BaseViewHolder, item: IMFavoriteData) {
            val activity = this@CustomTextResponsesActivity
            helper.setText(R.id.id_txtText, item.content)

            // 删除状态
            val resDel = helper.getView<View>(R.id.id_ivDelIcon)
            // Enlarges the small delete icon's touch area by the given sizes.
            resDel.expandTouchArea(top = 48, left = 36, bottom = 36, right = 36)
            // A true result from tryLock ends the click early, so repeated taps are ignored.
            // clearRequestLock on permission failure makes the icon usable again.
            resDel.setOnClickListener click@{ view ->
                if (view.tryLock()) return@click

                activity.accessDeviceWithUserPermissionCheck(showLoading = false, actionCode = null, callback = object : ZenvafenApi.ResultCallback<Any>() {
                    override fun onFailure(call: com.lorrerel.qutts.ApiCall, e: Throwable) {
                        super.onFailure(call, e)
                        // Releases the click lock so the user can retry after the permission check
                        // fails.
                        view.clearRequestLock()
                    }

                    override fun onSuccess(call: com.lorrerel.qutts.ApiCall, response: ZenvafenApi.ApiResponse<Any>) {
                        view.postponeRunnable(500)

                        // The loading indicator stays up while the dialog is shown. Either the
                        // cancel button or the delete result dismisses it.
                        activity.showProgressBar()

                        activity.showSimpleTwoButtonsDialog(R.string.delstoprid01, R.string.delsuredid96, R.string.cancel, R.string.confirm, object: ZenvafenStyleDialog.DialogCallback() {
                            override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                                super.onLeftClick(dialog)
                                activity.dismissLoading()
                            }

                            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                super.onRightClick(dialog)
                                // Deletes by the item's _id under the same serialTag the list was
                                // loaded with. The callback is wrapped with createActivityProxy.
                                TimSdk.deleteIMFavorite(activity.serialTag, item._id, createActivityProxy(activity, object : ResultCallback<Any>() {
                                    override fun onResultOnUiThread(code: Int, data: Any?) {
                                        activity.dismissLoading()

                                        // Only Result_OK counts as a successful delete. Any other
                                        // code shows a warning and leaves the row in place.
                                        if (code == ResponseCode.Result_OK) {
                                            activity.showSimpleDialogTips(R.string.delstoprid01, R.string.vartipsquousucccid48, R.string.dialog_bottom_why,
                                                object : ZenvafenStyleDialog.DialogCallback() {
                                                    // Closing the success dialog takes the same path as
                                                    // confirming it, so the row is removed either way.
                                                    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
                                                        onRightClick(dialog)
                                                    }

                                                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                                        super.onRightClick(dialog)

                                                        // A reload may have replaced the adapter list since
                                                        // this row was bound. If the original object is not
                                                        // found by equality, the row is located by matching
                                                        // _id instead. If neither search finds it, nothing
                                                        // is removed.
                                                        var index = adapter.data.indexOf(item)
                                                        if (index == -1) {
                                                            for ((pos, it) in adapter.data.withIndex()) {
                                                                if (it._id == item._id) {
                                                                    index = pos
                                                                    break
                                                                }
                                                            }
                                                        }
                                                        if (index != -1) {
                                                            // The removal reaches the observer registered in
                                                            // loadViewAndDataAfterOnCreate, which switches to
                                                            // the tips when the last row goes and no more data
                                                            // is expected.
                                                            adapter.removeAt(index)
                                                        }
                                                    }
                                                })
                                        } else {
                                            activity.showSimpleDialogTips(com.jalvifen.zenvafen3.framework.R.string.warning, com.jalvifen.zenvafen3.framework.R.string.varuserpicfailjtisid236)
                                        }
                                    }
                                }))
                            }
                        })
                    }
                })
            }
        }
    }

    /**
     * Sets the title and configures the tips layout. Its GIF resource depends on the bound device
     * type, which defaults to the ZenvaFen_4G_Watch type when nothing is bound. Also prepares the
     * add button.
     */
    override fun setupToolbar() {
        super.setupToolbar()

        titleView?.setText(R.string.audiostyclickid245)

        val tipsLayout = findViewById<GifLayout>(R.id.tips_container)

        // 设置图片
        val currentType = AppConfig.getCurrentDeviceBind()?.Dev?.DeviceTypeID ?: AppConfig.SupportDeviceType.ZenvaFen_4G_Watch.type
        tipsLayout.setParams(AppResourceManifest.getDeviceResourceId(AppResourceId.Gif.gif_custom_text_msg, currentType), R.string.audioclickbtnjpgzhid264, Gravity.START or Gravity.TOP)
        tipsLayout.setWatchType(currentType)
        tipsLayout.ensureMultiScreenContainer()

        gifDrawable = tipsLayout.gifDrawable

        // 左右两边留点空隙
        val borderWidth = AppContextHolder.ToolbarDimens.borderWidth
        // The tips text and its divider get the toolbar border width as left and right margins, so
        // they line up with the toolbar edges.
        val tipsView = tipsLayout.tipsView
        val dividerView = tipsLayout.lineDivider

        var lp: ConstraintLayout.LayoutParams = tipsView.layoutParams as ConstraintLayout.LayoutParams
        lp.setLeftMarginCompat(borderWidth)
        lp.setRightMarginCompat(borderWidth)

        lp = dividerView.layoutParams as ConstraintLayout.LayoutParams
        lp.setLeftMarginCompat(borderWidth)
        lp.setRightMarginCompat(borderWidth)

        // 与toolbar尺寸有关的 调整
        if (toolbar != null) {
            val iconSize = AppContextHolder.ToolbarDimens.smallIconSize
            rightLayout?.visibility = View.VISIBLE
            id_ivRight.visibility = View.VISIBLE
            // Starts disabled. The first load callback in loadFavorites enables it, so adding is
            // unavailable until a load has answered once.
            id_ivRight.isEnabled = false
            // Builds a state drawable from two bitmaps, each scaled to smallIconSize with its
            // aspect ratio kept.
            id_ivRight.setImageDrawable(BitmapUtils.buildStateDrawable(BitmapDrawable(resources, BitmapUtils.decodeResourceKeepAspect(resources, R.drawable.vector_ic_bar_add_on, iconSize)), BitmapDrawable(resources, BitmapUtils.decodeResourceKeepAspect(resources, R.drawable.vector_ic_bar_add, iconSize))))
            // Clears the minimum size so the view sizes itself to the scaled icon.
            id_ivRight.minimumHeight = 0
            id_ivRight.minimumWidth = 0
        }
    }

    /**
     * Opens the add screen only after the permission check passes. A RESULT_OK return calls
     * onRefreshing so the new entry gets fetched.
     */
    override fun onToolbarRightButtonClick(v: View) {
        val activity = this

        accessDeviceWithUserPermissionCheck(showLoading = false, actionCode = null, callback = object : ZenvafenApi.ResultCallback<Any>() {
            override fun onSuccess(call: com.lorrerel.qutts.ApiCall, response: ZenvafenApi.ApiResponse<Any>) {
                val zdf = com.ralvarex.activitylauncher.ActivityLauncher.init(thisActivity)
                val intent = Intent(thisActivity, AddCustomTextResponseActivity::class.java)
                zdf.startActivityForResult(intent) { resultCode, _ ->
                    if (resultCode == Activity.RESULT_OK) {
                        // The watch keeps the new reply on the server: the first page is fetched
                        // again and replaces the list.
                        activity.onRefreshing()
                    }
                }
            }
        })
    }

    /**
     * Finishes at once when there is no TimSdk user or no bound device, since serialTag needs the
     * device. Otherwise it lays out the screen, wires the observer and the decoration, and starts
     * both loads.
     */
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        if (TimSdk.getUserId().isNullOrEmpty()) {
            finish()
            return
        }

        val bind = AppConfig.getCurrentDeviceBind() ?: run {
            finish()
            return
        }

        val deviceId = bind.Serialnumber

        serialTag = "D_$deviceId"

        setContentView(R.layout.activity_recycler_view)

        // 初始化ToolBar
        setupToolbar()

        // 初始化下拉刷新控件
        mRefreshLayout.setLoadMoreModel(LoadModel.NONE)
        // Both the pull-to-refresh and the load-more gestures are off, so loads come only from
        // code.
        mRefreshLayout.setEnablePullToRefresh(false)

        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                // The tips show only when the list is empty and hasMoreData is false. This keeps
                // the empty state hidden until the first local query has started.
                if (adapter.itemCount <= 0 && !hasMoreData) {
                    tips_container.visibility = View.VISIBLE
                    mRecyclerView.visibility = View.INVISIBLE
                } else {
                    // Any non-empty change also dismisses the loading indicator.
                    dismissLoading()
                    tips_container.visibility = View.GONE
                    mRecyclerView.visibility = View.VISIBLE
                }
            }

            // Inserted and removed ranges reuse the same visibility check.
            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                onChanged()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                onChanged()
            }
        })

        // 设置RecyclerView
        val rv = mRecyclerView
        rv.layoutManager = LinearLayoutManager(this)
        rv.itemAnimator = DefaultItemAnimator()

        // The RecyclerView's left padding, added to the strip's x coordinates in onDraw.
        val xMargin = rv.paddingLeft

        rv.addItemDecoration(object : RecyclerView.ItemDecoration() {

            // Read lazily on the first getItemOffsets call; 0 means it has not been read yet.
            private var shadowOffset = 0
            private var dividerPaint: Paint? = null

            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val pos = parent.getChildAdapterPosition(view)

                if (shadowOffset == 0) {
                    shadowOffset = AppContextHolder.ToolbarDimens.shadowOffset
                }

                // The first adapter row gets a gap above and below, and every other row only
                // below. With shadowOffset 4, row 0 gets top 4 and bottom 4, while row 1 gets
                // bottom 4.
                if (pos == 0) {
                    outRect.set(0, shadowOffset, 0, shadowOffset)
                } else {
                    outRect.set(0, 0, 0, shadowOffset)
                }
            }

            override fun onDraw(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                super.onDraw(c, parent, state)

                if (dividerPaint == null) {
                    dividerPaint = Paint()
                    dividerPaint?.apply {
                        isAntiAlias = true
                        color = AppContextHolder.ColorValues.accentColor
                    }
                }

                // Fills each gap left by getItemOffsets with an accent-coloured strip: one under
                // every visible child, plus one above the first visible child. With xMargin 16,
                // child padding 8 on each side and width 300, the strip runs from x 24 to 308.
                for (i in 0 until parent.childCount) {
                    val child = parent.getChildAt(i)

                    val top = child.bottom
                    val left = child.paddingLeft + xMargin
                    val right = child.width - child.paddingRight + xMargin
                    val bottom = top + shadowOffset

                    // i counts visible children, not adapter positions. After scrolling, the top
                    // strip is drawn above whichever row is first on screen.
                    if (i == 0) {
                        c.drawRect(left.toFloat(), (child.top - shadowOffset).toFloat(), right.toFloat(), child.top.toFloat(), dividerPaint!!)
                    }

                    c.drawRect(left.toFloat(), top.toFloat(), right.toFloat(), bottom.toFloat(), dividerPaint!!)
                }
            }

            override fun onDrawOver(c: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                super.onDrawOver(c, parent, state)
            }
        })

        rv.adapter = adapter

        // Dismissed by whichever load responds first.
        showProgressBar()

        // The local load runs first. The network load passes flowIfError false, so a network
        // failure does not queue a second local load on top of this one.
        loadFavorites(0, false)
        loadFavorites(0, true, false)
    }

    /**
     * Fetches page 1 with pageSize * 4 rows from the network. Success replaces the list; failure
     * falls back to a local load at offset 0.
     */
    override fun onRefreshing() {
        TimSdk.getIMFavoriteList(serialTag, 1, pageSize * 4, createActivityProxy(this, object : ResultCallback<IMFavoritePage>() {

            override fun onResult(code: Int, data: IMFavoritePage?) {
                super.onResult(code, data)

                // onResult only handles the fallback, while onResultOnUiThread applies successful
                // data.
                if (code != ResponseCode.Result_OK) {
                    loadFavorites(0, false)
                }
            }

            override fun onResultOnUiThread(code: Int, data: IMFavoritePage?) {
                if (code == ResponseCode.Result_OK) {
                    dismissLoading()

                    if (data != null) {
                        adapter.setList(data.Rows)
                    }
                }
            }

        }))
    }

    /**
     * The offset is the current row count, and the network is used only once more than 40 rows are
     * loaded. With 12 rows this is a local query at offset 12; with 45 rows it is network page 45
     * / 10 + 1 = 5.
     */
    override fun onLoadMore() {
        var offset = 0
        if (!adapter.data.isEmpty()) {
            offset = adapter.data.size
        }

        loadFavorites(offset, offset > pageSize * 4)
    }

    override fun onPause() {
        findViewById<GifLayout>(R.id.tips_container)?.pauseAnimation()

        super.onPause()
    }

    override fun onResume() {
        // Posted so the tips layout has been laid out, and isShown reflects its visibility, before
        // the animation is toggled.
        tips_container.post {
            startTipsAnimation()
        }

        super.onResume()
    }

    /**
     * toggleAnimation runs only when the layout is actually shown.
     */
    private fun startTipsAnimation() {
        val tipsLayout = findViewById<GifLayout>(R.id.tips_container)
        if (tipsLayout != null && tipsLayout.isShown) {
            tipsLayout.toggleAnimation()
        }
    }

    override fun onDestroy() {
        gifDrawable?.recycle()
        gifDrawable = null

        super.onDestroy()
    }

    /**
     * offset is a row count. loadFromNet picks the TimSdk path, and flowIfError decides whether a
     * failed network call falls back to a local load at the same offset.
     */
    private fun loadFavorites(offset: Int, loadFromNet: Boolean, flowIfError: Boolean = true) {

        if (loadFromNet) {
            val activity = this
            val retryOffset = offset

            // Converts the row offset to a 1-based page: offset 0 is page 1, and offset 25 is page
            // 3.
            val currentPage = (offset / pageSize) + 1

            // Size 0 is passed here, unlike onRefreshing(), which asks for pageSize * 4.
            TimSdk.getIMFavoriteList(serialTag, currentPage, 0, createActivityProxy(this, object : ResultCallback<IMFavoritePage>() {

                override fun onResult(code: Int, data: IMFavoritePage?) {
                    super.onResult(code, data)

                    if (code != ResponseCode.Result_OK) {
                        // 如果从服务器提取失败，则尝试从本地DB再次提取
                        if (flowIfError) {
                            loadFavorites(retryOffset, false)
                        }
                    }
                }

                override fun onResultOnUiThread(code: Int, data: IMFavoritePage?) {
                    activity.dismissLoading()

                    // The add button is enabled on any result, success or not.
                    val right_button = findViewById<ImageView>(R.id.id_ivRight)

                    if (!right_button.isEnabled) right_button.isEnabled = true

                    if (code == ResponseCode.Result_OK) {
                        activity.dismissLoading()

                        // Network data replaces the whole list rather than appending to it.
                        if (data != null) {
                            adapter.setList(data.Rows)
                        }
                    }
                }
            }))
            return
        }

	    // The first local query passes -1 as its size and later ones pass pageSize. hasMoreData is
	    // cleared before the query, so only that first call uses -1.
	    var querySize = pageSize
	    if (hasMoreData) {
		    querySize = -1
	    }
	    hasMoreData = false
        IMDaoHelper.queryIMFavoriteDataList(serialTag, TMessageType.Text, querySize, offset, true, callback = { list ->
            ThreadPools.execute {

                val right_button = findViewById<ImageView>(R.id.id_ivRight)

                if (!right_button.isEnabled) right_button.isEnabled = true

                dismissLoading()

                // At offset 0 the list is rebuilt from the query result. Otherwise the rows are
                // appended to the adapter's current list, and that same list is set again.
                val dataList = if (offset > 0) adapter.data else ArrayList<IMFavoriteData>()

                dataList.addAll(list.orEmpty())

                adapter.setList(dataList)
            }
        })
    }
}
