/*
 * Lays out a horizontal row of three outlined, rounded text buttons for like, reply and delete,
 * all the same width. Init styles each button and adds it, then sizes btnLike with the longest
 * label and padding to get a width. It then applies that width to all three, gives the middle one
 * side margins, and sets the real labels.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.LinearLayout

import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.utils.setHorizontalPadding
import com.jalvifen.zenvafen3.utils.setLeftMarginCompat
import com.jalvifen.zenvafen3.utils.setRightMarginCompat

class SNSCommentControlContainer @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {

    private val textColor = 0xFF4E616B.toInt()
    private val pressTextColor = 0xFFA3B2BA.toInt()

    val btnLike: MySuperTextView
    val btnReply: MySuperTextView
    val btnDelete: MySuperTextView

    init {
        // Installs AppContextHolder in the layout preview so that the Dimens conversions below
        // work there.
        if ( isInEditMode ){
            AppContextHolder.install(context)
        }

        orientation = HORIZONTAL
        val horizontalPadding = AppContextHolder.Dimens.dpToPx(6f)
        val heightDownSize = AppContextHolder.Dimens.dpToPx(17.24f)

        val textLabels = listOf(
            context.getString(R.string.sns_text_labe_like),
            context.getString(R.string.sns_text_labe_reply),
            context.getString(R.string.sns_text_labe_delete)
        )

        // Chooses by character count rather than drawn width; when lengths tie, the first label
        // wins.
        val allSameWidth = textLabels.maxBy { it.length }


        btnLike = MySuperTextView(context)
        btnReply = MySuperTextView(context)
        btnDelete = MySuperTextView(context)

        val views = listOf(btnLike, btnReply, btnDelete)

        views.forEach { view ->
            view.setTextSize(10.13F)
            view.setTextColor(textColor)

            view.setPressTextColor(pressTextColor)     // ⭐ 按下文字色
            view.setStrokeColor(0xFF51656F.toInt())    // ⭐ 外框色
            // A corner radius of half the height gives rounded pill ends.
            view.setCorner(heightDownSize / 2f)
            view.setStrokeWidth(AppContextHolder.Dimens.dpToPx(1.01f).toFloat())        // 外框粗細
            view.gravity = Gravity.CENTER
            view.layoutParams =
                LayoutParams(LayoutParams.WRAP_CONTENT, heightDownSize)
            addView(view)
        }

        btnLike.setHorizontalPadding(horizontalPadding, horizontalPadding)
        btnLike.text = allSameWidth
        // The UNSPECIFIED measure yields the natural width of the longest label plus 6dp on each
        // side. The padding is then removed, so labels sit centred within that fixed width.
        btnLike.measure(
            View.MeasureSpec.UNSPECIFIED,
            View.MeasureSpec.UNSPECIFIED
        )
        val finalWidth = btnLike.measuredWidth
        btnLike.setHorizontalPadding(0, 0)

        views.forEachIndexed { idx, view ->
            view.layoutParams.apply {
                (this as MarginLayoutParams).apply {
                    // Only the middle button gets margins, which puts one gap between each pair of
                    // buttons.
                    if (idx == 1) {
                        setLeftMarginCompat(horizontalPadding)
                        setRightMarginCompat(horizontalPadding)
                    }
                    width = finalWidth
                }
            }
            view.text = textLabels[idx]
        }
    }
}
