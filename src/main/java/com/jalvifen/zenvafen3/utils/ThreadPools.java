/*
 * Provides two shared executors: one posts work to the main thread's message queue, the other runs
 * background work on a thread pool.
 */
package com.jalvifen.zenvafen3.utils;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadPools {

    public interface TaskExecutor {
        void execute(Runnable runnable);
    }

    public static class MainThreadExecutor implements TaskExecutor {
        public Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable runnable) {
            // Posting always queues the runnable, so it runs later even when execute is called on
            // the main thread.
            handler.post(runnable);
        }

        public void postDelayed(Runnable runnable, long delayMillis) {
            handler.postDelayed(runnable, delayMillis);
        }

        public Handler getHandler() {
            return handler;
        }
    }

    public static final MainThreadExecutor mainExecutor = new MainThreadExecutor();

    public static final TaskExecutor ioExecutor = new TaskExecutor() {
        // A SynchronousQueue holds no waiting tasks. Each task goes to an idle thread or a new
        // one, up to 64 threads. Threads beyond the 8 core ones end after 60 s idle. When every
        // thread is busy, execute throws RejectedExecutionException.
        final ExecutorService executor = new ThreadPoolExecutor(8, 64,
                60L, TimeUnit.SECONDS,
                new SynchronousQueue<Runnable>(),
                new ThreadFactory() {
                    @Override public Thread newThread(Runnable r) {
                        Thread result = new Thread(r, "ThreadSchedulers-Worker") {
                            @Override public void run() {
                                // Each worker raises its own priority when it starts, and workers
                                // are non-daemon threads.
                                setPriority(MAX_PRIORITY);
                                super.run();
                            }
                        };
                        result.setDaemon(false);
                        return result;
                    }
                });

        @Override
        public void execute(Runnable runnable) {
            executor.execute(runnable);
        }
    };

    // The same two executors under the names the callers use.
    public static final MainThreadExecutor main = mainExecutor, ui = mainExecutor, Mainer = mainExecutor,
            mainThread = mainExecutor, mainThreadExecutor = mainExecutor;
    public static final TaskExecutor io = ioExecutor, IO = ioExecutor, executor = ioExecutor;
    public static final Handler mainHandler = mainExecutor.handler;

    /** One background thread, so the tasks given to it run one after another in order. */
    public static final TaskExecutor singleExecutor = new TaskExecutor() {
        final ExecutorService executor = Executors.newSingleThreadExecutor();

        @Override
        public void execute(Runnable runnable) {
            executor.execute(runnable);
        }
    };

    public static MainThreadExecutor getMainExecutor() {
        return mainExecutor;
    }

    public static TaskExecutor getIoExecutor() {
        return ioExecutor;
    }

    /** Runs the runnable on the main thread. */
    public static void execute(Runnable runnable) {
        mainExecutor.execute(runnable);
    }
}
