/*
 * Logs the main thread's stack whenever one main-looper message takes longer than 300 ms. install
 * hooks the main looper's message logging. The start of each dispatch schedules a delayed dump on
 * a separate handler thread, and the end of the dispatch cancels it.
 */
package com.jalvifen.zenvafen3.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.util.Printer;

/**
 * Monitoring ANR exception
 */
public class LogMonitor {


    public static boolean installed = false;

    public static void install() {
        // The flag stops a second call from replacing the printer; the looper holds just one
        // printer, so installing this one drops any other.
        if(installed) return;
        installed = true;

        Looper.getMainLooper().setMessageLogging(new Printer() {
            // The main looper logs a line before and after each dispatched message
            @Override
            public void println(String x) {
                if (x.startsWith(">>>>> Dispatching")) {
                    Watchdog.getInstance().scheduleDump();
                }
                if (x.startsWith("<<<<< Finished")) {
                    Watchdog.getInstance().cancelDump();
                }
            }
        });
    }


    private static class Watchdog {

        private static Watchdog instance = new Watchdog();

        private Handler handler;

        /**
         * A single shared runnable lets removeCallbacks cancel exactly the pending dump; it runs
         * on the log thread and reads the main thread's stack while that thread is still busy.
         */
        private static Runnable dumpTask = new Runnable() {
            @Override
            public void run() {
                StringBuilder lines = new StringBuilder();
                for (StackTraceElement stackTraceElement : Looper.getMainLooper().getThread().getStackTrace()) {
                    lines.append(stackTraceElement.toString());
                    lines.append("\n");
                }

                String msg = lines.toString();
                Log.e("LogMonitor", msg);
            }

        };

        private Watchdog() {
            HandlerThread logThread = new HandlerThread("log");
            logThread.start();

            handler = new Handler(logThread.getLooper());
        }

        public static Watchdog getInstance() {
            return instance;
        }

        public void cancelDump() {
            handler.removeCallbacks(dumpTask);
        }

        public void scheduleDump() {
            // A message that runs 1 s is dumped once at 300 ms, while one that finishes in 100 ms
            // is cancelled before the dump fires.
            handler.postDelayed(dumpTask, 300);
        }
    }
}
