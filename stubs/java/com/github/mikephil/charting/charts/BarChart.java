/*
 * Stand-in for part of MPAndroidChart (com.github.mikephil.charting, PhilJay; JitPack only, not
 * served here): a bar chart view: bars from BarData on a left (and right) Y axis and an X axis with labels, drawn by a BarChartRenderer, animated by ChartAnimator.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * Only draws and has no touch handling, so bars cannot be tapped, dragged or zoomed, unlike
 * MPAndroidChart's BarChart, which highlights and pans on touch by default.
 */
public class BarChart extends View implements BarDataProvider {
    protected BarData mData;
    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected final YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected final Description mDescription = new Description();
    /**
     * Kept only for its settings: onDraw never draws a legend, while MPAndroidChart draws an
     * enabled one, which is the default.
     */
    protected final Legend mLegend = new Legend();
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected final ChartAnimator mAnimator;
    protected final Transformer mLeftAxisTransformer = new Transformer(mViewPortHandler);
    protected final Transformer mRightAxisTransformer = new Transformer(mViewPortHandler);
    protected BarChartRenderer mRenderer;
    private boolean mFitBars;
    private float mExtraLeft;
    private float mExtraTop;
    private float mExtraRight;
    private float mExtraBottom;
    /**
     * Empty by default, so a chart without data shows nothing, whereas MPAndroidChart shows its
     * own default no-data message.
     */
    private String mNoDataText = "";
    private final Paint mAxisPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Utils.init(context);
        mAnimator = new ChartAnimator(a -> postInvalidate());
        mRenderer = new BarChartRenderer(this, mAnimator, mViewPortHandler);
        mXAxis.setPosition(XAxis.XAxisPosition.TOP);
    }

    public void setData(BarData data) {
        mData = data;
        mRenderer.initBuffers();
        notifyDataSetChanged();
    }

    public BarData getData() {
        return mData;
    }

    @Override
    public BarData getBarData() {
        return mData;
    }

    public void notifyDataSetChanged() {
        if (mData != null) {
            float half = mData.getBarWidth() / 2f;
            float xMin = mData.getXMin() - (mFitBars ? half : 0.5f);
            float xMax = mData.getXMax() + (mFitBars ? half : 0.5f);
            mXAxis.calculate(xMin, xMax);
            float yMin = Math.min(0f, mData.getYMin());
            float yMax = Math.max(0f, mData.getYMax());
            mAxisLeft.calculate(yMin, yMax);
            mAxisRight.calculate(yMin, yMax);
        }
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public YAxis getAxis(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mAxisLeft : mAxisRight;
    }

    public Description getDescription() {
        return mDescription;
    }

    public Legend getLegend() {
        return mLegend;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public BarChartRenderer getRenderer() {
        return mRenderer;
    }

    public void setRenderer(BarChartRenderer renderer) {
        mRenderer = renderer;
        renderer.initBuffers();
    }

    @Override
    public Transformer getTransformer(YAxis.AxisDependency axis) {
        return axis == YAxis.AxisDependency.LEFT ? mLeftAxisTransformer : mRightAxisTransformer;
    }

    @Override
    public boolean isInverted(YAxis.AxisDependency axis) {
        return getAxis(axis).isInverted();
    }

    public void setFitBars(boolean enabled) {
        // Recomputes the axes at once, while MPAndroidChart only stores the flag, so there it
        // takes effect on the next data change.
        mFitBars = enabled;
        notifyDataSetChanged();
    }

    public void setNoDataText(String text) {
        mNoDataText = text;
    }

    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeft = Utils.convertDpToPixel(left);
        mExtraTop = Utils.convertDpToPixel(top);
        mExtraRight = Utils.convertDpToPixel(right);
        mExtraBottom = Utils.convertDpToPixel(bottom);
    }

    public void setExtraBottomOffset(float offset) {
        mExtraBottom = Utils.convertDpToPixel(offset);
    }

    public void setExtraTopOffset(float offset) {
        mExtraTop = Utils.convertDpToPixel(offset);
    }

    public void animateY(int durationMillis) {
        mAnimator.animateY(durationMillis);
    }

    public void animateX(int durationMillis) {
        mAnimator.animateX(durationMillis);
    }

    private float labelWidth(YAxis axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return 0f;
        }
        mAxisPaint.setTextSize(Utils.convertDpToPixel(axis.getTextSize()));
        // Only the label of the axis maximum is measured, plus 6 dp, while MPAndroidChart sizes
        // this offset from the longest label.
        return mAxisPaint.measureText(axis.getValueFormatter().getAxisLabel(axis.getAxisMaximum(), axis)) + Utils.convertDpToPixel(6);
    }

    private float labelHeight(AxisBase axis) {
        if (!axis.isEnabled() || !axis.isDrawLabelsEnabled()) {
            return 0f;
        }
        mAxisPaint.setTextSize(Utils.convertDpToPixel(axis.getTextSize()));
        return mAxisPaint.getFontSpacing() + Utils.convertDpToPixel(4);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null) {
            if (!mNoDataText.isEmpty()) {
                mAxisPaint.setTextAlign(Paint.Align.CENTER);
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mAxisPaint);
            }
            return;
        }
        float xLabels = labelHeight(mXAxis);
        boolean xBottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM || mXAxis.getPosition() == XAxis.XAxisPosition.BOTH_SIDED;
        boolean xTop = mXAxis.getPosition() == XAxis.XAxisPosition.TOP || mXAxis.getPosition() == XAxis.XAxisPosition.BOTH_SIDED;
        mViewPortHandler.setChartDimens(getWidth(), getHeight());
        mViewPortHandler.restrainViewPort(mExtraLeft + labelWidth(mAxisLeft) + getPaddingLeft(),
                mExtraTop + (xTop ? xLabels : 0) + getPaddingTop(),
                mExtraRight + labelWidth(mAxisRight) + getPaddingRight(),
                mExtraBottom + (xBottom ? xLabels : 0) + getPaddingBottom());
        mLeftAxisTransformer.setInverted(mAxisLeft.isInverted());
        mRightAxisTransformer.setInverted(mAxisRight.isInverted());
        mLeftAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange, mAxisLeft.mAxisRange, mAxisLeft.mAxisMinimum);
        mRightAxisTransformer.prepareMatrixValuePx(mXAxis.mAxisMinimum, mXAxis.mAxisRange, mAxisRight.mAxisRange, mAxisRight.mAxisMinimum);
        drawYAxis(canvas, mAxisLeft, mLeftAxisTransformer, true);
        drawYAxis(canvas, mAxisRight, mRightAxisTransformer, false);
        drawXAxis(canvas, xTop, xBottom);
        mRenderer.drawData(canvas);
        mRenderer.drawValues(canvas);
        mRenderer.drawExtras(canvas);
        if (mDescription.isEnabled() && !mDescription.getText().isEmpty()) {
            mAxisPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), mViewPortHandler.contentRight(), mViewPortHandler.contentBottom() - 4, mAxisPaint);
        }
    }

    private void drawYAxis(Canvas canvas, YAxis axis, Transformer trans, boolean left) {
        if (!axis.isEnabled()) {
            return;
        }
        mAxisPaint.setTextSize(Utils.convertDpToPixel(axis.getTextSize()));
        mAxisPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        int count = axis.getLabelCount();
        for (int i = 0; i < count; i++) {
            // Labels split the range into count - 1 equal steps from the minimum; for example, 0
            // to 40 with 5 labels gives 0, 10, 20, 30, 40. MPAndroidChart rounds the step to a
            // tidy interval instead.
            float value = axis.mAxisMinimum + axis.mAxisRange * i / (count - 1);
            float y = trans.getPixelY(value);
            if (axis.isDrawGridLinesEnabled()) {
                mAxisPaint.setColor(axis.getGridColor());
                canvas.drawLine(mViewPortHandler.contentLeft(), y, mViewPortHandler.contentRight(), y, mAxisPaint);
            }
            if (axis.isDrawLabelsEnabled()) {
                mAxisPaint.setColor(axis.getTextColor());
                float x = left ? mViewPortHandler.contentLeft() - Utils.convertDpToPixel(3) : mViewPortHandler.contentRight() + Utils.convertDpToPixel(3);
                canvas.drawText(axis.getValueFormatter().getAxisLabel(value, axis), x, y + mAxisPaint.getTextSize() / 3f, mAxisPaint);
            }
        }
        if (axis.isDrawAxisLineEnabled()) {
            mAxisPaint.setColor(axis.getAxisLineColor());
            float x = left ? mViewPortHandler.contentLeft() : mViewPortHandler.contentRight();
            canvas.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mAxisPaint);
        }
    }

    private void drawXAxis(Canvas canvas, boolean top, boolean bottom) {
        if (!mXAxis.isEnabled()) {
            return;
        }
        mAxisPaint.setTextSize(Utils.convertDpToPixel(mXAxis.getTextSize()));
        mAxisPaint.setTextAlign(Paint.Align.CENTER);
        float step = 1f;
        // Marks every whole x value from the ceiling of the minimum. For example, x from -0.5 to
        // 4.5 gives a range of 5 and count 6, first 0, and 5 breaks the loop, leaving 0 to 4.
        // MPAndroidChart spaces labels by label count and granularity instead.
        int count = (int) Math.floor(mXAxis.mAxisRange / step) + 1;
        float first = (float) Math.ceil(mXAxis.mAxisMinimum);
        for (int i = 0; i < count; i++) {
            float value = first + i * step;
            if (value > mXAxis.mAxisMaximum) {
                break;
            }
            float x = mLeftAxisTransformer.getPixelX(value);
            if (mXAxis.isDrawGridLinesEnabled()) {
                mAxisPaint.setColor(mXAxis.getGridColor());
                canvas.drawLine(x, mViewPortHandler.contentTop(), x, mViewPortHandler.contentBottom(), mAxisPaint);
            }
            if (mXAxis.isDrawLabelsEnabled()) {
                mAxisPaint.setColor(mXAxis.getTextColor());
                String label = mXAxis.getValueFormatter().getAxisLabel(value, mXAxis);
                if (bottom) {
                    canvas.drawText(label, x, mViewPortHandler.contentBottom() + mAxisPaint.getFontSpacing(), mAxisPaint);
                }
                if (top) {
                    canvas.drawText(label, x, mViewPortHandler.contentTop() - Utils.convertDpToPixel(4), mAxisPaint);
                }
            }
        }
        if (mXAxis.isDrawAxisLineEnabled()) {
            mAxisPaint.setColor(mXAxis.getAxisLineColor());
            if (bottom) {
                canvas.drawLine(mViewPortHandler.contentLeft(), mViewPortHandler.contentBottom(), mViewPortHandler.contentRight(), mViewPortHandler.contentBottom(), mAxisPaint);
            }
            if (top) {
                canvas.drawLine(mViewPortHandler.contentLeft(), mViewPortHandler.contentTop(), mViewPortHandler.contentRight(), mViewPortHandler.contentTop(), mAxisPaint);
            }
        }
    }
}
