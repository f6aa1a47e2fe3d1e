/*
 * Draws a dashed circle centred in the view, with its size taken from the smaller of width and
 * height. applyAttributes swaps the base effect for a CircleDashEffect, from XML or in code. Each
 * onMeasure then stretches its dash and gap so that a whole number of dash-gap pairs covers the
 * circumference. drawDashedLine strokes the oval inscribed in the centred square. Both places
 * clamp the stroke width to between 0 and half the square's side, so the fitted length matches the
 * drawn circle.
 */
package com.talvatia.dashedline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

/**
 * 圆形虚线
 */
public class DashedCircleLine extends BaseDashedLine {
    /**
     * 圆的外接矩形
     */
    private RectF ovalBounds = new RectF();

    /**
     * 构造方法
     */
    public DashedCircleLine(Context context) {
        super(context);
        applyAttributes(null);
        init();
    }

    public DashedCircleLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
    }

    /**
     * Called from the base constructor. It copies dash, gap and phase (still 0 at that point) into
     * the circle variant so onMeasure can refit them.
     */
    @Override
    protected void applyAttributes(TypedArray array) {
        // 虚线设置为圆形虚线
        dashEffect = new CircleDashEffect(dashEffect.dash, dashEffect.gap, dashEffect.phase);
    }

    @Override
    protected void drawDashedLine(Canvas canvas, Paint paint, float strokeWidth) {
        // 获取宽高
        int width = getWidth();
        int height = getHeight();
        // 获取宽高中的较小值
        int size = Math.min(width, height);
        // 根据较小值画出的正方形, 内切圆的直径
        // 内切圆的直径 = 正方形的边长 - 画笔的宽度
        if (strokeWidth < 0)
            strokeWidth = 0;
        else if (strokeWidth * 2 > size)
            strokeWidth = size / 2.0f;
        // 设置画笔的宽度
        paint.setStrokeWidth(strokeWidth);

        // 定位圆弧的上下左右
        float margin = strokeWidth / 2.0f;
        // Example: width 200, height 100 and stroke 10 give size 100 and margin 5. The bounds are
        // left 55, top 5, right 145, bottom 95, so the outer edge of the stroke touches the square
        // and the diameter is 90.
        ovalBounds.top = (height - size) / 2.0f + margin;
        ovalBounds.left = (width - size) / 2.0f + margin;
        ovalBounds.bottom = (height + size) / 2.0f - margin;
        ovalBounds.right = (width + size) / 2.0f - margin;

        // 画圆
        canvas.drawOval(ovalBounds, paint);
    }

    /**
     * 根据 View 的大小, 调整虚线的参数, 刚好把一个圆均匀地分开
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The fitting below uses the raw spec sizes. These can differ from the final getWidth and
        // getHeight when a spec is not exact.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // 获取宽高
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int size = Math.min(width, height);

        // This is the same clamp used in drawDashedLine, so the circumference used for fitting
        // belongs to the circle that is actually drawn.
        float strokeWidth = this.strokeWidth;
        if (strokeWidth < 0)
            strokeWidth = 0;
        else if (strokeWidth * 2 > size)
            strokeWidth = size / 2.0f;

        ((CircleDashEffect) dashEffect).updateCircleEffect(width, height, strokeWidth);
    }

    /**
     * 圆形虚线效果
     */
    protected class CircleDashEffect extends DashEffect {

        public CircleDashEffect(int dash, int gap, int phase) {
            super(dash, gap, phase);
        }

        /**
         * 根据 View 的大小调整虚线的间隔, 刚好能平分一个圆
         *
         * @param width  View 的宽
         * @param height View 的高
         */
        @SuppressWarnings("SuspiciousNameCombination")
        private void updateCircleEffect(int width, int height, float strokeWidth) {
            // 获取宽高中最小者
            int size = Math.min(width, height);
            // 初始化圆的周长
            float realLength = (float) ((size - strokeWidth) * Math.PI);
            // 分成（间隔 + 虚线总数）段, 保证首尾相接，首位是虚线，最后一段为空白
            float segment = realLength / Math.round(realLength / (gap + dash));
            // Example: size 100 and stroke 10 give a circumference of 90π ≈ 282.74. With dash 4
            // and gap 2, 282.74 / 6 ≈ 47.12 rounds to 47, so the segment is ≈ 6.016, split into a
            // dash of ≈ 4.011 and a gap of ≈ 2.005.
            float[] intervals = new float[]{segment * dash / (dash + gap), segment * gap / (dash + gap)};
            // Only the lengths are stretched. The stored dash, gap and phase stay as they were, so
            // each measure refits from the original values.
            effect = new DashPathEffect(intervals, phase);
        }
    }
}
