/*
 * Converts between dp, sp and pixels using a context's display metrics, and reads the screen size
 * in pixels from the default display.
 */
package com.jalvifen.zenvafen3.utils;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

public class DisplayUtils {
    private static final TypedValue TYPED_VALUE = new TypedValue();

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel for non-negative values; at
     * density 2.75, 10 dp gives 27.5 + 0.5 = 28 px.
     */
    public static int dpToPx(Context mContext, float dp) {
        float scale = mContext.getResources().getDisplayMetrics().density;
        return (int) (dp * scale + 0.5F);
    }

    public static int getScreenHeight(Context ctx) {
        return getScreenHeightMetrics(ctx, false);
    }

    // Other names the callers use for the conversions and sizes of this class.
    public static int dip2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int dp2px(Context context, float dp) {
        return dpToPx(context, dp);
    }

    public static int sp2px(Context context, float sp) {
        return spToPx(context, sp);
    }

    public static int getScreenHeight(Context ctx, boolean actual) {
        return getScreenHeightMetrics(ctx, actual);
    }

    /**
     * With actual true, getRealMetrics gives the full display size; otherwise getMetrics may leave
     * out areas such as system bars.
     */
    public static int getScreenHeightMetrics(Context ctx, boolean actual) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (actual)
            wm.getDefaultDisplay().getRealMetrics(dm);
        else {
            wm.getDefaultDisplay().getMetrics(dm);
        }
        return dm.heightPixels;
    }

    public static int getScreenWidth(Context ctx) {
        return getScreenWidthMetrics(ctx, false);
    }

    public static int getScreenWidthMetrics(Context ctx, boolean actual) {
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        if (actual)
            wm.getDefaultDisplay().getRealMetrics(dm);
        else {
            wm.getDefaultDisplay().getMetrics(dm);
        }
        return dm.widthPixels;
    }

    /**
     * Same rounding as dpToPx, but dividing: 28 px at density 2.75 gives 10.18 + 0.5, which is
     * cast to 10.
     */
    public static int pxToDp(Context context, int px) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (px / scale + 0.5F);
    }

    /**
     * scaledDensity includes the user's font-size setting, so sp conversions change with it while
     * dp conversions do not.
     */
    public static int pxToSp(Context mContext, float px) {
        float scale = mContext.getResources().getDisplayMetrics().scaledDensity;
        return (int) (px / scale + 0.5F);
    }

    public static int spToPx(Context mContext, float sp) {
        float scale = mContext.getResources().getDisplayMetrics().scaledDensity;
        return (int) (sp * scale + 0.5F);
    }
}
