/*
 * Rate-limits actions per View. One instance lives in the view's tag, and isThrottled rejects
 * calls made within intervalMs of the last accepted one, or while busy is set.
 */
package com.jalvifen.zenvafen3.utils;

import android.view.View;

import com.jalvifen.zenvafen3.R;

public class ActionThrottle {
    private long lastActionTime;

    public boolean busy = false;
    public int intervalMs = 250;

    private ActionThrottle() {
    }

    public static ActionThrottle from(View view) {
        if (view == null) return null;

        ActionThrottle thor = (ActionThrottle) view.getTag(R.id.rv_action_throttle);
        if (thor == null) {
            thor = new ActionThrottle();
            view.setTag(R.id.rv_action_throttle, thor);
        }

        return thor;
    }

    public boolean isThrottled() {
        long currentActionTime = System.currentTimeMillis();
        // Example with intervalMs 250: after a call accepted at 1000, a call at 1200 is throttled
        // (200 ≤ 250), while one at 1251 passes and becomes the new reference. Rejected calls
        // never move the reference.
        boolean bThrottled = currentActionTime - lastActionTime <= intervalMs || busy;
        if (!bThrottled) {
            lastActionTime = currentActionTime;
        }
        return bThrottled;
    }

    /**
     * Clears busy when run, so it can be posted after busy was set to lift the block later.
     */
    public final Runnable resetBusyRunnable = new Runnable() {
        @Override
        public void run() {
            busy = false;
        }
    };
}
