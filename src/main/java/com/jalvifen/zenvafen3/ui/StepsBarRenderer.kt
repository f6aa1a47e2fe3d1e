/*
 * Draws a bar chart in which the first or the last bar, chosen by the activity's chartMode, is
 * painted again on top. For each data set, drawDataSet draws the bars, lifts very short ones, and
 * records the pixel rectangle and colour of the first and last bar. drawExtras then repaints one
 * recorded rectangle, so it relies on drawDataSet having run earlier in the same draw.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.RectF
import android.graphics.Shader
import com.github.mikephil.charting.animation.ChartAnimator
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.renderer.BarChartRenderer
import com.github.mikephil.charting.utils.Utils
import com.github.mikephil.charting.utils.ViewPortHandler

class StepsBarRenderer(private val chart: BarChart, private val activity: StepsActivity, animator: ChartAnimator?, viewPortHandler: ViewPortHandler?)
    : BarChartRenderer(chart, animator, viewPortHandler) {

    /**
     * Slot 0 is the first bar and slot 1 the last, in pixels. highlightColors uses the same slots,
     * and both keep their old values until drawDataSet overwrites them.
     */
    private val highlightRects = arrayOf(RectF(), RectF())
    private val highlightColors = arrayOf(0, 0)
    /**
     * Half the pixel width of an edge bar: a 24 px bar gives 12, which is added on both sides of
     * the drawExtras clip.
     */
    private var halfBarWidth = 0f

    /**
     * Library-style bar pass that gives each bar a vertical LinearGradient when gradient colours
     * are set. Each bar takes four buffer floats: left, top, right, bottom.
     */
    private fun drawGradientBars(c: Canvas, dataSet: IBarDataSet, index: Int) {
        val trans = mChart.getTransformer(dataSet.axisDependency)
        mBarBorderPaint.color = dataSet.barBorderColor
        mBarBorderPaint.strokeWidth = Utils.convertDpToPixel(dataSet.barBorderWidth)
        val drawBorder = dataSet.barBorderWidth > 0f
        val phaseX = mAnimator.phaseX
        val phaseY = mAnimator.phaseY
        val buffer = mBarBuffers[index]
        // Phases, index, inversion and width must be set before feed, and pixels computed only
        // after it. Otherwise the rectangles come from stale settings or stay in value units.
        buffer.setPhases(phaseX, phaseY)
        buffer.setDataSet(index)
        buffer.setInverted(mChart.isInverted(dataSet.axisDependency))
        buffer.setBarWidth(mChart.barData.barWidth)
        buffer.feed(dataSet)
        trans.pointValuesToPixel(buffer.buffer)
        val isSingleColor = dataSet.colors.size == 1
        if (isSingleColor) {
            mRenderPaint.color = dataSet.color
        }
        var j = 0
        while (j < buffer.size()) {
            // the last bar is skipped here, drawExtras draws it
            if (j + 4 >= buffer.size()) break
            // Bars ending left of the content area are skipped, and the first bar starting past
            // its right edge ends the loop.
            if (!mViewPortHandler.isInBoundsLeft(buffer.buffer[j + 2])) {
                j += 4
                continue
            }
            if (!mViewPortHandler.isInBoundsRight(buffer.buffer[j])) break
            if (!isSingleColor) {
                mRenderPaint.color = dataSet.getColor(j / 4)
            }
            if (dataSet.gradientColor != null) {
                val gradientColor = dataSet.gradientColor
                mRenderPaint.shader = LinearGradient(
                    buffer.buffer[j], buffer.buffer[j + 3],
                    buffer.buffer[j], buffer.buffer[j + 1],
                    gradientColor.startColor,
                    gradientColor.endColor,
                    Shader.TileMode.MIRROR
                )
            }
            // This is checked second, so a per-bar gradient list wins over a single gradient.
            // Colours run from the bottom edge (j + 3) to the top (j + 1).
            if (dataSet.gradientColors != null) {
                mRenderPaint.shader = LinearGradient(
                    buffer.buffer[j], buffer.buffer[j + 3],
                    buffer.buffer[j], buffer.buffer[j + 1],
                    dataSet.getGradientColor(j / 4).startColor,
                    dataSet.getGradientColor(j / 4).endColor,
                    Shader.TileMode.MIRROR
                )
            }
            c.drawRect(
                buffer.buffer[j], buffer.buffer[j + 1],
                buffer.buffer[j + 2], buffer.buffer[j + 3], mRenderPaint
            )
            if (drawBorder) {
                c.drawRect(
                    buffer.buffer[j], buffer.buffer[j + 1],
                    buffer.buffer[j + 2], buffer.buffer[j + 3], mBarBorderPaint
                )
            }
            j += 4
        }
    }

    override fun drawExtras(c: Canvas) {
        // Mode 0 repaints the first recorded bar and mode 2 the last; other modes add nothing.
        if (activity.chartMode == 0 || activity.chartMode == 2) {
            val rect = RectF(mViewPortHandler.contentRect)
            // The clip is widened by half a bar on each side so that an edge bar reaching past the
            // content rectangle is not clipped.
            rect.left -= halfBarWidth
            rect.right += halfBarWidth
            val save = c.save()
            c.clipRect(rect)
            val index = if (activity.chartMode == 0) 0 else 1
            mRenderPaint.color = highlightColors[index]
            c.drawRect(highlightRects[index], mRenderPaint)
            c.restoreToCount(save)
        }
    }

    override fun drawDataSet(c: Canvas, dataSet: IBarDataSet, index: Int) {
        if (activity.chartMode == 2) drawGradientBars(c, dataSet, index) else super.drawDataSet(c, dataSet, index)
        val phaseY = chart.animator.phaseY
        val buffer = mBarBuffers[index]
        val isVisible = !(activity.chartMode != 0 && activity.chartMode != 2)
        var j = 0
        while (j < buffer.size()) {
            val isLast = j + 4 >= buffer.size()
            // bars lower than the minimum height are raised to it
            if (phaseY == 1f && buffer.buffer[j + 3] - buffer.buffer[j + 1] >= 0) {
                // With the animation finished (phaseY 1) and a non-negative pixel height, a bar no
                // taller than minBarHeight gets its top moved up by minBarHeight. For example, top
                // 300, bottom 302 and minBarHeight 10 give top 290.
                if (buffer.buffer[j + 3] - buffer.buffer[j + 1] <= activity.minBarHeight) {
                    buffer.buffer[j + 1] = buffer.buffer[j + 1] - activity.minBarHeight
                    mRenderPaint.color = dataSet.getColor(j / 4)

                    // These bars keep their lifted top in the buffer but are not drawn here.
                    if (!(j == 0 && activity.chartMode == 0 || isLast && activity.chartMode == 2)) {
                        c.drawRect(
                            buffer.buffer[j], buffer.buffer[j + 1], buffer.buffer[j + 2],
                            buffer.buffer[j + 3], mRenderPaint
                        )
                    }
                }
            }
            // In modes 0 and 2 only, the first and last bars are recorded after any lift, so
            // drawExtras repaints the lifted shape.
            if (isVisible && (j == 0 || isLast)) {
                halfBarWidth = (buffer.buffer[j + 2] - buffer.buffer[j]) / 2
                if (j == 0) {
                    highlightRects[0].left = buffer.buffer[j]
                    highlightRects[0].top = buffer.buffer[j + 1]
                    highlightRects[0].right = buffer.buffer[j + 2]
                    highlightRects[0].bottom = buffer.buffer[j + 3]
                    // mRenderPaint.color is the data-set colour only when the lift branch has just
                    // set it; otherwise it is whatever the earlier bar pass left.
                    highlightColors[0] = mRenderPaint.color
                } else {
                    highlightRects[1].left = buffer.buffer[j]
                    highlightRects[1].top = buffer.buffer[j + 1]
                    highlightRects[1].right = buffer.buffer[j + 2]
                    highlightRects[1].bottom = buffer.buffer[j + 3]
                    highlightColors[1] = mRenderPaint.color
                }
            }
            j += 4
        }
    }
}
