/*
 * Shows one emoji icon either as an image or as drawn text. Setting emojiIcon tries sources in
 * order: a resolved resource from value.code, a direct resource from icon, then a bundled drawable when
 * emoji holds two emoji and the second is a skin-tone modifier. Anything else is painted as text in
 * onDraw at emojiTextSize. Setting null clears both the image and the text.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.text.TextPaint
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import emojisupport.EmojiIconResolver
import emojitext.EmojiPattern
import io.github.rockerhieu.emojicon.emoji.Emojicon
import kotlin.text.Regex
import resourcelookup.DrawableLoader

class EmojiIconImgView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {

    private var textPaint: TextPaint? = null
    /**
     * True only when emojiIcon's emoji string must be painted in onDraw instead of an image.
     */
    private var drawAsText: Boolean = false
    /**
     * Must be set before the first text draw; the paint is created once with this size and is not
     * updated later.
     */
    var emojiTextSize: Float = 0F

    var emojiIcon: Emojicon? = null
        set(icon) {
            if (icon != null) {
                field = icon
                drawAsText = false
                if (icon.value.code != 0) {
                    setImageResource(EmojiIconResolver.resolve(context, icon.value.code))
                } else if (icon.icon != 0) {
                    setImageResource(icon.icon)
                } else {

                    if (!icon.emoji.isNullOrEmpty()) {

                        val m = EmojiPattern.matcher(icon.emoji)

                        val list = ArrayList<String>()
                        if (m != null) {
                            while (m.find()) {
                                // Hex of each match's first code point, e.g. a base emoji followed
                                // by a modifier gives two entries such as 1f44d and 1f3fd.
                                val hexVal = Integer.toHexString(Character.codePointAt(m.group(), 0))
                                list.add(hexVal)
                            }
                        }

                        // Matches the five skin-tone modifiers U+1F3FB to U+1F3FF.
                        val regex = Regex("1f3f[b-f]")

                        // An emoji followed by a skin-tone modifier is shown from a bundled drawable
                        if (list.size == 2 && list.last().matches(regex)) {

                            // Drawable name built from both hex values, e.g. emoji_1f44d_1f3fd.
                            val resId = "emoji_" + list[0] + "_" + list[1]
                            setImageDrawable(DrawableLoader.load(context, resId))

                        } else {

                            setImageDrawable(null)
                            drawAsText = true
                            invalidate()
                        }
                    }
                }
            } else {
                drawAsText = false
                field = null
                setImageDrawable(null)
                invalidate()
            }
        }

    override fun onDraw(canvas: Canvas?) {
        super.onDraw(canvas)
        if (drawAsText) {

            if (textPaint == null) {
                textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)
                textPaint!!.density = context.resources.displayMetrics.density
                textPaint!!.textSize = emojiTextSize
            }
            if (canvas != null) {

                val text = emojiIcon!!.emoji

                // The origin moves to the view centre; x shifts left by half the text width and
                // the baseline down by half of |ascent + descent|, which centres the glyph box
                // vertically.
                canvas.translate(width / 2f, height / 2f)

                val textHeight = textPaint!!.ascent() + textPaint!!.descent()

                val textHeightC = Math.abs(textHeight)

                val textWidth = textPaint!!.measureText(text)

                canvas.drawText(text, -textWidth / 2, textHeightC / 2, textPaint!!)
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
}
