/*
 * The post list of one publisher ("KEY_SNS_PubUser"), or a single post of it ("KEY_SNS_ID", from
 * a notification). Boards are read from the local dashboard a page at a time, newest first; each
 * page keeps only the boards whose post is loaded and visible to the user's friends
 * (NewestSnsBoardsHandler), and paging goes on until 25 boards are found or the store runs out.
 * The publisher's history is then fetched from the server (SNSManager.getSNSHistory), after which
 * the boards are read again (NewestRefreshCallback). Pushes about posts, comments and praises
 * patch the matching rows through the SNSList*Updater predicates. A reply to a post or comment is
 * typed in the bottom input, opened by onMediaPlayRequest.
 */
package com.jalvifen.zenvafen3.ui

import android.os.Bundle
import android.view.View
import android.widget.EditText
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ajguan.library.EasyRefreshLayout
import com.ajguan.library.LoadModel
import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.ResponseCode
import com.zenvafen.timsdk.SNSManager
import com.zenvafen.timsdk.SnsListener
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.SNSCommentRequestEntity
import com.zenvafen.timsdk.entity.SNSDashBoard
import com.zenvafen.timsdk.entity.SNSMediaEntity
import com.zenvafen.timsdk.entity.TMessageType
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.ZenvaFenApplication
import com.jalvifen.zenvafen3.business.SNSDraftManager
import com.jalvifen.zenvafen3.ui.adapters.SNSBoardAdapter
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.widgets.MyEasyRefreshLayout
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

/**
 * Registers itself as the refresh layout's EasyEvent, so a pull gesture calls onRefreshing.
 * Load-more is switched off, which leaves onLoadMore unused.
 */
class SNSListActivity : BaseSNSActivity(), EasyRefreshLayout.EasyEvent {

    /** The publisher whose posts are listed. */
    var pubUserId: String = ""
        /**
         * Set only from the launching intent in loadViewAndDataAfterOnCreate; other code can read
         * it but cannot change it.
         */
        private set

    /** A single post to show, or empty for the publisher's whole list. */
    var snsId: String = ""
        private set

    /**
     * One page size serves both the local read, where at most 25 boards are taken per query, and
     * the server history request in loadNewestSNSFromNetwork.
     */
    private val pageSize = 25
    /**
     * Gives getOutputPath a 14-digit timestamp. The UUID appended after it keeps two recordings
     * made in the same second apart.
     */
    private val dateFormat = SimpleDateFormat("yyyyMMddHHmmss")
    /**
     * The post or comment being replied to. onMediaPlayRequest sets it; sendComment sends nothing
     * while it is null.
     */
    private var pendingComment: SNSDashBoardActivity.CommitData? = null

