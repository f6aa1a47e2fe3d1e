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
        FirebaseApp.initializeApp(this);
        super.onCreate();
    }
}
