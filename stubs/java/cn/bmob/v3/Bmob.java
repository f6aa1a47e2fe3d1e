/*
 * Stand-in for the Bmob cloud SDK (cn.bmob.v3), whose service can't be had here and whose native
 * library doesn't load on a desktop JVM: initialize keeps the application id that saved records
 * are filed under.
 */
package cn.bmob.v3;

import android.content.Context;

public class Bmob {
    static volatile String applicationId;

    public static void initialize(Context context, String appId) {
        applicationId = appId;
    }
}
