/*
 * Stand-in for XhsEmoticonsKeyboard's EmoticonsKeyboardUtils (sj.keyboard.utils, w446108264), with
 * the members the app's fork adds (hideKeyboard, showKeyboard, isActivityFinishing): opens and
 * closes the soft keyboard and remembers its last height.
 */
package sj.keyboard.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

/**
 * The height is cached in a static field, -1 meaning not yet read; the first read falls back to
 * 300 dp in pixels when none is saved, and setDefKeyboardHeight writes the preferences only when
 * the height differs from the cache.
 */
public class EmoticonsKeyboardUtils {
    private static final String PREFS = "EmoticonsKeyboard";
    private static final String KEY_HEIGHT = "sDefKeyboardHeight";
    private static int sDefKeyboardHeight = -1;

    private static InputMethodManager imm(Context context) {
        return (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    public static void openSoftKeyboard(EditText et) {
        if (et == null) {
            return;
        }
        et.setFocusable(true);
        et.setFocusableInTouchMode(true);
        et.requestFocus();
        InputMethodManager imm = imm(et.getContext());
        if (imm != null) {
            imm.showSoftInput(et, 0);
        }
    }

    public static void closeSoftKeyboard(View view) {
        if (view == null || view.getWindowToken() == null) {
            return;
        }
        InputMethodManager imm = imm(view.getContext());
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /** Hides the keyboard from whatever window the view is in. */
    public static void hideKeyboard(View view) {
        closeSoftKeyboard(view);
    }

    /** Focuses the field and shows the keyboard for it. */
    public static void showKeyboard(EditText et) {
        openSoftKeyboard(et);
    }

    public static boolean isActivityFinishing(Activity activity) {
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    public static int getDefKeyboardHeight(Context context) {
        if (sDefKeyboardHeight < 0) {
            sDefKeyboardHeight = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getInt(KEY_HEIGHT, (int) (300 * context.getResources().getDisplayMetrics().density));
        }
        return sDefKeyboardHeight;
    }

    public static void setDefKeyboardHeight(Context context, int height) {
        if (sDefKeyboardHeight != height) {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putInt(KEY_HEIGHT, height).apply();
        }
        sDefKeyboardHeight = height;
    }
}
