/*
 * Binds the social-feed dashboard list, filling each SNSDashBoard row with the poster's avatar,
 * name and time, the share range, a text or voice clip, an image banner, praise and comment
 * counts, and expandable praise and comment lists. Sent posts read their media from SNSEntity,
 * while UnSentSNSDashBoard rows are rebuilt from local SnsDraft files by buildDraftMedia and can
 * be resent or deleted through showBoardOptions. Every convert call queues download tasks for
 * media whose file id is not yet in activity.downloadedFileIds, then calls startDownloads, which
 * batches the queue into one DownloadManager call after a 300 ms debounce. Which lists are open is
 * kept in two id sets on the adapter, so it survives view recycling and rebinds.
 */
package com.jalvifen.zenvafen3.ui.adapters

import com.bumptech.glide.request.transition.Transition
import android.animation.ValueAnimator
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.coorchice.library.SuperTextView
import com.zenvafen.timsdk.MqttCustomMessage
import com.zenvafen.timsdk.RequestCallback
import com.zenvafen.timsdk.SNSManager
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.Friend
import com.zenvafen.timsdk.entity.ImUser
import com.zenvafen.timsdk.entity.SNSDashBoard
import com.zenvafen.timsdk.entity.SNSEntity
import com.zenvafen.timsdk.entity.SNSMediaEntity
import com.zenvafen.timsdk.entity.SNSRequestEntity
import com.zenvafen.timsdk.entity.TMessageType
import com.zenvafen.timsdk.isNonEmptyFile
import com.zenvafen.timsdk.utils.HeadsetPlugReceiver
import com.zenvafen.timsdk.utils.MediaUtils
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.ZenvaFenApplication
import com.jalvifen.zenvafen3.business.SNSDraftManager
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.ToolbarDimens
import com.jalvifen.zenvafen3.config.loadUrlWithCookies
import com.jalvifen.zenvafen3.entity.SnsDraft
import com.jalvifen.zenvafen3.ui.BaseSNSActivity
import com.jalvifen.zenvafen3.ui.SNSListActivity
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.DownloadManager
import com.jalvifen.zenvafen3.utils.GridDividerItemDecoration
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.RunnableTask
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.clearRequestLock
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.formatNumber
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.MySuperTextView
import com.jalvifen.zenvafen3.widgets.SNSVoiceCommentContainer
import com.jalvifen.zenvafen3.widgets.StatedButton
import com.zhpan.bannerview.BannerViewPager
import com.zhpan.bannerview.indicator.DrawableIndicator
import io.github.rockerhieu.emojicon.EmojiconTextView
import java.io.File
import java.util.Date
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.CustomViewTarget

/**
 * Holds one BaseSNSActivity for dialogs, loading indicators, playback state, the download listener
 * and the set of downloaded file ids; every binding and click handler below reaches those through
 * this activity.
 */
class SNSBoardAdapter(val activity: BaseSNSActivity) : BaseQuickAdapter<SNSDashBoard, BaseViewHolder>(R.layout.list_item_sns_board) {
    private val logTag = "SNSBoardAdapter"
    private val logger = LogUtil
    /**
     * Filled on the first convert call and then kept, so praise ownership and the options-button
     * check compare against the same user id for the adapter's lifetime.
     */
    private var loggedInUserId: String = ""

    /** 跟踪当前已展开的评论 snsID */
    private val expandedCommentSnsIds = LinkedHashSet<String>()
    /**
     * Ids of posts whose praise panel is open. convert removes an id and re-clicks the praise
     * count, and togglePraises adds it back, so an open panel reopens on every rebind until the
     * user closes it.
     */
    private val snsExpandViewLog = LinkedHashSet<String>()
    /**
     * Banner width and height in pixels, measured on the first row that has pictures and then
     * shared by every banner adapter this adapter creates.
     */
    private val bannerSize = intArrayOf(0, 0)
    private val adIconSize = ToolbarDimens.Helper.dpToPx(20f)
    /**
     * Prefix put on the _id of a voice clip that plays from a local draft file. convert checks it
     * to enable the play button without a finished download and to play localFilePath instead of
     * the cache path.
     */
    private val cache_id_filePath = "RecordFileId_Skip_Check"
    /**
     * A single drop-down icon, bounded to 18.6 dp once and then set on every row whose share range
     * is empty.
     */
    private var notLoadedMediaFileIconDrawable: Drawable? = null
    /**
     * Tasks queued by convert and buildDraftMedia; startDownloads hands them all to
     * DownloadManager in one call and then empties the list.
     */
    private val downloadTaskList = ArrayList<DownloadManager.DownloadTask2>()

    /**
     * Republishes an unsent post from its draft. Each entry of the local entity's media_List is
     * paired by index with the draft's images followed by its voice clip, so media_List must not
     * hold more entries than that combined list or the index lookup throws. On status 10000 the
     * row is removed, the draft is deleted on the IO executor and a deletion of the draft's post
     * id is broadcast; any other status shows a tip dialog.
     */
    fun resendSNS(unSentSNSDashBoard: UnSentSNSDashBoard) {
        activity.showProgressBar()

        val snsEntity = unSentSNSDashBoard.snsEntity!!
        val publishSNS = SNSRequestEntity(
            contentList = snsEntity.Allow_Uid_List,
            sns_Content = snsEntity.Content
        )
        // Images first and the voice clip last; entry i here is the draft source for entry i of
        // media_List.
        val publishMediaSet = ArrayList<SnsDraft.Media>()
        val snsDraft = unSentSNSDashBoard.draft!!
        publishMediaSet.addAll(snsDraft.imgMediaList)
        if (null != snsDraft.recordMedia) {
            publishMediaSet.add(snsDraft.recordMedia!!)
        }
        snsEntity.Media_List.forEachIndexed { index, mM ->
            val mR = publishMediaSet[index]

            val publishMedia = SNSMediaEntity(
                content = mM.content,
                type = mM.Type,
            )
            publishMedia.localFilePath = mM.localFilePath
            // Media not yet uploaded (empty content) with no readable local path falls back to the
            // copy SNSDraftManager stores for this draft under the media's md5; that path is used
            // only if the file exists and is non-empty.
            if (mM.content.isEmpty() && !mM.localFilePath.isNonEmptyFile()
                && mR.md5.isNotEmpty()) {
                val file = SNSDraftManager.getMediaFile(snsDraft.id, mR.md5)
                val path = file.absolutePath
                if (path.isNonEmptyFile()) {
                    publishMedia.localFilePath = path
                }
            }
            (publishSNS.Media_List as MutableList).add(publishMedia)
        }

        SNSManager.sendSNS(
            publishSNS,
            activity.createActivityProxy(object : RequestCallback<Any>() {
                override fun onResultOnUiThread(statusCode: Int, earlyCallbackResult: Any?) {
                    activity.dismissLoading()
                    // Only status 10000 is handled as success.
                    if (statusCode == 10000) {
                        remove(unSentSNSDashBoard)
                        // The draft id reaches the task through RunnableTask args; the file work
                        // runs off the main thread while the row has already been removed.
                        Schedulers.ioExecutor.execute(object : RunnableTask(arrayOf(unSentSNSDashBoard.Pub_SNS_Entity_Id)) {
                            override fun execute() {
                                val draftId = getArgs()[0] as String
                                SNSDraftManager.deleteSNSDraft(draftId, false)
                            }
                        })
                        ZenvaFenApplication.getInstance().notifySNSDeleted(TimSdk.getCurrentUserId(), unSentSNSDashBoard.Pub_SNS_Entity_Id)
                        // An SNSListActivity that has a post id finishes once the resend succeeds.
                        if (activity is SNSListActivity && (activity as SNSListActivity).hasSnsId()) {
                            activity.finish()
                        }
                    } else {
                        activity.showSimpleDialogTips(-1, R.string.Issue_remind_text)
                    }
                }
            })
        )
    }

