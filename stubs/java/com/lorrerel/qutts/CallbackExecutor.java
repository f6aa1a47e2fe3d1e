/*
 * Stand-in for the HTTP library's (com.lorrerel.qutts) CallbackExecutor: main runs tasks on the
 * main (UI) thread, where request results are delivered by default.
 */
package com.lorrerel.qutts;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

public class CallbackExecutor {
    public static final Executor main = new Executor() {
        private Handler handler;

        @Override
        public void execute(Runnable command) {
            synchronized (this) {
                if (handler == null) {
                    handler = new Handler(Looper.getMainLooper());
                }
            }
            handler.post(command);
        }
    };
}
