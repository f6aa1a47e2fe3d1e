/*
 * Measures the soft keyboard's height by watching an invisible popup window and reporting changes
 * to a listener. The popup is zero pixels wide and full height, and it resizes with the input
 * method. Every global layout pass schedules a debounced check. The check compares the bottom of
 * the visible display frame with the largest bottom seen so far. Calling prepareClearState before
 * a disruptive event makes the next check decide whether to report an orientation change, restore
 * the old baseline, or skip reporting.
 */
package com.jalvifen.zenvafen3.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.WindowManager.LayoutParams;
import android.widget.PopupWindow;

import com.gyf.immersionbar.ImmersionBar;
import com.jalvifen.zenvafen3.utils.DebugLog;
import com.jalvifen.zenvafen3.utils.ScreenWakeManager;

public class KeyboardHeightPopup extends PopupWindow implements OnGlobalLayoutListener {
    // 回调
    private KeyboardHeightListener keyboardHeightListener; //对外回调接口
    private OrientationChangeListener orientationListener;//对外屏幕翻转回调接口

    // 数据
    private View contentView;
    private Activity activity;
    /**
     * Holds the baseline that prepareClearState saved, so the next check can restore it when the
     * navigation bar height is unchanged.
     */
    private int previousMaxBottom = 0;
    private int savedRotation = 0;
    /**
     * The largest visible-frame bottom seen so far, taken as the keyboard-closed position; it only
     * grows, except in prepareClearState and the restore step.
     */
    private int maxBottom;
    /**
     * Set by prepareClearState and consumed by exactly one following check.
     */
    private boolean pendingStateCheck = false;
    private boolean clearedViaScreenOff = false;

    /**
     * One shared instance, so removeCallbacks in onGlobalLayout can cancel a check that is still
     * pending.
     */
    private final Runnable layoutRunnable = () -> checkKeyboardHeight();

    public KeyboardHeightPopup(Activity activity) {
        super(activity);
        this.activity = activity;
        // 初始化
        contentView = new View(activity) {
            @Override
            protected void onAttachedToWindow() {
                super.onAttachedToWindow();
            }

            @Override
            protected void onDetachedFromWindow() {
                super.onDetachedFromWindow();
            }
        };
        setContentView(contentView);
        contentView.getViewTreeObserver().addOnGlobalLayoutListener(this);

        ColorDrawable dw = new ColorDrawable(0);
        setBackgroundDrawable(dw);
        // Zero width keeps the popup from covering anything, while full height, ADJUST_RESIZE and
        // INPUT_METHOD_NEEDED let the keyboard shrink this window's visible frame.
        setWidth(0);
        setHeight(LayoutParams.MATCH_PARENT);
        setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(INPUT_METHOD_NEEDED);
    }

    private void checkKeyboardHeight() {
        Rect r = new Rect();
        contentView.getWindowVisibleDisplayFrame(r);
        int currentVisibleBottom = r.bottom;
        // The first check after a reset sees maxBottom 0, so it relearns the baseline from the
        // current frame.
        if (currentVisibleBottom > maxBottom) {
            maxBottom = currentVisibleBottom;
        }
        if (pendingStateCheck) {
            pendingStateCheck = false;
            int currentRot = ImmersionBar.getNavigationBarHeight(activity);
            if (currentRot != savedRotation) {
                if (orientationListener != null) {
                    orientationListener.onOrientationChanged(savedRotation, currentRot);
                }
                return;
            } else {
                // Same navigation bar height: the baseline saved before the reset comes back, replacing
                // whatever this check just recorded.
                maxBottom = previousMaxBottom;
                // After a screen-off or keyguard reset, the baseline is restored but no height is
                // reported for this pass.
                if (clearedViaScreenOff) {
                    return;
                }
            }
        }

        // Example: baseline bottom 2340 and keyboard-open bottom 1500 give 840; with the keyboard
        // closed the bottoms match and 0 is reported.
        int heightDifference = maxBottom - r.bottom;
        if (keyboardHeightListener != null)
            keyboardHeightListener.onKeyboardHeightChanged(heightDifference);
    }

    public void prepareClearState() {
        if (!pendingStateCheck) {
            savedRotation = ImmersionBar.getNavigationBarHeight(activity);
            previousMaxBottom = maxBottom;
        }
        // Zeroing the baseline lets the next check take whatever bottom it sees, for example after
        // a rotation changes the screen height.
        maxBottom = 0;
        pendingStateCheck = true;
        activity.getApplication().getSystemService(Context.KEYGUARD_SERVICE);
        // Decides whether the next check may report a height after the baseline is restored.
        clearedViaScreenOff = ScreenWakeManager.Companion.isKeyguardLocked(activity) || !ScreenWakeManager.Companion.isScreenOn(activity);
        DebugLog.facade.i("gyTest", "clearState isClearStateViaScreenOff " + clearedViaScreenOff);
    }

    public KeyboardHeightPopup show() {
        if (!isShowing()) {
            final View decorView = activity.getWindow().getDecorView();

            // Posting defers showing until the decor view's queue runs; without a window token,
            // showAtLocation cannot attach, so the show is skipped.
            decorView.post(new Runnable() {
                @Override
                public void run() {
                    if (decorView.getWindowToken() != null) {
                        showAtLocation(decorView, Gravity.NO_GRAVITY, 0, 0);
                    }
                }
            });
        }
        return this;
    }

    @Override
    public void dismiss() {
        try {
            // Exceptions during listener removal are ignored, so super.dismiss always runs.
            contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } catch (Exception e) {
        }
        super.dismiss();
    }

    public KeyboardHeightPopup setKeyboardHeightListener(KeyboardHeightListener listener) {
        this.keyboardHeightListener = listener;
        return this;
    }

    public KeyboardHeightPopup setOrientationListener(OrientationChangeListener listener) {
        this.orientationListener = listener;
        return this;
    }

    @Override
    public void onGlobalLayout() {
        // Bursts of layout passes collapse into one check, run 36 ms after the last pass.
        contentView.removeCallbacks(layoutRunnable);
        contentView.postDelayed(layoutRunnable, 36L);
    }

    /**
     * 监听软键盘高度
     */
    public interface KeyboardHeightListener {
        void onKeyboardHeightChanged(int height);
    }

    /**
     * 屏幕翻转回调接口
     */
    public interface OrientationChangeListener {
        void onOrientationChanged(int oldRotation, int newRotation);
    }
}
