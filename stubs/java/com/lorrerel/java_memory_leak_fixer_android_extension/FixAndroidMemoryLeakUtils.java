/*
 * Stand-in for the memory-leak fixer's Android extension (FixAndroidMemoryLeakUtils): flushes the
 * "stack-local" leak of a Looper thread, where the last message handled stays referenced until the
 * next one arrives, by posting an empty message once the looper goes idle.
 */
package com.lorrerel.java_memory_leak_fixer_android_extension;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

public class FixAndroidMemoryLeakUtils {

    /**
     * @param repeat  keep flushing after each idle period, not only the first
     * @param delayMs how long after going idle the empty message is posted
     */
    public static void flushStackLocalLeaks(Looper looper, boolean repeat, long delayMs) {
        if (looper == null) {
            return;
        }
        final Handler handler = new Handler(looper);
        final boolean[] pending = {false};
        final Runnable flush = () -> pending[0] = false;
        handler.post(() -> Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                if (!pending[0]) {
                    pending[0] = true;
                    handler.postDelayed(flush, delayMs);
                }
                return repeat;
            }
        }));
    }
}
