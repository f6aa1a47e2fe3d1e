/*
 * Stand-in for the futuremind fast scroller's Utils (com.futuremind.recyclerviewfastscroll):
 * view helpers.
 */
package com.futuremind.recyclerviewfastscroll;

import android.graphics.drawable.Drawable;
import android.view.View;

public class Utils {
    public static void setBackground(View view, Drawable drawable) {
        // Calls setBackground directly, while the library falls back to setBackgroundDrawable
        // below API 16.
        view.setBackground(drawable);
    }

    public static float getViewRawY(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[1];
    }

    public static float getViewRawX(View view) {
        int[] location = new int[2];
        view.getLocationInWindow(location);
        return location[0];
    }
}
