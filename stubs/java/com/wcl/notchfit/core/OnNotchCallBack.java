/*
 * Stand-in for NotchFit's callback (com.wcl.notchfit.core): told the screen's notch once known.
 */
package com.wcl.notchfit.core;

import com.wcl.notchfit.args.NotchProperty;

public interface OnNotchCallBack {
    void onNotchReady(NotchProperty notchProperty);
}
