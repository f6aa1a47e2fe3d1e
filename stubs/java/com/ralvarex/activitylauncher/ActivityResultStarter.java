/*
 * Stand-in for the activity-launcher library's (com.ralvarex.activitylauncher) ActivityResultStarter:
 * something that starts an activity and hands its result to a callback (RouterFragmentX is one).
 */
package com.ralvarex.activitylauncher;

import android.content.Intent;

public interface ActivityResultStarter {
    void startForResult(Intent intent, ActivityLauncher.Callback callback);
}
