/*
 * Binds comments on a social post into list rows, in one of two layouts: a top-level comment row
 * or a nested reply row. Each bind shows the author, time and text or voice clip, wires like,
 * delete and reply buttons, and can expand a grid of users who praised the comment. A top-level
 * row gathers its direct replies and the deeper replies beneath them into one ordered list. It
 * hands that list to a second instance of this adapter built with isReply set to true. Voice
 * playback state is read from and written to the board activity, so every row agrees on which clip
 * is playing.
 */
package com.jalvifen.zenvafen3.ui.adapters

import android.graphics.drawable.GradientDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.talvatia.dashedline.DashedLine
import com.zenvafen.timsdk.ResultCallback
import com.zenvafen.timsdk.SNSManager
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.ImUser
import com.zenvafen.timsdk.entity.SNSCommentEntity
import com.zenvafen.timsdk.entity.SNSMediaEntity
import com.zenvafen.timsdk.entity.SNSPraiseEntity
import com.zenvafen.timsdk.entity.TMessageType
import com.zenvafen.timsdk.utils.HeadsetPlugReceiver
import com.zenvafen.timsdk.utils.MediaUtils
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.business.SNSDraftManager
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.GridDividerItemDecoration
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.ThreadPools
import com.jalvifen.zenvafen3.utils.clearRequestLock
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import com.jalvifen.zenvafen3.utils.setColorAlpha
import com.jalvifen.zenvafen3.widgets.MySuperTextView
import com.jalvifen.zenvafen3.widgets.SNSCommentControlContainer
import com.jalvifen.zenvafen3.widgets.SNSVoiceCommentContainer

/**
 * isReply picks both the row layout and, inside convert, which of each pair of view ids is looked
 * up, so the two layouts must provide matching views under those ids.
 */
