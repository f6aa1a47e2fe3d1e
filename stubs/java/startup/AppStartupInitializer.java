/*
 * Stand-in for the startup helper the app imports as startup.AppStartupInitializer: runs, once,
 * the initializers the manifest declares in the androidx.startup way (meta-data of the
 * InitializationProvider whose value is "androidx.startup"; each class needs a no-argument
 * constructor and a create(Context) method).
 */
package startup;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Bundle;
import android.util.Log;

import java.lang.reflect.Method;

public class AppStartupInitializer {
    private static final String PROVIDER = "androidx.startup.InitializationProvider";
    private static boolean initialized;

    public static synchronized void initialize(Context context) {
        if (initialized) {
            return;
        }
        initialized = true;
        Bundle metaData;
        try {
            ProviderInfo info = context.getPackageManager().getProviderInfo(
                    new ComponentName(context.getPackageName(), PROVIDER), PackageManager.GET_META_DATA);
            metaData = info.metaData;
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        if (metaData == null) {
            return;
        }
        for (String key : metaData.keySet()) {
            if (!"androidx.startup".equals(metaData.getString(key))) {
                continue;
            }
            try {
                Class<?> cls = Class.forName(key);
                Object initializer = cls.getDeclaredConstructor().newInstance();
                Method create = cls.getMethod("create", Context.class);
                create.invoke(initializer, context);
            } catch (Exception e) {
                Log.w("AppStartupInitializer", "cannot run " + key, e);
            }
        }
    }
}
