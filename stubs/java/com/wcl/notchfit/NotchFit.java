/*
 * Stand-in for NotchFit (com.wcl.notchfit, wcl): lets an activity's content use the notch area
 * (the window lays out into the display cutout) and reports the notch — taken from the window's
 * display cutout (Android 9+); a window without a cutout reports no notch.
 */
package com.wcl.notchfit;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.wcl.notchfit.args.NotchProperty;
import com.wcl.notchfit.args.NotchScreenType;
import com.wcl.notchfit.core.OnNotchCallBack;

public class NotchFit {

    public static void fit(Context context, NotchScreenType type, OnNotchCallBack callBack) {
        Activity activity = findActivity(context);
        NotchProperty property = new NotchProperty();
        // Before Android 9 this stub reports no notch, unlike NotchFit, which on older releases
        // also reads the notch through device makers' own notch APIs.
        if (activity != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Window window = activity.getWindow();
            if (type != NotchScreenType.CUSTOM) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }
            WindowInsets insets = window.getDecorView().getRootWindowInsets();
            DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
            if (cutout != null && !cutout.getBoundingRects().isEmpty()) {
                Rect rect = cutout.getBoundingRects().get(0);
                property.setNotchEnable(true);
                property.setNotchWidth(rect.width());
                property.setNotchHeight(Math.max(rect.height(), cutout.getSafeInsetTop()));
            }
        }
        if (callBack != null) {
            callBack.onNotchReady(property);
        }
    }

    private static Activity findActivity(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) {
                return (Activity) c;
            }
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }
}