    /**
     * Installs a scroll listener that, each time scrolling stops, walks every adapter position and
     * calls releaseGifs on a bound banner adapter if its row lies between the first and last
     * visible positions and the banner is shown, and stopGifs otherwise. The RecyclerView must use
     * a LinearLayoutManager or a subclass, because the manager is cast directly.
     */
    fun startAutoManageGif(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {

            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    val firstIndex = (recyclerView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                    val lastIndex = (recyclerView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                    // findFirstVisibleItemPosition returns NO_POSITION (-1) on an empty list, so
                    // nothing runs then.
                    if (firstIndex >= 0 && firstIndex <= lastIndex) {
                        val n = itemCount
                        for (i in 0 until n) {
                            // Positions with no attached holder return null here and are skipped.
                            val h = recyclerView.findViewHolderForLayoutPosition(i)
                            if (h is BaseViewHolder) {
                                val bannerViewPager = h.getView<BannerViewPager>(
                                    R.id.sns_view_pager)
                                val a = bannerViewPager.adapter
                                if (a is SNSBannerAdapter) {
                                    if (bannerViewPager.isShown) {
                                        if (i in firstIndex..lastIndex) {
                                            LogUtil.debug("startAutoManageGif", "startAllGif snsPosition $i")
                                            a.releaseGifs()
                                        } else {
                                            LogUtil.debug("startAutoManageGif", "stopAllGif snsPosition $i")
                                            a.stopGifs()
                                        }
                                    } else {
                                        LogUtil.debug("startAutoManageGif", "stopAllGif snsPosition $i")
                                        a.stopGifs()
                                    }
                                }
                            }
                        }
                    }
                }
            }

        })
    }

    /**
     * Runs checkTask on every row's SNSEntity with its position; for each true result it posts, 20
     * ms later on the main handler, either postUpdateTask or a plain notifyItemChanged of that
     * position. postUpdateTask is the same callback for every match, so it runs once per matching
     * row. Every row must carry a snsEntity, since it is read with !!.
     */
    fun updateSNS(
        postUpdateTask: (() -> Unit)?,
        checkTask: (SNSEntity, Int) -> Boolean
    ) {
        val n = itemCount
        for (i in 0 until n) {
            val sns = getItemOrNull(i)
            if (sns != null) {
                val sns2 = sns.snsEntity!!
                val result = checkTask.invoke(sns2, i)
                if (result) {
                    Schedulers.mainExecutor.handler.postDelayed({
                        if (postUpdateTask != null) {
                            postUpdateTask.invoke()
                        } else {
                            notifyItemChanged(i, null)
                        }
                        logger.warn(logTag, "updateSNS snsID = ${sns._id} snsEntity ${sns.snsEntity}")
                    }, 20)
                }
            }
        }
    }

    /**
     * Shows a user's avatar. With no image uuid the default avatar for the user id is set and the
     * tag and spinner are cleared. With a uuid, the key_avatar tag records which uuid already
     * loaded on this view: a match only stops the spinner, otherwise the tag is cleared, a
     * rotating animator under key 1 is started and Glide loads Constant.DownloadFile_Base_URL plus
     * the uuid with cookies, using the default avatar as placeholder.
     */
    fun loadAvatarImage(user: ImUser?, avatarView: MySuperTextView?, isRefresh: Boolean = true) {
        avatarView ?: return

        if (user?.User_img_uuid.isNullOrEmpty()) {
            if (!InnerClassHelper.isActivityDestroyed(activity)) {
                GlideProvider.with(activity).clear(avatarView)
            }
            avatarView.setDrawable(ContextCompat.getDrawable(context, activity.getDefaultAvatarRes(user?._id ?: "")))
            avatarView.setTag(R.id.key_avatar, null)
            avatarView.setShowState2(false)
            avatarView.getAnimator(1)?.cancel()
        } else {
            val uuid = user?.User_img_uuid
            val url = Constant.DownloadFile_Base_URL + uuid
            // A matching tag means this uuid already finished loading on this view, so a rebind
            // does not request it again.
            if (avatarView.getTag(R.id.key_avatar) == user?.User_img_uuid) {
                avatarView.setShowState2(false)
                avatarView.getAnimator(1)?.cancel()
            } else {
                avatarView.setTag(R.id.key_avatar, null)
                // With isRefresh false no animator is created, but one already stored on the view
                // is still started below.
                if (isRefresh) {
                    avatarView.setShowState2(true)
                    if (avatarView.getAnimator(1) == null) {
                        // One turn, 0 to 359 degrees, every 2000 ms, repeated until a load path
                        // cancels it; the update listener cancels itself once the activity is
                        // destroyed so it stops driving a dead view.
                        val animator = ValueAnimator.ofFloat(0f, 359f).apply {
                            repeatCount = ValueAnimator.INFINITE
                            repeatMode = ValueAnimator.RESTART
                            interpolator = LinearInterpolator()
                            duration = 2000
                            addUpdateListener { animation ->
                                if (InnerClassHelper.isActivityDestroyed(activity)) {
                                    animation.cancel()
                                    return@addUpdateListener
                                }
                                val value = animation.animatedValue as Float
                                avatarView.setDrawable2Rotate(value)
                            }
                        }
                        // Stored once per view under key 1 and reused on later binds; every
                        // finishing path cancels it through getAnimator(1).
                        avatarView.putAnimator(1, animator)
                    }
                }
                // Neither the spinner nor the Glide request starts when the activity is already
                // destroyed.
                if (InnerClassHelper.isActivityDestroyed(activity)) {
                    return
                }
                avatarView.getAnimator(1)?.start()
                val builder = GlideProvider.with(activity)
                    .asDrawable()
                    .transition(
                        DrawableTransitionOptions.withCrossFade()
                    )
                    .load(activity.getDefaultAvatarRes(user!!._id))
                    .placeholder(activity.getDefaultAvatarRes(user._id))
                    .centerCrop()
                builder.loadUrlWithCookies(url).into(object : CustomViewTarget<SuperTextView, Drawable>(avatarView) {
                    override fun onLoadFailed(variable: Drawable?) {
                        avatarView.setDrawable(variable)
                        avatarView.getAnimator(1)?.cancel()
                        avatarView.setShowState2(false)
                    }

                    override fun onResourceCleared(variable: Drawable?) {
                        avatarView.setDrawable(variable)
                    }

                    override fun onResourceLoading(variable: Drawable?) {
                        avatarView.setDrawable(variable)
                    }

                    override fun onResourceReady(bitmap: Drawable, transition: Transition<in Drawable>?) {
                        avatarView.setDrawable(if (bitmap is BitmapDrawable) BitmapDrawable(avatarView.resources, bitmap.bitmap) else bitmap)

                        // The uuid is recorded only in this override; the tag was cleared before
                        // the request, so if this never runs the next bind loads again.
                        avatarView.setTag(R.id.key_avatar, user?.User_img_uuid)
                        avatarView.setShowState2(false)
                        avatarView.getAnimator(1)?.cancel()
                    }
                })
            }
        }

    }

    fun addDownloadTask(downTask: DownloadManager.DownloadTask2) {
        // Queues only; nothing downloads until startDownloads runs.
        downloadTaskList.add(downTask)
    }


    /**
     * Row for a post still held as a local draft. draft supplies the media files for display and
     * resending, and duration is written into the voice clip's MediaDuration param when that clip
     * plays from a local file.
     */
    class UnSentSNSDashBoard(
        _id: String = "",
        BoardUserId: String = "",
        PubUserId: String = "",
        Pub_SNS_Entity_Id: String = "",
        Pub_Time: Date? = null
    ) : SNSDashBoard(_id, BoardUserId, PubUserId, Pub_SNS_Entity_Id, Pub_Time) {
        var draft: SnsDraft? = null
        var duration = ""
    }

    /**
     * Describes a row refresh for updateSNS; wrapTask turns it into a postUpdateTask callback that
     * notifies snsPosition with taskName as payload. The payload variant of convert ignores
     * payloads, so the whole row is still rebound.
     */
    data class UpdateTaskInfo(
        // snsPosition 用于此数据在notifyItemChanged(pos)的时候定位
        var snsPosition: Int,
        var snsCommentPosition: Int = -1,
        val taskName: String = "UpdateSNS"
    ) {

        fun wrapTask(mSNSBoardAdapter: SNSBoardAdapter): () -> Unit = {
            mSNSBoardAdapter.notifyItemChanged(snsPosition, taskName)
        }

    }


    /**
     * Tag attached to each download task with setTag2, giving the listener the owning post, the
     * file id, the expected md5 and byte length. commentId is always empty where it is built here,
     * and for draft media snsId holds the draft id.
     */
    data class MediaFileDownloadStatus(
        val snsId: String,
        val commentId: String,
        val fileId: String,
        val md5: String,
        val length: Long,
    )

    /**
     * Binds one row in a fixed order: header, options button, share range, and then, only when
     * snsEntity is present, the counts, comment list, media with their downloads, voice player,
     * banner and praise controls. It ends by reopening a remembered praise panel and flushing
     * queued downloads.
     */
    override fun convert(holder: BaseViewHolder, item: SNSDashBoard) {
        if (loggedInUserId.isEmpty()) {
            loggedInUserId = TimSdk.getCurrentUserId()
        }
        logger.info(logTag, "convert snsId ${item._id} position ${holder.layoutPosition}  holder ${holder.hashCode()}")

        /**
         * When the cached user is null, a refresh is requested below so a later bind can show the
         * real name and avatar.
         */
        val ownerUser = TimSdk.getImUser(item.PubUserId, true)
        val avatar = holder.getView<MySuperTextView>(R.id.list_item_sns_receive_head_image)
        val userNickName = holder.getView<TextView>(R.id.list_item_sns_receive_user_name)
        val shareTime = holder.getView<TextView>(R.id.list_item_sns_receive_time)
        val userShareRange = holder.getView<TextView>(R.id.list_item_sns_receive_share_user)
        val adContainer = holder.getView<ViewGroup>(R.id.ll_ad_container)
        val praiseContainer = holder.getView<ViewGroup>(R.id.sns_praise_container)
        val iconArea = holder.getView<ViewGroup>(R.id.rl_sns_receive_icon_area)
        val picContainer = holder.getView<BannerViewPager>(R.id.sns_view_pager)
        val tvContent = holder.getView<EmojiconTextView>(R.id.tv_sns_content)
        val snsVoiceCommentContainer = holder.getView<SNSVoiceCommentContainer>(R.id.sns_voice_comment_container)
        val praiseCount = holder.getView<MySuperTextView>(R.id.sns_praise_number)
        val commentCount = holder.getView<MySuperTextView>(R.id.sns_comment_number)
        val praiseList = holder.getView<RecyclerView>(R.id.rv_sns_praise_user)
        val commentListContainer = holder.getView<RecyclerView>(R.id.rv_sns_comment)
        val ivPraiseState = holder.getView<MySuperTextView>(R.id.iv_sns_praise_state)
        val commentListTitle = holder.getView<MySuperTextView>(R.id.sns_comment_title)
        val praiseListTitle = holder.getView<MySuperTextView>(R.id.sns_praise_title)
        val summaryArea = holder.getView<ViewGroup>(R.id.rl_sns_summary_area)

        val isUnSentSNS = item is UnSentSNSDashBoard
        /**
         * BaseViewHolder.setGone hides the view when the flag is true, so this icon is hidden on
         * unsent rows and shown on sent ones.
         */
        holder.setGone(R.id.iv_un_sent_sns_icon, isUnSentSNS)

        // setHeadImage
        loadAvatarImage(ownerUser, avatar)
        if (ownerUser == null) {
            TSessionManager.requestUserRefresh(item.PubUserId, true)
        }

        /**
         * The options button's first child gets a state drawable: unsent rows use the
         * download-failed background at a fixed 20 dp square, sent rows use the edit background at
         * its intrinsic size.
         */
        val iconView = adContainer.getChildAt(0)
        val p = intArrayOf(0, 0)
        if (isUnSentSNS) {
            val normal = ContextCompat.getDrawable(iconView.context, R.drawable.bg_sns_dashboard_download_failed)!!
            iconView.setBackgroundCompat(BitmapUtils.createStateDrawable(normal))
            p[0] = adIconSize
            p[1] = adIconSize
        } else {
            val normal = ContextCompat.getDrawable(iconView.context, R.drawable.bg_sns_edit_avater)!!
            iconView.setBackgroundCompat(BitmapUtils.createStateDrawable(normal))
            p[0] = iconView.background.intrinsicWidth
            p[1] = iconView.background.intrinsicHeight
        }

        val params = iconView.layoutParams
        params.width = p[0]
        params.height = p[1]



        adContainer.setOnClickListener { v ->
            this.showBoardOptions(
                this,
                item,
                v
            )
        }
        /**
         * Only the poster sees the options button; for drafts it offers resend and delete, for
         * sent posts delete.
         */
        adContainer.visibility = if (loggedInUserId == item.PubUserId) View.VISIBLE else View.GONE
        // setNickName
        userNickName.text = ImUser.getDefaultNickName(item.PubUserId, ownerUser?.NickName)

        // setLastMsgTime
        shareTime.text = this.activity.formatMessageTime(item.Pub_Time!!)
        // setShareToUserNickNames
        var shareToVisible = false
        /**
         * The share range lists the allowed users' names, preferring a friend's remark name and
         * otherwise the default nickname, joined by ", ". With three uids totalCount is 2, so
         * commas follow indexes 0 and 1 only. The joined text is cut to its first 300 characters.
         */
        if (null != item.snsEntity && null != item.snsEntity!!.Allow_Uid_List && !item.snsEntity!!.Allow_Uid_List.isEmpty()) {
            shareToVisible = true
        }
        if (shareToVisible) {
            val allSB = StringBuffer()
            val totalCount = item.snsEntity!!.Allow_Uid_List.size - 1
            item.snsEntity!!.Allow_Uid_List.forEachIndexed { index, uid ->
                val session = TSessionManager.getSession(uid)
                val friend = session as? Friend
                var nickName = if (friend?.fr_Friend_RemarkName.isNullOrEmpty()) {
                    ImUser.getDefaultNickName(friend?.contactId ?: uid, friend?.uinfo?.NickName)
                } else {
                    friend!!.fr_Friend_RemarkName
                }
                // For the current user's own uid, a null name or one found at index 2 of the uid
                // is replaced by the cached ImUser nickname when that user is available.
                if (uid == loggedInUserId && (nickName == null || uid.indexOf(nickName) == 2)) {
                    TimSdk.getImUser(uid, true)?.let {
                        nickName = it.NickName
                    }
                }
                allSB.append(nickName)
                if (index < totalCount) {
                    allSB.append(", ")
                }
            }
            val len = if (allSB.length > 300) 300 else allSB.length
            userShareRange.text = allSB.substring(0, len)
            userShareRange.setCompoundDrawables(null, null, null, null)
        } else {
            // An empty allow list shows no names, only the drop-down icon.
            userShareRange.text = ""
            // the icon is created once and reused for every item
            if (notLoadedMediaFileIconDrawable == null) {
                notLoadedMediaFileIconDrawable = ContextCompat.getDrawable(activity, R.drawable.ic_arrow_drop_down_circle_white_24dp)
                val size = ToolbarDimens.Helper.dpToPx(18.6f)
                notLoadedMediaFileIconDrawable?.setBounds(0, 0, size, size)
            }
            userShareRange.setCompoundDrawables(notLoadedMediaFileIconDrawable, null, null, null)
        }

        val sns = item.snsEntity
        if (sns != null) {
            iconArea.visibility = View.VISIBLE
            // The summary bar is hidden only when there are neither praises nor comments; both
            // counts go through formatNumber, and the comment count gets the localized Comments
            // label, e.g. "12 Comments".
            if (sns.Praise_List.isEmpty() && sns.commentCount == 0) {
                summaryArea.visibility = View.GONE
            } else {
                summaryArea.visibility = View.VISIBLE

                // setSnsPraiseCountText
                val praiseNumber = sns.Praise_List.size.formatNumber()
                praiseCount.text = praiseNumber

                // setSnsCommentCountText
                val commentNumber = sns.commentCount.formatNumber() + " " + activity.getString(R.string.text_room_Comments)
                commentCount.text = commentNumber
            }

            // Without praises the praise panel closes and its remembered state is dropped, so the
            // reopen at the end of convert cannot fire.
            if (sns.Praise_List.isEmpty()) {
                praiseContainer.visibility = View.GONE
                snsExpandViewLog.remove(sns._id)
            }

            // setAllCommentList
            commentCount.setOnClickListener { v ->
                this.toggleComments(sns, this, commentCount, commentListContainer,
                    v
                )
            }
            // Selection mirrors expandedCommentSnsIds, so a recycled view shows the comment list
            // open or closed as this post last was.
            commentCount.isSelected = expandedCommentSnsIds.contains(sns._id)
            updateCommentList(commentCount, commentListContainer, commentCount.isSelected, sns)

            var recordMedia: SNSMediaEntity? = null
            val picList = ArrayList<SNSBannerAdapter.ItemData>()
            // Draft rows take their images and voice clip from buildDraftMedia, which may queue
            // downloads itself; sent rows read them from media_List.
            if (isUnSentSNS) {
                recordMedia = buildDraftMedia(item as UnSentSNSDashBoard, picList)
            } else {
                // Each media content is parsed before its MineType, FileMd5 and FileSize params
                // are read, and FileSize must parse as a Long or toLong throws. A Voice entry
                // becomes the row's clip, the last one winning if several exist; a Picture becomes
                // a banner item at <sns media dir>/<fileId>.<MineType>, so fileId abc with
                // MineType gif gives abc.gif flagged as a GIF.
                sns.Media_List.forEach { media ->
                    media.parseMediaContent()
                    val mineType = media.getMediaContentParamValue("MineType")
                    val fileMd5Str = media.getMediaContentParamValue("FileMd5")
                    val fileSize = media.getMediaContentParamValue("FileSize").toLong()
                    val fileId = media.fileId
                    if (media.Type == TMessageType.Voice) {
                        recordMedia = media
                    } else if (media.Type == TMessageType.Picture) {
                        val path = TimSdk.getMediaPathProvider().getSnsMediaPath(media.Type) + "/" + media.fileId + "." + mineType
                        val file = File(path)
                        picList.add(SNSBannerAdapter.ItemData(file, activity.downloadedFileIds.contains(media.fileId), mineType == "gif"))
                        logger.info(logTag, "loadMediaContent " + media.content)
                    }
                    // Any media, voice or picture, whose fileId is not yet in downloadedFileIds
                    // gets a task writing the same <fileId>.<MineType> name into its type's media
                    // directory, creating that directory first if needed.
                    if (!activity.downloadedFileIds.contains(media.fileId)) {
                        val dir = TimSdk.getMediaPathProvider().getSnsMediaPath(media.Type)
                        val dFile = File(dir)
                        if (!dFile.exists()) {
                            dFile.mkdirs()
                        }
                        val task = DownloadManager.DownloadTask2(
                            url = Constant.DownloadFile_Base_URL + fileId,
                            downDir = dFile.absolutePath, fileId = fileId, fileName = "${fileId}.${mineType}"
                        )
                        // The stored cookie is sent as a Cookie header only when it is present and
                        // non-empty.
                        val cookie = AppConfig.get(AppConfig.ConfigKey.cookie, String::class.java)
                        if (cookie != null && cookie.isNotEmpty()) {
                            task.addHeader("Cookie", cookie)
                        }
                        task.tag = (MediaFileDownloadStatus(
                            snsId = sns._id,
                            commentId = "",
                            fileId = fileId,
                            md5 = fileMd5Str,
                            length = fileSize))
                        this@SNSBoardAdapter.addDownloadTask(task)
                    }
                }
            }
            // 预下载or重下载语音文件
            val allCommentMediaList = ArrayList<SNSMediaEntity>()
            // Voice clips are gathered from top-level comments, their replies and their
            // lower-level replies, so the whole thread's audio is fetched while the comment list
            // may still be closed.
            sns.Comment_List.forEach { comment ->
                allCommentMediaList.addAll(comment.Media_List)
                comment.replyCommentList.forEach { reply ->
                    allCommentMediaList.addAll(reply.Media_List)
                }
                comment.lowLevelReplyCommentList.forEach { reply ->
                    allCommentMediaList.addAll(reply.Media_List)
                }
            }
            // Only Voice entries are queued here; other comment media are not downloaded by this
            // loop.
            allCommentMediaList.forEach { commentMedia ->
                if (commentMedia.Type == TMessageType.Voice) {
                    commentMedia.parseMediaContent()
                    val mineType = commentMedia.getMediaContentParamValue("MineType")
                    val fileId = commentMedia.fileId
                    val fileMd5Str = commentMedia.getMediaContentParamValue("FileMd5")
                    val fileSize = commentMedia.getMediaContentParamValue("FileSize").toLong()
                    if (!activity.downloadedFileIds.contains(fileId)) {
                        val dir = TimSdk.getMediaPathProvider().getSnsMediaPath(commentMedia.Type)
                        val dFile = File(dir)
                        if (!dFile.exists()) { dFile.mkdirs() }
                        val task = DownloadManager.DownloadTask2(url = Constant.DownloadFile_Base_URL + fileId,
                            downDir = dFile.absolutePath, fileId = fileId,
                            fileName = "$fileId.$mineType")
                        val cookie = AppConfig.get(AppConfig.ConfigKey.cookie, String::class.java)
                        if (cookie != null && cookie.isNotEmpty()) {
                            task.addHeader("Cookie", cookie)
                        }
                        task.tag = (MediaFileDownloadStatus(
                            snsId = sns._id,
                            commentId = "",
                            fileId = fileId,
                            md5 = fileMd5Str,
                            length = fileSize))
                        this@SNSBoardAdapter.addDownloadTask(task)
                    }
                }
            }

            // A local val lets the null check smart-cast inside the listeners below, since
            // recordMedia is a var written from a lambda.
            val recordMediaValue = recordMedia
            // A voice post shows the player in place of the text, so sns.Content is not shown for
            // it.
            if (recordMediaValue != null) {
                tvContent.visibility = View.GONE
                snsVoiceCommentContainer.visibility = View.VISIBLE
                snsVoiceCommentContainer.applyTheme(true)
                snsVoiceCommentContainer.setAutoDestroyedFrameAnimViewWorkThreadDelayOnDetachedFromWindow(true)
                snsVoiceCommentContainer.setRecordMedia(recordMediaValue)
                // Picking an output stores whether the first radio is checked as the speaker mode
                // and resets playback; when nothing was playing, nothing else happens.
                snsVoiceCommentContainer.setOnCheckedChangeListener { _, checkedId ->
                    AppConfig.put(AppConfig.ConfigKey.voicePlayModeInSpeaker, SNSVoiceCommentContainer.firstRadioId == checkedId)
                    val playingMediaId = activity.lastPlayingVoiceMsgId
                    MediaUtils.releasePlayer()
                    if (playingMediaId.isNullOrEmpty()) {
                        return@setOnCheckedChangeListener
                    }
                    // replay the current voice with the newly chosen output
                    if (snsVoiceCommentContainer.isSameMedia(playingMediaId)) {
                        snsVoiceCommentContainer.postDelayed({
                            snsVoiceCommentContainer.btnPlay.performClick()
                        }, 200)
                    }
                }
                // Play is enabled once the clip's file id is downloaded, or for a draft clip whose
                // _id carries the local-file prefix, since that one plays from localFilePath.
                if (!activity.downloadedFileIds.contains(recordMediaValue.fileId)
                    && !recordMediaValue._id.startsWith(this@SNSBoardAdapter.cache_id_filePath)) {
                    snsVoiceCommentContainer.btnPlay.isEnabled = false
                } else {
                    snsVoiceCommentContainer.btnPlay.isEnabled = true
                }
                // The playing look is restored from activity.lastPlayingVoiceMsgId, because the
                // view may have been recycled during playback.
                val playingMediaId = activity.lastPlayingVoiceMsgId
                if (snsVoiceCommentContainer.isSameMedia(playingMediaId)) {
                    snsVoiceCommentContainer.setPlaying(true)
                } else {
                    snsVoiceCommentContainer.setPlaying(false)
                }
                // The button toggles: tapping the clip that is playing stops it on the IO executor
                // and resets playback, while tapping any other clip starts it. Fast double taps
                // are dropped.
                snsVoiceCommentContainer.btnPlay.setOnClickListener { btnPlayView ->
                    if (btnPlayView.releaseLock()) return@setOnClickListener
                    val playingMediaId = activity.lastPlayingVoiceMsgId
                    if (snsVoiceCommentContainer.isSameMedia(playingMediaId)) {
                        Schedulers.ioExecutor.execute {
                            MediaUtils.setFocusEnabled(false)
                            MediaUtils.stopPlayback()
                            btnPlayView.clearRequestLock()
                        }
                        MediaUtils.releasePlayer()
                        return@setOnClickListener
                    }
                    // The player callback is cast to InnerClassTarget and asked to check itself
                    // before MediaUtils.play receives it; the cast throws for any other callback
                    // type.
                    val cb = activity.mediaPlayerCallback
                    (cb as InnerClassHelper.InnerClassTarget<MediaUtils.MediaPlayerListener>).notifyNeedCheck()

                    // Speaker mode defaults to true when nothing is stored. The path is the draft
                    // file for prefixed ids, otherwise the cached download <voice
                    // dir>/<fileId>.<MineType>.
                    val inSpeakerMode = AppConfig.get(AppConfig.ConfigKey.voicePlayModeInSpeaker, Boolean::class.java, true)
                    val fileType = recordMediaValue.getMediaContentParamValue("MineType")
                    val recordFilePath = if (recordMediaValue._id.startsWith(this@SNSBoardAdapter.cache_id_filePath)) {
                        recordMediaValue.localFilePath
                    } else {
                        "${TimSdk.getMediaPathProvider().getSnsMediaPath(recordMediaValue.Type)}/${recordMediaValue.fileId}.$fileType"
                    }
                    // Audio routing is reset before playing, all off the main thread: the headset
                    // listener is detached, a forced speaker is released and the audio mode
                    // refreshed. The button's request lock is cleared after play returns.
                    Schedulers.ioExecutor.execute {
                        HeadsetPlugReceiver.setScoListener(null)
                        if (HeadsetPlugReceiver.isBluetoothScoOn()) {
                            HeadsetPlugReceiver.setBluetoothScoOn2(false)
                        }
                        HeadsetPlugReceiver.stopBluetoothSco2()
                        LogUtil.info("devTest", "playVoice ${sns._id}  filePath $recordFilePath")
                        MediaUtils.playVoice(recordFilePath, activity.mediaPlayerCallback, recordMediaValue._id, true, resumeOnFocus = inSpeakerMode)
                        btnPlayView.clearRequestLock()
                    }
                }
            } else {
                snsVoiceCommentContainer.setAutoDestroyedFrameAnimViewWorkThreadDelayOnDetachedFromWindow(false)
                snsVoiceCommentContainer.visibility = View.GONE
                if (sns.Content.isNotEmpty()) {
                    tvContent.visibility = View.VISIBLE
                    tvContent.text = sns.Content
                } else {
                    tvContent.visibility = View.GONE
                }
            }

            if (picList.isNotEmpty()) {
                picContainer.visibility = View.VISIBLE

                picContainer.setIndicatorView(
                    DrawableIndicator(activity)
                        .setIndicatorDrawable(R.drawable.deep_point, R.drawable.our_color)
                        .setIndicatorGap(ToolbarDimens.Helper.dpToPx(8f))
                )
                picContainer.setCanLoop(true)
                picContainer.setAutoPlay(false)
                // Measured only on the first bind with pictures: a 1080 px screen width and a 24
                // px avatar left margin give a 1032 px banner width, and the height is the
                // banner's layout height.
                if (bannerSize[0] == 0) {
                    val width = (avatar.layoutParams as ViewGroup.MarginLayoutParams).leftMargin * 2
                    bannerSize[0] = DisplayUtils.getScreenWidthMetrics(picContainer.context, true) - width
                    bannerSize[1] = picContainer.layoutParams.height
                }
                // A new SNSBannerAdapter is created on every bind, sized by the shared bannerSize.
                picContainer.setAdapter(SNSBannerAdapter(bannerSize[0], bannerSize[1]))
                picContainer.create(picList)
            } else {
                (picContainer.adapter as? SNSBannerAdapter)?.releaseGifs()
                picContainer.visibility = View.GONE
            }
            praiseCount.setOnClickListener { v ->
                this.togglePraises(
                    sns,
                    this,
                    praiseContainer,
                    praiseList,
                    v
                )
            }
            // The icon shows the praised state when the current user's id is in praise_List.
            val preferIconRes = if (sns.Praise_List.any { it.UserId == loggedInUserId }) R.drawable.dashboard_favorite_released else R.drawable.dashboard_favorite_snsdetail
            ivPraiseState.setCompoundDrawablesWithIntrinsicBounds(preferIconRes, 0, 0, 0)

            // A tap sends a praise or cancels one; praise_List is not changed here, so the icon
            // changes only when the row is rebound with new data.
            ivPraiseState.setOnClickListener { v ->
                this.togglePraiseState(
                    this,
                    sns,
                    v
                )
            }
            // Tapping the comment title passes the post id and poster id to
            // activity.onMediaPlayRequest.
            commentListTitle.setOnClickListener { v -> this@SNSBoardAdapter.startComment(this, sns, v) }
        } else {
            // Rows without a snsEntity hide every content area and recycle leftover banner GIFs.
            tvContent.visibility = View.GONE
            iconArea.visibility = View.GONE
            summaryArea.visibility = View.GONE
            praiseContainer.visibility = View.GONE
            snsVoiceCommentContainer.visibility = View.GONE
            (picContainer.adapter as? SNSBannerAdapter)?.releaseGifs()
        }

        if (sns != null) {
            // 需要被动展开或展开后不再收起
            if (snsExpandViewLog.contains(sns._id)) {
                // Removing first and then clicking makes togglePraises add the id back and open
                // the panel, so the open state is rebuilt on each bind instead of being toggled
                // closed.
                snsExpandViewLog.remove(sns._id)
                praiseCount.callOnClick()
            } else {
                praiseContainer.visibility = View.GONE
            }
        }
        /**
         * Runs at the end of every bind so each row's queued media join the next batch.
         */
        startDownloads()
    }

    /**
     * Debounces downloads: each call removes the pending post with the same message code from the
     * activity helper and posts a new one 300 ms later, so binds during a fast scroll coalesce
     * into one DownloadManager.startTasksWithListener call. The list is read and cleared when the
     * delayed block runs, not when it is posted; with an empty queue nothing is posted and an
     * earlier pending post stays.
     */
    fun startDownloads() {
        if (downloadTaskList.isNotEmpty()) {
            val msg = 1
            activity.helper.removeMessages(msg)
            activity.helper.sendTaskDelayed(msg, 300L) {
                val downloadCallback = activity.downloadTaskCallback
                // The download listener is asked to check itself first when it is an
                // InnerClassTarget.
                if (downloadCallback is InnerClassHelper.InnerClassTarget<*>) {
                    downloadCallback.notifyNeedCheck()
                }
                DownloadManager.startTasksWithListener(downloadTaskList.toTypedArray(), listener = downloadCallback)
                downloadTaskList.clear()
            }
        }
    }

    /**
     * Payloads are ignored; partial notifications such as those from UpdateTaskInfo rebind the
     * whole row.
     */
    override fun convert(holder: BaseViewHolder, item: SNSDashBoard, payloads: List<Any>) {
        convert(holder, item)
    }

    /**
     * Fills picList and returns the voice clip for a draft row, taking the first readable source
     * for each file. For an uploaded image (content parsing to a file id) the order is the
     * downloaded cache file, the draft's own filePath, the md5 copy kept by SNSDraftManager, and
     * otherwise a queued download that adds nothing yet. Images never uploaded use filePath or the
     * md5 copy and are left out when neither exists.
     */
    private fun buildDraftMedia(sns: UnSentSNSDashBoard, picList: ArrayList<SNSBannerAdapter.ItemData>): SNSMediaEntity? {
        var recordMedia: SNSMediaEntity? = null
        val draft = sns.draft!!
        draft.imgMediaList.forEach { media ->
            if (media.content.length > 0) {
                val draftMedia = SNSMediaEntity(
                    content = media.content,
                    type = TMessageType.Picture,
                )
                draftMedia.parseMediaContent()
                // Content that parses to no file id adds nothing to the banner.
                if (draftMedia.fileId.isNotEmpty()) {
                    val fileType = draftMedia.getMediaContentParamValue("MineType")
                    val fileMd5Str = draftMedia.getMediaContentParamValue("FileMd5")
                    val fileSize = draftMedia.getMediaContentParamValue("FileSize").toLong()
                    val fileId = draftMedia.fileId
                    val path = TimSdk.getMediaPathProvider().getSnsMediaPath(draftMedia.Type)
                    val dir = File(path)
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    val localPicFile = File(dir, "$fileId.$fileType")
                    val localPicPath = localPicFile.absolutePath
                    // The cache copy is used only when the file is non-empty and its id is also
                    // recorded as downloaded; both must hold.
                    if (localPicPath.isNonEmptyFile() && activity.downloadedFileIds.contains(fileId)) {
                        picList.add(SNSBannerAdapter.ItemData(localPicFile, true, fileType == "gif"))
                    } else if (media.filePath.isNonEmptyFile()) {
                        val draftPicFile = File(media.filePath)
                        picList.add(SNSBannerAdapter.ItemData(draftPicFile, true, fileType == "gif"))
                    } else {
                        val localFile = SNSDraftManager.getMediaFile(draft.id, media.md5)
                        val draftPicPath = localFile.absolutePath
                        if (draftPicPath.isNonEmptyFile()) {
                            picList.add(SNSBannerAdapter.ItemData(localFile, true, fileType == "gif"))
                        } else {
                            val task = DownloadManager.DownloadTask2(
                                url = Constant.DownloadFile_Base_URL + fileId,
                                downDir = dir.absolutePath, fileId = fileId, fileName = "${fileId}.${fileType}"
                            )
                            val cookie = AppConfig.get(AppConfig.ConfigKey.cookie, String::class.java)
                            if (cookie != null && cookie.isNotEmpty()) {
                                task.addHeader("Cookie", cookie)
                            }
                            task.tag = (MediaFileDownloadStatus(
                                snsId = draft.id,
                                commentId = "",
                                fileId = fileId,
                                md5 = fileMd5Str,
                                length = fileSize))
                            addDownloadTask(task)
                        }
                    }
                }
            } else {
                // not uploaded yet: use the local draft file
                if (media.filePath.isNonEmptyFile()) {
                    // Without parsed params the GIF flag comes from the file's MIME type, compared
                    // with image/gif ignoring case.
                    val fileType = BitmapUtils.getFileMimeType(media.filePath)
                    val file = File(media.filePath)
                    picList.add(SNSBannerAdapter.ItemData(file, true, "image/gif".equals(fileType, true)))
                } else if (media.md5.isNotEmpty()) {
                    val file = SNSDraftManager.getMediaFile(draft.id, media.md5)
                    val path = file.absolutePath
                    val isValid = path.isNonEmptyFile()
                    if (isValid) {
                        val fileType = BitmapUtils.getFileMimeType(file.absolutePath)
                        picList.add(SNSBannerAdapter.ItemData(file, true, "image/gif".equals(fileType, true)))
                    }
                }
            }
        }
        if (draft.recordMedia != null) {
            // The clip id is the draft id plus the image count, so draft d1 with 3 images gives
            // d1_3; a local source later prefixes it with cache_id_filePath and "_", giving
            // RecordFileId_Skip_Check_d1_3.
            val cache_id = "${draft.id}_${draft.imgMediaList.size}"
            val dashBoardItemAudio = SNSMediaEntity(
                _id = cache_id,
                content = draft.recordMedia!!.content,
                type = TMessageType.Voice
            )
            // An uploaded clip prefers the downloaded cache file, then the draft's filePath, then
            // the md5 copy, and otherwise queues a download and returns no clip; only the cache
            // path keeps the unprefixed id.
            if (draft.recordMedia!!.content.isNotEmpty()) {
                dashBoardItemAudio.parseMediaContent()
                if (dashBoardItemAudio.fileId.isNotEmpty()) {
                    val fileType = dashBoardItemAudio.getMediaContentParamValue("MineType")
                    val fileMd5Str = dashBoardItemAudio.getMediaContentParamValue("FileMd5")
                    val fileSize = dashBoardItemAudio.getMediaContentParamValue("FileSize").toLong()
                    val fileId = dashBoardItemAudio.fileId
                    val path = TimSdk.getMediaPathProvider().getSnsMediaPath(dashBoardItemAudio.Type)
                    val dir = File(path)
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }
                    val localVoicePath = File(dir, "$fileId.$fileType").absolutePath
                    if (localVoicePath.isNonEmptyFile() && activity.downloadedFileIds.contains(fileId)) {
                        recordMedia = dashBoardItemAudio
                    } else if (draft.recordMedia!!.filePath.isNonEmptyFile()) {
                        dashBoardItemAudio.localFilePath = draft.recordMedia!!.filePath
                        dashBoardItemAudio._id = this@SNSBoardAdapter.cache_id_filePath + "_${dashBoardItemAudio._id}"
                        recordMedia = dashBoardItemAudio
                    } else if (draft.recordMedia!!.md5.isNotEmpty()) {
                        val file = SNSDraftManager.getMediaFile(draft.id, draft.recordMedia!!.md5)
                        val path2 = file.absolutePath
                        val isValid = path2.isNonEmptyFile()
                        if (isValid) {
                            dashBoardItemAudio.localFilePath = file.absolutePath
                            dashBoardItemAudio._id = this@SNSBoardAdapter.cache_id_filePath + "_${dashBoardItemAudio._id}"
                            recordMedia = dashBoardItemAudio
                        } else {
                            val task = DownloadManager.DownloadTask2(
                                url = Constant.DownloadFile_Base_URL + fileId,
                                downDir = dir.absolutePath, fileId = fileId, fileName = "${fileId}.${fileType}"
                            )
                            val cookie = AppConfig.get(AppConfig.ConfigKey.cookie, String::class.java)
                            if (cookie != null && cookie.isNotEmpty()) {
                                task.addHeader("Cookie", cookie)
                            }
                            task.tag = (MediaFileDownloadStatus(
                                snsId = draft.id,
                                commentId = "",
                                fileId = fileId,
                                md5 = fileMd5Str,
                                length = fileSize))
                            addDownloadTask(task)
                        }
                    }
                }
            } else if (draft.recordMedia!!.filePath.isNonEmptyFile()) {
                dashBoardItemAudio.localFilePath = draft.recordMedia!!.filePath
                dashBoardItemAudio._id = this@SNSBoardAdapter.cache_id_filePath + "_${dashBoardItemAudio._id}"
                recordMedia = dashBoardItemAudio
            } else if (draft.recordMedia!!.md5.isNotEmpty()) {
                val file = SNSDraftManager.getMediaFile(draft.id, draft.recordMedia!!.md5)
                val path = file.absolutePath
                val isValid = path.isNonEmptyFile()
                if (isValid) {
                    dashBoardItemAudio.localFilePath = file.absolutePath
                    dashBoardItemAudio._id = this@SNSBoardAdapter.cache_id_filePath + "_${dashBoardItemAudio._id}"
                    recordMedia = dashBoardItemAudio
                }
            }

            // Only prefixed local clips get sns.duration written as MediaDuration. The entity's
            // media_List must hold a Voice entry, because the id copy below reads it with !!.
            if (recordMedia != null) {
                if (recordMedia!!._id.startsWith(this@SNSBoardAdapter.cache_id_filePath)) {
                    recordMedia!!.addMediaContentParamValue("MediaDuration", sns.duration)
                }
                // keep the draft's voice entry in sync with the playable media id
                sns.snsEntity!!.Media_List.firstOrNull { it.Type == TMessageType.Voice }!!._id = recordMedia!!._id
            }
        }
        return recordMedia
    }


    /**
     * Opens or closes a row's comment list. With comments and command true, the count is selected
     * and given the open color, the list's parent group is shown, a new LinearLayoutManager is set
     * and comment_List is put into the existing SNSCommentAdapter or a new one; every other case
     * uses the closed color and hides the parent group, which must exist since it is read with !!.
     */
    private fun updateCommentList(
        commentCount: TextView, commentListContainer: RecyclerView,
        command: Boolean,
        sns: SNSEntity
    ) {
        // With no comments isSelected is left untouched, so an id may stay in
        // expandedCommentSnsIds while nothing opens until comments arrive.
        if (sns.Comment_List.isNotEmpty()) {
            commentCount.isSelected = command
            if (command) {
                commentCount.setTextColor(0xFFA3B2BA.toInt())
                val divider = commentListContainer.getParentGroup()!!
                divider.visibility = View.VISIBLE
                commentListContainer.layoutManager = LinearLayoutManager(activity)
                var adapter = commentListContainer.adapter as? SNSCommentAdapter
                if (adapter == null) {
                    adapter = SNSCommentAdapter(this)
                }
                // The adapter is attached only once per RecyclerView; later binds refill the same
                // instance.
                if (commentListContainer.adapter == null) {
                    commentListContainer.adapter = adapter
                }

                adapter.setList(sns.Comment_List)
            } else {
                commentCount.setTextColor(0xFF51656F.toInt())
                val divider = commentListContainer.getParentGroup()!!
                divider.visibility = View.GONE
            }
        } else {
            commentCount.setTextColor(0xFF51656F.toInt())
            val divider = commentListContainer.getParentGroup()!!
            divider.visibility = View.GONE
        }
    }

    private fun startComment(
        sNSBoardAdapter: SNSBoardAdapter,
        sns: SNSEntity,
        its: View
    ) {
        activity.onMediaPlayRequest(sns._id, "", sns.UserId)
    }

    /**
     * Shows the poster's options for a row, ignoring quick repeated taps. A draft gets a
     * three-button dialog whose left button confirms and then deletes the draft, center only
     * closes, and right calls resendSNS. A sent post goes straight to a delete confirmation that
     * calls SNSManager.deleteSns.
     */
    private fun showBoardOptions(
        adapter: SNSBoardAdapter,
        item: SNSDashBoard,
        it: View
    ) {
        if (it.releaseLock()) return
        if (item is UnSentSNSDashBoard) {
            val dialogStyle: ZenvafenStyleDialog = ZenvafenStyleDialog.createDialog(adapter.activity, R.string.re_send_common, -1)
            dialogStyle.setButtonTexts(R.string.delete_common, R.string.cancel_common, R.string.re_send_common)
            dialogStyle.setButtonLayout(-1)
            dialogStyle.hideMessageAndInput()
            dialogStyle.resetPopLineMargin()
            // The button at index 1 is restyled with the delete pressed and normal layer
            // drawables, which resetApplied then applies.
            val delete_btn = dialogStyle.getButtons()[1] as StatedButton
            delete_btn.setMode(2)
            val down = ContextCompat.getDrawable(adapter.context, R.drawable.bg_sns_delete_down)
            delete_btn.setLayerDownDrawable(down)
            val up = ContextCompat.getDrawable(adapter.context, R.drawable.bg_sns_edit_delete_up)
            delete_btn.setLayerUpDrawable(up)
            delete_btn.resetApplied()
            dialogStyle.setListener(object : ZenvafenStyleDialog.DialogCallback() {
                override fun onCenterClick(dialog: ZenvafenStyleDialog?) {
                    super.onCenterClick(dialog)
                }

                override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                    super.onLeftClick(dialog)
                    adapter.activity.showSimpleTwoButtonsDialog(R.string.delete_sns_title, R.string.Prompt_delete_this_Share, R.string.cancel_common, R.string.confirm_common, object : ZenvafenStyleDialog.DialogCallback() {
                        override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                            super.onRightClick(dialog)
                            // Draft deletion stays local: the draft file work runs on the IO
                            // executor, the row is removed at once and other screens are told the
                            // draft id was deleted; an SNSListActivity opened with a post id then
                            // finishes.
                            Schedulers.ioExecutor.execute(object : RunnableTask(arrayOf(item.Pub_SNS_Entity_Id)) {
                                override fun execute() {
                                    val draftId = getArgs()[0] as String
                                    SNSDraftManager.deleteSNSDraft(draftId, false)
                                }
                            })
                            adapter.remove(item)
                            ZenvaFenApplication.getInstance().notifySNSDeleted(TimSdk.getCurrentUserId(), item.Pub_SNS_Entity_Id)
                            if (adapter.activity is SNSListActivity && (adapter.activity as SNSListActivity).hasSnsId()) {
                                adapter.activity.finish()
                            }
                        }
                    })
                }

                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                    super.onRightClick(dialog)
                    adapter.resendSNS(item)
                }
            })
            dialogStyle.showWithTag()
        } else {
            adapter.activity.showSimpleTwoButtonsDialog(R.string.delete_sns_title, R.string.Prompt_delete_this_Share, R.string.cancel_common, R.string.confirm_common, callback = object : ZenvafenStyleDialog.DialogCallback() {
                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                    super.onRightClick(dialog)
                    adapter.activity.showProgressBar()

                    // The row is not removed here; handleResult clears the draft record and stops
                    // the loading indicator whatever the status code.
                    SNSManager.deleteSNS(item.Pub_SNS_Entity_Id, adapter.activity.createActivityProxy(object : RequestCallback<Any>() {
                        override fun handleResult(statusCode: Int, obj: MqttCustomMessage?) {
                            SNSDraftManager.updateDraftCache(item.Pub_SNS_Entity_Id, "", null)
                            adapter.activity.dismissLoading()
                        }
                    }))
                }
            })
        }
    }

    /**
     * Praises or un-praises a post depending on whether the current user's id is already in
     * praise_List, with a progress bar shown until the UI-thread callback, which only dismisses
     * it. Quick repeated taps are ignored.
     */
    private fun togglePraiseState(
        adapter: SNSBoardAdapter,
        it: SNSEntity,
        image: View
    ) {
        if (image.releaseLock()) return
        adapter.activity.showProgressBar()

        val self = it.Praise_List.find { praise -> praise.UserId == adapter.loggedInUserId }

        if (self != null) {
            // 取消赞
            SNSManager.cancelSNSPraise(it._id, adapter.activity.createActivityProxy(object : RequestCallback<Any>() {
                override fun onResultOnUiThread(statusCode: Int, earlyCallbackResult: Any?) {
                    adapter.activity.dismissLoading()
                }

            }))
        } else {
            // 赞
            SNSManager.praiseSNS(it._id, adapter.activity.createActivityProxy(object : RequestCallback<Any>() {
                override fun onResultOnUiThread(statusCode: Int, earlyCallbackResult: Any?) {
                    adapter.activity.dismissLoading()
                }

            }))
        }
    }

    /**
     * Flips the post's id in snsExpandViewLog and shows or hides the praise panel to match.
     * Opening sets a 15-column grid and fills a new SNSPraiseUserAdapter with praise_List. With no
     * praises the id is only dropped and the panel is left as it is.
     */
    private fun togglePraises(
        it: SNSEntity,
        adapter: SNSBoardAdapter,
        favoritesContainer: ViewGroup,
        praiseList: RecyclerView,
        view: View
    ) {

        val praises = it.Praise_List
        if (praises.isNotEmpty()) {
            if (adapter.snsExpandViewLog.contains(it._id)) {
                adapter.snsExpandViewLog.remove(it._id)
            } else {
                adapter.snsExpandViewLog.add(it._id)
            }

            if (adapter.snsExpandViewLog.contains(it._id)) {
                favoritesContainer.visibility = View.VISIBLE

                val spacing = ToolbarDimens.Helper.dpToPx(3f)
                val gridLayoutManager = GridLayoutManager(adapter.context, 15)
                praiseList.layoutManager = gridLayoutManager
                if (praiseList.itemDecorationCount == 0) {
                    praiseList.addItemDecoration(GridDividerItemDecoration(spacing, 0))
                }
                // 15 avatars per row, sized once from the screen width
                if (SNSPraiseUserAdapter.sharedWidth == 0f) {
                    // Example: a 1080 px screen, 48 px per 16 dp side margin and 9 px spacing give
                    // (1080 - 96 - 126) * 0.92 / 15, about 52.6 px per avatar; the width is stored
                    // on SNSPraiseUserAdapter and reused by every later panel.
                    val scaleFactor = 0.92f
                    SNSPraiseUserAdapter.sharedWidth = ((
                        DisplayUtils.getScreenWidthMetrics(adapter.activity, true)
                            - ToolbarDimens.Helper.dpToPx(16f) * 2
                            - (15 - 1) * spacing
                        ) * scaleFactor
                        / 15)
                }
                // A new adapter is set each time the panel opens, using the shared width.
                val praiseAdapter = SNSPraiseUserAdapter(adapter, SNSPraiseUserAdapter.sharedWidth)
                praiseList.adapter = praiseAdapter
                praiseAdapter.setList(praises)
            } else {
                favoritesContainer.visibility = View.GONE
            }
        } else {
            adapter.snsExpandViewLog.remove(it._id)
        }
    }


    /**
     * Flips the comment list using the clicked view's selection, which is the comment count
     * itself, so its isSelected is the current state. The new state goes into
     * expandedCommentSnsIds so rebinds keep it, and updateCommentList redraws the list.
     */
    private fun toggleComments(
        it: SNSEntity,
        adapter: SNSBoardAdapter,
        commentCount: MySuperTextView,
        commentListContainer: RecyclerView,
        view: View
    ) {

        val state = !view.isSelected
        if (state) {
            adapter.expandedCommentSnsIds.add(it._id)
        } else {
            adapter.expandedCommentSnsIds.remove(it._id)
        }
        adapter.updateCommentList(commentCount, commentListContainer, state, it)
    }

}
