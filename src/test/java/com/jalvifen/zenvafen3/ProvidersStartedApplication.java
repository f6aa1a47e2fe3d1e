package com.jalvifen.zenvafen3;

import com.google.firebase.FirebaseApp;

/**
 * The app as a phone starts it: the manifest's FirebaseInitProvider runs before
 * Application.onCreate there, but Robolectric starts no content providers, so this does its one
 * call first and then runs the app's own onCreate. Named in robolectric.properties.
 */
public class ProvidersStartedApplication extends ZenvaFenApplication {
    @Override
    public void onCreate() {
        // Android's runtime installs a default uncaught-exception handler before any app code (the
        // app's own handler hands on to it); the JVM has none, so one that reports the exception stands in.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
                System.err.println("Uncaught exception in thread " + t.getName() + ":");
                e.printStackTrace();
            });
        }
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
