/*
 * Renders a chat conversation as a list of message rows. Each row is left or right by whether the
 * sender is the logged-in user, and is filled by message type: system notices as a centred line,
 * text and emoji as measured bubbles, voice with play controls and a wave animation, and pictures
 * or Internal_Image messages with local-file or download handling. convert runs buildMessageBody
 * and then setMessageFunctions for every row. onCreateViewHolder first captures bubble padding and
 * the widest content width, and the body builder reads those values later. Missing media are
 * queued in pendingDownloads and handed to the activity in one batch after a short debounce.
 * Per-row state lives in view tags so a recycled row can tell whether it still shows the same
 * message.
 */
package com.jalvifen.zenvafen3.ui

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import sj.keyboard.utils.EmoticonsKeyboardUtils
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.java.memoryleakfixer.JavaReflectUtils
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.coorchice.library.SuperTextView
import com.zenvafen.timsdk.SystemTimeAdjuster
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.IMDaoHelper
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.BaseTMessage
import com.zenvafen.timsdk.entity.Friend
import com.zenvafen.timsdk.entity.GroupChat
import com.zenvafen.timsdk.entity.ImUser
import com.zenvafen.timsdk.entity.TChatMessage
import com.zenvafen.timsdk.entity.TMessageType
import com.zenvafen.timsdk.isNonEmptyFile
import com.zenvafen.timsdk.utils.HeadsetPlugReceiver
import com.zenvafen.timsdk.utils.MediaUtils
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.ThemeColors
import com.jalvifen.zenvafen3.config.ZenvaFenAppGlideModule
import com.jalvifen.zenvafen3.config.loadUrl
import com.jalvifen.zenvafen3.obb.AppResourceManifest
import com.jalvifen.zenvafen3.utils.md5
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.DownloadManager
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.getPictureUrl
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.IsFriendNotificationMessage
import com.jalvifen.zenvafen3.utils.startActivityWith
import com.jalvifen.zenvafen3.utils.log_getVoiceDuration
import com.jalvifen.zenvafen3.utils.postDelayedSafely
import com.jalvifen.zenvafen3.utils.resetButtonState
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import com.jalvifen.zenvafen3.utils.setPaddingCompat
import com.jalvifen.zenvafen3.utils.setHorizontalPadding
import com.jalvifen.zenvafen3.utils.setPaddingCompat
import com.jalvifen.zenvafen3.utils.setTextColorFromBuilder
import com.jalvifen.zenvafen3.utils.uscimMessage
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.AudioPlayView
import com.jalvifen.zenvafen3.widgets.StatedButton
import com.xujiaji.happybubble.BubbleDialog
import com.xujiaji.happybubble.BubbleLayout
import io.github.rockerhieu.emojicon.EmojiconTextView
import java.io.File
import java.util.ArrayList
import java.util.Calendar
import kotlin.math.min
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

/**
 * Passes 0 as the base layout id because onCreateDefViewHolder picks the layout per view type.
 * Most session, playback and download work goes through static IMChatActivity helpers that take
 * the activity instance.
 */
