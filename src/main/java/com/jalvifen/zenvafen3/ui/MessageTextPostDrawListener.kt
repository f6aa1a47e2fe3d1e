/*
 * Runs after a text message's TextView is laid out and chooses the bubble shape from measurements.
 * Single-line text gets a one-line bubble with centered content; multi-line or over-wide text gets
 * a multi-line background, unlimited lines and full padding. Width is estimated as the text's
 * paint width plus the horizontal bubble padding. It is compared with the adapter's
 * maxContentWidth, allowing a tolerance of a fifth of one emoji's width. That emoji width is
 * measured once and cached in IMChatActivity.lastLoadedCount, which all rows share.
 */
package com.jalvifen.zenvafen3.ui

import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.coorchice.library.SuperTextView
import com.zenvafen.timsdk.entity.BaseTMessage
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.setPaddingCompat

class MessageTextPostDrawListener(
    private val messageContainer: ViewGroup,
    private val message: BaseTMessage,
    private val contentView: TextView,
    private val adapter: IMChatMessageAdapter,
    private val holder: BaseViewHolder,
    private val activity: IMChatActivity,
    private val isMySelf: Boolean,
    private val headView: SuperTextView,
    private val isTextContentGuessChanged: Boolean,
    private val textContent: String
) : Function1<TextView, Unit> {

    override fun invoke(it: TextView) {
        // The container tag holds the id of the message it was bound to; if the row has since been
        // rebound to another message, nothing is changed.
        if (this.messageContainer.tag != this.message.msgId) {
            DebugLog.w("gyTest", "文本设置出现错误了")
            return
        }
        val lineCount = this.contentView.lineCount
        if (lineCount == 1) {
            // For a single line, if line height exceeds 40% of the measured height, the view is
            // locked to one line; for example, a line height of 40 in a 90 px view gives 0.44.
            val hideFeet = this.contentView.lineHeight * 1.0F / this.contentView.measuredHeight
            val isSharpAngle = hideFeet > 0.4F
            if (isSharpAngle) {
                this.contentView.maxLines = 1
            }
        }
        if (IMChatActivity.lastLoadedCount == 0) {
            // measure the width of a single emoji once
            val text = this.contentView.text
            this.contentView.text = "\uD83D\uDE04"
            IMChatActivity.lastLoadedCount =
                this.contentView.paint.measureText(
                    this.contentView.text,
                    0,
                    this.contentView.text.length
                )
                    .toInt()
            this.contentView.text = text
        }
        // Guessed bubble width = left padding + right padding + text width; for example, paddings
        // of 20 and 20 around 300 px of text give 340.
        val w =
            (adapter.bubblePadding[0] + adapter.bubblePadding[2] + contentView.paint.measureText(
                contentView.text,
                0,
                contentView.text.length
            )).toInt()

        DebugLog.i(
            "gyTest",
            "${this.message.msgId} position ${this.holder.layoutPosition} guessWidth $w ${w - (adapter.bubblePadding[0] + adapter.bubblePadding[2])} EmojiSize ${IMChatActivity.lastLoadedCount}  maxMessageContainerWidth ${adapter.maxContentWidth} lineCount $lineCount"
        )
        // The text counts as too wide unless it is one line and overshoots maxContentWidth by less
        // than a fifth of the emoji width. For example, an emoji width of 50 gives a tolerance of
        // 10, so w = 508 against a max of 500 stays single-line, while w = 515 does not.
        val isWidthTooWide = !((w - adapter.maxContentWidth) < ((IMChatActivity.lastLoadedCount * 0.2f).toInt()) && lineCount <= 1)
        if (isWidthTooWide) {
            this.contentView.maxLines =
                Int.MAX_VALUE
        }
        var normalBackground = true
        // Multiple lines only count while maxLines still allows them, which is not the case when
        // the single-line lock above applied.
        if ((lineCount > 1 && contentView.maxLines > 1) || isWidthTooWide) {
            if (activity.isGroupChat) {
                adapter.setBubbleBackground(
                    this.messageContainer,
                    message.msgId,
                    if (this.isMySelf) {
                        R.drawable.chat_bubble_group_right
                    } else {
                        R.drawable.chat_bubble_left
                    }
                )
            } else {
                adapter.setBubbleBackground(
                    this.messageContainer, this.message.msgId,
                    if (this.isMySelf) {
                        R.drawable.chat_bubble_right
                    } else {
                        R.drawable.chat_bubble_left
                    }
                )
            }
            (this.contentView.layoutParams as FrameLayout.LayoutParams).gravity =
                Gravity.CENTER_HORIZONTAL
            normalBackground = false
        } else {
            // Single-line style: one line, centered text and a vertically centered head view.
            contentView.maxLines = 1

            (this.headView.layoutParams as ConstraintLayout.LayoutParams).verticalBias = 0.5F

            (this.contentView.layoutParams as FrameLayout.LayoutParams).gravity =
                Gravity.CENTER

            this.adapter.setBubbleBackground(
                this.messageContainer, this.message.msgId,
                if (this.isMySelf) {
                    R.drawable.chat_bubble_single_line_right
                } else {
                    R.drawable.chat_bubble_single_line_left
                }
            )
        }
        // The guessed text is swapped back to textContent only after the layout choice has been
        // made.
        if (isTextContentGuessChanged) {
            this.contentView.text = textContent
        }

        if (normalBackground) {
            // One-line bubbles get no vertical padding and a minimum width of w.
            this.messageContainer.setPaddingCompat(
                adapter.bubblePadding[0],
                0,
                adapter.bubblePadding[2],
                0
            )
            (this.messageContainer.layoutParams as ConstraintLayout.LayoutParams).matchConstraintMinWidth =
                w
        } else {
            // A single line that overshoots maxContentWidth gets extra right padding of twice the
            // tolerance; for example, an emoji width of 50 adds 20 px.
            val isSingleTextNeedWider =
                (lineCount == 1) && w - adapter.maxContentWidth > 0

            this.messageContainer.setPaddingCompat(
                adapter.bubblePadding[0],
                adapter.bubblePadding[1],
                adapter.bubblePadding[2] + if (isSingleTextNeedWider) {
                    ((IMChatActivity.lastLoadedCount * 0.2f).toInt()) * 2
                } else {
                    0
                },
                adapter.bubblePadding[3]
            )
        }
        this.contentView.invalidate()

    }
}
