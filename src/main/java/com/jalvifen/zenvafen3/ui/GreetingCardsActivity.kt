/*
 * Shows the greeting cards exchanged between the logged-in user and the currently bound watch as
 * one flat list, split into a sent group and a received group. Each group starts with a
 * placeholder card whose themeId marks it as a header row. On every resume, refreshCards loads
 * both card lists, keeps only cards for the bound device and hands the result to a multi-type
 * adapter. A data observer then shows either the list or a GIF tips panel. Card rows offer
 * preview, replay and delete, and the toolbar's right button opens a holiday theme picker that is
 * limited by sentCount.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.method.ScrollingMovementMethod
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.view.ContextThemeWrapper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.chad.library.adapter.base.BaseDelegateMultiAdapter
import com.chad.library.adapter.base.delegate.BaseMultiTypeDelegate
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.gyf.immersionbar.ImmersionBar
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.adjustToSystemTime
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.GreetingCard
import com.zenvafen.timsdk.entity.ImUser
import com.zenvafen.timsdk.utils.HeadsetPlugReceiver
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.UiValues.ColorValues
import com.jalvifen.zenvafen3.config.UiValues.DimenValues
import com.jalvifen.zenvafen3.obb.AppResourceId
import com.jalvifen.zenvafen3.obb.AppResourceManifest
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.getLanguageCompat
import com.jalvifen.zenvafen3.utils.getLocaleCompat
import com.jalvifen.zenvafen3.utils.isYesterday
import com.jalvifen.zenvafen3.utils.leftMarginCompat
import com.jalvifen.zenvafen3.utils.capitalizeFirst
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.resetButtonState
import com.jalvifen.zenvafen3.utils.rightMarginCompat
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.view.dialog.GreetingCardDialog
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.GifLayout
import com.jalvifen.zenvafen3.widgets.GreetingCardContainer
import com.jalvifen.zenvafen3.widgets.MyScrollview
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import pl.droidsonroids.gif.GifDrawable

class GreetingCardsActivity : BaseActivity() {
    /**
     * Taken from the tips container in setupToolbar and kept here so onDestroy can still release
     * it after the views are torn down.
     */
    private var gifDrawable: GifDrawable? = null

    /**
     * Number of sent cards for the bound device. refreshCards sets it, and a successful delete of
     * one of the user's own cards lowers it. Once it reaches 10, onToolbarRightButtonClick refuses
     * to create another card.
     */
    private var sentCount = 0

    /**
     * Stays empty until loadViewAndDataAfterOnCreate resolves it. A card whose fromId equals this
     * value is treated as sent by the user; any other card counts as received.
     */
    private var currentUserId = ""
    /**
     * Marker themeIds for the header placeholder rows. Any card carrying one of these values would
     * be drawn and classified as a header.
     */
    private val sentThemeId = "Sent"
    private val receivedThemeId = "Received"

    /**
     * View type codes registered with the multi-type delegate below. Header rows get
     * headerItemType and every other row gets cardItemType.
     */
    private val cardItemType = 1
    private val headerItemType = 2

    //首次加载完成前不显示空列表提示
    private var loading = true

    /**
     * Sets the title and points the tips GIF at the bound device's watch type, falling back to the
     * 4G watch type when no device is bound. It also shows the right toolbar image button, with
     * pressed and normal bitmaps scaled to the toolbar height.
     */
    override fun setupToolbar() {
        super.setupToolbar()
        titleView?.setText(R.string.greeting_cards)

        val containerVw = findViewById<GifLayout>(R.id.tips_container)
        val activeDevice = AppConfig.getCurrentDeviceBind()
        val watchType = activeDevice?.Dev?.DeviceTypeID
            ?: AppConfig.SupportDeviceType.ZenvaFen_4G_Watch.type
        containerVw.setParams(
            AppResourceManifest.getDeviceResourceId(AppResourceId.Gif.gif_greeting_card_tt3, watchType),
            R.string.greeting_card_tips,
            Gravity.START or Gravity.TOP
        )
        containerVw.setWatchType(watchType)
        gifDrawable = containerVw.gifDrawable
        val margin16 = DimenValues.borderWidth
        // The tips text becomes scrollable. The tips text and the divider line get equal start and
        // end margins, applied by mutating their existing ConstraintLayout params.
        containerVw.tipsView.run {
            movementMethod = ScrollingMovementMethod()

            val tipsLp = containerVw.tipsView.layoutParams as ConstraintLayout.LayoutParams
            tipsLp.leftMarginCompat = margin16
            tipsLp.rightMarginCompat = margin16
            val lineLp = containerVw.lineDivider.layoutParams as ConstraintLayout.LayoutParams
            lineLp.leftMarginCompat = margin16
            lineLp.rightMarginCompat = margin16
        }
        if (toolbar != null) {
            val size = DimenValues.toolbarHeight
            rightContainer?.isVisible = true
            findViewById<ImageView>(R.id.id_ivRight).isVisible = true
            // The state drawable takes the pressed bitmap first and the normal one second. Both
            // are decoded at toolbar height with their aspect ratio kept.
            findViewById<ImageView>(R.id.id_ivRight).setImageDrawable(
                BitmapUtils.buildStateDrawable(
                    BitmapDrawable(
                        resources,
                        BitmapUtils.decodeResourceKeepAspect(resources, R.drawable.btn_toolbar_right_pressed, size)
                    ),
                    BitmapDrawable(
                        resources,
                        BitmapUtils.decodeResourceKeepAspect(resources, R.drawable.btn_toolbar_right_normal, size)
                    )
                )
            )
            // Clearing the minimum sizes keeps the image view from growing beyond the scaled
            // bitmap.
            findViewById<ImageView>(R.id.id_ivRight).minimumHeight = 0
            findViewById<ImageView>(R.id.id_ivRight).minimumWidth = 0
        }
    }

    /**
     * A row is either a header, whose themeId is sentThemeId or receivedThemeId, or a real card.
     * convert branches on themeId to fill the matching layout, and the getItemType delegate below
     * chooses that layout the same way.
     */
    private val adapter: BaseDelegateMultiAdapter<GreetingCard, BaseViewHolder> = object : BaseDelegateMultiAdapter<GreetingCard, BaseViewHolder>() {
        override fun convert(helper: BaseViewHolder, item: GreetingCard) {
            when {
                item.ThemeId == sentThemeId -> {
                    helper.setText(R.id.lbl_tip, R.string.sent)
                    val container = helper.itemView as ViewGroup
                    // This relies on child 1 of the header layout being the separator; its end
                    // margin is set to paddingLarge.
                    val separatorView = container.getChildAt(1)
                    (separatorView.layoutParams as ViewGroup.MarginLayoutParams).rightMarginCompat =
                        DimenValues.paddingLarge
                }
                item.ThemeId == receivedThemeId -> {
                    helper.setText(R.id.lbl_tip, R.string.received)
                    val container = helper.itemView as ViewGroup
                    val separatorView = container.getChildAt(1)
                    (separatorView.layoutParams as ViewGroup.MarginLayoutParams).rightMarginCompat =
                        DimenValues.paddingLarge
                }
                else -> {
                    // Card rows show the localized theme name and a relative time. The play button
                    // is hidden for the user's own cards, so only received cards can be replayed
                    // from the list.
                    helper.setText(R.id.lbl_theme_name, item.ThemeId.getThemeName())
                    helper.setText(R.id.lbl_card_time, item.Time.formatCardTime())
                    helper.setGone(R.id.btn_play, item.FromId == currentUserId)
                    val fromTV = helper.getView<TextView>(R.id.lbl_from)
                    // The sender label appears only on received cards. It uses the session
                    // manager's nickname when the user is known and otherwise falls back to the
                    // default nickname for fromId.
                    if (item.FromId != currentUserId) {
                        fromTV.visibility = View.VISIBLE
                        val displayName = ImUser.CREATOR.getDefaultNickName(
                            item.FromId,
                            TSessionManager.findImUser(item.FromId)?.NickName
                        )
                        fromTV.text = getString(R.string.from_somebody, displayName)
                    } else {
                        fromTV.visibility = View.GONE
                    }

                    val playBtn = helper.getView<Button>(R.id.btn_play)
                    // The container is a larger tap target that forwards to the play button. The
                    // button itself opens the preview.
                    helper.getView<View>(R.id.play_container).setOnClickListener { onPlayClick(helper, playBtn) }

                    playBtn.setOnClickListener { onPreviewClick(item) }
                    val deleteBtn = helper.getView<Button>(R.id.btn_delete)
                    // The delete container works the same way: it forwards to the delete button,
                    // and the button asks for confirmation.
                    helper.getView<View>(R.id.delete_container).setOnClickListener { onDeleteButtonClick(deleteBtn) }
                    deleteBtn.setOnClickListener { onDeleteConfirmClick(item) }
                }
            }
        }

        // This checks the row's play button visibility, so tapping the container of one of the
        // user's own cards, where the button is gone, does nothing.
        private fun onPlayClick(helper: BaseViewHolder, playButton: Button) {
            if (helper.getView<Button>(R.id.btn_play).visibility == View.VISIBLE)
                playButton.performClick()
        }

        // Opens the card in GreetingCardDialog. After the card's resources finish loading, a
        // second dialog asks whether to replay it, and OK clicks the play button inside the
        // dialog's card container rather than the one in the list row.
        private fun onPreviewClick(item: GreetingCard) {
            val dialog = GreetingCardDialog.show(this@GreetingCardsActivity, item, true)
            val container = dialog.cardContainer
            container?.run {
                setOnCardResourceLoadListener(object : GreetingCardContainer.CardResourceLoadListener {
                    override fun onCardResourceLoaded() {
                        // If the activity is already destroyed when loading completes, no dialog
                        // is built.
                        if (InnerClassHelper.isActivityDestroyed(this@GreetingCardsActivity)) return

                        val alertDialog = ZenvafenStyleDialog.createDialog(
                            this@GreetingCardsActivity,
                            R.string.app_name,
                            R.string.tip_replay_greeting_card
                        )
                        alertDialog.setButtonTexts(R.string.btn_cancel, rightBtn = R.string.btn_ok)
                        alertDialog.setListener(object : ZenvafenStyleDialog.DialogCallback() {
                            override fun onImmersionBarCreated(mImmersionBar: ImmersionBar) {
                                mImmersionBar.transparentStatusBar()
                            }

                            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                super.onRightClick(dialog)
                                val button = container?.findViewById<Button>(R.id.btn_play)
                                button?.performClick()
                            }
                        })
                        alertDialog.showWithTag()
                    }
                })
            }
        }

        private fun onDeleteButtonClick(deleteButton: Button) {
            if (deleteButton.visibility == View.VISIBLE) deleteButton.performClick()
        }

        // After the user confirms, a progress indicator shows while IMDaoHelper deletes the card
        // by msgId. The result is handled in a ThreadPools.execute block, which either updates the
        // list in place or shows a failure tip.
        private fun onDeleteConfirmClick(item: GreetingCard) {
            this@GreetingCardsActivity.showSimpleTwoButtonsDialog(
                R.string.app_name,
                R.string.delete_greeting_card_tip,
                R.string.btn_cancel,
                R.string.btn_confirm,
                object : ZenvafenStyleDialog.DialogCallback() {
                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                        super.onRightClick(dialog)
                        showProgressBarDefaults()
                        IMDaoHelper.deleteGreetingCard(true, item.MsgId) { isOk ->
                            ThreadPools.execute {
                                dismissLoading()
                                if (isOk == true) {
                                    // lastPosition is captured before anything is removed, so both
                                    // scans below work on the original indices.
                                    val lastPosition = adapter.data.lastIndex
                                    val visPos = adapter.data.indexOf(item)
                                    // isCloudCard marks a card the user sent. It decides which
                                    // header the card belongs under and which header ends its
                                    // group.
                                    val isCloudCard = item.FromId == currentUserId
                                    if (isCloudCard) {
                                        sentCount -= 1
                                    }
                                    if (visPos != -1) {
                                        var headItem: GreetingCard? = null
                                        var headItemPos = -1
                                        // This scans backward from the deleted row to find its
                                        // group header. For example, in [Sent, A, B, Received, C],
                                        // deleting B (position 2, own card) finds the header at
                                        // position 0.
                                        for (i in visPos downTo 0) {
                                            if ((adapter.data[i].ThemeId == sentThemeId && isCloudCard)
                                                || (adapter.data[i].ThemeId == receivedThemeId && !isCloudCard)
                                            ) {
                                                headItem = adapter.data[i]
                                                headItemPos = i
                                                break
                                            }
                                        }

                                        // last position of this group that holds a card
                                        var groupEmptyPos = -1
                                        // This scans forward and records the last row with a
                                        // non-empty fromId. It stops at the other group's header
                                        // once a row has been recorded.
                                        if (headItem != null && visPos <= lastPosition) {
                                            for (i in visPos..lastPosition) {
                                                if (((adapter.data[i].ThemeId == sentThemeId && !isCloudCard)
                                                        || (adapter.data[i].ThemeId == receivedThemeId && isCloudCard))
                                                    && groupEmptyPos != -1
                                                ) {
                                                    break
                                                }
                                                if (!adapter.data[i].FromId.isNullOrEmpty()) {
                                                    groupEmptyPos = i
                                                }
                                            }
                                        }

                                        // The header goes too only when the deleted card was the
                                        // last card found and sat right after its header. For
                                        // example, in [Sent, A, Received, C], deleting A sets
                                        // groupEmptyPos to 1, which equals visPos, and 1 - 0 == 1,
                                        // so Sent is removed as well.
                                        val isGroupEmpty = groupEmptyPos == visPos
                                        // The card is removed before its header. The header sits
                                        // at a lower index, so headItemPos stays valid after the
                                        // card's removal.
                                        adapter.remove(visPos)
                                        val isEmptyHeadItem = isGroupEmpty && visPos - headItemPos == 1
                                        if (isEmptyHeadItem) {
                                            adapter.remove(headItemPos)
                                        }
                                        val updatePosition =
                                            if (isEmptyHeadItem) headItemPos else visPos
                                        // The row before the change plus one or two rows are
                                        // rebound. This lets the decoration recompute group-end
                                        // spacing for neighbours that became the last row of a
                                        // group. For example, an updatePosition of 0 starts the
                                        // rebind at 0.
                                        adapter.notifyItemRangeChanged(
                                            if (updatePosition > 0) updatePosition - 1 else updatePosition,
                                            if (visPos < lastPosition) 2 else 1
                                        )
                                    }
                                } else {
                                    showSimpleDialogTipsDefaults(-1, R.string.tip_delete_card_failed)
                                }
                            }
                        }
                    }
                })
        }
    }.apply {
        // Header placeholders map to headerItemType and everything else to cardItemType. Positions
        // outside the data, such as position + 1 past the end or -1, also fall back to
        // cardItemType.
        setMultiTypeDelegate(object : BaseMultiTypeDelegate<GreetingCard>() {
            override fun getItemType(data: List<GreetingCard>, position: Int): Int {
                return if (position in 0 until data.size) {
                    val item = data[position]
                    if (item.ThemeId == sentThemeId || item.ThemeId == receivedThemeId) {
                        headerItemType
                    } else {
                        cardItemType
                    }
                } else {
                    cardItemType
                }
            }
        }.apply {
            // Each view type is bound to its row layout.
            addItemType(cardItemType, R.layout.item_greeting_card)
            addItemType(headerItemType, R.layout.item_greetingcard_list_header)
        })
    }

    /**
     * currentUserId comes from TimSdk.getImUserRefreshListeners(); if that is empty, it is "U_"
     * plus the LoginName of a logged-in user. After that this method sets up the empty-state
     * observer, the list and its decoration, item clicks and the headset receiver.
     */
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_greetingcards)
        setupToolbar()
        currentUserId = TimSdk.getImUserRefreshListeners() ?: ""
        if (currentUserId.isEmpty()) {
            val user = AppConfig.getCurrentUser()
            currentUserId = if (user?.isLogined == true) {
                "U_${user.LoginName}"
            } else {
                ""
            }
        }
        // Without a user id, sent and received cards cannot be told apart, so the activity closes.
        if (currentUserId.isEmpty()) {
            finish()
            return
        }

        // setList reaches onChanged, and inserts and removals are routed to onChanged too. The
        // loading flag keeps the empty tips hidden until refreshCards has delivered data once.
        adapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
            override fun onChanged() {
                if (adapter.itemCount <= 0 && !loading) {
                    findViewById<MyScrollview>(R.id.tips_container_scroller).visibility =
                        View.VISIBLE

                    findViewById<GifLayout>(R.id.tips_container).visibility = View.VISIBLE
                    // INVISIBLE rather than GONE keeps the list's layout space while the tips are
                    // shown.
                    findViewById<RecyclerView>(R.id.mRecyclerView).visibility = View.INVISIBLE
                } else {
                    findViewById<GifLayout>(R.id.tips_container).visibility = View.GONE
                    findViewById<MyScrollview>(R.id.tips_container_scroller).visibility =
                        View.GONE
                    findViewById<RecyclerView>(R.id.mRecyclerView).visibility = View.VISIBLE
                }
            }

            override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                onChanged()
            }

            override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                onChanged()
            }

        })

        findViewById<RecyclerView>(R.id.mRecyclerView).run {
            // The list is as wide as the screen minus paddingLarge.
            layoutParams.width = DisplayUtils.getScreenWidthMetrics(context, true) - DimenValues.paddingLarge
            layoutManager = LinearLayoutManager(this@GreetingCardsActivity)
            itemAnimator = DefaultItemAnimator()
            // Each card row gets a bottom gap: groupSpacing after the last card of a group and
            // shadowOffset otherwise. onDraw fills exactly that gap with the accent color.
            addItemDecoration(object : RecyclerView.ItemDecoration() {
                // The paint is created on the first onDraw and reused after that.
                private var paint: Paint? = null
                // This multiplier scales both the reserved gap and the painted band, so the two
                // stay equal. It is always 1 here.
                private var lineScale = 1

                // A row ends its group when it is the last row or the next row is a header. For
                // example, in [Sent, A, B, Received, C], A is not an end, while B and C are.
                fun isGroupEnd(position: Int): Boolean {
                    return position == this@GreetingCardsActivity.adapter.itemCount - 1 ||
                        this@GreetingCardsActivity.adapter.getItemViewType(position + 1) == headerItemType
                }

                fun isHeaderItem(pos: Int): Boolean {
                    val itemViewType = this@GreetingCardsActivity.adapter.getItemViewType(pos)
                    return itemViewType == headerItemType
                }

                override fun getItemOffsets(
                    outRect: Rect,
                    view: View,
                    parent: RecyclerView,
                    state: RecyclerView.State
                ) {
                    // Header rows get no extra offset and no painted band.
                    val pos = parent.getChildAdapterPosition(view)
                    if (isHeaderItem(pos)) {
                        return
                    }
                    val bottom = lineScale * if (isGroupEnd(pos)) {
                        DimenValues.groupSpacing
                    } else {
                        DimenValues.shadowOffset
                    }
                    outRect.set(0, 0, 0, bottom)
                }

                override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                    super.onDraw(canvas, parent, state)
                    val paintLocal: Paint = if (paint == null) {
                        Paint().apply {
                            isAntiAlias = true
                            color = ColorValues.accentColor
                            paint = this
                        }
                    } else {
                        paint!!
                    }

                    val childCount = parent.childCount
                    for (i in 0 until childCount) {
                        val child = parent.getChildAt(i)
                        val position = parent.getChildAdapterPosition(child)
                        val bottom = child.bottom
                        val left = child.paddingLeft
                        // The band spans from the child's left padding to its width minus its
                        // right padding, less another paddingLarge.
                        val right = child.width - child.paddingRight - DimenValues.paddingLarge
                        if (isHeaderItem(position)) {
                            continue
                        }
                        // The height is computed the same way as in getItemOffsets, so the
                        // rectangle fills the reserved gap exactly.
                        val height = lineScale * if (isGroupEnd(position)) {
                            DimenValues.groupSpacing
                        } else {
                            DimenValues.shadowOffset
                        }
                        canvas.drawRect(
                            left.toFloat(),
                            bottom.toFloat(),
                            right.toFloat(),
                            (bottom + height).toFloat(), paintLocal
                        )
                    }
                }

                override fun onDrawOver(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
                    super.onDrawOver(canvas, parent, state)
                }
            })
            adapter = this@GreetingCardsActivity.adapter
        }
        // Clicks are ignored when releaseLock(view, 1000) returns true. Otherwise only the user's
        // own cards open in EditGreetingCardActivity, and received cards stay read-only here.
        this.adapter.setOnItemClickListener { _, view, position ->
            if (view.releaseLock(1000)) return@setOnItemClickListener
            this.adapter.getItemOrNull(position)?.let {
                if (it.FromId == currentUserId) {
                    EditGreetingCardActivity.startNew(this, it)
                }
            }
        }

        // The headset receiver is initialised only when isPlugged() reports false.
        HeadsetPlugReceiver.run {
            if (!isPlugged()) {
                init(this@GreetingCardsActivity)
            }
        }
    }

    /**
     * The GIF gets recycle() and its reference is cleared before super.onDestroy().
     */
    override fun onDestroy() {
        gifDrawable?.recycle()
        gifDrawable = null
        super.onDestroy()
    }

    /**
     * The tips animation is paused whenever the screen leaves the foreground.
     */
    override fun onPause() {
        findViewById<GifLayout>(R.id.tips_container)?.run {
            pauseAnimation()
        }
        super.onPause()
    }

    /**
     * Cards are reloaded on every resume, so changes made in the editor show up on return. The GIF
     * restart is posted so it runs after layout, when isShown reflects the final visibility.
     */
    override fun onResume() {
        refreshCards()
        findViewById<GifLayout>(R.id.tips_container).post { restartTipsGif() }
        super.onResume()
    }

    /**
     * The tips animation is toggled only when the container is actually shown.
     */
    private fun restartTipsGif() {
        val container = findViewById<GifLayout>(R.id.tips_container)
        val containerVisible = container?.isShown == true
        if (containerVisible) {
            container?.toggleAnimation()
        }
    }

    /**
     * Both lists come back from IMDaoHelper and are cut down to cards for the bound device, whose
     * id is "D_" plus its serial number. Sent cards go to that id and received cards come from it.
     * The flat list is the Sent header and its cards, then the Received header and its cards, with
     * an empty group getting no header.
     */
    fun refreshCards() {
        IMDaoHelper.queryGreetingCardList(true) { sentCardList, receivedCardList ->
            loading = false

            val data = ArrayList<GreetingCard>()
            val currentDevice = AppConfig.getCurrentDeviceBind()
            // With no device bound, devUserId is empty, and only cards whose ids are empty survive
            // the filters.
            val devUserId = currentDevice?.Serialnumber?.let { "D_$it" } ?: ""

            sentCardList.run {
                removeAll { it.toUserId != devUserId }
                if (isNotEmpty()) {
                    data += GreetingCard(sentThemeId)
                    data += sentCardList
                }
            }
            // The count is taken after filtering, so only cards sent to the current device count
            // toward the limit of 10.
            sentCount = sentCardList.size

            receivedCardList.run {
                removeAll { it.FromId != devUserId }
                if (isNotEmpty()) {
                    data += GreetingCard(receivedThemeId)
                    data += receivedCardList
                }
            }
            // setList replaces the whole list and triggers the observer's empty-state check.
            ThreadPools.execute {
                adapter.setList(data)
            }
        }
    }

    /**
     * At 10 sent cards a limit tip is shown instead. Otherwise a bare dialog, with no buttons,
     * line or title, hosts a ListView of holiday themes.
     */
    override fun onToolbarRightButtonClick(v: View) {
        if (sentCount >= 10) {
            showSimpleDialogTipsDefaults(-1, R.string.tip_card_count_limit)
            return
        }
        val dialog = showSimpleDialogTipsDefaults(-1, -1)
        dialog.hideButtons()
        dialog.hidePopLineAndTitle()

        // gcThemeIds and themeIds are parallel arrays matched by index, so they must keep the same
        // length and order.
        val gcThemeIds = arrayOf(
            "Birthday",
            "Easter",
            "Halloween",
            "Thanksgiving",
            "Christmas"
        )
        val themeIds = intArrayOf(
            R.string.birthday,
            R.string.easter,
            R.string.halloween,
            R.string.thanks_giving,
            R.string.christmas,
        )
        dialog.setListener(object : ZenvafenStyleDialog.DialogCallback() {
            override fun onImmersionBarCreated(mImmersionBar: ImmersionBar) {
                mImmersionBar.transparentStatusBar()
            }
        })
        ListView(thisActivity).apply {
            val itemHeight = thisActivity.resources.getDimensionPixelSize(R.dimen.common_middle_ui_item_height)
            val itemSpacing = DimenValues.margin12
            // The list height fits every row without scrolling. With item height h, five themes
            // and spacing s, it is 5h + 4s.
            layoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                itemHeight * themeIds.size + itemSpacing * (themeIds.size - 1)
            ).apply {
                topMargin = ZenvafenStyleDialog.messageMarginPx
                bottomMargin = ZenvafenStyleDialog.messageMarginPx
            }
            // The selector and divider are transparent, so only dividerHeight shows, as spacing
            // between the button rows.
            cacheColorHint = 0
            selector = ColorDrawable(Color.TRANSPARENT)
            divider = ColorDrawable(Color.TRANSPARENT)
            dividerHeight = itemSpacing
            adapter = object : BaseAdapter() {
                override fun getCount(): Int {
                    return themeIds.size
                }

                override fun getItem(position: Int): Any {
                    return themeIds[position]
                }

                override fun getItemId(position: Int): Long {
                    return position.toLong()
                }

                override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
                    // Recycled views are reused as they are. New rows are Buttons themed with
                    // ZenvafenButton1 and given normal and clicked backgrounds.
                    val view = convertView ?: Button(
                        ContextThemeWrapper(
                            this@GreetingCardsActivity.thisActivity,
                            R.style.ZenvafenButton1
                        ), null, 0
                    ).apply {
                        createStateDrawableFromRes(
                            R.drawable.message_button_bg_normal,
                            R.drawable.message_button_bg_clicked
                        )
                        resetButtonState()
                    }
                    (view as TextView).setText(themeIds[position])
                    return view
                }
            }
            // A click starts the holiday editor with the theme id and its localized name, then
            // dismisses the picker with dismissAllowingStateLoss.
            setOnItemClickListener { _, itemView, position, _ ->
                if (itemView.releaseLock(1000)) return@setOnItemClickListener
                EditGreetingCardActivity.startHoliday(
                    this@GreetingCardsActivity,
                    gcThemeIds[position],
                    getString(themeIds[position])
                )
                dialog.dismissAllowingStateLoss()
            }
        }.also {
            dialog.setContentView(it)
        }
    }

    /**
     * "Now" comes from the adjusted system time. A timestamp on the same day of the same year
     * returns the today string, and one for which isYesterday holds returns the yesterday string.
     * Any other date is formatted with "MMMMdd日" when the language code is "zh" and "MMMM d"
     * otherwise, so in English March 5 reads "March 5", and the result is localized. A formatting
     * exception yields an empty string.
     */
    fun Long.formatCardTime(): String {
        // 获取当前时间
        val nowCal = Calendar.getInstance()
        nowCal.time = Date().adjustToSystemTime()
        // 获取指定时间的年月日
        val targetCal = Calendar.getInstance()
        targetCal.timeInMillis = this
        // 比较是否是同一年同一天
        val targetIsToday = nowCal.get(Calendar.DAY_OF_YEAR) == targetCal.get(Calendar.DAY_OF_YEAR)
        val isSameYear = nowCal.get(Calendar.YEAR) == targetCal.get(Calendar.YEAR)
        val sameYearAndDate = isSameYear && targetIsToday
        val targetIsYesterday = targetCal.time.isYesterday()
        if (sameYearAndDate || targetIsYesterday) {
            return getString(if (targetIsYesterday) R.string.text_yesterday else R.string.text_today)
        }
        val format = if (thisActivity!!.getLanguageCompat().lowercase() == "zh") {
            if (sameYearAndDate || targetIsYesterday) {
                "a hh:mm,"
            } else {
                "MMMMdd日"
            }
        } else {
            if (sameYearAndDate || targetIsYesterday) {
                "a hh:mm,"
            } else {
                "MMMM d"
            }
        }
        val sdf = SimpleDateFormat(format, thisActivity!!.getLocaleCompat())
        return try {
            sdf.format(targetCal.time).capitalizeFirst(this@GreetingCardsActivity.getLocaleCompat(), true)
        } catch (e: Exception) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * The card's template name maps to a localized string for the seven known holidays, and any
     * other name is returned unchanged. When TimSdk has no template for this themeId, the result
     * is an empty string.
     */
    private fun String.getThemeName(): String {
        val ss = TimSdk.getGreetingCardTemplate(this)
        return if (ss == null) {
            ""
        } else {
            val id = when (ss.name) {
                "Mother's Day" -> {
                    R.string.mothers_day
                }
                "Father's Day" -> {
                    R.string.fathers_day
                }
                "Birthday" -> {
                    R.string.birthday
                }
                "Easter" -> {
                    R.string.easter
                }
                "Halloween" -> {
                    R.string.halloween
                }
                "Thanksgiving" -> {
                    R.string.thanks_giving
                }
                "Christmas" -> {
                    R.string.christmas
                }
                else -> {
                    -1
                }
            }
            if (id != -1) {
                getString(id)
            } else {
                ss.name
            }
        }
    }
}
