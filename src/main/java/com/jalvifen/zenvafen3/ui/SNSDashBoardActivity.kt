/*
 * Shows the social feed of boards in a RecyclerView, lets the user reply to a board with text or a
 * recorded voice clip, and opens an image picker to start a new post. loadViewAndDataAfterOnCreate
 * wires the emoticon keyboard, record widget, buttons and adapter, then registers a push listener
 * and starts a network refresh whose results end up in refreshUI. Push events from the listener
 * patch, insert or remove single boards in the adapter. pendingComment holds the board and comment
 * being answered and must be set by onMediaPlayRequest before sendComment or draft saving can act.
 * Locally saved drafts become unsent boards kept at the top of the list.
 */
package com.jalvifen.zenvafen3.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.os.Looper
import android.text.Editable
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.widget.TextViewCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ajguan.library.LoadModel
import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.ResponseCode
import com.zenvafen.timsdk.SNSManager
import com.zenvafen.timsdk.SnsListener
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.SNSEntity
import kotlin.jvm.internal.Ref
import com.zenvafen.timsdk.entity.SNSCommentRequestEntity
import com.zenvafen.timsdk.entity.SNSDashBoard
import com.zenvafen.timsdk.entity.SNSMediaEntity
import com.zenvafen.timsdk.entity.TMessageType
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.ZenvaFenApplication
import com.jalvifen.zenvafen3.business.SNSDraftManager
import com.jalvifen.zenvafen3.config.DimenValues
import com.jalvifen.zenvafen3.config.GlideImageLoader
import com.jalvifen.zenvafen3.ui.adapters.SNSBoardAdapter
import com.jalvifen.zenvafen3.utils.*
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.AdaptiveMultiScreenContainer
import com.jalvifen.zenvafen3.widgets.DynamicEmojiKeyBoard
import com.jalvifen.zenvafen3.widgets.MyEasyRefreshLayout
import com.jalvifen.zenvafen3.widgets.MyXhsEmoticonsKeyBoard
import com.jalvifen.zenvafen3.widgets.RefreshHeaderView
import com.jalvifen.zenvafen3.widgets.ZenvafenRecordWidget
import com.jalvifen.zenvafen3.widgets.TouchEventHelpfulContainer
import com.zhihu.matisse.Matisse
import sj.keyboard.utils.EmoticonsKeyboardUtils
import com.zhihu.matisse.MimeType
import com.zhihu.matisse.internal.entity.CaptureStrategy
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.EnumSet
import java.util.UUID

/**
 * Overrides BaseSNSActivity hooks such as the record callbacks, getOutputPath, onMediaPlayRequest
 * and shouldHideInput, so the base class and the record widget drive much of the flow through
 * these methods.
 */
class SNSDashBoardActivity : BaseSNSActivity() {

    /**
     * Gives the 14-digit year-to-second stamp used in temporary voice-comment file names built by
     * getOutputPath.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMddHHmmss")

    private var newestPubTime: Long = 0

    /**
     * Set at the start of setup; getOutputPath reads it, so asking for an output path before
     * loadViewAndDataAfterOnCreate runs would throw UninitializedPropertyAccessException.
     */
    private lateinit var draftDir: File

    private lateinit var mZenvafenRecordWidget: ZenvafenRecordWidget
    private lateinit var mXhsEmoticonsKeyBoard: MyXhsEmoticonsKeyBoard
    private lateinit var mInputLimitContainer: ViewGroup

    /**
     * Whether the keyboard input panel is open; written to the saved state in onSaveInstanceState
     * and read back during setup.
     */
    private var inputToolsShown = false
    private val pageSize = 5

    /**
     * Target of the reply being typed or recorded; null until onMediaPlayRequest sets it, and
     * sendComment dereferences it with !!, so sending before that throws.
     */
    private var pendingComment: CommitData? = null

    /**
     * Rebuilt by reloadDraftBoards on every refreshUI and inserted at index 0 of the adapter,
     * ahead of published boards.
     */
    private val draftBoards: MutableList<SNSDashBoard> = ArrayList()

    /**
     * Runs the whole screen setup. The order matters: the layout and draft dir come first, the
     * input widgets next, then the adapter and listeners, and the first network refresh comes
     * last.
     */
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        // Inflates the layout by its raw resource id; every findViewById lookup below expects
        // views from that layout.
        setContentView(R.layout.activity_sns_dashboard)
        // Makes sure the draft folder exists before any recording can ask getOutputPath for a file
        // inside it.
        draftDir = SNSDraftManager.ensureDraftDir()
        mXhsEmoticonsKeyBoard = findViewById(R.id.rootView)

