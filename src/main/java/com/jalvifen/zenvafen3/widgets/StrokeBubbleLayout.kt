/*
 * Draws a BubbleLayout bubble with a sharp-cornered body and a triangular pointer, plus an
 * optional outline. When lookNoRound is true, onDraw skips the parent's drawing entirely.
 * drawBubble reads the bubble edges and padding from the parent's fields by reflection, rebuilds
 * the parent's path as a rectangle and fills it, then fills the pointer triangle. If
 * setStrokePaint was called, it also outlines the pointer and the body. When lookNoRound is false,
 * the parent draws normally and the stroke paint, if set, traces the parent's path. The two Path
 * objects are reused from one draw to the next.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.graphics.Canvas
import android.graphics.CornerPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Point
import android.util.AttributeSet

import com.lorrerel.java.memoryleakfixer.JavaReflectUtils
import com.xujiaji.happybubble.BubbleLayout

class StrokeBubbleLayout @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : BubbleLayout(context, attrs, defStyleAttr) {

    /**
     * Reused for the pointer fill and both outline passes, so only the first draw allocates it.
     */
    private var strokePath : Path?= null
    /**
     * Null until setStrokePaint is called; while null, no outline is drawn in either mode.
     */
    private var strokePaint : Paint ?= null
    /**
     * Starts as true, so drawBubble is used until setLookNoRound(false) is called.
     */
    private var lookNoRound = true

    /**
     * path is the parent's own path; it is cleared and rebuilt here, so the parent's shape is
     * replaced for this draw.
     */
    private fun drawBubble(canvas: Canvas, path: Path, clearShadow: Boolean) {
        if (clearShadow) {
            //如果是新绘制边框，清除掉阴影
            paint.clearShadowLayer() }

        path.reset()

        val lookLength = lookLength
        val lookWidth = lookWidth
        val lookPosition = lookPosition
        // The edges and padding are read by field name on every draw, because this method needs
        // them as plain ints.
        val mBottom = JavaReflectUtils.getField(BubbleLayout::class.java, "mBottom").getInt(this)
        val mLeft = JavaReflectUtils.getField(BubbleLayout::class.java, "mLeft").getInt(this)
        val mRight = JavaReflectUtils.getField(BubbleLayout::class.java, "mRight").getInt(this)
        val mTop = JavaReflectUtils.getField(BubbleLayout::class.java, "mTop").getInt(this)
        val mBubblePadding = JavaReflectUtils.getField(BubbleLayout::class.java, "mBubblePadding").getInt(this)

        //控制小尖端不超过右边和底边
        var lookPositionVertical = lookPosition
        // The upper bound is tested and corrected with lookWidth. For example,
        // with lookPosition 80, lookLength 20, lookWidth 30 and mBottom 90: 110 > 90, so the
        // position becomes 60.
        if (lookPosition + lookWidth > mBottom) {
            lookPositionVertical = mBottom - lookWidth
        }
        // The padding floor is applied after the upper clamp, so it wins when both apply.
        if (lookPositionVertical <= mBubblePadding) {
            lookPositionVertical = mBubblePadding
        }
        var lookPositionHorizontal = lookPosition
        if (lookPosition + lookWidth > mRight) {
            lookPositionHorizontal = mRight - lookWidth
        }
        if (lookPositionHorizontal <= mBubblePadding) {
            lookPositionHorizontal = mBubblePadding
        }
        val look = Point()
        val lookP1 = Point()
        val lookP2 = Point()

        // For each side, look is the pointer's first base point on the edge and lookP2 lies
        // lookWidth further along that edge. lookP1 is the tip, lookLength outside the edge and
        // halfway between the base points.
        when (getLook()) {
            BubbleLayout.Look.LEFT -> {
                //小尖端在左边
                look.x = mLeft
                look.y = lookPositionVertical
                lookP1.x = look.x - lookLength
                lookP1.y = lookPositionVertical + lookWidth / 2
                lookP2.x = look.x
                lookP2.y = look.y + lookWidth

                path.moveTo(mLeft.toFloat(), mBottom.toFloat())
                path.lineTo(mRight.toFloat(), mBottom.toFloat())
                path.lineTo(mRight.toFloat(), mTop.toFloat())
                path.lineTo(mLeft.toFloat(), mTop.toFloat())

            }
            BubbleLayout.Look.TOP -> {
                //小尖端在上面
                look.x = lookPositionHorizontal
                look.y = mTop
                lookP1.x = lookPositionHorizontal + lookWidth / 2
                lookP1.y = mTop - lookLength
                lookP2.x = look.x + lookWidth
                lookP2.y = look.y

                path.moveTo(mRight.toFloat(), mTop.toFloat())
                path.lineTo(mRight.toFloat(), mBottom.toFloat())
                path.lineTo(mLeft.toFloat(), mBottom.toFloat())
                path.lineTo(mLeft.toFloat(), mTop.toFloat())

            }
            BubbleLayout.Look.RIGHT -> {
                //小尖端在右边
                look.x = mRight
                look.y = lookPositionVertical
                lookP1.x = mRight + lookLength
                lookP1.y = lookPositionVertical + lookWidth / 2
                lookP2.x = look.x
                lookP2.y = look.y + lookWidth

                path.moveTo(mRight.toFloat(), mBottom.toFloat())
                path.lineTo(mLeft.toFloat(), mBottom.toFloat())
                path.lineTo(mLeft.toFloat(), mTop.toFloat())
                path.lineTo(mRight.toFloat(), mTop.toFloat())

            }
            BubbleLayout.Look.BOTTOM -> {
                //小尖端在下面
                look.x = lookPositionHorizontal
                look.y = mBottom
                lookP1.x = lookPositionHorizontal + lookWidth / 2
                lookP1.y = mBottom + lookLength
                lookP2.x = look.x + lookWidth
                lookP2.y = look.y

                path.moveTo(mRight.toFloat(), mBottom.toFloat())
                path.lineTo(mRight.toFloat(), mTop.toFloat())
                path.lineTo(mLeft.toFloat(), mTop.toFloat())
                path.lineTo(mLeft.toFloat(), mBottom.toFloat())

            }
        }
        // close adds the fourth rectangle edge back to the starting corner.
        path.close()
        val flatCornerBubblePaint = paint
        // The effect is saved so the pointer can be filled without it and then restored for later
        // draws.
        val oldPathEffect = flatCornerBubblePaint.pathEffect
        canvas.drawPath(path, flatCornerBubblePaint)
        /**
         * 绘制尖角
         */
        if(strokePath == null)
            strokePath = Path()
        strokePath!!.reset()
        strokePath!!.moveTo(look.x.toFloat(), look.y.toFloat())
        strokePath!!.lineTo(lookP1.x.toFloat(), lookP1.y.toFloat())
        strokePath!!.lineTo(lookP2.x.toFloat(), lookP2.y.toFloat())
        strokePath!!.lineTo(look.x.toFloat(), look.y.toFloat())
        /**
         * 绘制尖角时不使用路径效果
         */
        flatCornerBubblePaint.pathEffect = null
        canvas.drawPath(strokePath!!, flatCornerBubblePaint)
        flatCornerBubblePaint.pathEffect = oldPathEffect

        /**
         * 绘制边框
         */
        val mLookIn = look
        val mLookP1In = lookP1
        val mLookP2In = lookP2
        when (getLook()) {
            BubbleLayout.Look.LEFT -> {
                //小尖端在左边
                strokePaint?.let {
                    strokePath?.reset()
                    strokePath?.moveTo(mLookIn.x.toFloat(), mLookIn.y.toFloat())
                    strokePath?.lineTo(mLookP1In.x.toFloat(), mLookP1In.y.toFloat())
                    strokePath?.lineTo(mLookP2In.x.toFloat(), mLookP2In.y.toFloat())
                    val oldPathEffect = it.pathEffect
                    it.pathEffect = null
                    canvas.drawPath(strokePath!!, it)
                    strokePath?.reset()
                    strokePath?.moveTo(mLookIn.x.toFloat(), mLookIn.y.toFloat())
                    strokePath?.lineTo(mLeft.toFloat(), mTop.toFloat())
                    strokePath?.lineTo(mRight.toFloat(), mTop.toFloat())
                    strokePath?.lineTo(mRight.toFloat(), mBottom.toFloat())
                    strokePath?.lineTo(mLeft.toFloat(), mBottom.toFloat())
                    strokePath?.lineTo(mLookP2In.x.toFloat(), mLookP2In.y.toFloat())
                    it.pathEffect = oldPathEffect
                    canvas.drawPath(strokePath!!, it)
                }
            }
            BubbleLayout.Look.TOP -> {
               //小尖端在上面
                strokePaint?.let {
                    strokePath?.reset()
                    strokePath?.moveTo(mLookIn.x.toFloat(), mLookIn.y.toFloat())
                    strokePath?.lineTo(mLookP1In.x.toFloat(), mLookP1In.y.toFloat())
                    strokePath?.lineTo(mLookP2In.x.toFloat(), mLookP2In.y.toFloat())
                    val oldPathEffect = it.pathEffect
                    it.pathEffect = null
                    canvas.drawPath(strokePath!!, it)
                    strokePath?.reset()
                    strokePath?.moveTo(mLookIn.x.toFloat(), mLookIn.y.toFloat())
                    strokePath?.lineTo(mLeft.toFloat(), mTop.toFloat())
                    strokePath?.lineTo(mLeft.toFloat(), mBottom.toFloat())
                    strokePath?.lineTo(mRight.toFloat(), mBottom.toFloat())
                    strokePath?.lineTo(mRight.toFloat(), mTop.toFloat())
                    strokePath?.lineTo(mLookP2In.x.toFloat(), mLookP2In.y.toFloat())
                    it.pathEffect = oldPathEffect
                    canvas.drawPath(strokePath!!, it)
                }
            }
            BubbleLayout.Look.RIGHT -> {
               //小尖端在右边
                strokePaint?.let {
                    strokePath?.reset()
                    strokePath?.moveTo(mLookIn.x.toFloat(), mLookIn.y.toFloat())
                    strokePath?.lineTo(mLookP1In.x.toFloat(), mLookP1In.y.toFloat())
                    strokePath?.lineTo(mLookP2In.x.toFloat(), mLookP2In.y.toFloat())
                    val oldPathEffect = it.pathEffect
                    it.pathEffect = null
                    canvas.drawPath(strokePath!!, it)
                    strokePath?.reset()
                    strokePath?.moveTo(mLookIn.x.toFloat(), mLookIn.y.toFloat())
                    strokePath?.lineTo(mRight.toFloat(), mTop.toFloat())
                    strokePath?.lineTo(mLeft.toFloat(), mTop.toFloat())
                    strokePath?.lineTo(mLeft.toFloat(), mBottom.toFloat())
                    strokePath?.lineTo(mRight.toFloat(), mBottom.toFloat())
                    strokePath?.lineTo(mLookP2In.x.toFloat(), mLookP2In.y.toFloat())

                    it.pathEffect = oldPathEffect
                    canvas.drawPath(strokePath!!, it)
                }
            }
            BubbleLayout.Look.BOTTOM -> {
                //小尖端在下面
                strokePaint?.let {
                    strokePath?.reset()
                    strokePath?.moveTo(mLookIn.x.toFloat(), mLookIn.y.toFloat())
                    strokePath?.lineTo(mLookP1In.x.toFloat(), mLookP1In.y.toFloat())
                    strokePath?.lineTo(mLookP2In.x.toFloat(), mLookP2In.y.toFloat())
                    val oldPathEffect = it.pathEffect
                    it.pathEffect = null
                    canvas.drawPath(strokePath!!, it)

                    strokePath?.reset()
                    strokePath?.moveTo(mLookIn.x.toFloat(), mLookIn.y.toFloat())
                    strokePath?.lineTo(mLeft.toFloat(), mBottom.toFloat())
                    strokePath?.lineTo(mLeft.toFloat(), mTop.toFloat())
                    strokePath?.lineTo(mRight.toFloat(), mTop.toFloat())
                    strokePath?.lineTo(mRight.toFloat(), mBottom.toFloat())
                    strokePath?.lineTo(mLookP2In.x.toFloat(), mLookP2In.y.toFloat())

                    it.pathEffect = oldPathEffect
                    canvas.drawPath(strokePath!!, it)
                }
            }
        }

    }

    override fun onDraw(canvas: Canvas?) {
        val path = path
        val r = this.shadowRadius * 0.25f
        // The true branch never calls super.onDraw, so drawBubble alone paints the bubble; a null
        // canvas is not accepted here.
        if(lookNoRound)
            drawBubble(canvas!!,path,true)
        else{
            // The parent draws first, then the outline follows the parent's path on top of it.
            super.onDraw(canvas)
            strokePaint?.let {
                canvas?.drawPath(path,it)
            }
        }
    }

    fun setLookNoRound(lookNoRound: Boolean) {
        // Takes effect on the next draw; this method does not request one.
        this.lookNoRound = lookNoRound
    }

    fun setStrokePaint(width: Float, color: Int) {
        // The paint is created only on the first call; later calls just update it.
        strokePaint?: let {
            strokePaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.DITHER_FLAG)
            strokePaint?.style = Paint.Style.STROKE
        }

        strokePaint?.let {
            //圆角效果
            val cornerPathEffect = CornerPathEffect(bubbleRadius.toFloat())
            it.pathEffect = cornerPathEffect
            it.strokeWidth = width
            it.color = color
        }
    }
}
