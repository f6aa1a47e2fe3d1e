/*
 * Reuses the horizontal bar's attributes and Paint to draw progress as a ring with the percentage
 * centred inside it. onMeasure works out a square size from radius, the thicker stroke and
 * horizontal padding, then writes back the radius that fits the resolved square; onDraw relies on
 * the borderWidth and radius set there. The reached stroke is forced to 2.5 times the unreached
 * one, overriding any reached-height attribute.
 */
package com.jalvifen.zenvafen3.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.jalvifen.zenvafen3.R;

public class RoundProgressBarWidthNumber extends HorizontalProgressBarWithNumber {

    private float startAngle = 0;
    private int borderWidth;
    /**
     * Starts at 30dp, may be replaced by the attribute, and is overwritten by every onMeasure.
     */
    private int radius = dipToPx(30);// center radius of border

    public RoundProgressBarWidthNumber(Context context) {
        this(context, null);
    }

    public RoundProgressBarWidthNumber(Context context, AttributeSet attrs) {
        super(context, attrs);

        // E.g. an unreached height of 2px gives a reached stroke of 5px, truncated to int.
        mCustomReachedBarHeight = (int) (mCustomUnReachedBarHeight * 2.5f);
        //read attr
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.RoundProgressBarWidthNumber);
        radius = (int) ta.getDimension(R.styleable.RoundProgressBarWidthNumber_radius, radius);
        ta.recycle();

        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setAntiAlias(true);// 设置画笔为抗锯齿
        mPaint.setDither(true); // 设定是否使用图像抖动处理，会使绘制出来的图片颜色更加平滑和饱满，图像更加清晰
        mPaint.setStrokeCap(Paint.Cap.ROUND);// set stroke cap
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.save();
        // Shifting by half the stroke keeps the stroke of a circle centred at (radius, radius)
        // inside the view.
        canvas.translate(getPaddingLeft() + borderWidth/2, getPaddingTop() + borderWidth/2);

        // Style is reset each pass because the text step below leaves the Paint in FILL.
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mCustomUnReachedBarColor);
        mPaint.setStrokeWidth(mCustomUnReachedBarHeight);
        canvas.drawCircle(radius, radius, radius, mPaint);

        mPaint.setColor(mCustomReachedBarColor);
        mPaint.setStrokeWidth(mCustomReachedBarHeight);
        float ratio = getProgress()*1.0f / getMax();
        float progressStrip = ratio * 360;
        // Sweeps clockwise from startAngle (0 is three o'clock): progress 25 of 100 gives 90
        // degrees.
        canvas.drawArc(new RectF(0,0,radius*2, radius*2), startAngle, progressStrip, false, mPaint);

        // The text is drawn with the Paint's current color, which is the reached-bar color set
        // above.
        mPaint.setStyle(Paint.Style.FILL);
        if (mIfDrawText) {
            String text = (int) (getProgress() * 100.0 / getMax()) + "%";
            float textWidth = mPaint.measureText(text);
            float textHeight = (mPaint.descent() + mPaint.ascent()) / 2;

            // Centred horizontally by half the width; textHeight is negative, so radius -
            // textHeight centres it vertically.
            canvas.drawText(text, radius - textWidth/2, radius-textHeight, mPaint);
        }

        canvas.restore();


    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        borderWidth = Math.max(mCustomReachedBarHeight, mCustomUnReachedBarHeight);
        // E.g. radius 60, border 5 and no padding give 125.
        int size = radius*2 + borderWidth + getPaddingLeft() + getPaddingRight();

        int width = resolveSize(size, widthMeasureSpec);
        int height = resolveSize(size, heightMeasureSpec);
        // The smaller side is used for both dimensions, keeping the view square.
        int result = Math.min(width, height);

        // E.g. result 100, no padding and border 5 give radius 47.
        radius = (result - getPaddingLeft() - getPaddingRight() - borderWidth)/2;

        setMeasuredDimension(result, result);
    }

    /**
     * Takes effect at the next measure pass, which sizes the view from it and then replaces it
     * with the radius that fits.
     */
    public void setRadius(int radius) {
        this.radius = radius;
    }

    public void setStartAngle(float startAngle) {
        this.startAngle = startAngle;
    }

}
