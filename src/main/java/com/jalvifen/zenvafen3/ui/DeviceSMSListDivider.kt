/*
 * Draws list dividers indented by leftOffset pixels from the left. It gives no offset and draws no
 * line for the last item or for views without a position.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.jalvifen.zenvafen3.utils.LineDividerItemDecoration

class DeviceSMSListDivider(private val leftOffset: Int, color: Int, dividerSize: Int) :
    LineDividerItemDecoration(color, dividerSize) {
    override fun applyItemOffsets(
        rect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
        position: Int,
        childCount: Int
    ) {
        // Position -1 covers views not bound to an adapter position; these views and the last item
        // get no divider space.
        if (position == childCount - 1 || position == -1) {
            // no divider for the last item
        } else {
            super.applyItemOffsets(rect, view, parent, state, position, childCount)
        }
    }

    override fun drawDivider(
        view: View, childCount: Int, childIndex: Int, canvas: Canvas, parent: RecyclerView,
        state: RecyclerView.State, hasBarActionView: Boolean, chatMode: Boolean
    ) {
        // Applies the same last-item and -1 rule when drawing, so the drawn lines match the
        // offsets.
        if (childIndex != -1 && childIndex != childCount - 1) {
            super.drawDivider(
                view,
                childCount,
                childIndex,
                canvas,
                parent,
                state,
                hasBarActionView,
                chatMode
            )
        }
    }

    override fun getDividerBounds(
        view: View, childIndex: Int, state: RecyclerView.State, chatMode: Boolean
    ): RectF {
        val rectF = super.getDividerBounds(view, childIndex, state, chatMode)
        // For example, with the activity's 28 dp offset, the line starts 28 dp to the right of the
        // base rectangle while its right edge stays the same.
        rectF.left += leftOffset.toFloat()
        return rectF
    }
}
