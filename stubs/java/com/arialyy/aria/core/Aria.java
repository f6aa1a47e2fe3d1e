/*
 * Stand-in for Aria's entry class (com.arialyy.aria.core.Aria, AriaLyy; the library as published
 * does not resolve here): init once, then download(obj) gives that object's DownloadReceiver.
 */
package com.arialyy.aria.core;

import android.content.Context;

import com.arialyy.aria.core.download.DownloadReceiver;

public class Aria {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static DownloadReceiver download(Object obj) {
        return new DownloadReceiver(obj);
    }

    static Context getContext() {
        return appContext;
    }
}
