package com.jalvifen.zenvafen3;

import android.app.Service;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Looper;
import com.google.firebase.FirebaseApp;
import com.zenvafen.timsdk.TimCoreService;
import com.zenvafen.timsdk.VoipService;
import java.util.Arrays;
import org.eclipse.paho.android.service.MqttService;
import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPausedSystemClock;
import stubs.gms.PlayServicesMaps;

/**
 * The app as a phone starts it: the manifest's FirebaseInitProvider runs before
 * Application.onCreate there, but Robolectric starts no content providers, so this does its one
 * call first and then runs the app's own onCreate. Named in robolectric.properties. It also hands
 * the maps library the stand-in for Google Play services' maps module (stubs/gms).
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
        startRealtimeClock();
        // The maps library loads its map from Google Play services, which isn't here: its stand-in
        // is handed to the library as that host would hand it.
        try {
            PlayServicesMaps.install();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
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

    private static Thread realtimeClock;

    /**
     * A phone's SystemClock.elapsedRealtime goes on between two events; Robolectric holds it still
     * until the test idles the main looper, so a reply that comes back while the test builds a
     * screen reads the same millisecond as its request, and the app's MQTT link refuses it as
     * answered before it was sent. This moves that clock on with the real one (the looper's
     * uptime clock stays the test's to move).
     */
    private static synchronized void startRealtimeClock() {
        if (realtimeClock != null) return;
        realtimeClock = new Thread(() -> {
            try {
                java.lang.reflect.Field ns = ShadowPausedSystemClock.class.getDeclaredField("currentRealtimeNs");
                ns.setAccessible(true);
                while (true) {
                    Thread.sleep(1);
                    synchronized (ShadowPausedSystemClock.class) {
                        ns.setLong(null, ns.getLong(null) + 1_000_000L);
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            } catch (InterruptedException e) {
                // the JVM is ending
            }
        }, "realtime clock");
        realtimeClock.setDaemon(true);
        realtimeClock.start();
    }

    private VoipService voipService;

    /**
     * Android creates a bound service at its first bindService, on the main thread, and hands the
     * connection what its onBind, given that intent, returned. The SDK binds VoipService (from the
     * MQTT thread) when a call comes in, not at start: it is created then.
     */
    @Override
    public boolean bindService(Intent service, ServiceConnection conn, int flags) {
        if (voipService != null || service.getComponent() == null || !service.getComponent().getClassName().equals(VoipService.class.getName())) {
            return super.bindService(service, conn, flags);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (voipService == null) {
                voipService = Robolectric.buildService(VoipService.class, service).create().get();
                Shadows.shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(service, service.getComponent(), voipService.onBind(service));
            }
            super.bindService(service, conn, flags);
        });
        return true;
    }
}
