/*
 * Stand-in for the video-player library's log (imported as log.PlayerLog): debug and error lines
 * under one tag, only while enabled.
 */
package log;

import android.util.Log;

public class PlayerLog {
    private static final String TAG = "PlayerLog";
    private static volatile boolean enabled = true;

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void debug(String msg) {
        if (enabled) {
            Log.d(TAG, msg);
        }
    }

    public static void error(String msg) {
        if (enabled) {
            Log.e(TAG, msg);
        }
    }

    public static void error(Throwable e) {
        if (enabled) {
            Log.e(TAG, String.valueOf(e.getMessage()), e);
        }
    }
}
