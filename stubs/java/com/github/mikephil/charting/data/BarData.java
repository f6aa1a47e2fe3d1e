/*
 * Stand-in for part of MPAndroidChart (com.github.mikephil.charting, PhilJay; JitPack only, not
 * served here): the data sets of a bar chart and their bar width (in x units).
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class BarData {
    private final List<IBarDataSet> mDataSets;
    private float mBarWidth = 0.85f;

    public BarData(IBarDataSet... dataSets) {
        mDataSets = new ArrayList<>(Arrays.asList(dataSets));
    }

    public BarData(List<IBarDataSet> dataSets) {
        mDataSets = new ArrayList<>(dataSets);
    }

    public List<IBarDataSet> getDataSets() {
        return mDataSets;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public IBarDataSet getDataSetByIndex(int index) {
        return mDataSets.get(index);
    }

    public float getBarWidth() {
        return mBarWidth;
    }

    public void setBarWidth(float barWidth) {
        mBarWidth = barWidth;
    }

    /**
     * Recomputed on every call and 0 when there are no sets, whereas the library caches these
     * bounds and, with no sets, leaves them at the float extremes.
     */
    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (IBarDataSet s : mDataSets) {
            min = Math.min(min, s.getYMin());
        }
        return mDataSets.isEmpty() ? 0 : min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (IBarDataSet s : mDataSets) {
            max = Math.max(max, s.getYMax());
        }
        return mDataSets.isEmpty() ? 0 : max;
    }

    public float getXMin() {
        float min = Float.MAX_VALUE;
        for (IBarDataSet s : mDataSets) {
            min = Math.min(min, s.getXMin());
        }
        return mDataSets.isEmpty() ? 0 : min;
    }

    public float getXMax() {
        float max = -Float.MAX_VALUE;
        for (IBarDataSet s : mDataSets) {
            max = Math.max(max, s.getXMax());
        }
        return mDataSets.isEmpty() ? 0 : max;
    }
}
