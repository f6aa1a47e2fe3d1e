/*
 * Abstract View that draws a dashed stroke and leaves the shape to subclasses. Building from XML
 * reads color, stroke width and dash lengths from the DashedLine styleable, lets the subclass read
 * its own attributes, then creates the paint. Every onDraw pushes the current color and the
 * DashEffect's path effect into the paint and hands it, with the stored stroke width, to
 * drawDashedLine. The setters only change fields, so new values show up at the next onDraw.
 */
package com.talvatia.dashedline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 自定义虚线抽象类, 可继承自定义自己的虚线<br/>
 * 提供维度数值画笔、布局参数的解析等操作
 */
public abstract class BaseDashedLine extends View {

    /**
     * 宽度
     */
    protected float strokeWidth;
    /**
     * 虚线效果
     */
    protected DashEffect dashEffect;
    /**
     * 虚线颜色
     */
    protected int dashColor;
    /**
     * 画笔
     */
    protected Paint paint;

    /**
     * 构造器
     */
    public BaseDashedLine(Context context, AttributeSet attrs) {
        // readAttributes runs inside the super constructor chain, so a subclass's applyAttributes
        // runs before that subclass's own field initializers and constructor body.
        super(context, attrs);
        readAttributes(attrs);
        initPaint();
    }

    /**
     * No attributes are read on this path, so dashColor and strokeWidth keep their default 0 and
     * dashEffect gets the same default dash width 1 and gap 0 as the attribute path.
     */
    public BaseDashedLine(Context context) {
        super(context);
        dashEffect = new DashEffect(1, 0);
        initPaint();
    }

    /**
     * 布局文件中自定义属性的读取
     *
     * @param attrs 属性集合
     */
    private void readAttributes(AttributeSet attrs) {
        // Attributes missing from the layout fall back to the defaults given below: color 0,
        // stroke width 0, gap 0 and dash width 1 pixel.
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.DashedLine);

        dashColor = array.getColor(R.styleable.DashedLine_dashColor, 0);

        // getDimensionPixelSize converts to whole pixels, so strokeWidth holds an integral value
        // even though the field is a float.
        strokeWidth = array.getDimensionPixelSize(R.styleable.DashedLine_strokeWidth, 0);

        // 虚线效果的属性
        int dashGap = array.getDimensionPixelSize(R.styleable.DashedLine_dashGap, 0);
        int dashWidth = array.getDimensionPixelSize(R.styleable.DashedLine_dashWidth, 1);
        // The two-argument DashEffect leaves phase at 0.
        dashEffect = new DashEffect(dashWidth, dashGap);

        // The subclass reads its extra attributes while the array is still open. It must not keep
        // the array, because the array is recycled right after.
        applyAttributes(array);
        array.recycle();
    }

    /**
     * 自定义属性 array 的解析
     */
    protected abstract void applyAttributes(TypedArray array);

    /**
     * 初始化画笔
     */
    protected void initPaint() {
        // The stroke width is not set here. Each subclass sets it inside drawDashedLine.
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Color and effect are set again on every draw, so setter changes and a dashEffect
        // replaced by a subclass are always applied.
        paint.setColor(dashColor);
        paint.setPathEffect(dashEffect.getEffect());
        drawDashedLine(canvas, paint, strokeWidth);
    }

    /**
     * 画出虚线
     *
     * @param canvas      画布
     * @param paint       画笔
     * @param strokeWidth 宽度
     */
    protected abstract void drawDashedLine(Canvas canvas, Paint paint, float strokeWidth);

    /**
     * 设置虚线的颜色
     */
    public void setDashColor(int dashColor) {
        this.dashColor = dashColor;
    }

    /**
     * 设置宽度
     */
    public void setStrokeWidth(int strokeWidth) {
        // The int is stored in a float field. Each drawing subclass decides how to clamp it or
        // what to use in place of 0.
        this.strokeWidth = strokeWidth;
    }

    /**
     * 设置虚线效果的间隔
     */
    public void setDashEffect(int dashWidth, int dashGap) {
        // This reuses the current DashEffect object and keeps its type, but rebuilds the path
        // effect with phase 0. In DashedCircleLine, onMeasure fits these lengths to the circle
        // again.
        dashEffect.setDashIntervals(dashWidth, dashGap);
    }

    /**
     * 设置虚线效果的间隔和偏移
     *
     * @param phase 偏移
     */
    public void setDashEffect(int dashWidth, int dashGap, int phase) {
        dashEffect.setDashIntervalsWithPhase(dashWidth, dashGap, phase);
    }

    /**
     * 虚线效果类
     */
    protected class DashEffect {
        /**
         * Lengths in pixels as last set. They are kept so a subclass can rebuild the effect from
         * them.
         */
        protected int dash;
        protected int gap;
        protected int phase;
        /**
         * DashPathEffect has no setters, so every change creates a new instance and replaces this
         * reference.
         */
        protected DashPathEffect effect;

        public DashEffect(int dash, int gap) {
            setDashIntervals(dash, gap);
        }

        public DashEffect(int dash, int gap, int phase) {
            setDashIntervalsWithPhase(dash, gap, phase);
        }

        /**
         * 获取虚线效果
         *
         * @return 效果
         */
        public DashPathEffect getEffect() {
            return effect;
        }

        /**
         * 设置虚线的间隔
         *
         * @param dash 实线长
         * @param gap  间隔长
         */
        public void setDashIntervals(int dash, int gap) {
            this.dash = dash;
            this.gap = gap;
            // Example: dash 4 and gap 2 give a repeating pattern of 4 px drawn and 2 px blank,
            // starting at offset 0.
            this.effect = new DashPathEffect(new float[]{dash, gap}, 0);
        }

        /**
         * 设置虚线的间隔和起始的偏移
         *
         * @param dash  实线长
         * @param gap   间隔长
         * @param phase 偏移
         */
        public void setDashIntervalsWithPhase(int dash, int gap, int phase) {
            this.dash = dash;
            this.gap = gap;
            this.phase = phase;
            this.effect = new DashPathEffect(new float[]{dash, gap}, phase);
        }
    }
}
