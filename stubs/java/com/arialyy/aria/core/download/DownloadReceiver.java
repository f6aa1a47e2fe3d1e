/*
 * Stand-in for Aria's DownloadReceiver (com.arialyy.aria.core.download, AriaLyy): the download
 * entry for one object; register() makes that object (a DownloadTaskListener) hear about its
 * downloads, load(url) starts describing one.
 */
package com.arialyy.aria.core.download;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class DownloadReceiver {
    private static final Set<DownloadTaskListener> listeners = new CopyOnWriteArraySet<>();

    private final Object target;

    public DownloadReceiver(Object target) {
        this.target = target;
    }

    public void register() {
        if (target instanceof DownloadTaskListener) {
            listeners.add((DownloadTaskListener) target);
        }
    }

    public void unRegister() {
        if (target instanceof DownloadTaskListener) {
            listeners.remove(target);
        }
    }

    public HttpBuilderTarget load(String url) {
        return new HttpBuilderTarget(this, url);
    }

    interface Event {
        void send(DownloadTaskListener listener);
    }

    void dispatch(Event event) {
        for (DownloadTaskListener l : listeners) {
            try {
                event.send(l);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
