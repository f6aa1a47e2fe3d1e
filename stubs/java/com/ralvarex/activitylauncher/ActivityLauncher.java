/*
 * Stand-in for the activity-launcher library's (com.ralvarex.activitylauncher) ActivityLauncher:
 * starts an activity from an activity or fragment and hands its result to a callback instead of
 * onActivityResult, through a headless RouterFragmentX added to the fragment manager.
 */
package com.ralvarex.activitylauncher;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

public class ActivityLauncher {
    private static final String TAG = "ActivityLauncher";

    public interface Callback {
        void onActivityResult(int resultCode, Intent data);
    }

    private final ActivityResultStarter starter;

    private ActivityLauncher(FragmentManager fragmentManager) {
        RouterFragmentX router = (RouterFragmentX) fragmentManager.findFragmentByTag(TAG);
        if (router == null) {
            router = RouterFragmentX.newInstance();
            fragmentManager.beginTransaction().add(router, TAG).commitNowAllowingStateLoss();
        }
        starter = router;
    }

    public static ActivityLauncher init(FragmentActivity activity) {
        return new ActivityLauncher(activity.getSupportFragmentManager());
    }

    public static ActivityLauncher init(Fragment fragment) {
        return new ActivityLauncher(fragment.getChildFragmentManager());
    }

    /** For a context that is (or wraps) a FragmentActivity. */
    public static ActivityLauncher init(Context context) {
        Context c = context;
        while (c instanceof ContextWrapper && !(c instanceof FragmentActivity)) {
            c = ((ContextWrapper) c).getBaseContext();
        }
        if (!(c instanceof FragmentActivity)) {
            throw new IllegalArgumentException("not a FragmentActivity: " + context);
        }
        return init((FragmentActivity) c);
    }

    public void startActivityForResult(Intent intent, Callback callback) {
        starter.startForResult(intent, callback);
    }
}