        DynamicEmojiKeyBoard(mXhsEmoticonsKeyBoard, true)
        this.setupToolbar()
        initImmersionBar()
        // Only pull-to-refresh is enabled; LoadModel.NONE turns off load-more at the bottom.
        findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).setEnablePullToRefresh(true)
        findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).setLoadMoreModel(LoadModel.NONE)
        findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout)
            .setRefreshHeadView(RefreshHeaderView(this).enableLoading())
        // Starts in the empty-list style; updateSnsTabStyle caches the state in a button tag, so
        // the adapter observer's later calls with the same value do nothing.
        updateSnsTabStyle(true)
        inputToolsShown = savedInstanceState?.getBoolean(KEY_IS_SHOW_INPUT_TOOLS, false) ?: false
        // The word counter's parent group is shown from the start; the counter text itself is
        // driven by updateLimitWords.
        mInputLimitContainer = findViewById<TextView>(R.id.tv_limit_words).getParentGroup()!!
        mInputLimitContainer.visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.inputLayout).apply {
            setPadding(paddingLeft, 0, paddingRight, paddingBottom)
        }
        mXhsEmoticonsKeyBoard.btnSend?.layoutParams?.setLeftMarginCompat(0)
        mXhsEmoticonsKeyBoard.multimediaButton?.visibility = View.GONE
        mXhsEmoticonsKeyBoard.etChat?.apply {
            filters = filters + IMChatActivity.EmojiInputFilter()
            // The 260-character cap matches the limit updateLimitWords shows in text mode.
            setMaxLength(260)
            addTextWatcher(object : TextWatcherAdapter() {
                override fun afterTextChanged(textView: TextView, editable: Editable?) {
                    // Counts the trimmed text, so "  hi " shows 2/260.
                    val content = if (editable == null) "" else editable.toString().trim()
                    updateLimitWords(content.length)
                    // Every edit is stored as the draft of the current reply target, so reopening
                    // the same reply in onMediaPlayRequest restores it through getCachedValue.
                    pendingComment?.apply {
                        SNSDraftManager.updateDraftCache(snsId, commentId, content)
                    }
                }
            })
        }

        // Restores the panel state saved before a recreation.
        mXhsEmoticonsKeyBoard.inputKeyBoardLayout.visibility = if (inputToolsShown) View.VISIBLE else View.GONE
        // Styles btnVoice with one line of centred text that auto-sizes between 14 and 18 sp.
        mXhsEmoticonsKeyBoard.btnVoice!!.apply {
            setText(R.string.sns_hold_to_talk)
            maxLines = 1
            gravity = Gravity.CENTER
            textSize = 18f
            setTypefaceFromPath()
            setTextColorFromBuilder(SnsTextColorProvider)
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                this,
                14, /*minimum text size*/
                18, /*maximum text size*/
                1, /*granularity*/
                TypedValue.COMPLEX_UNIT_SP
            )

            // Converts 16 dp to pixels for the button's compound drawable size.
            val px = DisplayUtils.dpToPx(this@SNSDashBoardActivity, 16f)
            setCompoundDrawableBounds(0, px, px)
            // Builds the record widget around btnVoice; the activity receives its onRecordStart,
            // onRecordTimeChanged, onRecordCancel and onRecordFinished callbacks.
            mZenvafenRecordWidget = ZenvafenRecordWidget(this@SNSDashBoardActivity, this).apply {
                setCallback(this@SNSDashBoardActivity)
                // Int.MIN_VALUE as an ARGB int is 0x80000000, so the record overlay is black at
                // about half alpha.
                recordLayout.setBackgroundColor(Int.MIN_VALUE)
                remainTimeView.apply {
                    setTextColor(Color.WHITE)
                    // The remaining-time text auto-sizes between 50 and 80 dip.
                    TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                        this,
                        50, /*minimum text size*/
                        80, /*maximum text size*/
                        1, /*granularity*/
                        TypedValue.COMPLEX_UNIT_DIP
                    )
                }
            }
        }

        // When a draft already exists, a dialog asks first: the left button opens the picker and
        // drops the draft, and the right button keeps editing it in EditSNSActivity.
        findViewById<Button>(R.id.btn_add_sns).setOnClickListener {
            if (it.releaseLock()) {
                return@setOnClickListener
            }
            if (SNSDraftManager.getCurrentUserDraft() == null) {
                openImagePickerWithPermissionCheck()
            } else {
                showSimpleTwoButtonsDialog(
                    R.string.dialog_title_tips,
                    R.string.sns_delete_confirm,
                    R.string.dialog_button_no,
                    R.string.dialog_button_yes,
                    object : ZenvafenStyleDialog.DialogCallback() {
                        override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                            super.onLeftClick(dialog)
                            openImagePickerWithPermissionCheck()
                            // The draft is deleted on the IO executor, so the picker opens without
                            // waiting for the delete to finish.
                            Schedulers.ioExecutor.execute {
                                DraftDeleteTask(arrayOf()).execute()
                            }
                        }

                        override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                            super.onRightClick(dialog)
                            startActivityWith(EditSNSActivity::class.java)
                        }
                    })
            }
        }
        mSNSBoardAdapter = SNSBoardAdapter(this)
        // Attaches the adapter's GIF scroll listener to this RecyclerView before making the list
        // visible.
        findViewById<RecyclerView>(R.id.mRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@SNSDashBoardActivity)
            adapter = mSNSBoardAdapter
            mSNSBoardAdapter.startAutoManageGif(this)
            visibility = View.VISIBLE

            // Keeps the tab icons in sync with whether the list is empty. Inserts and removes both
            // go through onChanged, because only those change itemCount.
            mSNSBoardAdapter.registerAdapterDataObserver(object : RecyclerView.AdapterDataObserver() {
                override fun onChanged() {
                    updateSnsTabStyle(mSNSBoardAdapter.itemCount == 0)
                }

                override fun onItemRangeInserted(positionStart: Int, itemCount: Int) {
                    onChanged()
                }

                override fun onItemRangeRemoved(positionStart: Int, itemCount: Int) {
                    onChanged()
                }
            })

            // Adds 5 dp of spacing between boards.
            val defaultItemDecoration = LineDividerItemDecoration(0, DimenValues.Density.toPx(5f))
            addItemDecoration(defaultItemDecoration)
        }
        findViewById<AdaptiveMultiScreenContainer>(R.id.mAdaptiveMultiScreenContainer).apply {
            setPadding(paddingLeft, 0, paddingRight, paddingBottom)
        }

        // When the bottom container changes height, the list gets that height as bottom padding,
        // so the last board can still scroll clear of it.
        findViewById<AdaptiveMultiScreenContainer>(R.id.mAdaptiveMultiScreenContainer).apply {
            onHeightChangedListener = object : AdaptiveMultiScreenContainer.HeightChangedListener {
                override fun onHeightChanged(h: Int) {
                    this@SNSDashBoardActivity.findViewById<RecyclerView>(R.id.mRecyclerView).apply {
                        setPadding(paddingLeft, paddingTop, paddingRight, h)
                    }
                }
            }
        }

        // Each time the input box is shown or hidden, the bottom container is hidden. The counter
        // then shows the current text length when the box is visible, or the reset 0/30 form when
        // it is not.
        mXhsEmoticonsKeyBoard.setOnInputBoxVisibleListener(object : MyXhsEmoticonsKeyBoard.OnInputBoxVisibleListener {
            override fun onInputBoxVisibilityChanged(boolean: Boolean) {
                findViewById<AdaptiveMultiScreenContainer>(R.id.mAdaptiveMultiScreenContainer).visibility = View.GONE
                if (boolean) {
                    val text = mXhsEmoticonsKeyBoard.etChat?.text?.trim()?.toString() ?: ""
                    updateLimitWords(text.length)
                } else {
                    updateLimitWords(0, true)
                }
            }
        })
        // The send button's tag, as a Boolean, decides the action: true sends the typed text.
        // Otherwise it switches to text through btnVoiceOrText if the voice button is on screen,
        // or else opens the soft keyboard on etChat.
        mXhsEmoticonsKeyBoard.btnSend?.setOnClickListener {
            if (it.releaseLock()) {
                return@setOnClickListener
            }
            val isTextResult = it.tag as? Boolean ?: false
            mqttLogger.log("Test", isTextResult.toString())
            if (isTextResult) {
                with(mXhsEmoticonsKeyBoard.etChat!!) {
                    val content = text?.trim()?.toString().orEmpty()
                    // The text is read and sent before being cleared. Clearing it fires the
                    // watcher, which commits an empty draft, and the commit with null that follows
                    // then clears that draft.
                    sendComment(content, false)
                    setText("")
                    pendingComment?.apply {
                        SNSDraftManager.updateDraftCache(snsId, commentId, null)
                    }
                    mqttLogger.log("Test", "发送文本SNS回复完成")
                }
            } else {
                if (mXhsEmoticonsKeyBoard.btnVoice!!.isShown) {
                    mXhsEmoticonsKeyBoard.btnVoiceOrText!!.performClick()
                } else {
                    EmoticonsKeyboardUtils.openSoftKeyboard(mXhsEmoticonsKeyBoard.etChat)
                }
            }
        }
        // Makes both entry points accessible before their click handlers are attached.
        findViewById<LinearLayout>(R.id.container_btn_sns_notify).expandTouchArea()
        findViewById<Button>(R.id.btn_my_sns).expandTouchArea()
        findViewById<LinearLayout>(R.id.container_btn_sns_notify).setOnClickListener {
            if (it.releaseLock()) {
                return@setOnClickListener
            }
            startActivityWith(SNSNotificationsActivity::class.java)
        }
        findViewById<Button>(R.id.btn_my_sns).setOnClickListener {
            // With no signed-in user id there is no list to open, so the click is ignored.
            val curUserId = TimSdk.userId
            if (curUserId == "") {
                return@setOnClickListener
            }
            if (it.releaseLock()) {
                return@setOnClickListener
            }
            startActivityWith(SNSListActivity::class.java) {
                putExtra("KEY_SNS_PubUser", curUserId)
            }
        }

        // Registered here and removed in onDestroy; both must stay paired so pushes do not reach a
        // destroyed activity.
        ZenvaFenApplication.getInstance().addSNSPushListener(mOnSNSPushListener)
        Schedulers.mainExecutor.execute {
            showDefaultProgressBar()
        }
        // First load asks for page 0 with publishTime -1 and needCallback true.
        refreshNewestSNSFromNetWork(true, 0, -1)
        SNSManager.notifySNSNotificationCountChanged(true)
    }

    /**
     * Every handler except onSNSDelete first collects the ids of current friends and checks
     * SNSManager.isSNSVisible. Only then does it hand the adapter a task to patch the matching
     * items, so pushes about hidden boards change nothing.
     */
    private val mOnSNSPushListener = object : SnsListener() {
        override fun onCommentDeleted(fromUser: String, snsDashBoard: SNSDashBoard, commentId: String) {
            val idTable = LinkedHashSet<String>().apply {
                TSessionManager.getFriends(true).forEach {
                    add(it.fr_Friend_id)
                }
            }
            // snsEntity is dereferenced with !!, so a push without an entity throws here.
            val isVisible = SNSManager.isSNSVisible(snsDashBoard.snsEntity!!, idTable)
            if (isVisible) {
                val info = SNSBoardAdapter.UpdateTaskInfo(0)
                mSNSBoardAdapter.updateSNS(
                    info.wrapTask(mSNSBoardAdapter),
                    CommentDeleteUpdater(snsDashBoard, info, this@SNSDashBoardActivity, idTable)
                )
            }
        }

        override fun onCommentAdded(fromUser: String, snsDashBoard: SNSDashBoard, commentId: String) {
            val idTable = LinkedHashSet<String>().apply {
                TSessionManager.getFriends(true).forEach {
                    add(it.fr_Friend_id)
                }
            }
            val isVisible = SNSManager.isSNSVisible(snsDashBoard.snsEntity!!, idTable)
            if (isVisible) {
                val info = SNSBoardAdapter.UpdateTaskInfo(0)
                mSNSBoardAdapter.updateSNS(
                    info.wrapTask(mSNSBoardAdapter),
                    CommentPublishUpdater(snsDashBoard, info, this@SNSDashBoardActivity, idTable)
                )
            }
        }

        // Removes the first board whose _id matches; when none matches, or the list is empty,
        // indexOfFirst gives -1 and nothing changes. It runs on the main executor because it
        // touches the adapter.
        override fun onLikeChanged(fromUser: String, snsId: String) {
            Schedulers.mainExecutor.execute {
                val target = if (mSNSBoardAdapter.data.isNotEmpty()) {
                    mSNSBoardAdapter.data.run {
                        indexOfFirst {
                            it._id == snsId
                        }
                    }
                } else {
                    -1
                }
                if (target != -1) {
                    mSNSBoardAdapter.removeAt(target)
                }
            }
        }

        override fun onCommentUpdated(fromUser: String, snsDashBoard: SNSDashBoard, isCurrentHimSelf: Boolean, newId: String) {
            val idTable = LinkedHashSet<String>().apply {
                TSessionManager.getFriends(true).forEach {
                    add(it.fr_Friend_id)
                }
            }
            val isVisible = SNSManager.isSNSVisible(snsDashBoard.snsEntity!!, idTable)
            if (isVisible) {
                val info = SNSBoardAdapter.UpdateTaskInfo(0)
                mSNSBoardAdapter.updateSNS(
                    info.wrapTask(mSNSBoardAdapter),
                    SNSPraiseUpdater(snsDashBoard, info, this@SNSDashBoardActivity, idTable, isCurrentHimSelf)
                )
            }
        }

        override fun onReplyUpdated(fromUser: String, snsDashBoard: SNSDashBoard, isCurrentHimSelf: Boolean, newId: String) {
            val idTable = LinkedHashSet<String>().apply {
                TSessionManager.getFriends(true).forEach {
                    add(it.fr_Friend_id)
                }
            }
            val isVisible = SNSManager.isSNSVisible(snsDashBoard.snsEntity!!, idTable)
            if (isVisible) {
                val info = SNSBoardAdapter.UpdateTaskInfo(0)
                mSNSBoardAdapter.updateSNS(
                    info.wrapTask(mSNSBoardAdapter),
                    SNSPraiseCancelUpdater(snsDashBoard, info, this@SNSDashBoardActivity, idTable, isCurrentHimSelf)
                )
            }
        }

        // Inserts a newly published board at a position that keeps drafts on top and the published
        // boards ordered by time.
        override fun onDashBoardUpdated(fromUser: String, snsDashBoard: SNSDashBoard) {
            val idTable = LinkedHashSet<String>().apply {
                TSessionManager.getFriends(true).forEach {
                    add(it.fr_Friend_id)
                }
            }
            val isVisible = SNSManager.isSNSVisible(snsDashBoard.snsEntity!!, idTable)
            if (isVisible) {
                val entity = snsDashBoard.snsEntity!!
                // Unsent drafts skip the comment and praise filtering and the grading, which
                // published boards get before they are shown.
                val isDraftSNS = snsDashBoard is SNSBoardAdapter.UnSentSNSDashBoard
                if (!isDraftSNS) {
                    filterSNSCommentAndPraise(entity, idTable)
                    gradeCommentList(entity)
                }
                Schedulers.mainExecutor.execute {
                    if (mSNSBoardAdapter.data.isEmpty()) {
                        mSNSBoardAdapter.addData(snsDashBoard)
                    } else {
                        if (isDraftSNS) {
                            // always at first
                            mSNSBoardAdapter.addData(0, snsDashBoard)
                        } else {
                            // before the first other published board that is not newer; if none, at the end
                            val time = snsDashBoard.Pub_Time!!.time
                            // Example: list [draft, t=50, t=30] with a new board at t=40. Index 0
                            // is a draft, so afterDrafts=1; 50 is not at or below 40; 30 is, so
                            // the loop breaks at pos=2. A new board at t=10 finds no older board,
                            // so pos falls back to size=3.
                            val size = mSNSBoardAdapter.data.size
                            var afterDrafts = 0
                            var pos = 0
                            while (true) {
                                if (pos >= size) {
                                    pos = size
                                    break
                                }
                                val board = mSNSBoardAdapter.data[pos]
                                if (board is SNSBoardAdapter.UnSentSNSDashBoard) {
                                    afterDrafts = pos + 1
                                } else if (snsDashBoard._id != board._id && time >= board.Pub_Time!!.time) {
                                    break
                                }
                                pos++
                            }
                            // pos equals size when no other published board is at or below the
                            // new one; in that case the board is appended.
                            if (pos == mSNSBoardAdapter.data.size) {
                                mSNSBoardAdapter.addData(snsDashBoard)
                            } else {
                                mSNSBoardAdapter.addData(pos, snsDashBoard)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * The button tag caches the last state applied; the first call always applies, because the tag
     * starts as a non-Boolean value.
     */
    private fun updateSnsTabStyle(isVisible: Boolean) {
        if (findViewById<Button>(R.id.btn_my_sns).tag != isVisible) {
            findViewById<Button>(R.id.btn_my_sns).tag = isVisible
            if (isVisible) {
                // In the empty state the two icons are built from bitmaps, with a second state
                // drawable made from the same bitmap at 0.7 alpha. The casts require both
                // resources to be bitmap drawables.
                val normalDrawable = ContextCompat.getDrawable(this, R.drawable.sns_my_posts_normal) as BitmapDrawable
                findViewById<Button>(R.id.btn_my_sns).setPressedBackground(
                    normalDrawable,
                    BitmapDrawable(
                        resources,
                        normalDrawable.bitmap.withAlpha(0.7f)
                    )
                )

                val notifyDrawable = ContextCompat.getDrawable(this, R.drawable.sns_notify_normal) as BitmapDrawable
                findViewById<Button>(R.id.btn_sns_notify).setPressedBackground(
                    notifyDrawable,
                    BitmapDrawable(
                        resources,
                        notifyDrawable.bitmap.withAlpha(0.7f)
                    )
                )
                findViewById<Button>(R.id.btn_add_sns).createStateDrawableFromRes(R.drawable.sns_add_empty_pressed, R.drawable.sns_add_empty_normal)
            } else {
                findViewById<Button>(R.id.btn_sns_notify).createStateDrawableFromRes(R.drawable.sns_notify_pressed, R.drawable.sns_notify_normal)
                findViewById<Button>(R.id.btn_my_sns).createStateDrawableFromRes(R.drawable.sns_my_posts_pressed, R.drawable.sns_my_posts_normal)
                findViewById<Button>(R.id.btn_add_sns).createStateDrawableFromRes(R.drawable.sns_add_pressed, R.drawable.sns_add_normal)
            }
        }
    }

    /**
     * Works in two modes. Text mode shows "n/260". Reset mode is used for voice and a closed input
     * and shows min(n,30)/30, so 45 recorded seconds show 30/30.
     */
    private fun updateLimitWords(words: Int, isReset: Boolean = false) {
        findViewById<TextView>(R.id.tv_limit_words).text = buildString {
            val length = if (isReset) minOf(words, 30) else words
            val limit = if (!isReset) 260 else 30
            append(length)
            append('/')
            append(limit)
        }

        // A zero count gets one fixed color and any other count another.
        if (words == 0) {
            findViewById<TextView>(R.id.tv_limit_words).setTextColor(0xFF51656F.toInt())
        } else {
            // In text mode a non-zero count also pulls focus back to etChat when it is shown but
            // unfocused.
            if (!isReset) {
                val etChat = mXhsEmoticonsKeyBoard.etChat
                if (etChat != null && !etChat.isFocused && etChat.isShown) {
                    etChat.requestFocus()
                }
            }
            findViewById<TextView>(R.id.tv_limit_words).setTextColor(0xFF84C153.toInt())
        }
    }

    /**
     * Keeps the non-draft boards of [oldList] that are newer than the first board of [newList]
     * (or equally old but another entity), followed by [newList].
     */
    private fun mergeSNSDashBoards(oldList: List<SNSDashBoard>, newList: List<SNSDashBoard>): List<SNSDashBoard> {
        // Example: old [t=100, t=80 id A, draft] and new list starting t=80 id B gives [t=100,
        // t=80 A, new...]. If the first new board had id A, the old t=80 board would be dropped.
        // An empty new list just removes drafts from the old one.
        val result = ArrayList<SNSDashBoard>()
        if (newList.isNotEmpty()) {
            val newestTime = newList[0].Pub_Time!!.time
            for (board in oldList) {
                val boardTime = board.Pub_Time!!.time
                if (board !is SNSBoardAdapter.UnSentSNSDashBoard) {
                    if (boardTime > newestTime) {
                        result.add(board)
                        continue
                    }
                    if (boardTime == newestTime && board.Pub_SNS_Entity_Id != newList[0].Pub_SNS_Entity_Id) {
                        result.add(board)
                    }
                }
            }
            result.addAll(newList)
        } else {
            for (board in oldList) {
                if (board !is SNSBoardAdapter.UnSentSNSDashBoard) {
                    result.add(board)
                }
            }
        }
        return result
    }

    private fun refreshNewestSNSFromLocal(fromRefresh: Boolean, pubTime: Long = 0, pubId: String = "",
                                          currentSnsList: Set<String>? = null, currentSNSDashBoardMap: Map<String, SNSDashBoard>? = null,
                                          byTimeOut: Boolean = false) {
        // Runs refreshNewestSNSFromLocalTask through TimSdk.runTask, passing byTimeOut as
        // reRunOnWork.
        TimSdk.runTask(reRunOnWork = byTimeOut, task = refreshNewestSNSFromLocalTask(pubTime, currentSnsList, this, fromRefresh, currentSNSDashBoardMap, pubId))
    }

    private fun refreshNewestSNSFromNetWork(needCallback: Boolean, pageIndex: Int, publishTime: Int = -1,
                                            currentSnsList: Set<String>? = null, currentSNSDashBoardMap: Map<String, SNSDashBoard>? = null,
                                            byTimeOut: Boolean = false) {
        // Runs the network task with reRunOnWork always true; byTimeOut is forwarded into the task
        // instead.
        TimSdk.runTask(reRunOnWork = true, task = refreshNewestSNSFromNetWorkTask(needCallback, pageIndex, publishTime, currentSnsList, currentSNSDashBoardMap, this, byTimeOut))
    }

    /**
     * Passes reRunOnWork as true when called on the main looper. The block reloads drafts and
     * filters and grades each board, then applies everything to the adapter on the main executor.
     */
    private fun refreshUI(snsDashBoardList: List<SNSDashBoard>, isLastNew: Boolean = false, isReplaceAll: Boolean = true) {
        TimSdk.runTask(reRunOnWork = Looper.myLooper() == Looper.getMainLooper(), task = {
            reloadDraftBoards()
            if (snsDashBoardList.isNotEmpty()) {
                val idTable = LinkedHashSet<String>().apply {
                    TSessionManager.getFriends(true).forEach {
                        add(it.fr_Friend_id)
                    }
                }
                snsDashBoardList.forEach { board ->
                    filterSNSCommentAndPraise(board.snsEntity!!, idTable, true)
                    gradeCommentList(board.snsEntity!!)
                }
            }
            Schedulers.mainExecutor.execute {
                dismissLoading()
                // With the default isReplaceAll the whole list is replaced. Appending only happens
                // when both flags are false, and then only when the new list is not empty.
                if (isLastNew || isReplaceAll) {
                    mSNSBoardAdapter.setList(snsDashBoardList)
                } else {
                    if (snsDashBoardList.isNotEmpty()) {
                        mSNSBoardAdapter.addData(snsDashBoardList)
                    }
                }
                // Drafts are inserted at index 0 after the published boards are set, so they
                // always sit on top.
                if (draftBoards.isNotEmpty()) {
                    mSNSBoardAdapter.addData(0, draftBoards)
                }
                // The container background turns transparent for an empty list and white
                // otherwise.
                if (mSNSBoardAdapter.data.isEmpty()) {
                    findViewById<AdaptiveMultiScreenContainer>(R.id.mAdaptiveMultiScreenContainer).setBackgroundColor(Color.TRANSPARENT)
                } else {
                    findViewById<AdaptiveMultiScreenContainer>(R.id.mAdaptiveMultiScreenContainer).setBackgroundColor(Color.WHITE)
                }
            }
        })
    }

    private fun reloadDraftBoards() {
        // Clearing first keeps repeated refreshes from piling up copies of the same drafts.
        draftBoards.clear()
        SNSDraftManager.getDraftsForCurrentUser().forEach {
            draftBoards.add(it.toUnSentSNSDashBoard())
        }
    }

    override fun setupToolbar() {
        super.setupToolbar()
        getTitleView()?.setText(R.string.title_sns_dashboard)
    }

    /**
     * Undoes what onMediaPlayRequest shows: the panel is hidden, the flag cleared, etChat handed
     * to EmoticonsKeyboardUtils.closeSoftKeyboard, and the bottom container shown again.
     */
    fun hideInputTools() {
        mXhsEmoticonsKeyBoard.inputKeyBoardLayout.visibility = View.GONE
        inputToolsShown = false
        EmoticonsKeyboardUtils.closeSoftKeyboard(mXhsEmoticonsKeyBoard.etChat)
        findViewById<AdaptiveMultiScreenContainer>(R.id.mAdaptiveMultiScreenContainer).visibility = View.VISIBLE
    }

    /**
     * For audio, content is the recorded file path and goes in as a voice media entry. For text it
     * is the comment body. The comment id and target user come from pendingComment.
     */
    fun sendComment(content: String, isAudio: Boolean = false) {
        val request = SNSCommentRequestEntity().apply {
            Comment_id = pendingComment!!.commentId
            ToUserId = pendingComment!!.toUser
            if (isAudio) {
                val media = SNSMediaEntity().apply {
                    Type = TMessageType.Voice
                    localFilePath = content
                }
                Media_List.add(media)
            } else {
                Content = content
            }
        }
        showDefaultProgressBar()
        SNSManager.sendSNSComment(pendingComment!!.snsId, request,
            this.createActivityProxy(object : RequestCallback<Any>() {
                // A failed send keeps the input panel open and puts a text reply back, which the
                // input's watcher saves as the draft again.
                override fun onResultOnUiThread(callbackState: Int, result: Any?) {
                    this@SNSDashBoardActivity.dismissLoading()
                    if (callbackState != ResponseCode.Result_OK) {
                        if (!isAudio) mXhsEmoticonsKeyBoard.etChat?.setText(content)
                        return
                    }
                    this@SNSDashBoardActivity.hideInputTools()
                }
            })
        )
    }

    /**
     * If LogMonitor is not installed yet, its install is scheduled 8000 ms later on the main
     * handler. The picker is then built and launched.
     */
    fun openImagePicker() {
        if (!LogMonitor.installed) {
            Schedulers.mainExecutor.handler.postDelayed({
                runDelayedTask()
            }, 8000L)
        }

        // onActivityResult handles request code 100, the same number passed to the last call of
        // this chain.
        Matisse.from(this)
            .choose(EnumSet.of(MimeType.GIF, MimeType.JPEG, MimeType.PNG, MimeType.BMP, MimeType.WEBP))
            .countable(true)
            .spanCount(3)
            .theme(R.style.Matisse_SnsPickerTheme)
            .maxSelectable(3)
            .thumbnailScale(0.85f)
            .crop(false)
            .showSingleMediaType(true)
            .capture(true)
            .captureOnly(false)
            .captureStrategy(
                CaptureStrategy(
                    true,
                    this.packageName + ".fileprovider"
                )
            )
            .autoHideToolbarOnSingleTap(true)
            .imageEngine(GlideImageLoader())
            .forResult(100, this@SNSDashBoardActivity.getString(R.string.picker_max_selected))
    }

    private fun runDelayedTask() {
        LogMonitor.install()
    }

    override fun getOutputPath(): String {
        // Example name: temp-comment-<14-digit stamp>-<random UUID>.amr inside draftDir. The UUID
        // keeps two recordings started within the same second from colliding.
        return File(draftDir, "temp-comment-${dateFormat.format(Date())}-${UUID.randomUUID()}.amr").absolutePath
    }

    /**
     * On a touch down above the bottom edge of the touch container, it closes the input tools and
     * shows the bottom container again. The event is always passed on to super, so the touched
     * view still gets it.
     */
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        if (ev?.action == MotionEvent.ACTION_DOWN) {
            val pos = intArrayOf(0, 0)
            findViewById<TouchEventHelpfulContainer>(R.id.mTouchEventHelpfulContainer).let {
                it.getLocationOnScreen(pos)
                if (ev.rawY < pos[1] + it.measuredHeight) {
                    inputToolsShown = false
                    mXhsEmoticonsKeyBoard.apply {
                        showInputBox()
                        EmoticonsKeyboardUtils.closeSoftKeyboard(etChat)
                        inputKeyBoardLayout.visibility = if (inputToolsShown) View.VISIBLE else View.GONE
                    }
                    findViewById<AdaptiveMultiScreenContainer>(R.id.mAdaptiveMultiScreenContainer)
                        .visibility = View.VISIBLE
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    @SuppressLint("NeedOnRequestPermissionsResult")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        handlePermissionResult(requestCode, grantResults)
    }

    fun requestStoragePermission() {
        // Asks the host activity for both storage permissions, with null for both of the other
        // arguments.
        showPermissionDeniedDialog(
            thisActivity, null,
            null,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean(KEY_IS_SHOW_INPUT_TOOLS, inputToolsShown)
    }

    /**
     * Opens the reply input for the given board, comment and user. A new CommitData is made only
     * when one of the three differs, and the cached draft for that target is loaded into etChat.
     * Loading it fires the watcher, which commits the same text again.
     */
    override fun onMediaPlayRequest(snsId: String, commentId: String, toUser: String) {
        if (!(pendingComment?.snsId == snsId && pendingComment?.commentId == commentId && pendingComment?.toUser == toUser)) {
            pendingComment = CommitData(snsId, commentId, toUser)
        }
        mXhsEmoticonsKeyBoard.etChat?.apply {
            setText(SNSDraftManager.getCachedValue(pendingComment!!.snsId, pendingComment!!.commentId))
        }
        mXhsEmoticonsKeyBoard.inputKeyBoardLayout.visibility = View.VISIBLE
        mXhsEmoticonsKeyBoard.showInputBox()
        findViewById<AdaptiveMultiScreenContainer>(R.id.mAdaptiveMultiScreenContainer).visibility = View.GONE
        inputToolsShown = true
        EmoticonsKeyboardUtils.openSoftKeyboard(mXhsEmoticonsKeyBoard.etChat)
    }

    /**
     * Recording switches the counter to the reset mode, starting at 0/30.
     */
    override fun onRecordStart() {
        updateLimitWords(0, true)
    }

    override fun onRecordCancel() {
        updateLimitWords(0, true)
    }

    /**
     * Shows elapsed seconds capped at 30, for example 12/30.
     */
    override fun onSecondTick(seconds: Int) {
        updateLimitWords(seconds, true)
    }

    override fun onRecordFinished(recordInMemoryFileName: String?, duration: Long, fileSize: Long) {
        // A null or empty file name means nothing was recorded, so nothing is sent.
        if (recordInMemoryFileName.isNullOrEmpty()) {
            return
        }
        sendComment(recordInMemoryFileName, true)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results without data are ignored. A non-empty path list opens EditSNSActivity with the
        // paths and every extra of the original result.
        if (requestCode == 100 && data != null) {
            val pathList = Matisse.obtainPathResult(data)
            if (pathList.isNotEmpty()) {
                startActivityWith(EditSNSActivity::class.java) {
                    putStringArrayListExtra(EditSNSActivity.KEY_FILE_PATH_ARRAY, ArrayList(pathList))
                    putExtras(data)
                }
            }
        }
    }

    override fun onDestroy() {
        // Removes the push listener before super.onDestroy, matching the registration in setup.
        ZenvaFenApplication.getInstance().removeSNSPushListener(mOnSNSPushListener)
        super.onDestroy()
    }

    fun initImmersionBar() {
        getImmersionBar()?.keyboardEnable(false)
    }

    /**
     * Always false; input collapsing on touch is handled in dispatchTouchEvent instead.
     */
    override fun shouldInterceptTouch(view: View?, ev: MotionEvent): Boolean {
        return false
    }

    /**
     * Reads the newest stored dashboard boards (older than pubTime when it is set) and hands them
     * to RefreshedBoardsHandler, or, when continuing after the board pubId, to
     * CriticalSNSRefreshHandler, which collect the boards visible to the friends.
     */
    private fun refreshNewestSNSFromLocalTask(pubTime: Long, currentSnsList: Set<String>?, activity: SNSDashBoardActivity,
                                              fromRefresh: Boolean, currentSNSDashBoardMap: Map<String, SNSDashBoard>?,
                                              pubId: String): () -> Unit = {
        val curUserId = TimSdk.getCurrentUserId()
        val friendSet = Ref.ObjectRef<Set<String>>()
        friendSet.element = currentSnsList ?: LinkedHashSet<String>().apply {
            add(curUserId)
            TSessionManager.getFriends(true).forEach { add(it.fr_Friend_id) }
        }
        val to = if (pubTime > 0) pubTime else Long.MAX_VALUE
        IMDaoHelper.queryMyDashBoardBetween(curUserId, 0L, to, true) { boards ->
            val page = (boards ?: emptyList()).sortedWith(activity.dashBoardComparator).take(activity.pageSize * 2).toMutableList()
            if (pubId.isEmpty()) {
                RefreshedBoardsHandler(activity, fromRefresh, currentSNSDashBoardMap?.toMutableMap(), friendSet).invoke(page)
            } else {
                CriticalSNSRefreshHandler(pubId, currentSNSDashBoardMap?.toMutableMap() ?: LinkedHashMap(), activity,
                    fromRefresh, friendSet.element).invoke(page)
            }
        }
    }

    /**
     * Fetches one page of the dashboard from the server; with needCallback the stored boards are
     * read again afterwards, whatever the answer, so the list shows what is stored.
     */
    private fun refreshNewestSNSFromNetWorkTask(needCallback: Boolean, pageIndex: Int, publishTime: Int,
                                                currentSnsList: Set<String>?, currentSNSDashBoardMap: Map<String, SNSDashBoard>?,
                                                activity: SNSDashBoardActivity, byTimeOut: Boolean): () -> Unit = {
        SNSManager.getMyDashBoard(pageIndex + 1, activity.pageSize, activity.createActivityProxy(object : RequestCallback<List<SNSEntity>>() {
            override fun onResultOnUiThread(errorCode: Int, o: List<SNSEntity>?) {
                if (needCallback) {
                    activity.refreshNewestSNSFromLocal(true, 0, "", currentSnsList, currentSNSDashBoardMap, byTimeOut)
                } else {
                    activity.dismissLoading()
                }
            }
        }))
    }

    /**
     * Bridges for the page handlers, which take the activity.
     */
    companion object {
        fun getPageSize(activity: SNSDashBoardActivity): Int = activity.pageSize
        fun applyRefreshUi(activity: SNSDashBoardActivity, list: List<SNSDashBoard>, isLastNew: Boolean, isReplaceAll: Boolean = true) =
            activity.refreshUI(list, isLastNew, isReplaceAll)
        fun applyMergeBoards(activity: SNSDashBoardActivity, oldList: List<SNSDashBoard>, newList: List<SNSDashBoard>): List<SNSDashBoard> =
            activity.mergeSNSDashBoards(oldList, newList)
        fun loadDashBoardPage(activity: SNSDashBoardActivity, isFromLoadLastNew: Boolean, pubTime: Long, pubId: String,
                              friendSet: Set<String>, validateSNSMap: Map<String, SNSDashBoard>?) =
            activity.refreshNewestSNSFromLocal(isFromLoadLastNew, pubTime, pubId, friendSet, validateSNSMap, true)
    }

    /**
     * Data class equality compares all fields, and onMediaPlayRequest compares snsId, commentId
     * and toUser explicitly.
     */
    data class CommitData(val snsId: String, val commentId: String, val toUser: String, var text: String = "")

}

/**
 * Bundle key for inputToolsShown, written in onSaveInstanceState and read during setup.
 */
private const val KEY_IS_SHOW_INPUT_TOOLS = "KEY_IS_SHOW_INPUT_TOOLS"
