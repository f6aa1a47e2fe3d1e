/*
 * Stand-in for Google Play services' maps module, which the play-services-maps library loads from
 * the Play services app on a phone (its CreatorImpl, behind the library's ICreator) and which can't
 * be had here. install() hands the library this creator as the Play services host would, by
 * setting the library's own holder of the creator (internal.zzca); from then on a MapView gets a
 * view delegate whose getMapAsync calls back on the main thread with a real GoogleMap over a
 * StandInMap. Camera updates and bitmap descriptors are plain objects wrapped as the library
 * expects: an update is a function of the map to its new camera position, a descriptor the
 * bitmap or resource id the app gave. The library's delegate interfaces are obfuscated; only the
 * members the app's calls reach are written, and any other throws, naming itself.
 */
package stubs.gms;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;
import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IMapViewDelegate;
import com.google.android.gms.maps.internal.zzar;
import com.google.android.gms.maps.internal.zzf;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.internal.maps.zzi;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.function.Function;

public final class PlayServicesMaps {
    private PlayServicesMaps() {}

    /** Sets the library's holder of the maps creator (its static ICreator field) to this stand-in, once a JVM. */
    public static synchronized void install() throws ReflectiveOperationException {
        for (Field f : Class.forName("com.google.android.gms.maps.internal.zzca").getDeclaredFields()) {
            if (f.getType() != zzf.class) continue;
            f.setAccessible(true);
            if (f.get(null) == null) f.set(null, creator());
        }
    }

    /** The members of one delegate: called with the proxy, the member's name and its arguments. */
    interface Members {
        Object call(Object self, String name, Object[] args) throws RemoteException;
    }

    /** A delegate of the library's interface [type] answered by [members]; it lives in the app's process, so it has no binder. */
    static <T> T delegate(Class<T> type, Members members) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, m, a) -> {
            if (m.getDeclaringClass() == Object.class) {
                switch (m.getName()) {
                    case "equals": return self == a[0];
                    case "hashCode": return System.identityHashCode(self);
                    default: return type.getSimpleName() + " stand-in";
                }
            }
            return m.getName().equals("asBinder") ? null : members.call(self, m.getName(), a == null ? new Object[0] : a);
        }));
    }

    static UnsupportedOperationException unreached(String name) {
        return new UnsupportedOperationException("Play services maps stand-in: " + name + " is not stood in");
    }

    private static IObjectWrapper update(Function<StandInMap, CameraPosition> toPosition) {
        return ObjectWrapper.wrap(toPosition);
    }

    private static zzf creator() {
        ICameraUpdateFactoryDelegate updates = delegate(ICameraUpdateFactoryDelegate.class, (self, name, a) -> {
            switch (name) {
                case "newLatLngZoom": return update(map -> new CameraPosition((LatLng) a[0], (Float) a[1], 0, 0));
                case "newLatLngBounds": return update(map -> map.fit((LatLngBounds) a[0], (Integer) a[1]));
                default: throw unreached(name);
            }
        });
        zzi bitmaps = delegate(zzi.class, (self, name, a) -> {
            switch (name) {
                case "zzg": // fromBitmap
                case "zzj": // fromResource
                    return ObjectWrapper.wrap(a[0]);
                default: throw unreached(name);
            }
        });
        return delegate(zzf.class, (self, name, a) -> {
            switch (name) {
                case "zzd": return 1; // the renderer: the legacy one
                case "zze": return updates;
                case "zzj": return bitmaps;
                case "zzg": return mapView(ObjectWrapper.unwrap((IObjectWrapper) a[0]), (GoogleMapOptions) a[1]);
                case "zzl": return null; // told the app's context and the library's version
                default: throw unreached(name);
            }
        });
    }

    /** A MapView's delegate: its view is the map's, and getMapAsync answers on the main thread, as the module's does. */
    private static IMapViewDelegate mapView(Context context, GoogleMapOptions options) {
        StandInMap map = new StandInMap(context, options == null ? null : options.getCamera());
        return delegate(IMapViewDelegate.class, (self, name, a) -> {
            switch (name) {
                case "getView": return ObjectWrapper.wrap(map.view);
                case "getMapAsync":
                    new Handler(Looper.getMainLooper()).post(() -> {
                        try {
                            ((zzar) a[0]).zzb(map.delegate);
                        } catch (RemoteException e) {
                            throw new IllegalStateException(e);
                        }
                    });
                    return null;
                case "onCreate": case "onStart": case "onResume": case "onPause": case "onStop":
                case "onDestroy": case "onLowMemory": case "onSaveInstanceState":
                    return null;
                default: throw unreached(name);
            }
        });
    }
}