class SNSCommentAdapter(private val boardAdapter: SNSBoardAdapter, private val isReply: Boolean = false) :
    BaseQuickAdapter<SNSCommentEntity, BaseViewHolder>(if (isReply) R.layout.item_sns_comment_reply else R.layout.item_sns_comment) {

    /**
     * Filled from TimSdk.imUserRefreshListeners on the first bind that finds it empty, then reused
     * to tell whether the current user praised or wrote a comment.
     */
    private var currentUserId = ""
    private val logTag = "SNSCommentAdapter"
    private val logger = LogUtil

    init {
        val dashGradientDrawable = GradientDrawable()
        val wLine = AppContextHolder.Dimens.dpToPx(1f).toFloat()
        dashGradientDrawable.shape = GradientDrawable.LINE
        dashGradientDrawable.setStroke((wLine / 2).toInt(), -0x5c4d46, wLine * 3, wLine * 3)
    }

    /**
     * Rebinds every view and listener on each call, because recycled holders keep whatever the
     * previous item set; each branch below must therefore set visibility both ways.
     */
    override fun convert(helper: BaseViewHolder, item: SNSCommentEntity) {
        if (currentUserId.isEmpty()) {
            currentUserId = TimSdk.getCurrentUserId()
        }

        logger.i(
            logTag,
            ("convert snsCommentId " + item._id + " position " + helper.layoutPosition + "  holder " + helper.hashCode())
        )
        val activity = boardAdapter.activity
        val ivItemAvatar =
            helper.getView<MySuperTextView>(if (isReply) R.id.tv_comment_item_reply_avatar else R.id.tv_comment_item_avatar)
        val tvItemNickname =
            helper.getView<TextView>(if (isReply) R.id.tv_comment_item_reply_nickname_lhs else R.id.tv_comment_item_nickname)
        val tvItemTime =
            helper.getView<TextView>(if (isReply) R.id.tv_comment_item_reply_publish_time else R.id.tv_publish_time)
        val tvItemContent =
            helper.getView<TextView>(if (isReply) R.id.tv_comment_item_reply_content else R.id.tv_comment_content)
        val voiceCommentContainer =
            helper.getView<SNSVoiceCommentContainer>(if (isReply) R.id.sns_voice_comment_container_reply else R.id.sns_voice_comment_container)
        val controlContainer =
            helper.getView<SNSCommentControlContainer>(if (isReply) R.id.sns_comment_control_container_lhs else R.id.sns_comment_control_container)

        val lineView =
            helper.getView<DashedLine>(if (isReply) R.id.v_comment_item_reply_line else R.id.v_comment_item_line)
        val secondaryInfoContainer =
            helper.getView<ViewGroup>(if (isReply) R.id.item_sns_comment_reply_secondary_info_container else R.id.item_sns_comment_secondary_info_container)
        val rowPraiseContainer =
            helper.getView<MySuperTextView>(if (isReply) R.id.tv_comment_item_reply_praise_count else R.id.tv_comment_item_praise_count)
        val rowReplyContainer =
            helper.getView<MySuperTextView>(if (isReply) R.id.tv_comment_item_reply_title else R.id.tv_comment_item_reply_count)
        val recyclerviewPraiseUser =
            helper.getView<RecyclerView>(if (isReply) R.id.recyclerview_reply_praise_user else R.id.recyclerview_praise_user)

        // The second-level divider exists only in the top-level layout and is shown only when the
        // comment has at least one praise.
        if (!isReply) {
            helper.setGone(
                R.id.v_comment_item_second_level_line,
                item.Praise_List.isEmpty()
            )
        }

        // A cached user may be missing; the avatar is bound with null and a fetch is started,
        // while the nickname falls back to getDefaultNickName until a later bind sees the loaded
        // user.
        val curUser = TimSdk.getImUser(item.UserId, true)
        boardAdapter.loadAvatarImage(curUser, ivItemAvatar, false)
        if (curUser == null) TSessionManager.fetchUserInfo(item.UserId, true)
        tvItemNickname.text = ImUser.getDefaultNickName(item.UserId, curUser?.NickName)


        // A comment without a time throws here, so time is required for every bound item.
        val curTime = item.Time!!
        tvItemTime.text = activity.formatMessageTime(curTime)
        if (item.Praise_List.isEmpty()) {
            rowPraiseContainer.visibility = View.GONE
        } else {
            rowPraiseContainer.visibility = View.VISIBLE
            // Shows the raw praise count, e.g. three praises display "3"; the view is hidden
            // entirely at zero.
            rowPraiseContainer.text = item.Praise_List.size.toString() + ""
        }

        // Tapping the count toggles the view's selected state to expand or collapse the praise
        // grid; with an empty praise list the tap does nothing.
        // A recycled row starts collapsed as when inflated: not selected, container shown and no
        // praise grid left from the comment it showed before.
        rowPraiseContainer.isSelected = false
        secondaryInfoContainer.visibility = View.VISIBLE
        recyclerviewPraiseUser.adapter = null
        rowPraiseContainer.setOnClickListener { v ->
            val praiseUsers: Collection<SNSPraiseEntity> =
                item.Praise_List
            if (!praiseUsers.isEmpty()) {
                val selected = !v.isSelected
                v.isSelected = selected
                if (selected) {
                    secondaryInfoContainer.visibility = View.VISIBLE
                    val decorationPx = AppContextHolder.Dimens.dpToPx(3f)
                    val spanCount = if (isReply) 13 else 15
                    recyclerviewPraiseUser.layoutManager =
                        GridLayoutManager(context, spanCount)
                    // The holder's RecyclerView survives rebinds, so the divider decoration is
                    // added only once to avoid stacking gaps.
                    if (recyclerviewPraiseUser.itemDecorationCount == 0) {
                        recyclerviewPraiseUser.addItemDecoration(
                            GridDividerItemDecoration(decorationPx, 0)
                        )
                    }
                    // Avatar size is computed once from the screen width and shared by all rows
                    if (isReply && SNSPraiseUserAdapter.sharedHeight == 0f) {
                        // Example at 3 px per dp on a 1080 px screen: decorationPx is 9, so (1080
                        // − 153 − 12×9) × 0.92 / 13 ≈ 57.96 px per reply-row avatar.
                        SNSPraiseUserAdapter.sharedHeight =
                            (DisplayUtils.getScreenWidthMetrics(activity, true) - AppContextHolder.Dimens.dpToPx(51f) - (spanCount - 1) * decorationPx) * 0.92f / spanCount
                    } else if (!isReply && SNSPraiseUserAdapter.sharedWidth == 0f) {
                        // Same example for a top-level row: (1080 − 96 − 14×9) × 0.92 / 15 ≈ 52.62
                        // px.
                        SNSPraiseUserAdapter.sharedWidth =
                            (DisplayUtils.getScreenWidthMetrics(activity, true) - AppContextHolder.Dimens.dpToPx(16f) * 2 - (spanCount - 1) * decorationPx) * 0.92f / spanCount
                    }
                    // A fresh praise adapter is built on every expand and filled with the
                    // comment's current praise list.
                    val adapterPraiseUser = SNSPraiseUserAdapter(
                        boardAdapter,
                        if (isReply) SNSPraiseUserAdapter.sharedHeight else SNSPraiseUserAdapter.sharedWidth
                    )
                    recyclerviewPraiseUser.adapter = adapterPraiseUser
                    adapterPraiseUser.setList(praiseUsers)
                } else {
                    secondaryInfoContainer.visibility = View.GONE
                }
            }
        }

        // The comment counts as liked when any praise carries the current user's id; this picks
        // the button colour and, later, whether a tap cancels or adds.
        var liked = false
        for (praiseUser in item.Praise_List) {
            if (praiseUser.UserId == currentUserId) {
                liked = true
                break
            }
        }
        // The pressed colour is the same colour at 60% alpha, and the stroke matches the text.
        var color = if (liked) -0x1ae3b4 else -0xae9a91
        controlContainer.btnLike.setTextColor(color)
        controlContainer.btnLike.setPressTextColor(setColorAlpha(color, 0.6f))
        controlContainer.btnLike.setStrokeColor(color)
        // Toggles the current user's praise: an existing praise is cancelled, otherwise one is
        // added. The loading indicator is dismissed in the callback whatever result code comes
        // back.
        controlContainer.btnLike.setOnClickListener { v ->
            if (v.releaseLock()) return@setOnClickListener
            activity.showProgressBarDefaults()
            var removed = false
            for (praiseUser in item.Praise_List) {
                // Once a cancel has been sent the loop stops, so a duplicate praise by the same
                // user still yields only one cancel request.
                if (removed) break
                if (praiseUser.UserId == currentUserId) {
                    SNSManager.cancelCommentPraise(
                        item.snsId,
                        item._id,
                        activity.createActivityProxy(
                            object : ResultCallback<Any>() {
                                override fun onResultOnUiThread(code: Int, data: Any?) {
                                    activity.dismissLoading()
                                }
                            }
                        )
                    )
                    removed = true
                }
            }
            if (!removed) {
                SNSManager.praiseComment(
                    item.snsId,
                    item._id,
                    activity.createActivityProxy(
                        object : ResultCallback<Any>() {
                            override fun onResultOnUiThread(code: Int, data: Any?) {
                                activity.dismissLoading()
                            }
                        }
                    )
                )
            }
        }



        // Only the comment's author sees the delete button; other rows hide it so a recycled
        // holder does not keep a stale one.
        if (currentUserId == item.UserId) {
            controlContainer.btnDelete.visibility = View.VISIBLE
            controlContainer.btnDelete.setOnClickListener { v ->
                if (v.releaseLock()) return@setOnClickListener
                activity.showProgressBarDefaults()
                // The delete request carries only the comment id and post id.
                val target = SNSCommentEntity(
                    item._id, item.snsId
                )
                SNSManager.deleteSNSComment(
                    target,
                    activity.createActivityProxy(
                        object : ResultCallback<Any>() {
                            override fun onResultOnUiThread(code: Int, data: Any?) {
                                activity.dismissLoading()
                                // Drops any saved draft keyed by this post and comment once the
                                // delete callback runs, without checking the result code.
                                SNSDraftManager.updateDraftCache(target.snsId, target._id, null)
                            }
                        }
                    )
                )
            }
        } else {
            controlContainer.btnDelete.visibility = View.GONE
        }
        // Reply hands the post id, comment id and author id to the activity's onMediaPlayRequest.
        controlContainer.btnReply.setOnClickListener { v ->
            if (v.releaseLock()) return@setOnClickListener
            activity.onMediaPlayRequest(item.snsId, item._id, item.UserId)
        }


        // Text comments hide the voice container and clear its playing flag, so a recycled row
        // does not keep a voice clip's state.
        if (item.Content.isNotEmpty()) {
            tvItemContent.visibility = View.VISIBLE
            tvItemContent.text = item.Content
            tvItemContent.setTextColor(-0xb09c93)
            voiceCommentContainer.visibility = View.GONE
            voiceCommentContainer.setPlaying(false)
            voiceCommentContainer.setAutoDestroyedFrameAnimViewWorkThreadDelayOnDetachedFromWindow(false)
        } else {
            tvItemContent.visibility = View.GONE
            voiceCommentContainer.visibility = View.VISIBLE
            var recordMedia: SNSMediaEntity? = null
            // Only the first media entry of type Voice is used; other media types are ignored.
            for (item1 in item.Media_List) {
                if (item1.Type == TMessageType.Voice) {
                    recordMedia = item1
                    break
                }
            }
            voiceCommentContainer.recordMedia = recordMedia
            voiceCommentContainer.applyTheme(false)
            voiceCommentContainer.setAutoDestroyedFrameAnimViewWorkThreadDelayOnDetachedFromWindow(
                true)
            if (null != recordMedia) {
                val downloadedFileIds = activity.downloadedFileIds
                // Play is enabled only once the activity lists the clip's fileId as downloaded.
                voiceCommentContainer.btnPlay.isEnabled =
                    downloadedFileIds.contains(recordMedia.fileId)

                // Switching the radio choice stores the speaker preference, where the first radio
                // means speaker, and stops current playback. If this row's clip was the one
                // playing, play is clicked again after 200 ms so it restarts in the new mode.
                voiceCommentContainer.setOnCheckedChangeListener { r: RadioGroup?, checkedId: Int ->
                    AppConfig.put(
                        AppConfig.ConfigKey.voicePlayModeInSpeaker,
                        checkedId == SNSVoiceCommentContainer.firstRadioId
                    )
                    // The last playing id is captured before stopPlayback, and that captured value
                    // decides whether to restart.
                    val lastMsgId = activity.lastPlayingVoiceMsgId
                    MediaUtils.stopPlayback()
                    if (lastMsgId.isNullOrEmpty()) return@setOnCheckedChangeListener
                    if (voiceCommentContainer.isSameMedia(lastMsgId)) {
                        voiceCommentContainer.postDelayed({ voiceCommentContainer.btnPlay.performClick() }, 200)
                    }
                }

                // Playing state is restored from the activity on every bind, so a recycled row
                // shows the animation only for the clip that is actually playing.
                if (voiceCommentContainer.isSameMedia(activity.lastPlayingVoiceMsgId)) {
                    voiceCommentContainer.setPlaying(true)
                } else {
                    voiceCommentContainer.setPlaying(false)
                }

                // Acts as play/stop. Tapping the clip that is already playing stops it and does
                // audio cleanup on the io thread. Otherwise the play path is built and the clip
                // plays on the io thread. Both branches call clearRequestLock when their
                // background work ends.
                voiceCommentContainer.btnPlay.setOnClickListener {
                    if (it.releaseLock()) return@setOnClickListener
                    if (voiceCommentContainer.isSameMedia(activity.lastPlayingVoiceMsgId)) {
                        ThreadPools.ioExecutor.execute {
                            MediaUtils.setSpeakerOn(true)
                            MediaUtils.abandonAudioFocus()
                            it.clearRequestLock()
                        }

                        MediaUtils.stopPlayback()
                        return@setOnClickListener
                    }

                    // The activity's media callback is cast to InnerClassHelper.InnerClassTarget
                    // and told notifyNeedCheck before a new clip starts.
                    val mediaPlayerCallback = activity.mediaPlayerCallback
                    (mediaPlayerCallback as InnerClassHelper.InnerClassTarget<MediaUtils.MediaPlayerListener>).notifyNeedCheck()
                    // The speaker preference defaults to true when it has never been stored.
                    val voicePlayModeInSpeaker = AppConfig.get(
                        AppConfig.ConfigKey.voicePlayModeInSpeaker,
                        Boolean::class.java,
                        true
                    )
                    val recordMineType =
                        recordMedia!!.getMediaContentParamValue("MineType")
                    // Example: a fileId "abc" whose MineType param is "amr" gives "<voice
                    // dir>/abc.amr", where the directory comes from the media store for the Voice
                    // type.
                    val filePath = TimSdk.mediaStore
                        .getSnsMediaPath(recordMedia!!.Type) +
                            "/" + recordMedia!!.fileId + "." + recordMineType
                    ThreadPools.ioExecutor.execute {
                        // Bluetooth SCO is turned off and stopped before playback, so the clip
                        // routes through speaker or earpiece per the stored preference.
                        val headsetPlugReceiver = HeadsetPlugReceiver.Companion
                        headsetPlugReceiver.setScoListener(null)
                        if (headsetPlugReceiver.isBluetoothScoOn()) {
                            headsetPlugReceiver.setBluetoothScoOn2(false)
                        }
                        headsetPlugReceiver.stopBluetoothSco2()

                        logger.i("gyTest", "playVoice comment " + item._id + "  filePath " + filePath)
                        MediaUtils.playVoice(
                            filePath, activity.mediaPlayerCallback,
                            recordMedia!!._id, true, resumeOnFocus = voicePlayModeInSpeaker
                        )
                        // The playing flag is a view property, so it is set through the
                        // main-thread executor after playFile returns.
                        ThreadPools.mainThreadExecutor.execute { voiceCommentContainer.setPlaying(true) }
                        it.clearRequestLock()
                    }
                }
            } else {
                // A voice comment with no voice media shows the voice_message_cancel string, in
                // the same colour as a liked button.
                voiceCommentContainer.visibility = View.GONE
                tvItemContent.visibility = View.VISIBLE
                tvItemContent.setText(R.string.voice_message_cancel)
                tvItemContent.setTextColor(-0x1ae3b4)
                voiceCommentContainer.setPlaying(false)
            }
        }

        // Top-level rows build a flat display list for the nested reply adapter. Direct replies
        // come first, each followed by the chain of deeper replies that trace back to it.
        if (!isReply) {
            lineView.visibility = View.INVISIBLE
            val rvReply = helper.getView<RecyclerView>(R.id.rv_item_sns_comment_reply)
            val messagesToDisplay: MutableList<SNSCommentEntity> = ArrayList()
            val pendingProcessLowLevelReplyComments =
                ArrayList(item.lowLevelReplyCommentList)
            val copyTargetLevelReplyMap: MutableMap<String, MutableList<SNSCommentEntity>> =
                LinkedHashMap()
            // Group the low-level replies that answer a reply directly under that reply
            for (replySnsCommentItem in item.replyCommentList) {
                messagesToDisplay.add(replySnsCommentItem)

                val levelReplyComments =
                    pendingProcessLowLevelReplyComments.listIterator()
                while (levelReplyComments.hasNext()) {
                    val levelReplySnsCommentItem = levelReplyComments.next()
                    // A deeper reply whose comment_id names this direct reply is wrapped as
                    // RORSnsComment and grouped under it, keyed by the direct reply's id.
                    if (levelReplySnsCommentItem.Comment_id == replySnsCommentItem._id) {
                        var children = copyTargetLevelReplyMap[replySnsCommentItem._id]
                        if (null == children) {
                            children = ArrayList()
                        }
                        copyTargetLevelReplyMap[replySnsCommentItem._id] = children
                        children.add(RORSnsComment(levelReplySnsCommentItem))
                        levelReplyComments.remove()
                    }
                }
            }

            // Sorting uses SNSCommentEntity's natural order and happens before any children are
            // inserted, so only direct replies are ordered here.
            messagesToDisplay.sort()

            if (!pendingProcessLowLevelReplyComments.isEmpty() || !copyTargetLevelReplyMap.isEmpty()) {
                // Example: direct replies R1 and R2, deeper replies A→R1, B→A, C→X. The first pass
                // maps R1 to [A] and leaves [B, C]; this closure adds B. C never links to a direct
                // reply and is dropped, so the result is R1, A, B, R2.
                for ((key, lowLevelReplyCommentsOfTarget) in copyTargetLevelReplyMap) {
                    val copyRelatedCommentIds =
                        LinkedHashSet<String>()
                    for (replySnsCommentItem in lowLevelReplyCommentsOfTarget) {
                        copyRelatedCommentIds.add(replySnsCommentItem._id)
                    }
                    // Keep collecting replies to replies until no new ones are found
                    var lastRelatedSize = 0
                    // A pass that adds no new ids leaves the set size unchanged and ends the loop.
                    // An empty pending list ends it early.
                    while (copyRelatedCommentIds.size > lastRelatedSize) {
                        if (pendingProcessLowLevelReplyComments.isEmpty()) break
                        lastRelatedSize = copyRelatedCommentIds.size

                        val levelReplyComments =
                            pendingProcessLowLevelReplyComments.listIterator()
                        while (levelReplyComments.hasNext()) {
                            val levelReplySnsCommentItem = levelReplyComments.next()
                            if (copyRelatedCommentIds.contains(levelReplySnsCommentItem.Comment_id)) {
                                lowLevelReplyCommentsOfTarget.add(
                                    RORSnsComment(
                                        levelReplySnsCommentItem
                                    )
                                )
                                copyRelatedCommentIds.add(levelReplySnsCommentItem._id)
                                levelReplyComments.remove()
                            }
                        }
                    }

                    var i = 0
                    // Children go directly after their parent, found by id among the plain entries
                    // only, and each group is sorted on its own first.
                    while (i < messagesToDisplay.size) {
                        val snsCommentItem = messagesToDisplay[i]
                        //是高级评论
                        if (snsCommentItem !is RORSnsComment) {
                            //是这个高级评论的子评论
                            if (snsCommentItem._id == key) {
                                lowLevelReplyCommentsOfTarget.sort()
                                var insertIndex = i + 1
                                for (reply in lowLevelReplyCommentsOfTarget) {
                                    messagesToDisplay.add(insertIndex++, reply)
                                }
                                break
                            }
                        }
                        i++
                    }
                }
            }

            if (!messagesToDisplay.isEmpty()) {
                rvReply.visibility = View.VISIBLE
                lineView.visibility = View.VISIBLE
                lineView.setBackgroundColor(-0x5c4d46)
                // A new layout manager is set on each bind, but an existing nested adapter is
                // reused and only its list is replaced.
                rvReply.setLayoutManager(LinearLayoutManager(activity))
                var snsCommentAdapter =
                    rvReply.adapter as? SNSCommentAdapter
                if (null == snsCommentAdapter) snsCommentAdapter =
                    SNSCommentAdapter(boardAdapter, true)
                if (null == rvReply.adapter) rvReply.adapter = snsCommentAdapter
                snsCommentAdapter.setList(messagesToDisplay)
            } else {
                (rvReply.adapter as? SNSCommentAdapter)?.setList(null)
                rvReply.visibility = View.GONE
            }
        } else {
            lineView.visibility = View.VISIBLE
            // Inside the reply list, rows for deeper replies draw no line background, while direct
            // replies get the coloured line.
            if (item is RORSnsComment) {
                lineView.setBackgroundCompat(null)
            } else {
                lineView.setBackgroundColor(-0x5c4d46)
            }
        }
    }

    /**
     * Payloads are ignored, so a partial update triggers the same full rebind as a normal bind.
     */
    override fun convert(
        helper: BaseViewHolder,
        item: SNSCommentEntity,
        payloads: List<Any>
    ) {
        convert(helper, item)
    }

    /**
     * Copies the listed fields of a comment into this subclass; the type alone marks a
     * reply-to-reply, and convert checks it to place and style such rows.
     */
    class RORSnsComment(snsCommentEntity: SNSCommentEntity) :
        SNSCommentEntity(
            snsCommentEntity._id,
            snsCommentEntity.snsId,
            snsCommentEntity.UserId,
            snsCommentEntity.ToUserId,
            snsCommentEntity.Content,
            snsCommentEntity.Comment_id,
            snsCommentEntity.Media_List,
            snsCommentEntity.Praise_List,
            snsCommentEntity.Time
        )
}
