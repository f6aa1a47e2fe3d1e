/*
 * Stand-in for NotchFit's NotchScreenType (com.wcl.notchfit.args, wcl): how a screen uses the
 * notch area — content under a translucent status bar, full screen, or left to the app.
 */
package com.wcl.notchfit.args;

public enum NotchScreenType {
    TRANSLUCENT, FULL_SCREEN, CUSTOM
}
