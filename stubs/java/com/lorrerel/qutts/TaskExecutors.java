/*
 * Stand-in for the HTTP library's (com.lorrerel.qutts) TaskExecutors: listenerExecutor delivers
 * listener events (onStart) on the main thread; callbackExecutor is a worker pool on which engines
 * take in and parse answers before the result is handed to the request's own executor.
 */
package com.lorrerel.qutts;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutors {
    public static final Executor listenerExecutor = CallbackExecutor.main;

    private static final ExecutorService workers = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "qutts-callback");
        t.setDaemon(true);
        return t;
    });

    public static final Executor callbackExecutor = workers;
}
