/*
 * Stand-in for Aria's HTTP download target (com.arialyy.aria.core.download, AriaLyy): a URL, its
 * request options and the file to write; create() starts the download (HttpURLConnection, resuming
 * a partial file with a Range request) and returns its task id.
 */
package com.arialyy.aria.core.download;

import com.arialyy.aria.core.common.HttpOption;
import com.arialyy.aria.core.task.DownloadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;

public class HttpBuilderTarget {
    private static final AtomicLong ids = new AtomicLong();
    private static final ExecutorService workers = Executors.newFixedThreadPool(3, r -> {
        Thread t = new Thread(r, "Aria");
        t.setDaemon(true);
        return t;
    });

    private final DownloadReceiver receiver;
    private final String url;
    private HttpOption option;
    private String filePath;

    HttpBuilderTarget(DownloadReceiver receiver, String url) {
        this.receiver = receiver;
        this.url = url;
    }

    public HttpBuilderTarget option(HttpOption option) {
        this.option = option;
        return this;
    }

    public HttpBuilderTarget setFilePath(String filePath) {
        this.filePath = filePath;
        return this;
    }

    /** Starts the download; -1 when no file path was given. */
    public long create() {
        if (filePath == null) {
            return -1;
        }
        final DownloadTask task = new DownloadTask(ids.incrementAndGet(), url, filePath);
        receiver.dispatch(l -> l.onWait(task));
        workers.execute(() -> run(task));
        return task.getTaskId();
    }

    private void run(DownloadTask task) {
        // Listeners are called on the stub's own "Aria" worker threads, whereas Aria delivers task
        // callbacks on the main thread.
        receiver.dispatch(l -> l.onPre(task));
        File file = new File(filePath);
        long done = file.exists() ? file.length() : 0;
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (option != null) {
                for (Map.Entry<String, String> h : option.getHeaders().entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            if (done > 0) {
                conn.setRequestProperty("Range", "bytes=" + done + "-");
            }
            receiver.dispatch(l -> l.onTaskPre(task));
            int code = conn.getResponseCode();
            boolean append = code == HttpURLConnection.HTTP_PARTIAL;
            if (done > 0 && !append) {
                receiver.dispatch(l -> l.onNoSupportBreakPoint(task));
                done = 0;
            }
            if (code / 100 != 2) {
                throw new java.io.IOException("HTTP " + code + " for " + url);
            }
            long length = conn.getContentLengthLong();
            task.setFileSize(length < 0 ? -1 : length + done);
            task.setCurrentProgress(done);
            if (done > 0) {
                receiver.dispatch(l -> l.onTaskResume(task));
            } else {
                receiver.dispatch(l -> l.onTaskStart(task));
            }
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            try (InputStream in = conn.getInputStream(); OutputStream os = new FileOutputStream(file, append)) {
                byte[] buf = new byte[16 * 1024];
                int n;
                long lastReport = 0;
                while ((n = in.read(buf)) != -1) {
                    os.write(buf, 0, n);
                    task.setCurrentProgress(task.getCurrentProgress() + n);
                    long now = System.currentTimeMillis();
                    if (now - lastReport > 1000) {
                        lastReport = now;
                        receiver.dispatch(l -> l.onTaskRunning(task));
                    }
                }
            }
            receiver.dispatch(l -> l.onTaskComplete(task));
        } catch (Exception e) {
            receiver.dispatch(l -> l.onTaskFail(task, e));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
