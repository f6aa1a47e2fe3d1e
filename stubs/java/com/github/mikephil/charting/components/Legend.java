/*
 * Stand-in for part of MPAndroidChart (com.github.mikephil.charting, PhilJay; JitPack only, not
 * served here): the chart legend switch.
 */
package com.github.mikephil.charting.components;

public class Legend {
    private boolean mEnabled = true;

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean isEnabled() {
        return mEnabled;
    }
}
