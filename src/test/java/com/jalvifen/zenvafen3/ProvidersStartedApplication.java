package com.jalvifen.zenvafen3;

import android.app.Service;
import android.content.Intent;
import com.google.firebase.FirebaseApp;
import com.zenvafen.timsdk.TimCoreService;
import java.util.Arrays;
import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;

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
        // Android creates the services the app binds (the SDK's TimCoreService, Paho's MqttService
        // for the MQTT link) once the Application is up, and hands their binders to bindService;
        // Robolectric creates none, so that is done here.
        for (Class<? extends Service> c : Arrays.asList(TimCoreService.class, MqttService.class)) {
            Intent intent = new Intent(this, c);
            Service service = Robolectric.buildService(c, intent).create().get();
            Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
        }
    }
}
