/*
 * Stand-in for part of MPAndroidChart (com.github.mikephil.charting, PhilJay; JitPack only, not
 * served here): maps chart values to pixels in the content rectangle.
 */
package com.github.mikephil.charting.utils;

public class Transformer {
    protected final ViewPortHandler mViewPortHandler;
    private float xMin;
    private float xRange = 1;
    private float yMin;
    private float yRange = 1;
    private boolean inverted;

    public Transformer(ViewPortHandler viewPortHandler) {
        this.mViewPortHandler = viewPortHandler;
    }

    public void prepareMatrixValuePx(float xChartMin, float deltaX, float deltaY, float yChartMin) {
        xMin = xChartMin;
        xRange = deltaX == 0 ? 1 : deltaX;
        yMin = yChartMin;
        yRange = deltaY == 0 ? 1 : deltaY;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
    }

    /** Converts (x, y) value pairs in place to pixels. */
    public void pointValuesToPixel(float[] pts) {
        // Values map linearly onto the content rectangle with no zoom, pan or offset matrix,
        // unlike the library's matrix-based transform.
        for (int i = 0; i + 1 < pts.length; i += 2) {
            pts[i] = mViewPortHandler.contentLeft() + (pts[i] - xMin) / xRange * mViewPortHandler.contentWidth();
            float fy = (pts[i + 1] - yMin) / yRange * mViewPortHandler.contentHeight();
            pts[i + 1] = inverted ? mViewPortHandler.contentTop() + fy : mViewPortHandler.contentBottom() - fy;
        }
    }

    public float getPixelX(float x) {
        return mViewPortHandler.contentLeft() + (x - xMin) / xRange * mViewPortHandler.contentWidth();
    }

    public float getPixelY(float y) {
        float fy = (y - yMin) / yRange * mViewPortHandler.contentHeight();
        return inverted ? mViewPortHandler.contentTop() + fy : mViewPortHandler.contentBottom() - fy;
    }
}
