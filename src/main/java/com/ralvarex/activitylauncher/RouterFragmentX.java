/*
 * Starts activities for a result through a fragment and sends each result to the callback
 * registered for it. startForResult draws a request code, stores the callback under that code and
 * launches the activity. onActivityResult takes the callback for the returned code out of the map
 * and invokes it. Results whose codes have no stored callback are dropped.
 */
package com.ralvarex.activitylauncher;

import android.content.Intent;
import android.os.Bundle;
import android.util.SparseArray;

import androidx.fragment.app.Fragment;

import java.util.Random;

public class RouterFragmentX extends Fragment implements ActivityResultStarter {
    private SparseArray<ActivityLauncher.Callback> pendingCallbacks = new SparseArray<>();

    private Random random = new Random();

    private int nextRequestCode() {
        int tryCount = 0;
        while (true) {
            // Codes range from 0 to 65534, which keeps them within the 16 bits that fragment
            // request codes may use; a new code is drawn while it is already pending, for up to
            // ten draws.
            int code = random.nextInt(65535);
            tryCount++;
            if (pendingCallbacks.indexOfKey(code) < 0 || tryCount >= 10) {
                return code;
            }
        }
    }

    public static RouterFragmentX newInstance() {
        return new RouterFragmentX();
    }

    @Override
    public void startForResult(Intent intent, ActivityLauncher.Callback callback) {
        int requestCode = nextRequestCode();
        pendingCallbacks.put(requestCode, callback);
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ActivityLauncher.Callback callback = pendingCallbacks.get(requestCode);
        // Each callback is removed before it runs, so it is called at most once.
        pendingCallbacks.remove(requestCode);
        if (callback != null) {
            callback.onActivityResult(resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps pendingCallbacks across configuration changes, so results
        // arriving after a rotation still find their callbacks.
        setRetainInstance(true);
    }
}