    /**
     * Single-post mode turns off pull-to-refresh, the online refresh at start, and new-post
     * inserts in onDashBoardUpdated.
     */
    fun hasSnsId(): Boolean = snsId.isNotEmpty()

    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        pubUserId = intent.getStringExtra("KEY_SNS_PubUser") ?: ""
        snsId = intent.getStringExtra("KEY_SNS_ID") ?: ""
        // With no publisher, or no current IM user, the screen closes before a layout is set, so
        // none of the later views or listeners are touched.
        if (pubUserId.isEmpty() || TimSdk.curUserId.isNullOrEmpty()) {
            finish()
            return
        }
        setContentView(R.layout.activity_sns_list)
        setupToolbar()
        findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout).let {
            it.addEasyEvent(this)
            it.setEnablePullToRefresh(!hasSnsId())
            // Load-more is off, so later pages are never requested by the scroll gesture; only
            // loadSnsBoards reads them.
            it.setLoadMoreModel(LoadModel.NONE)
        }
        mSNSBoardAdapter = SNSBoardAdapter(this)
        findViewById<RecyclerView>(R.id.mRecyclerView).apply {
            layoutManager = LinearLayoutManager(this@SNSListActivity)
            adapter = mSNSBoardAdapter
            mSNSBoardAdapter.startAutoManageGif(this)
        }
        findViewById<View>(R.id.btn_sns_comment_send).setOnClickListener { v ->
            if (v.releaseLock()) return@setOnClickListener
            val input = findViewById<EditText>(R.id.et_sns_comment)
            val content = input.text.toString().trim()
            // Only trimmed, non-blank text is sent.
            if (content.isEmpty()) return@setOnClickListener
            sendComment(content, false)
            input.setText("")
            // The draft for the target post or comment is cleared as soon as the request is
            // started, not when the server answers.
            pendingComment?.apply { SNSDraftManager.updateDraftCache(snsId, commentId, null) }
        }

        // The push listener lives as long as the screen; onDestroy removes it.
        ZenvaFenApplication.getInstance().addSNSPushListener(mOnSNSPushListener)
        showProgressBar()
        // Only the full list asks the server for newer posts after the local read.
        loadSnsBoards(willOnlineRefresh = !hasSnsId())
        TimSdk.getFriendGroups(createActivityProxy(FriendRefreshCallback(this)))
    }

    override fun setupToolbar() {
        super.setupToolbar()
        // Without a known nickname for the publisher, the generic list title is shown.
        val name = TSessionManager.findImUser(pubUserId)?.NickName
        titleView?.text = if (name.isNullOrEmpty()) getString(R.string.sns_list_title) else name
    }

    /**
     * Reads boards older than pubTime (all, when pubTime is 0) into resultList, or shows the single
     * post when one was asked for.
     */
    fun loadSnsBoards(
        pubTime: Long = 0L,
        pubId: String = "",
        friendSet: Set<String>? = null,
        resultList: MutableList<SNSDashBoard>? = null,
        willOnlineRefresh: Boolean = false,
        isFriendListRefreshed: Boolean = false,
        afterNetworkRefresh: Boolean = false
    ) {
        val curUserId = TimSdk.getCurrentUserId()
        // A set passed in from an earlier page is reused, so the friend list is read once per
        // paging chain. A new set holds the current user as well as the friends, so the user's own
        // posts count as visible.
        val friends: MutableSet<String> = (friendSet as? MutableSet<String>) ?: LinkedHashSet<String>().apply {
            add(curUserId)
            TSessionManager.getFriends(true).forEach { add(it.fr_Friend_id) }
        }
        // resultList collects the kept boards across successive page reads; the first call starts
        // an empty one.
        val list = resultList ?: ArrayList()
        if (hasSnsId()) {
            // the one post has no further pages: the handler's next-page call shows what it kept
            if (resultList != null) {
                applySnsBoards(list, true)
                return
            }
            IMDaoHelper.findSNSDashBoard(snsId, false) { board ->
                if (board == null) {
                    // A post missing from the local store still replaces the list, which leaves
                    // the empty view showing.
                    applySnsBoards(emptyList(), true)
                } else {
                    NewestSnsBoardsHandler(null, list, this, friends, false).invoke(mutableListOf(board))
                }
            }
            return
        }
        // A pubTime of 0 means the first page, so the upper bound is Long.MAX_VALUE. Later pages
        // pass a publish time as the bound.
        val to = if (pubTime > 0) pubTime else Long.MAX_VALUE
        // The whole time range for the current user is queried, then narrowed here. For example,
        // 60 boards of this publisher mixed with 30 of others give the 25 newest of the 60.
        IMDaoHelper.queryMyDashBoardBetween(curUserId, 0L, to, false) { boards ->
            val page = (boards ?: emptyList())
                .filter { it.PubUserId == pubUserId }
                .sortedByDescending { it.Pub_Time?.time ?: 0L }
                .take(pageSize)
                .toMutableList()
            // An empty pubId is passed to the handler as null.
            NewestSnsBoardsHandler(pubId.ifEmpty { null }, list, this, friends, willOnlineRefresh).invoke(page)
        }
    }

    /**
     * Shows the boards, filtered and graded like the dashboard's; replaceAll swaps the whole list.
     */
    fun applySnsBoards(boards: List<SNSDashBoard>, replaceAll: Boolean) {
        // Unlike the set built in loadSnsBoards, this one holds only friends and leaves out the
        // current user.
        val friendSet = LinkedHashSet<String>().apply {
            TSessionManager.getFriends(true).forEach { add(it.fr_Friend_id) }
        }
        boards.forEach { board ->
            board.snsEntity?.let {
                // Filtering and grading run on the calling thread. Only the adapter changes are
                // posted to the main executor.
                filterSNSCommentAndPraise(it, friendSet, true)
                gradeCommentList(it)
            }
        }
        Schedulers.mainExecutor.execute {
            dismissLoading()
            val refreshLayout = findViewById<MyEasyRefreshLayout>(R.id.mRefreshLayout)
            refreshLayout.refreshComplete()
            // A full replace is re-sorted with dashBoardComparator. An append keeps the given
            // order and skips an empty page.
            if (replaceAll) {
                mSNSBoardAdapter.setList(boards.sortedWith(dashBoardComparator))
            } else if (boards.isNotEmpty()) {
                mSNSBoardAdapter.addData(boards)
            }
            // The empty view follows the adapter's contents after the change, not the size of this
            // batch.
            findViewById<View>(R.id.tv_empty).visibility = if (mSNSBoardAdapter.data.isEmpty()) View.VISIBLE else View.GONE
        }
    }

    /**
     * Fetches the publisher's newest posts from the server; the callback reads the boards again.
     */
    fun loadNewestSNSFromNetwork(fromUserSwipe: Boolean = false) {
        // Always asks for page 1 with pageSize items. NewestRefreshCallback receives whether the
        // user swiped, and it reads the boards again.
        SNSManager.getSNSHistory(pubUserId, 1, pageSize, createActivityProxy(NewestRefreshCallback(fromUserSwipe, this)))
    }

    fun reloadFromServer() {
        loadNewestSNSFromNetwork(false)
    }

    override fun onRefreshing() {
        loadNewestSNSFromNetwork(true)
    }

    override fun onLoadMore() {
    }

    private val mOnSNSPushListener = object : SnsListener() {
        // Each push handler builds a fresh friend set and ignores posts that
        // SNSManager.isSNSVisible rejects for it. Only then does it hand the matching predicate to
        // updateSNS.
        override fun onCommentDeleted(fromUser: String, snsDashBoard: SNSDashBoard, commentId: String) {
            val idTable = friendIds()
            if (isShown(snsDashBoard, idTable)) {
                val info = SNSBoardAdapter.UpdateTaskInfo(0)
                mSNSBoardAdapter.updateSNS(info.wrapTask(mSNSBoardAdapter),
                    SNSListCommentDeleteUpdater(snsDashBoard, info, this@SNSListActivity, idTable))
            }
        }

        override fun onCommentAdded(fromUser: String, snsDashBoard: SNSDashBoard, commentId: String) {
            val idTable = friendIds()
            if (isShown(snsDashBoard, idTable)) {
                val info = SNSBoardAdapter.UpdateTaskInfo(0)
                mSNSBoardAdapter.updateSNS(info.wrapTask(mSNSBoardAdapter),
                    SNSListCommentPublishUpdater(snsDashBoard, info, this@SNSListActivity, idTable))
            }
        }

        // The row with this id is removed. If the screen shows that single post, it closes.
        override fun onLikeChanged(fromUser: String, snsId: String) {
            Schedulers.mainExecutor.execute {
                val target = mSNSBoardAdapter.data.indexOfFirst { it._id == snsId }
                if (target != -1) {
                    mSNSBoardAdapter.removeAt(target)
                }
                // The qualified name separates the screen's snsId field from this handler's snsId
                // parameter.
                if (hasSnsId() && this@SNSListActivity.snsId == snsId) {
                    finish()
                }
            }
        }

        override fun onCommentUpdated(fromUser: String, snsDashBoard: SNSDashBoard, isCurrentHimSelf: Boolean, newId: String) {
            val idTable = friendIds()
            if (isShown(snsDashBoard, idTable)) {
                val info = SNSBoardAdapter.UpdateTaskInfo(0)
                mSNSBoardAdapter.updateSNS(info.wrapTask(mSNSBoardAdapter),
                    SNSListSNSPraiseUpdater(snsDashBoard, info, this@SNSListActivity, idTable, isCurrentHimSelf))
            }
        }

        override fun onReplyUpdated(fromUser: String, snsDashBoard: SNSDashBoard, isCurrentHimSelf: Boolean, newId: String) {
            val idTable = friendIds()
            if (isShown(snsDashBoard, idTable)) {
                val info = SNSBoardAdapter.UpdateTaskInfo(0)
                mSNSBoardAdapter.updateSNS(info.wrapTask(mSNSBoardAdapter),
                    SNSListSNSPraiseCancelUpdater(snsDashBoard, info, this@SNSListActivity, idTable, isCurrentHimSelf))
            }
        }

        /**
         * A new post of this publisher goes to the top of the full list.
         */
        override fun onDashBoardUpdated(fromUser: String, snsDashBoard: SNSDashBoard) {
            val idTable = friendIds()
            // A single-post screen, another publisher's post, and a post that is not visible are
            // all ignored.
            if (hasSnsId() || snsDashBoard.PubUserId != pubUserId || !isShown(snsDashBoard, idTable)) return
            // snsEntity is non-null here, because isShown returns false when it is null.
            val entity = snsDashBoard.snsEntity!!
            // Unsent boards are inserted as they are, without comment filtering or grading.
            if (snsDashBoard !is SNSBoardAdapter.UnSentSNSDashBoard) {
                filterSNSCommentAndPraise(entity, idTable)
                gradeCommentList(entity)
            }
            Schedulers.mainExecutor.execute {
                // The id check runs on the main thread, so the same push delivered twice inserts
                // the post only once.
                if (mSNSBoardAdapter.data.none { it._id == snsDashBoard._id }) {
                    mSNSBoardAdapter.addData(0, snsDashBoard)
                    findViewById<View>(R.id.tv_empty).visibility = View.GONE
                }
            }
        }
    }

    /**
     * Holds only friend ids, without the current user, for the visibility checks and updaters of
     * push events.
     */
    private fun friendIds(): LinkedHashSet<String> = LinkedHashSet<String>().apply {
        TSessionManager.getFriends(true).forEach { add(it.fr_Friend_id) }
    }

    private fun isShown(snsDashBoard: SNSDashBoard, idTable: MutableSet<String>): Boolean {
        val entity = snsDashBoard.snsEntity ?: return false
        return SNSManager.isSNSVisible(entity, idTable)
    }

    /**
     * Opens the reply input for a post (commentId empty) or a comment, restoring its draft.
     */
    override fun onMediaPlayRequest(snsId: String, commentId: String, toUser: String) {
        // The existing target is replaced only when the post, comment or recipient differs; the
        // same triple keeps the object.
        if (!(pendingComment?.snsId == snsId && pendingComment?.commentId == commentId && pendingComment?.toUser == toUser)) {
            pendingComment = SNSDashBoardActivity.CommitData(snsId, commentId, toUser)
        }
        findViewById<View>(R.id.commentLayout).visibility = View.VISIBLE
        findViewById<EditText>(R.id.et_sns_comment).apply {
            // Restores the cached draft for this post and comment pair into the input.
            setText(SNSDraftManager.getCachedValue(snsId, commentId))
            requestFocus()
        }
    }

    private fun sendComment(content: String, isAudio: Boolean) {
        val target = pendingComment ?: return
        val request = SNSCommentRequestEntity().apply {
            Comment_id = target.commentId
            ToUserId = target.toUser
            // For audio, content is the local path of the recording, sent as a single voice media
            // entry with no text.
            if (isAudio) {
                Media_List.add(SNSMediaEntity().apply { Type = TMessageType.Voice; localFilePath = content })
            } else {
                Content = content
            }
        }
        showProgressBar()
        SNSManager.sendSNSComment(target.snsId, request, createActivityProxy(object : RequestCallback<Any>() {
            override fun onResultOnUiThread(errorCode: Int, o: Any?) {
                dismissLoading()
                if (errorCode != ResponseCode.Result_OK) {
                    // On failure, typed text goes back into the input; a failed voice reply is not
                    // restored.
                    if (!isAudio) findViewById<EditText>(R.id.et_sns_comment).setText(content)
                    return
                }
                // Only a successful send hides the reply input.
                findViewById<View>(R.id.commentLayout).visibility = View.GONE
            }
        }))
    }

    override fun getOutputPath(): String? {
        // Builds a new file name in the draft directory on each call, shaped like temp-comment-<14
        // digits>-<uuid>.amr.
        return File(SNSDraftManager.ensureDraftDir(), "temp-comment-${dateFormat.format(Date())}-${UUID.randomUUID()}.amr").absolutePath
    }

    override fun onSecondTick(recordedSeconds: Int) {
    }

    override fun onRecordCancel() {
    }

    override fun onRecordStart() {
    }

    override fun onRecordFinished(recordFilePath: String?, fileSize: Long, recordedDuration: Long) {
        // A recording with no file path is dropped without sending.
        if (recordFilePath.isNullOrEmpty()) return
        sendComment(recordFilePath, true)
    }

    override fun onDestroy() {
        // Removed before super.onDestroy, so pushes stop reaching this screen's adapter once it is
        // destroyed.
        ZenvaFenApplication.getInstance().removeSNSPushListener(mOnSNSPushListener)
        super.onDestroy()
    }
}