class IMChatMessageAdapter(
    private val activity: IMChatActivity
) : BaseQuickAdapter<BaseTMessage, BaseViewHolder>(0) {
    /**
     * Download tasks collected while rows are bound, by the voice branch and by downloadImage. The
     * delayed runnable at the end of buildMessageBody copies them, clears the list and hands the
     * copy to the activity, so tasks added after that go into the next batch.
     */
    val pendingDownloads = mutableListOf<DownloadManager.DownloadTask2>()
    /**
     * Maps each bound voice-mode toggle button to whether its row is the user's own, so
     * refreshVoiceButtons can repaint every toggle after the mode changes. Keys are views, so
     * rebinding a recycled toggle overwrites its entry instead of adding a new one; entries are
     * never removed here.
     */
    private val voiceButtonStates = mutableMapOf<View, Boolean>()

    /**
     * Left, top, right and bottom padding of R.id.textView as inflated, in that order. A -1 in
     * slot 1 means the values are not captured yet. Bubble branches later apply these values to
     * msgLayout instead of the text view.
     */
    var bubblePadding = intArrayOf(-1, -1, -1, -1)
    /**
     * Widest space a bubble may take, in pixels; 0 means it is not measured yet. For example, a
     * 1080 px screen with 24 px row padding on each side, 16 px msgLayout margins on each side and
     * a 120 px avatar gives 1080 - 48 - 32 - 120 = 880.
     */
    var maxContentWidth: Int = 0
    /**
     * The msgLayout matchConstraintMinWidth from the inflated layout. It is restored on every bind
     * because the single-line text path overwrites the minimum width with a measured value.
     */
    private var constraintMinWidth: Int = 0
    /**
     * 280dp converted to pixels, computed on first holder creation; used as the square size of the
     * Internal_Image placeholder in state 6.
     */
    private var maxImageSize: Int = 0

    /**
     * View type for messages from other users; viewTypeSelf marks messages whose sender equals the
     * logged-in id.
     */
    private val viewTypeOther = 1
    private val viewTypeSelf = 2

    /**
     * isSelf is a plain id comparison with the logged-in user. The body is built before
     * setMessageFunctions so that the menu listeners set there replace any long-click listeners
     * the body branches put on msgLayout, gifHolderView or textStView.
     */
    override fun convert(holder: BaseViewHolder, item: BaseTMessage) {
        val isSelf = item.from == IMChatActivity.getLoginUserId(activity)
        LogUtil.info(activity.tag, "convert ${holder.layoutPosition} ${holder.itemView.hashCode()}")

        buildMessageBody(holder, item, isSelf)
        setMessageFunctions(holder, item)
    }

    /**
     * Own messages map to viewTypeSelf and everything else to viewTypeOther. A position with no
     * item falls back to the base type, which onCreateDefViewHolder in turn hands back to the base
     * adapter.
     */
    override fun getDefItemViewType(position: Int): Int {
        return getItemOrNull(position)?.let {
            if (IMChatActivity.getLoginUserId(activity) == it.from) {
                viewTypeSelf
            } else {
                viewTypeOther
            }
        } ?: super.getDefItemViewType(position)
    }

    /**
     * In group chats both view types inflate R.layout.activity_imv2_chat_msg_left, so own and
     * other messages share the left-hand layout there; only one-to-one chats use the right-hand
     * layout for own messages.
     */
    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int) =
        when (viewType) {
            viewTypeOther -> createBaseViewHolder(
                parent,
                if (IMChatActivity.getIsGroupChat(activity)) R.layout.activity_imv2_chat_msg_left else R.layout.activity_imv2_chat_msg_left
            )
            viewTypeSelf -> createBaseViewHolder(
                parent,
                if (IMChatActivity.getIsGroupChat(activity)) R.layout.activity_imv2_chat_msg_left else R.layout.activity_imv2_chat_msg_right
            )
            else -> super.onCreateDefViewHolder(parent, viewType)
        }

    /**
     * Creates the holder and, on the first holder of either message type, measures the shared
     * sizing fields that buildMessageBody depends on. The voice wave view is configured on every
     * new holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val baseViewHolder = super.onCreateViewHolder(parent, viewType)
        if (maxImageSize == 0) {
            maxImageSize = DisplayUtils.dpToPx(context, 280f)
        }

        // Runs only while maxContentWidth is still 0, so in practice it runs once, on the first
        // message holder. As a result, R.id.textView padding is zeroed here only for that holder;
        // text binds zero it again on every row.
        if (maxContentWidth == 0 && (viewType == viewTypeOther || viewType == viewTypeSelf)) {
            val left = baseViewHolder.getView<View>(R.id.textView)
            // Captures the padding before it is cleared on the next step; without the -1 guard a
            // later pass would record the zeros.
            if (bubblePadding[1] == -1) {
                bubblePadding[0] = left.paddingLeft
                bubblePadding[1] = left.paddingTop
                bubblePadding[2] = left.paddingRight
                bubblePadding[3] = left.paddingBottom
            }
            // The bubble padding moves from the text view to msgLayout. buildMessageBody applies
            // all four sides or only the horizontal ones depending on the bubble kind.
            left.setPaddingCompat(0, 0, 0, 0)

            // Subtracts row padding, msgLayout margins and the avatar's fixed layout width from
            // the screen width. This relies on the avatar having a pixel width rather than
            // WRAP_CONTENT or MATCH_PARENT, which are negative constants.
            val widthPixels = context.resources.displayMetrics.widthPixels
            maxContentWidth = widthPixels -
                    (baseViewHolder.itemView.paddingLeft + baseViewHolder.itemView.paddingRight)
            val layoutParams = baseViewHolder.getView<View>(R.id.msgLayout).layoutParams as ViewGroup.MarginLayoutParams
            maxContentWidth -= layoutParams.leftMargin + layoutParams.rightMargin
            maxContentWidth -= baseViewHolder.getView<View>(R.id.imageAvatarView).layoutParams.width

            // msgLayout must sit directly in a ConstraintLayout, because its params are cast to
            // ConstraintLayout.LayoutParams here and again on every bind.
            val layoutParamsConstraint = baseViewHolder.getView<View>(R.id.msgLayout).layoutParams as ConstraintLayout.LayoutParams
            constraintMinWidth = layoutParamsConstraint.matchConstraintMinWidth
        }

        // Sets the wave drawing once per holder: line width scale 2 relative to the divider, and
        // five repeating bar height scales.
        val voiceWave: AudioPlayView? = baseViewHolder.getView(R.id.voice_wave_view)
        voiceWave?.apply {
            setLineWidthScaleWithDivider(2f)
            setLineHeightScales(.2f, .6f, .4f, .8f, .6f)
        }
        return baseViewHolder
    }

    private fun refreshHolder(holder: BaseViewHolder, callTag: String) {
        // Intentionally empty.
    }

    /**
     * Rebinds one row for msg. It first resets views a recycled row may still carry from another
     * message: it stops the GIF, cancels the voice animator, and restores msgLayout width, minimum
     * width and padding. It then resolves the sender for the avatar and runs the branch for the
     * message type. Each branch returns whether the row is a system notice, which drives the
     * avatar binding. Any queued downloads are scheduled last.
     */
    private fun buildMessageBody(holder: BaseViewHolder, msg: BaseTMessage, isSelf: Boolean) {
        LogUtil.warn(
            activity.tag,
            "buildMessageBody  msgId ${msg.msgId} state ${msg.state} $msg holder $holder"
        )

        // The neighbour is the item one position above. At position 0, or while the holder has no
        // adapter position, getItemOrNull gets an out-of-range index and returns null, which makes
        // the divider type 1.
        val previous = getItemOrNull(holder.adapterPosition - 1)
        // Result is -1 for no time banner, 0 for a time banner only, and 1 for a banner plus the
        // lineEndView marker.
        val timeDividerType = getTimeDividerType(previous, msg)
        val isUscimMessage = (msg as? TChatMessage)?.uscimMessage == true

        when (timeDividerType) {
            -1 -> {
                holder.setGone(R.id.bannerTimeView, true)
                holder.setGone(R.id.lineEndView, true)
                // Without a banner the avatar shows only when the sender differs from the previous
                // message's sender. setVisible(false) keeps the avatar's space, so consecutive
                // bubbles from one sender stay aligned.
                holder.setVisible(R.id.imageAvatarView, msg.from != previous?.from)
            }

            0 -> {
                holder.setGone(R.id.bannerTimeView, false)
                holder.setGone(R.id.lineEndView, true)
                holder.setVisible(R.id.imageAvatarView, true)
                holder.setText(R.id.bannerTimeView, activity.formatMessageTime(msg.createTime!!))
            }

            1 -> {
                holder.setGone(R.id.bannerTimeView, false)
                holder.setGone(R.id.lineEndView, false)
                holder.setVisible(R.id.imageAvatarView, true)
                holder.setText(R.id.bannerTimeView, activity.formatMessageTime(msg.createTime!!))
            }
        }

        // The centred line view is hidden by default; only the system-notice branch shows it.
        holder.setGone(R.id.lineContentView, true)
        val msgLayout = holder.getView<ViewGroup>(R.id.msgLayout)
        val textBubble = holder.getView<SuperTextView>(R.id.textStView)
        val avatar = holder.getView<SuperTextView>(R.id.imageAvatarView)
        val voiceWave = holder.getView<AudioPlayView>(R.id.voice_wave_view)
        // The voice animator is cached on the wave view's tag. Rebinding a recycled row reuses it,
        // so one ObjectAnimator exists per wave view.
        val anim_msg_voice = voiceWave.tag as? ObjectAnimator
        val gifView = holder.getView<GifImageView>(R.id.gifHolderView)
        val drawable = gifView.drawable as? GifDrawable
        // Stops a running GIF so a recycled row does not keep animating the image of the message
        // it showed before.
        if (drawable?.isPlaying == true) {
            drawable.stop()
        }
        // Cancels the wave animation unconditionally. The voice branch restarts it only when this
        // message is the one currently playing.
        anim_msg_voice?.cancel()
        (msgLayout.layoutParams as ConstraintLayout.LayoutParams).apply {
            width = ViewGroup.LayoutParams.WRAP_CONTENT
            matchConstraintMinWidth = constraintMinWidth
        }
        msgLayout.setPaddingCompat(0, 0, 0, 0)

        // Looks up the sender in the SDK user cache first. In a group chat it then searches the
        // session's member list; otherwise it uses the friend session's user only when the
        // friend's contactId matches the sender.
        var avatarData: ImUser? = TimSdk.getCachedUser(msg.from)
        if (avatarData == null) {
            if (IMChatActivity.getIsGroupChat(activity)) {
                val session = IMChatActivity.getSession(activity)
                if (session is GroupChat) {
                    val members = session.Member
                    if (members != null) {
                        // Stops at the first member whose user id matches the sender.
                        for (member in members) {
                            val uinfo = member.uinfo
                            if (uinfo != null && uinfo._id == msg.from) {
                                avatarData = uinfo
                            }
                            if (avatarData != null) break
                        }
                    }
                }
            } else {
                val session = IMChatActivity.getSession(activity)
                if (session is Friend && session.contactId == msg.from) {
                    avatarData = session.uinfo
                }
            }
        }

        // In group chats a long press on the avatar opens the user popup. The listener is removed
        // when the sender is unknown, so a recycled avatar cannot open the popup for a user from
        // another row.
        if (IMChatActivity.getIsGroupChat(activity)) {
            if (avatarData != null) {
                avatar.setOnLongClickListener { v ->
                    IMChatActivity.showUserPopupBridge(activity, v, avatarData!!)
                    true
                }
            } else {
                avatar.setOnLongClickListener(null)
            }
        }

        if (avatarData == null) {//临时刷新一个头像
            // Removing message 1 before reposting it debounces the reload. A burst of rows with
            // unknown senders triggers one reload of session members 300 ms after the last such
            // bind.
            IMChatActivity.getTaskHandler(activity).removeMessages(1)
            IMChatActivity.getTaskHandler(activity).sendTaskIfAlive(1, 300L, context) {
                IMChatActivity.reloadSessionMembers(activity)
            }
        }

        // True only for friend and group system notices; those rows hide the bubble and avatar and
        // show the text on the centred line view.
        val isSystemMessage = when (msg.type) {
            TMessageType.User_Friend_Delete,
            TMessageType.User_Friend_Invitation,
            TMessageType.User_Friend_Agree,
            TMessageType.User_Friend_Shield,
            TMessageType.User_Friend_Reject,
            TMessageType.GroupSystemNotification
                -> {

                // Clearing the tag ensures that a later text bind on this recycled row cannot take
                // the same-message path with a cached emoji string left from an earlier message.
                msgLayout.tag = null
                // With no resource argument the bubble background and padding are removed and the
                // remembered bubble resource is reset to 0.
                setBubbleBackground(msgLayout)
                drawable?.recycle()
                gifView.setImageDrawable(null)

                holder.setGone(R.id.imageAvatarView, true)

                holder.setGone(R.id.msgLayout, true)
                holder.setGone(R.id.invisibleView, true)
                holder.setGone(R.id.sendStateImageView, true)

                holder.setGone(R.id.lineContentView, false)
                holder.setText(R.id.lineContentView, activity.getMessageText(msg))
                true
            }

            // Text and emoji rows show the message in R.id.textView inside msgLayout. They first
            // show text, then measure it after layout to decide between a single-line bubble and
            // the padded multi-line layout.
            TMessageType.Emoji,
            TMessageType.Text
                -> {
                drawable?.recycle()
                gifView.setImageDrawable(null)

                (avatar.layoutParams as ConstraintLayout.LayoutParams).verticalBias = 1f
                holder.setGone(R.id.msgLayout, false)
                holder.setGone(R.id.invisibleView, true)
                holder.setGone(R.id.sendStateImageView, true)

                holder.setGone(R.id.voiceLayout, true)
                holder.setGone(R.id.textStView, true)
                holder.setGone(R.id.gifHolderView, true)

                holder.setGone(R.id.textView, false)
                val sendStateImage = holder.getView<View>(R.id.sendStateImageView)
                val invisibleView = holder.getView<ProgressBar>(R.id.invisibleView)
                // The send-state icon is disabled by default; only the failed state 3 enables it
                // and opens the resend dialog.
                sendStateImage.isEnabled = false
                // State 1 shows the progress spinner, and state 3 shows the clickable failure
                // icon. Any other state shows neither.
                when (msg.state) {
                    1 -> {
                        sendStateImage.visibility = View.GONE
                        invisibleView.visibility = View.VISIBLE
                    }

                    3 -> {
                        sendStateImage.visibility = View.VISIBLE
                        invisibleView.visibility = View.GONE
                        sendStateImage.isEnabled = true
                        bindResendClick(msg, sendStateImage, invisibleView, holder)
                    }

                    else -> {
                        sendStateImage.visibility = View.GONE
                        invisibleView.visibility = View.GONE
                    }
                }

                val lineContent = holder.getView<TextView>(R.id.textView)
                (lineContent as? EmojiconTextView)?.setUseSystemDefault(true)

                // A null content is treated as an empty string, so the rest of the branch always
                // measures and shows a non-null text.
                val messageContent = (msg as TChatMessage).content ?: ""
                // sameMessage is true when this row was last bound to the same message id. In that
                // case the emoji conversion is read back from the container tag instead of running
                // the regex again.
                val sameMessage = msgLayout.tag == msg.msgId
                msgLayout.tag = msg.msgId
                // The emoji-replaced text is cached on the container under the text view id
                val emojiConverted =
                    if (sameMessage) msgLayout.getTag(R.id.textView)?.toString() ?: ""
                    else IMChatActivity.emojiRegex.replace(messageContent, "\uD83D\uDE04")
                // On a first bind the tag stores the converted text only when the regex changed
                // something; otherwise it stores "". For example, "hello" is stored as "", while a
                // message with emoji stores the converted string.
                if (!sameMessage) {
                    msgLayout.setTag(R.id.textView, if (emojiConverted != messageContent) emojiConverted else "")
                }
                // On a rebind, a non-empty cached string means the shown text differs from the
                // content. On a first bind the two strings are compared directly.
                val contentChanged =
                    if (sameMessage) emojiConverted.isNotEmpty() else emojiConverted != messageContent
                // The converted text is what gets laid out and measured. If the same message is
                // rebound with no emoji, the text is left as it is because the row already shows
                // this message.
                if (contentChanged || !sameMessage) {
                    val start = System.currentTimeMillis()
                    lineContent.text = emojiConverted
                    LogUtil.debug("gyTest", "表情替换耗时：${System.currentTimeMillis() - start}")
                    lineContent.maxLines = Int.MAX_VALUE
                }

                // The bubble resource chosen by an earlier measurement is looked up by the hash of
                // the message id. 0 means none is known yet, which removes the background until
                // the posted check below decides.
                val cachedBg = IMChatActivity.getImageSizeCache(activity).get(msg.msgId.hashCode())
                val bgRes = cachedBg ?: 0
                setBubbleBackground(msgLayout, msg.msgId, bgRes)
                // Only the two chat selectors mark a single-line bubble; no other resource is
                // stored in the cache by this adapter.
                val singleLineBubble = (bgRes == R.drawable.selector_chat_right_bg) ||
                        (bgRes == R.drawable.selector_chat_left_bg)

                if (singleLineBubble) {
                    // Single-line bubbles keep the horizontal padding and drop the vertical
                    // padding, show one line, centre the avatar vertically and centre the text in
                    // its frame.
                    msgLayout.setPaddingCompat(bubblePadding[0], 0, bubblePadding[2], 0)

                    lineContent.maxLines = 1
                    (avatar.layoutParams as ConstraintLayout.LayoutParams).verticalBias = 0.5f
                    (lineContent.layoutParams as FrameLayout.LayoutParams).gravity = Gravity.CENTER
                    // The minimum width is the measured text width plus both horizontal paddings.
                    // For example, 200 px of text with 30 px on each side gives a minimum width of
                    // 260.
                    val horizontalPadding = bubblePadding[0] + bubblePadding[2]
                    val seg = (lineContent.paint.measureText(lineContent.text, 0, lineContent.text.length) +
                            horizontalPadding).toInt()
                    (msgLayout.layoutParams as ConstraintLayout.LayoutParams).matchConstraintMinWidth = seg
                    // The width was measured on the converted text; the original content is
                    // restored afterwards when the two differ.
                    if (contentChanged) lineContent.text = messageContent
                } else {
                    msgLayout.setPaddingCompat(
                        bubblePadding[0],
                        bubblePadding[1],
                        bubblePadding[2],
                        bubblePadding[3]
                    )
                }
                // Resets the text view to wrap its content with no padding of its own, since
                // padding is carried by msgLayout.
                lineContent.layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT
                lineContent.setPaddingCompat(0, 0, 0, 0)

                lineContent.setTag(R.id.tagContentKey, 2144)
                // The multi-line path checks again after layout. The check is skipped if the row
                // has since been rebound to another message, which it detects by the changed
                // msgLayout tag.
                if (!singleLineBubble) {
                    lineContent.postDelayedSafely {
                        if (msgLayout.tag != msg.msgId) return@postDelayedSafely
                        val textWidth = lineContent.paint.measureText(lineContent.text, 0, lineContent.text.length) +
                                bubblePadding[0] + bubblePadding[2]
                        // One line of text that fits in maxContentWidth becomes a single-line
                        // bubble. For example, 300 px of text plus 60 px of padding is 360, which
                        // fits in 880. The selector is cached under the message id and the row is
                        // rebound through notifyItemChanged, so the next bind takes the
                        // single-line path.
                        if (lineContent.lineCount <= 1 && textWidth <= maxContentWidth) {
                            setBubbleBackground(
                                msgLayout,
                                msg.msgId,
                                if (isSelf) R.drawable.selector_chat_right_bg else R.drawable.selector_chat_left_bg
                            )
                            notifyItemChanged(holder.adapterPosition)
                        } else if (contentChanged) {
                            lineContent.text = messageContent
                        }
                    }
                }
                false
            }

            // Voice rows use a fixed-width bubble with a duration label, a play button and a mode
            // toggle. Playback goes through MediaUtils with the activity's player callback.
            TMessageType.Voice
                -> {
                // The bubble width is maxContentWidth minus the smaller horizontal margin. For
                // example, 880 - min(16, 40) = 864.
                msgLayout.layoutParams.width =
                    maxContentWidth - msgLayout.layoutParams.let {
                        min(
                            (it as ViewGroup.MarginLayoutParams).leftMargin,
                            it.rightMargin
                        )
                    }
                // Reuses the cached animator, or creates one that animates the wave view's
                // "transY" property from 0 to twice its height over one second, repeating without
                // end at a linear rate. It is then stored in the wave view's tag.
                val voiceAnimator = anim_msg_voice ?: ObjectAnimator.ofFloat(
                    voiceWave, "transY", 0f,
                    voiceWave.layoutParams.height * 2f
                ).apply {
                    duration = 1000L
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.RESTART
                    interpolator = LinearInterpolator()
                    addListener(AudioPlayAnimatorListener(voiceWave))

                    voiceWave.tag = this
                    LogUtil.info("gyTest", "create anim_msg_voice $this")
                }

                msgLayout.tag = msg.msgId
                drawable?.recycle()
                gifView.setImageDrawable(null)

                (avatar.layoutParams as ConstraintLayout.LayoutParams).verticalBias = .5f
                holder.setGone(R.id.msgLayout, false)
                holder.setGone(R.id.invisibleView, true)
                holder.setGone(R.id.sendStateImageView, true)

                holder.setGone(R.id.textView, true)
                holder.setGone(R.id.textStView, true)
                holder.setGone(R.id.gifHolderView, true)

                holder.setGone(R.id.voiceLayout, false)
                holder.setTextColor(R.id.voiceDurationView, Color.WHITE)
                // An empty message id means this bubble choice is not written to the shared size
                // cache, unlike text bubbles.
                setBubbleBackground(
                    msgLayout,
                    "",
                    if (isSelf) R.drawable.selector_chat_right_bg else R.drawable.selector_chat_left_bg
                )
                msgLayout.setPaddingCompat(bubblePadding[0], 0, bubblePadding[2], 0)
                voiceWave.setColor(ThemeColors.Palette.voiceWaveColor)

                val voice = msg as TChatMessage
                // Uscim messages take their duration from log_getVoiceDuration; others use the
                // stored mediaDuration. The label is that number followed by two single quotes.
                if (!isUscimMessage) {
                    holder.setText(R.id.voiceDurationView, voice.getMediaDuration().toString() + "''")
                } else {
                    holder.setText(R.id.voiceDurationView, log_getVoiceDuration(voice).toString() + "''")
                }

                val tvVoicePlayState = holder.getView<StatedButton>(R.id.voicePlayButton)
                val voPlayToggle = holder.getView<StatedButton>(R.id.playToggleButton)
                // Registers this toggle so a mode change on any row repaints it as well.
                voiceButtonStates[voPlayToggle] = isSelf
                val sendStateImage = holder.getView<View>(R.id.sendStateImageView)
                val invisibleView = holder.getView<ProgressBar>(R.id.invisibleView)

                val mp3FileId = voice.getFileId()
                // Auto-play is assumed on when the preference was never stored; the toggle
                // background reflects the current mode and side.
                val voModeAuto: Boolean =
                    AppConfig.get(AppConfig.ConfigKey.Key_VoiceAutoPlay, Boolean::class.java, true) as Boolean

                voPlayToggle.setBackgroundResource(
                    if (voModeAuto) {
                        if (isSelf) R.drawable.chat_bottom_voice_auto_expand_right
                        else R.drawable.chat_bottom_voice_auto_expand_left
                    } else {
                        if (isSelf) R.drawable.chat_bottom_voice_manual_right
                        else R.drawable.chat_bottom_voice_manual_left
                    }
                )
                // pl4 is 16dp in pixels. In one-to-one chats own rows put the doubled padding on
                // the left; other rows put it on the right. At density 2, an own row gets 64, 32,
                // 4, 32.
                val pl4 = DisplayUtils.dpToPx(context, 16f)
                fun isSelfInSession(): Boolean = !IMChatActivity.getIsGroupChat(activity) && isSelf
                voPlayToggle.setPaddingCompat(
                    if (isSelfInSession()) pl4 * 2 else 4, pl4,
                    if (isSelfInSession()) 4 else pl4 * 2, pl4
                )
                // The tap flips the stored auto-play preference; the local named oldVoModeAuto
                // holds the new, negated value. It then stops playback and repaints every toggle.
                // If the message that was playing is this one, its play button is clicked again
                // after 200 ms so playback restarts in the new mode.
                voPlayToggle.setOnClickListener { v ->
                    if (v.releaseLock()) return@setOnClickListener
                    val key = AppConfig.ConfigKey.Key_VoiceAutoPlay
                    val oldVoModeAuto = !(AppConfig.get(key, Boolean::class.java, true) as Boolean)
                    AppConfig.put(key, oldVoModeAuto)
                    val lastPlayVoiceId = IMChatActivity.getLastPlayingVoiceMsgId(activity)
                    MediaUtils.stopPlayback()
                    refreshVoiceButtons(oldVoModeAuto)
                    if (lastPlayVoiceId.isNullOrEmpty()) return@setOnClickListener
                    if (lastPlayVoiceId == msg.msgId) {
                        v.postDelayed({ tvVoicePlayState.performClick() }, 200L)
                    }
                }

                // Set to true only when a playable local file is known; it decides whether the
                // play button gets a click handler.
                var setVisible = false
                if (!mp3FileId.isNullOrEmpty()) {
                    val parentFile = File(TimSdk.getFileStore().getMessageDir(msg))
                    if (!parentFile.exists()) {
                        parentFile.mkdirs()
                    }
                    val msgLocalPath = msg.localFilePath
                    // The audio path is the message's localFilePath when set, otherwise the
                    // message directory plus the file id. It counts as present only if the file is
                    // non-empty.
                    val isFileExists = (if (msgLocalPath.isNullOrEmpty()) {
                        parentFile.absolutePath + File.separator + mp3FileId
                    } else msgLocalPath).isNonEmptyFile()
                    // State 7, or an own message whose file is missing, takes the error path.
                    // Otherwise a present file is shown by its state, and another user's missing
                    // file is downloaded.
                    if (msg.state != 7 && (isFileExists || !isSelf)) {
                        if (isFileExists) {
                            when (msg.state) {
                                1 -> {
                                    sendStateImage.visibility = View.GONE
                                    invisibleView.visibility = View.VISIBLE
                                }

                                2 -> {
                                    sendStateImage.visibility = View.GONE
                                    invisibleView.visibility = View.GONE
                                }

                                3 -> {
                                    sendStateImage.visibility = View.VISIBLE
                                    invisibleView.visibility = View.GONE
                                    sendStateImage.isEnabled = true
                                    sendStateImage.setOnClickListener { v ->
                                        if (v.releaseLock()) return@setOnClickListener
                                        invisibleView.visibility = View.VISIBLE
                                        IMChatActivity.sendMessageBridge(activity, msg)
                                    }
                                }

                                // Once the file exists, download states 4 and 6 become 5. The
                                // state is set both on the session's latest message, when that
                                // message is this one, and through the open session.
                                4, 6 -> {
                                    sendStateImage.visibility = View.GONE
                                    invisibleView.visibility = View.GONE

                                    val holderRight = TSessionManager.findSession(activity.getCurUserId())
                                    if (holderRight != null) {
                                        if (holderRight.latestNewMessage?.msgId == msg.msgId) {
                                            holderRight.latestNewMessage?.state = 5
                                        }
                                    }
                                    IMChatActivity.getSession(activity)?.updateMessageState(msg.msgId, 5)
                                }

                                else -> {
                                    sendStateImage.visibility = View.GONE
                                    invisibleView.visibility = View.GONE
                                }
                            }
                            setVisible = true
                        } else {
                            when (msg.state) {
                                // State 0 is moved to 4 and persisted. The spinner shows, and a
                                // task is queued to fetch the file from the download base URL plus
                                // the file id into the message directory. Non-uscim tasks carry
                                // the stored cookie when one exists.
                                0, 4 -> {
                                    if (msg.state != 4) {
                                        IMChatActivity.getSession(activity)?.updateMessageState(msg.msgId, 4, true)
                                        msg.state = 4
                                    }
                                    sendStateImage.visibility = View.GONE
                                    invisibleView.visibility = View.VISIBLE
                                    if (!parentFile.exists()) {
                                        parentFile.mkdirs()
                                    }
                                    val downloadFile = Constant.DownloadFile_Base_URL + mp3FileId
                                    pendingDownloads.add(
                                        DownloadManager.DownloadTask2(
                                            downloadFile,
                                            parentFile.absolutePath,
                                            mp3FileId,
                                            mp3FileId
                                        ).apply {
                                            tag = IMChatActivity.MsgStatus(msg.msgId, msg.state)
                                            finished = isUscimMessage
                                            if (!isUscimMessage) {
                                                val cookie: String? =
                                                    AppConfig.get(AppConfig.ConfigKey.cookie, String::class.java)
                                                if (cookie != null && cookie.isNotEmpty()) addHeader("Cookie", cookie)
                                            }
                                        })
                                }

                                // State 6 persists state 6 and makes the icon clickable through
                                // ContainerClickListener.
                                6 -> {
                                    IMChatActivity.getSession(activity)?.updateMessageState(msg.msgId, 6, true)
                                    sendStateImage.visibility = View.VISIBLE
                                    sendStateImage.isEnabled = true
                                    bindFileClick(msg, holder, sendStateImage)
                                }
                            }
                        }
                    } else {
                        // Error path: the message is moved to state 7 once, and the icon is shown
                        // disabled.
                        if (msg.state != 7) {
                            IMChatActivity.getSession(activity)?.updateMessageState(msg.msgId, 7, true)
                            msg.state = 7
                        }
                        sendStateImage.isEnabled = false
                        sendStateImage.visibility = View.VISIBLE
                    }
                } else if (msg.localFilePath.isNonEmptyFile()) {
                    setVisible = true
                    if (msg.state == 1) {
                        sendStateImage.visibility = View.GONE
                        invisibleView.visibility = View.VISIBLE
                    } else if (msg.state == 3) {
                        sendStateImage.visibility = View.VISIBLE
                        sendStateImage.isEnabled = true
                        invisibleView.visibility = View.GONE
                        sendStateImage.setOnClickListener { v ->
                            if (v.releaseLock()) return@setOnClickListener
                            invisibleView.visibility = View.VISIBLE
                            IMChatActivity.sendMessageBridge(activity, msg)
                        }
                    }
                }

                if (setVisible) {
                    // Only the message the activity reports as currently playing restarts the wave
                    // animation, hands the animator to the activity and shows the stop icon; all
                    // others show the play icon.
                    if (IMChatActivity.getLastPlayingVoiceMsgId(activity) == msg.msgId) {
                        voiceAnimator.start()
                        IMChatActivity.setRecordAnimator(activity, voiceAnimator)
                        LogUtil.info(activity.tag, "当前播放语音 ${msg.msgId}")
                        tvVoicePlayState.setBackgroundResource(if (isSelf) R.drawable.stop_r else R.drawable.stop_l)
                    } else {
                        tvVoicePlayState.setBackgroundResource(if (isSelf) R.drawable.play_r else R.drawable.play_l)
                    }
                    tvVoicePlayState.setPaddingCompat(
                        if (isSelfInSession()) 4 else pl4, pl4,
                        if (isSelfInSession()) pl4 else 4, pl4
                    )
                    tvVoicePlayState.isEnabled = true
                    // Tapping the message that is already playing pauses it on the IO executor and
                    // marks the pause as user-initiated. Tapping another message stops the current
                    // playback first, then starts this file.
                    tvVoicePlayState.setOnClickListener { v ->
                        if (v.releaseLock()) return@setOnClickListener

                        if (IMChatActivity.getLastPlayingVoiceMsgId(activity) != null) {
                            if (IMChatActivity.getLastPlayingVoiceMsgId(activity) == msg.msgId) {
                                Schedulers.io.execute {
                                    MediaUtils.setFocusEnabled(false)
                                    MediaUtils.pausePlayback()
                                    v.resetButtonState()
                                }
                                return@setOnClickListener
                            }
                            MediaUtils.stopPlayback()
                        }

                        // The activity's player callback is flagged for a check before a new
                        // playback starts.
                        val mediaPlayerCallback = IMChatActivity.getMediaPlayerCallback(activity)
                        (mediaPlayerCallback as InnerClassHelper.InnerClassTarget<*>).notifyNeedCheck()

                        val parentFile = File(TimSdk.getFileStore().getMessageDir(msg))
                        val voiceAutoPlay: Boolean? = AppConfig.get(
                            AppConfig.ConfigKey.Key_VoiceAutoPlay,
                            Boolean::class.java,
                            true
                        )
                        // Audio routing and playback run on the IO executor. The headset listener
                        // is cleared, the loudspeaker is switched off if it was on, and the route
                        // is refreshed before MediaUtils.play gets the file path, the callback,
                        // the message id and the auto-play preference.
                        Schedulers.io.execute {
                            HeadsetPlugReceiver.setScoListener(null)
                            val loudspeakerOn = HeadsetPlugReceiver.isBluetoothScoOn()
                            if (loudspeakerOn) HeadsetPlugReceiver.setBluetoothScoOn2(false)
                            HeadsetPlugReceiver.stopBluetoothSco2()
                            LogUtil.info("gyTest", "playVoice " + msg.msgId + " holder " + holder)
                            val localPath = msg.localFilePath
                            MediaUtils.playVoice(
                                if (localPath.isNullOrEmpty()) parentFile.absolutePath + File.separator + mp3FileId
                                else localPath,
                                IMChatActivity.getMediaPlayerCallback(activity),
                                msg.msgId,
                                true,
                                resumeOnFocus = voiceAutoPlay
                            )
                            v.resetButtonState()
                        }
                    }
                } else {
                    // Without a playable file only the idle play icon is set; no click handler is
                    // attached in this case.
                    tvVoicePlayState.setBackgroundResource(if (isSelf) R.drawable.play_r else R.drawable.play_l)
                }
                false
            }

            // Picture rows show the image in the SuperTextView bubble. Internal_Image rows use the
            // GIF view and may be served from an app resource file instead of the network.
            TMessageType.Internal_Image,
            TMessageType.Picture
                -> {

                msgLayout.tag = msg.msgId

                val layoutParams = avatar.layoutParams as ConstraintLayout.LayoutParams
                layoutParams.verticalBias = 0f
                val isInternalImage = msg.type == TMessageType.Internal_Image
                val image = msg as TChatMessage

                drawable?.recycle()

                val imageFileId = image.getFileId()
                val localAssetFilePath: String
                // An Internal_Image first looks for a bundled resource named from "Internal_Image"
                // and the file id. If one is found, its file path becomes localAssetFilePath;
                // otherwise the path is "" and the network path is used.
                if (isInternalImage) {
                    holder.setGone(R.id.textStView, true)
                    holder.setGone(R.id.gifHolderView, false)
                    val resource = AppResourceManifest.getResourceById(
                        AppResourceManifest.computeResourceId("Internal_Image", imageFileId, 4)
                    )
                    localAssetFilePath = if (resource != null) {
                        AppResourceManifest.getResourceFile(avatar.context, "Internal_Image", resource)!!.absolutePath
                    } else {
                        ""
                    }
                    LogUtil.info(
                        activity.tag,
                        "buildMessageBody gif msgId ${msg.msgId} fileId $imageFileId localAssetFilePath $localAssetFilePath"
                    )
                } else {
                    // Pictures get a side-dependent stroke colour. Their click listener is cleared
                    // so a recycled bubble does not keep a retry handler from a previous row.
                    holder.setGone(R.id.textStView, false)
                    holder.setGone(R.id.gifHolderView, true)
                    textBubble.setStrokeColor(
                        if (isSelf) ThemeColors.Palette.imageStrokeSelfColor else ThemeColors.Palette.imageStrokeOtherColor
                    )
                    textBubble.setOnClickListener(null)
                    localAssetFilePath = ""
                }

                setBubbleBackground(msgLayout)
                gifView.setImageDrawable(null)

                holder.setGone(R.id.msgLayout, false)
                holder.setGone(R.id.invisibleView, true)
                holder.setGone(R.id.sendStateImageView, true)
                holder.setGone(R.id.voiceLayout, true)
                holder.setGone(R.id.textView, true)
                holder.setGone(R.id.textStView, isInternalImage)
                holder.setGone(R.id.gifHolderView, !isInternalImage)

                val sendStateImage = holder.getView<View>(R.id.sendStateImageView)
                val invisibleView = holder.getView<ProgressBar>(R.id.invisibleView)

                // A uscim message whose local file already exists skips the download path
                // entirely.
                val isUscimFileExists = isUscimMessage && image.localFilePath.isNonEmptyFile()
                // The download-or-display path runs only when there is a file id and neither a
                // uscim local file nor a bundled resource.
                if (!imageFileId.isNullOrEmpty() && !isUscimFileExists && localAssetFilePath.isEmpty()) {
                    val folder = File(TimSdk.getFileStore().getMessageDir(msg))
                    if (!folder.exists()) {
                        folder.mkdirs()
                    }

                    val originalFileAddress = image.getPictureUrl()
                    // Uscim pictures are stored under a digest of their picture URL; "None" is
                    // used when there is no URL.
                    val originalFileMd5 = if (!originalFileAddress.isNullOrEmpty()) {
                        md5(originalFileAddress)
                    } else "None"
                    val msgLocalPath = msg.localFilePath
                    // Uscim files live in the message folder under the digest, and other files
                    // under localFilePath or the folder plus file id. Internal images instead use
                    // the file Glide has cached for their URL, or "" when there is none.
                    var localFilePath: String = if (isUscimMessage) {
                        folder.absolutePath + File.separator + originalFileMd5
                    } else if (msgLocalPath.isNullOrEmpty()) {
                        folder.absolutePath + File.separator + imageFileId
                    } else {
                        msgLocalPath
                    }

                    if (isInternalImage) {
                        val internalImageUrl = Constant.DownloadFile_Base_URL + imageFileId
                        localFilePath = ZenvaFenAppGlideModule.loadCachedFile(internalImageUrl)?.absolutePath ?: ""
                    }

                    val isFileExists = localFilePath.isNonEmptyFile()

                    LogUtil.warn(activity.tag, "setMessage isFileExists $isFileExists")

                    // The display or download branch needs a state other than 7, a present file or
                    // a message from someone else, and, for uscim messages, a picture URL.
                    // Anything else takes the error path.
                    if (
                        msg.state != 7
                        && (isFileExists || !isSelf)
                        && (!isUscimMessage || !originalFileAddress.isNullOrEmpty())
                    ) {
                        // A present non-uscim file sets the send-state views by state and is then
                        // shown. A uscim message always goes to the state-driven download branch
                        // below.
                        if (isFileExists && !isUscimMessage) {
                            when (msg.state) {
                                1 -> {
                                    sendStateImage.visibility = View.GONE
                                    invisibleView.visibility = View.VISIBLE
                                }

                                2 -> {
                                    sendStateImage.visibility = View.GONE
                                    invisibleView.visibility = View.GONE
                                }

                                3 -> {
                                    sendStateImage.visibility = View.VISIBLE
                                    invisibleView.visibility = View.GONE
                                    sendStateImage.isEnabled = true
                                    bindResendClick(msg, sendStateImage, invisibleView, holder)
                                }

                                4, 6 -> {
                                    sendStateImage.visibility = View.GONE
                                    invisibleView.visibility = View.GONE

                                    val holderRight = TSessionManager.findSession(activity.getCurUserId())
                                    if (holderRight != null) {
                                        if (holderRight.latestNewMessage?.msgId == msg.msgId) {
                                            holderRight.latestNewMessage?.state = 5
                                        }
                                    }
                                    IMChatActivity.getSession(activity)?.updateMessageState(msg.msgId, 5)
                                }

                                else -> {
                                    sendStateImage.visibility = View.GONE
                                    invisibleView.visibility = View.GONE
                                }
                            }
                            // If the GIF cannot be loaded, the message is moved to state 7 in
                            // memory and the spinner is hidden. A long press on the GIF is
                            // forwarded to msgLayout's long-press handler.
                            if (isInternalImage) {
                                gifView.setOnClickListener(null)
                                if (!IMChatActivity.loadGifImageBridge(
                                        activity, gifView, msg.msgId, localFilePath, image
                                    )
                                ) {
                                    msg.state = 7
                                    invisibleView.visibility = View.GONE
                                }
                                gifView.setOnLongClickListener {
                                    msgLayout.performLongClick()
                                    true
                                }
                            } else {
                                IMChatActivity.showImageMsgBridge(activity, textBubble, msg.msgId, localFilePath, image)
                                textBubble.setOnLongClickListener {
                                    msgLayout.performLongClick()
                                    true
                                }
                            }
                        } else {
                            // With no usable file, state 0 or 4 shows a download placeholder sized
                            // to the icon and starts downloadImage. Non-uscim state 5 shows only
                            // the placeholder. State 6 shows a placeholder whose image and icon
                            // retry on tap.
                            when (msg.state) {
                                0, 4 -> {
                                    if (msg.state != 4) {
                                        IMChatActivity.getSession(activity)?.updateMessageState(msg.msgId, 4, true)
                                        msg.state = 4
                                    }
                                    holder.setGone(R.id.invisibleView, false)
                                    if (isInternalImage) {
                                        val drawable1 = ContextCompat.getDrawable(context, R.drawable.ic_image_download)!!
                                        gifView.setBackgroundCompat(drawable1)
                                        gifView.layoutParams.width = drawable1.intrinsicWidth
                                        gifView.layoutParams.height = drawable1.intrinsicHeight
                                    } else {
                                        val drawable1 = ContextCompat.getDrawable(context, R.drawable.ic_image_download)!!
                                        textBubble.setDrawable(drawable1)
                                        textBubble.setMinWidth(drawable1.intrinsicWidth)
                                        textBubble.setMinHeight(drawable1.intrinsicHeight)
                                        textBubble.layoutParams.width = drawable1.intrinsicWidth
                                        textBubble.layoutParams.height = drawable1.intrinsicHeight
                                        textBubble.invalidate()
                                    }
                                    downloadImage(
                                        folder,
                                        msg.msgId,
                                        msg.state,
                                        isInternalImage,
                                        isUscimMessage,
                                        originalFileAddress,
                                        imageFileId,
                                        originalFileMd5
                                    )
                                }

                                5 -> if (!isUscimMessage) {
                                    sendStateImage.visibility = View.GONE
                                    invisibleView.visibility = View.GONE
                                    val drawable1 = ContextCompat.getDrawable(context, R.drawable.ic_image_download)!!
                                    textBubble.setDrawable(drawable1)
                                    textBubble.layoutParams.width = drawable1.intrinsicWidth
                                    textBubble.layoutParams.height = drawable1.intrinsicHeight
                                    textBubble.setMinWidth(drawable1.intrinsicWidth)
                                    textBubble.setMinHeight(drawable1.intrinsicHeight)
                                    textBubble.invalidate()
                                }

                                6 -> {
                                    sendStateImage.visibility = View.VISIBLE
                                    sendStateImage.isEnabled = true
                                    if (isInternalImage) {
                                        gifView.setBackgroundCompat(
                                            ContextCompat.getDrawable(context, R.drawable.ic_image_download)
                                        )
                                        // The state-6 placeholder for an Internal_Image is a
                                        // square of maxImageSize on each side.
                                        gifView.layoutParams.width = maxImageSize
                                        gifView.layoutParams.height = maxImageSize
                                    } else {
                                        val drawable1 = ContextCompat.getDrawable(context, R.drawable.ic_image_download)!!
                                        textBubble.setDrawable(drawable1)
                                        textBubble.setMinWidth(drawable1.intrinsicWidth)
                                        textBubble.setMinHeight(drawable1.intrinsicHeight)
                                        textBubble.layoutParams.width = drawable1.intrinsicWidth
                                        textBubble.layoutParams.height = drawable1.intrinsicHeight
                                        textBubble.invalidate()
                                    }

                                    if (isInternalImage) {
                                        bindFileClick(msg, holder, gifView)
                                    } else {
                                        bindFileClick(msg, holder, textBubble)
                                    }
                                    bindFileClick(msg, holder, sendStateImage)
                                }
                            }
                        }
                    } else {
                        // Error path: the state is moved to 7 once and the disabled icon shows the
                        // download placeholder. An own Internal_Image is still fetched through
                        // Glide and marked as state 5.
                        if (msg.state != 7) {
                            IMChatActivity.getSession(activity)?.updateMessageState(msg.msgId, 7, true)
                            msg.state = 7
                        }
                        sendStateImage.isEnabled = false
                        sendStateImage.visibility = View.VISIBLE
                        val drawable1 = ContextCompat.getDrawable(context, R.drawable.ic_image_download)!!
                        if (isInternalImage) {
                            gifView.layoutParams.width = drawable1.intrinsicWidth
                            gifView.layoutParams.height = drawable1.intrinsicHeight
                            gifView.setBackgroundCompat(drawable1)
                            if (isSelf) {
                                downloadImage(
                                    folder,
                                    msg.msgId,
                                    msg.state,
                                    isInternalImage,
                                    isUscimMessage,
                                    originalFileAddress,
                                    imageFileId,
                                    originalFileMd5
                                )
                                sendStateImage.visibility = View.GONE
                                invisibleView.visibility = View.VISIBLE
                                val holderRight = TSessionManager.findSession(activity.getCurUserId())
                                if (holderRight != null) {
                                    if (holderRight.latestNewMessage?.msgId == msg.msgId) {
                                        holderRight.latestNewMessage?.state = 5
                                    }
                                }
                                IMChatActivity.getSession(activity)?.updateMessageState(msg.msgId, 5)
                            }
                        } else {
                            textBubble.setDrawable(drawable1)
                            textBubble.layoutParams.width = drawable1.intrinsicWidth
                            textBubble.layoutParams.height = drawable1.intrinsicHeight
                            textBubble.setMinWidth(drawable1.intrinsicWidth)
                            textBubble.setMinHeight(drawable1.intrinsicHeight)
                            textBubble.invalidate()
                        }
                        // Forwarded messages are downloaded even on the error path, and their icon
                        // opens the resend dialog.
                        if (msg.isForwardMsg) {
                            sendStateImage.isEnabled = true
                            downloadImage(
                                folder,
                                msg.msgId,
                                msg.state,
                                isInternalImage,
                                isUscimMessage,
                                originalFileAddress,
                                imageFileId,
                                originalFileMd5
                            )
                            bindResendClick(msg, sendStateImage, invisibleView, holder)
                        }
                    }
                } else if (isUscimFileExists || msg.localFilePath.isNonEmptyFile() || localAssetFilePath.isNotEmpty()) {
                    if (msg.state == 1) {
                        val now = SystemTimeAdjuster.computeSynchronizedTime()
                        if (now - (msg.createTime?.time ?: 0L) >= 20000L) {
                            msg.state = 3
                            IMDaoHelper.updateMessageStatus(
                                activity.getSessionId(),
                                IMChatActivity.getIsGroupChat(activity),
                                msg.msgId,
                                3,
                                true
                            )
                            sendStateImage.visibility = View.VISIBLE
                            sendStateImage.isEnabled = true
                            invisibleView.visibility = View.GONE
                            bindResendClick(msg, sendStateImage, invisibleView, holder)
                            LogUtil.info("gyTest", "msg ${msg.msgId} MSG_SENT_FAIL timeout")
                        } else {
                            sendStateImage.visibility = View.GONE
                            invisibleView.visibility = View.VISIBLE
                            LogUtil.info("gyTest", "msg ${msg.msgId} MSG_SENDING $localAssetFilePath")
                        }
                    } else if (msg.state == 3) {
                        sendStateImage.visibility = View.VISIBLE
                        sendStateImage.isEnabled = true
                        invisibleView.visibility = View.GONE
                        bindResendClick(msg, sendStateImage, invisibleView, holder)
                        LogUtil.info("gyTest", "msg ${msg.msgId} MSG_SENT_FAIL")
                    } else if (localAssetFilePath.isNotEmpty()) {
                        sendStateImage.visibility = View.GONE
                        invisibleView.visibility = View.GONE
                    }
                    if (isInternalImage) {
                        LogUtil.info(
                            "gyTest",
                            "showGifImageMsg msg ${msg.msgId} localFilePath ${msg.localFilePath} localAssetFilePath $localAssetFilePath"
                        )
                        if (!IMChatActivity.loadGifImageBridge(
                                activity, gifView, msg.msgId, msg.localFilePath, image, localAssetFilePath
                            )
                        ) {
                            msg.state = 7
                            invisibleView.visibility = View.GONE
                        }
                        gifView.setOnLongClickListener {
                            msgLayout.performLongClick()
                            true
                        }
                    } else {
                        IMChatActivity.showImageMsgBridge(activity, textBubble, msg.msgId, msg.localFilePath, image)
                        textBubble.setOnLongClickListener {
                            msgLayout.performLongClick()
                            true
                        }
                    }
                }
                false
            }

            else -> false
        }

        // The avatar is bound last, once the sender lookup and the system-notice decision are both
        // known.
        IMChatActivity.bindUserAvatar(activity, avatar, avatarData, isSystemMessage)

        // Removing message 2 before reposting it means a burst of binds produces one download
        // batch 300 ms after the last one. The list is copied before clearing so tasks can be
        // queued again right away.
        if (pendingDownloads.isNotEmpty()) {
            IMChatActivity.getTaskHandler(activity).removeMessages(2)
            IMChatActivity.getTaskHandler(activity).sendTaskIfAlive(2, 300L, context) {
                val tasks = ArrayList(pendingDownloads)
                pendingDownloads.clear()
                IMChatActivity.startDownloads(activity, tasks)
            }
        }
    }

    /**
     * res 0 removes the background and padding and resets the remembered resource. A non-zero res
     * is stored in the shared cache under msgId.hashCode() when an id is given, so ids with equal
     * hashes share one entry. The background is set only when res differs from the resource
     * remembered on the container.
     */
    fun setBubbleBackground(container: ViewGroup, msgId: String = "", res: Int = 0) {
        if (res == 0) {
            container.setBackgroundCompat(null)
            container.setPaddingCompat(0, 0, 0, 0)
            container.setTag(R.id.lastBubbleKey, 0)
            return
        }

        if (msgId.isNotEmpty()) {
            IMChatActivity.getImageSizeCache(activity).put(msgId.hashCode(), res)
        }

        val previousRes = container.getTag(R.id.lastBubbleKey)
        if (previousRes !is Int || res != previousRes) {
            container.setTag(R.id.lastBubbleKey, res)
            container.setBackgroundResource(res)
        }
    }

    /**
     * The same menu listener is attached to msgLayout and, for pictures and Internal_Image
     * messages, to the view showing the image. This replaces the forwarding long-click listeners
     * set while building the body.
     */
    private fun setMessageFunctions(holder: BaseViewHolder, msg: BaseTMessage) {
        val listener = View.OnLongClickListener { v ->
            showMessageMenu(activity, msg, this, v)
        }
        holder.getView<View>(R.id.msgLayout).setOnLongClickListener(listener)
        when (msg.type) {
            TMessageType.Internal_Image ->
                holder.getView<View>(R.id.gifHolderView).setOnLongClickListener(listener)

            TMessageType.Picture ->
                holder.getView<View>(R.id.textStView).setOnLongClickListener(listener)

            else -> {}
        }
    }

    /**
     * Builds a horizontal menu of white text items separated by thin dividers and shows it in a
     * bubble dialog above the anchor. Returning true consumes the long press.
     */
    private fun showMessageMenu(
        activity: IMChatActivity,
        msg: BaseTMessage,
        adapter: IMChatMessageAdapter,
        anchor: View
    ): Boolean {
        val context = anchor.context
        var popup: BubbleDialog? = null
        val menuLayout = LinearLayoutCompat(context).apply {
            dividerDrawable = GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setColor(Color.WHITE)
                setSize(DisplayUtils.dpToPx(context, 1.5f), DisplayUtils.dpToPx(context, 16f))
            }
            showDividers = LinearLayoutCompat.SHOW_DIVIDER_MIDDLE
            orientation = LinearLayoutCompat.HORIZONTAL
        }

        val textPadding = DisplayUtils.dpToPx(context, 16f)

        // Each item uses 16sp text, 16dp horizontal padding and a colour pair for normal and
        // pressed states, and runs the given action on click.
        fun createMenuItem(labelRes: Int, onClick: (View) -> Unit) =
            TextView(context).apply {
                textSize = 16f
                setHorizontalPadding(textPadding, textPadding)
                setTextColorFromBuilder { addState(intArrayOf(android.R.attr.state_pressed), -4405556).addState(intArrayOf(), Color.WHITE).build() }
                setText(labelRes)
                setOnClickListener(onClick)
            }

        // Copy is offered only for text and emoji, and puts the raw content, not the
        // emoji-converted text, on the clipboard.
        if (msg.type == TMessageType.Text || msg.type == TMessageType.Emoji) {
            menuLayout.addView(
                createMenuItem(R.string.session_menu_button_copy) {
                    (activity.applicationContext.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                        .setPrimaryClip(ClipData.newPlainText("Message", (msg as TChatMessage).content))
                    popup?.dismiss()
                },
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                LinearLayoutCompat.LayoutParams.WRAP_CONTENT
            )
        }
        val isMedia = msg.type == TMessageType.Picture || msg.type == TMessageType.Internal_Image ||
                msg.type == TMessageType.Voice
        if (msg.type != TMessageType.Voice &&
            (msg.type == TMessageType.Text || msg.type == TMessageType.Emoji || isMedia)
        ) {
            // States 1, 4, 6 and 7 count as unsent. Pictures and Internal_Image messages in those
            // states get no forward item; voice messages never do.
            val isUnsent = msg.state == 1 || msg.state == 4 || msg.state == 6 || msg.state == 7
            if (!isMedia || !isUnsent) {
                menuLayout.addView(
                    createMenuItem(R.string.session_menu_button_forward) { v ->
                        if (v.releaseLock()) return@createMenuItem
                        activity.startActivityWith(IMContactListActivity::class.java) {
                            ForwardIntentInitializer(msg, activity).invoke(this)
                        }
                        popup?.dismiss()
                    },
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
                    LinearLayoutCompat.LayoutParams.WRAP_CONTENT
                )
            }
        }
        // Delete is always offered. If the deleted message is the one playing, the playing id is
        // cleared and the player released first. The row is removed on the UI thread only after
        // the DAO callback runs.
        menuLayout.addView(
            createMenuItem(R.string.session_menu_button_delete) { v ->
                if (v.releaseLock(350)) return@createMenuItem
                if (IMChatActivity.getLastPlayingVoiceMsgId(activity) == msg.msgId) {
                    IMChatActivity.setLastPlayingVoiceMsgId(activity, null)
                    MediaUtils.releasePlayer()
                }

                IMDaoHelper.deleteMessage(
                    msg.msgId,
                    msg.sessionId,
                    IMChatActivity.getIsGroupChat(activity),
                    true
                ) {
                    activity.runOnUiThread {
                        adapter.remove(msg)
                        popup?.dismiss()
                    }
                }
            }, LinearLayoutCompat.LayoutParams.WRAP_CONTENT,
            LinearLayoutCompat.LayoutParams.WRAP_CONTENT
        )

        // The bubble's pointer is at the bottom, 8dp long and 16dp wide, at position 0.
        val bubbleLayout = BubbleLayout(context).apply {
            setBubbleColor(-1722718865)
            setLook(BubbleLayout.Look.BOTTOM)
            setLookLength(DisplayUtils.dpToPx(context, 8f))
            setLookWidth(DisplayUtils.dpToPx(context, 16f))
            setLookPosition(DisplayUtils.dpToPx(context, 0f))
        }
        (bubbleLayout.getTag(R.id.tagContentKey) as? Int)?.toInt()
        // Round the bubble ends once its bounds are known
        bubbleLayout.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            // Makes the radius adjustment run on the first pre-draw only.
            private var firstDraw = true
            // On the first pre-draw the layout's private mTop and mBottom fields are read by
            // reflection, and the radius is set to half the difference; a 96 px tall bubble gets
            // radius 48. Returning false cancels that frame so the bubble is redrawn with the new
            // radius, and the listener removes itself.
            override fun onPreDraw(): Boolean {
                return if (bubbleLayout.viewTreeObserver.isAlive && firstDraw) {
                    firstDraw = false
                    val mBottom: Int = JavaReflectUtils.getField(BubbleLayout::class.java, "mBottom").getInt(bubbleLayout)
                    val mTop: Int = JavaReflectUtils.getField(BubbleLayout::class.java, "mTop").getInt(bubbleLayout)
                    bubbleLayout.setBubbleRadius((mBottom - mTop) / 2)
                    bubbleLayout.invalidate()
                    bubbleLayout.viewTreeObserver.removeOnPreDrawListener(this)
                    false
                } else {
                    true
                }
            }
        })

        // popup is assigned here, before the dialog is shown; the menu lambdas above read it only
        // later, when an item is clicked.
        popup = BubbleDialog(context)
            .addContentView<BubbleDialog>(menuLayout)
            .setClickedView<BubbleDialog>(anchor)
            .calBar<BubbleDialog>(true)
            .setTransParentBackground<BubbleDialog>()
            .setBubbleLayout<BubbleDialog>(bubbleLayout)
            .setPosition<BubbleDialog>(BubbleDialog.Position.TOP)

        popup?.show()
        // The activity keeps a reference to the open popup bubble.
        IMChatActivity.setPopupBubble(activity, popup)
        bubbleLayout.setOnClickEdgeListener {
            popup?.dismiss()
        }
        return true
    }

    /**
     * Repaints every registered toggle with the auto or manual background for its side.
     */
    private fun refreshVoiceButtons(useAutoPlay: Boolean) {
        for ((button, isSelf) in voiceButtonStates) {
            val res = if (useAutoPlay) {
                if (isSelf) R.drawable.chat_bottom_voice_auto_expand_right
                else R.drawable.chat_bottom_voice_auto_expand_left
            } else {
                if (isSelf) R.drawable.chat_bottom_voice_manual_right
                else R.drawable.chat_bottom_voice_manual_left
            }
            button.setBackgroundResource(res)
        }
    }

    /********************************** Utils ****************************************/
    private fun getTimeDividerType(previous: BaseTMessage?, current: BaseTMessage): Int {
        // Returns 1 when there is no previous message or the two fall on different calendar days.
        // On the same day it returns 0 when the gap is at least 3 minutes (180000 ms) or the
        // previous message has IsFriendNotificationMessage set, and -1 otherwise. For example, 09:58 followed
        // by 10:02 is 240000 ms apart and gives 0. A missing createTime counts as epoch 0.
        if (previous != null) {
            val currentTime = current.createTime?.time ?: 0L
            val previousTime = previous.createTime?.time ?: 0L
            val timeChange = currentTime - previousTime >= 3 * 60 * 1000L
            val previousDay = Calendar.getInstance()
            previousDay.timeInMillis = previousTime
            val currentDay = Calendar.getInstance()
            currentDay.timeInMillis = currentTime
            if (currentDay.get(Calendar.YEAR) == previousDay.get(Calendar.YEAR) &&
                currentDay.get(Calendar.DAY_OF_YEAR) == previousDay.get(Calendar.DAY_OF_YEAR)
            ) {
                if (timeChange) {
                    return 0
                }
                return if (!previous.IsFriendNotificationMessage) -1 else 0
            }
        }
        return 1
    }

    private fun downloadImage(
        downloadDirectory: File?,
        msgId: String,
        state: Int,
        isInternalImage: Boolean,
        isUscimMessage: Boolean,
        originalFileAddress: String?,
        imageFileId: String?,
        originalFileMd5: String
    ) {
        // Creates the directory if needed; the non-internal branch then requires a non-null
        // directory.
        if (downloadDirectory != null && !downloadDirectory.exists()) {
            downloadDirectory.mkdirs()
        }
        // Regular pictures become queued download tasks. Uscim pictures use the original URL and
        // are saved under the digest; others use the base URL plus file id as both name and key.
        // Internal images are fetched into Glide's cache instead, reporting to
        // DownloadImageCallback with the message id.
        if (!isInternalImage) {
            val downloadFile = if (isUscimMessage) {
                originalFileAddress
            } else {
                Constant.DownloadFile_Base_URL + imageFileId
            }
            pendingDownloads.add(
                DownloadManager.DownloadTask2(
                    downloadFile!!,
                    downloadDirectory!!.absolutePath,
                    if (isUscimMessage) originalFileMd5 else imageFileId!!,
                    if (isUscimMessage) originalFileMd5 else imageFileId!!
                ).apply {
                    tag = IMChatActivity.MsgStatus(msgId, state)
                    finished = isUscimMessage
                    if (!isUscimMessage) {
                        val cookie: String? = AppConfig.get(AppConfig.ConfigKey.cookie, String::class.java)
                        if (cookie != null && cookie.isNotEmpty()) addHeader("Cookie", cookie)
                    }
                })
        } else {
            val downloadFile = Constant.DownloadFile_Base_URL + imageFileId
            val requestBuilder = GlideProvider.with(context).downloadOnly()
            requestBuilder.loadUrl(downloadFile)
                .into(
                    ImageDownloadTarget(
                        downloadFile,
                        activity,
                        msgId
                    )
                )
        }
    }

    /**
     * The click handler gets the activity, message, adapter and holder so it can act on the row.
     */
    private fun bindFileClick(msg: BaseTMessage, holder: BaseViewHolder, view: View) {
        view.setOnClickListener(MessageStatusClickListener(activity, msg, this, holder))
    }

    /**
     * Tapping the failure icon asks for confirmation first. On confirm the spinner replaces the
     * icon, and the message is sent at once when the SDK is connected or after a one-second delay
     * otherwise.
     */
    private fun bindResendClick(msg: BaseTMessage, sendStateImage: View, invisibleView: View, holder: BaseViewHolder) {
        sendStateImage.setOnClickListener { v ->
            if (v.releaseLock()) return@setOnClickListener
            EmoticonsKeyboardUtils.closeSoftKeyboard(v)
            activity.showSimpleTwoButtonsDialogTipsDefaults(
                R.string.str_resend, R.string.session_menu_title_resend_1, R.string.session_btn_resend,
                R.string.session_btn_no, object : ZenvafenStyleDialog.DialogCallback() {
                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                        super.onRightClick(dialog)
                        invisibleView.visibility = View.VISIBLE
                        sendStateImage.visibility = View.GONE
                        refreshHolder(holder, "开始reSendMsg")
                        if (TimSdk.isConnected()) {
                            IMChatActivity.sendMessageBridge(activity, msg)
                        } else {
                            invisibleView.postDelayed({ IMChatActivity.sendMessageBridge(activity, msg) }, 1000L)
                        }
                    }
                })
        }
    }
}
