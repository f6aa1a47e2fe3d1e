/*
 * Draws solid divider lines between RecyclerView rows and reserves room for them. getItemOffsets
 * and onDraw apply the same four-way choice on includeTop and includeBottom, so the space
 * applyItemOffsets leaves outside each item matches where drawDivider paints. getDividerBounds
 * turns a child view and a side into a rectangle one dividerSize tall. Subclasses can override the
 * open methods, but changing the choice in only one of the two paths leaves lines over content or
 * empty gaps.
 */
package com.jalvifen.zenvafen3.utils

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A [RecyclerView.ItemDecoration] that draws horizontal lines above and below items.
 *
 * @param color        The color of the divider lines.
 * @param dividerSize  The thickness of each divider line in pixels.
 * @param includeTop   Whether to draw a line above items.
 * @param includeBottom Whether to draw a line below items.
 */
open class LineDividerItemDecoration(
    private val color: Int,
    private val dividerSize: Int,
    private val includeTop: Boolean = false,
    private val includeBottom: Boolean = true
) : RecyclerView.ItemDecoration() {

    /**
     * Built once and shared by every divider draw, with anti-aliasing to smooth the rectangle
     * edges.
     */
    private val paint: Paint = Paint().apply {
        isAntiAlias = true
        this.color = this@LineDividerItemDecoration.color
    }

    init {
        // Runs while the base class is being constructed, so an overriding setup executes before
        // the subclass's own property initializers.
        setup()
    }

    /**
     * Applies spacing around each item to make room for the dividers.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        // getChildAdapterPosition returns NO_POSITION for views no longer bound to an adapter
        // item, such as ones being removed.
        val position = parent.getChildAdapterPosition(view)
        // A missing adapter yields -1, which the guard below treats like an empty list.
        val itemCount = parent.adapter?.itemCount ?: -1

        // Only apply offsets if we have a valid item
        if (itemCount <= 0 || position == RecyclerView.NO_POSITION) return

        applyItemOffsets(outRect, view, parent, state, position, itemCount)
    }

    /**
     * Draws the dividers on the Canvas.
     * ---------------------------------------------------------------------------------
     * RecyclerView.ItemDecoration.onDraw() called before drawing the item views in the
     * given Canvas.ItemDecoration draws appear below the item views.
     */
    override fun onDraw(canvas: Canvas, parent: RecyclerView, state: RecyclerView.State) {
        super.onDraw(canvas, parent, state)

        // onDraw paints beneath the item views, so the lines only show in the offset space that
        // the items leave uncovered.
        val childCount = parent.childCount
        val itemCount = parent.adapter?.itemCount ?: -1

        // Only proceed if there are items to draw
        if (childCount <= 0 || itemCount <= 0) return

        // Only attached children are visited, and each child's adapter position decides which
        // lines it gets.
        for (i in 0 until childCount) {
            val childView = parent.getChildAt(i)
            val childPosition = parent.getChildAdapterPosition(childView)

            // Determine if top/bottom dividers should be drawn
            if (includeTop && includeBottom) {
                // only item -> top and bottom dividers
                if (childPosition == 0 && childPosition == itemCount - 1) {
                    // With both flags a single item gets both lines; with three items, position 0
                    // gets a top line and positions 1 and 2 get a bottom line, so no line is drawn
                    // twice between neighbours.
                    drawDivider(childView, itemCount, childPosition, canvas, parent, state, true, true)
                }
                // first but not last -> top divider
                else if (childPosition == 0) {
                    drawDivider(childView, itemCount, childPosition, canvas, parent, state, true, false)
                }
                // otherwise bottom divider
                else {
                    drawDivider(childView, itemCount, childPosition, canvas, parent, state, false, true)
                }
            }
            else if (includeTop) {
                drawDivider(childView, itemCount, childPosition, canvas, parent, state, true, false)
            }
            else if (includeBottom) {
                drawDivider(childView, itemCount, childPosition, canvas, parent, state, false, true)
            }
            else if (childPosition > 0 && childPosition < itemCount - 1) {
                // With neither flag only middle items get a bottom line: for itemCount 4 that is
                // positions 1 and 2, leaving the first and last undivided below.
                drawDivider(childView, itemCount, childPosition, canvas, parent, state, false, true)
            }
        }
    }

    /**
     * Override to perform any setup needed.
     */
    open fun setup() {
        // No default setup needed. Subclasses can override.
    }

    /**
     * Applies bounds padding to each item—shifts content up or down to create space for dividers.
     */
    open fun applyItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State,
        position: Int,
        itemCount: Int
    ) {
        // Uses the same branching as onDraw so the reserved space equals the drawn lines; outRect
        // values are insets outside the view, here dividerSize above, below or both.
        if (includeTop && includeBottom) {
            when {
                // Only one item that's both first and last
                position == 0 && position == itemCount - 1 ->
                    outRect.set(0, dividerSize, 0, dividerSize)

                // First item (but not last)
                position == 0 ->
                    outRect.set(0, dividerSize, 0, 0)

                // Any non-first item
                else ->
                    outRect.set(0, 0, 0, dividerSize)
            }
        }
        else if (includeTop) {
            outRect.set(0, dividerSize, 0, 0)
        }
        else if (includeBottom) {
            outRect.set(0, 0, 0, dividerSize)
        }
        else if (position > 0 && position < itemCount - 1) {
            // Middle items get bottom spacing if they're not first or last
            outRect.set(0, 0, 0, dividerSize)
        }
    }

    /**
     * Computes the rectangle for drawing a given line.
     */
    open fun getDividerBounds(
        childView: View,
        position: Int,
        state: RecyclerView.State,
        isBelow: Boolean
    ): RectF {
        val area = RectF().apply {
            left = childView.paddingLeft.toFloat()
            right = childView.width - childView.paddingRight.toFloat()

            if (isBelow) {
                // The line below starts at the child's bottom edge, inside the bottom offset: with
                // bottom 100 and dividerSize 2 the rect spans 100 to 102.
                top = childView.bottom.toFloat()
                bottom = top + dividerSize
            } else {
                // The line above ends at the child's top edge and extends dividerSize upward into
                // the top offset.
                bottom = childView.top.toFloat()
                top = bottom - dividerSize
            }
        }
        return area
    }

    /**
     * Draws the top and/or bottom divider of a single item on the Canvas.
     */
    open fun drawDivider(
        childView: View,
        itemCount: Int,
        position: Int,
        canvas: Canvas,
        parent: RecyclerView,
        state: RecyclerView.State,
        top: Boolean,
        bottom: Boolean
    ) {
        // Draw a line above the item when [top] is true
        if (top) {
            // Each side takes its own rectangle from getDividerBounds, so overriding that method
            // changes both drawing paths.
            val rect = getDividerBounds(childView, position, state, false)
            canvas.drawRect(rect, paint)
        }

        // Draw a line below the item when [bottom] is true
        if (bottom) {
            val rect = getDividerBounds(childView, position, state, true)
            canvas.drawRect(rect, paint)
        }
    }
}
