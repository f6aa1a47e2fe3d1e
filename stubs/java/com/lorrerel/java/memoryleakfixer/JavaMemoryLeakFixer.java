/*
 * Stand-in for the memory-leak fixer library's JavaMemoryLeakFixer: a watcher that checks every
 * live InnerClassHelper proxy and releases those whose lifecycle object is destroyed, every few
 * seconds once started and at once when notified (e.g. after a fragment is destroyed).
 */
package com.lorrerel.java.memoryleakfixer;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class JavaMemoryLeakFixer {
    private static final long WATCH_PERIOD_MS = 5000L;
    private static ScheduledExecutorService watcher;

    public static synchronized void startWatchJavaMemory() {
        if (watcher != null) {
            return;
        }
        watcher = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "JavaMemoryLeakFixer");
            t.setDaemon(true);
            return t;
        });
        watcher.scheduleWithFixedDelay(InnerClassHelper::checkAllTargets, WATCH_PERIOD_MS, WATCH_PERIOD_MS, TimeUnit.MILLISECONDS);
    }

    public static void notifyWatcherTryToFixMemoryLeak() {
        ScheduledExecutorService w;
        synchronized (JavaMemoryLeakFixer.class) {
            w = watcher;
        }
        if (w != null) {
            w.execute(InnerClassHelper::checkAllTargets);
        } else {
            InnerClassHelper.checkAllTargets();
        }
    }
}
