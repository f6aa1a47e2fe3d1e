/*
 * Keeps a process-wide record of live activities and of whether the app is in the foreground, and
 * announces when the last activity is gone. On API 14 and later, an ActivityLifecycleTracker
 * registered by init fills this shared state from framework callbacks. On older devices,
 * activities must call addActivity, removeActivity, onActivityPaused2 and onActivityResumed2
 * themselves. Lookups such as getCurrentActivity read the shared state and fall back to
 * ActivityManager's running-task list. init must run first, since appContext and the lifecycle
 * registration come from it.
 */
package com.jalvifen.zenvafen3.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lorrerel.java.memoryleakfixer.InnerClassHelper;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ActivityStackUtils {
    /**
     * Chosen once per process from the device's API level; every static method below reads and
     * writes this single instance.
     */
    private static final ActivityTrackerBase tracker = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH
            ? new LegacyTracker() : new ActivityLifecycleTracker();

    static void checkAppExit() {
        notifyAppExit();
    }

    /**
     * The list is cleared after finishing, so destroy callbacks that arrive later remove nothing.
     * The exit notice fires here at most once because of the notified flag.
     */
    public static void finishAll() {
        for (Activity activity : tracker.activities) {
            if (activity != null) {
                activity.finish();
            }
        }
        tracker.activities.clear();
        notifyAppExit();
    }

    /**
     * Finishes only the given activity and stops tracking it; the others stay open.
     */
    public static void finishActivity(Activity activity) {
        tracker.activities.remove(activity);
        activity.finish();
    }

    /**
     * Finishes only the first tracked activity that is an instance of cls or a subclass; the list
     * itself changes when the destroy callback arrives.
     */
    public static void finishActivityOfClass(Class<? extends Activity> cls) {
        if (cls != null) {
            for (Activity activity : tracker.activities) {
                if (cls.isInstance(activity)) {
                    activity.finish();
                    break;
                }
            }
        }
    }

    /**
     * Matches the exact class, so subclasses are not returned, unlike finishActivityOfClass; a
     * null or unmatched class gives null.
     */
    public static Activity getActivity(Class<? extends Activity> cls) {
        if ((tracker.activities != null) && (tracker.activities.size() != 0)) {
            Iterator<Activity> iterator = tracker.activities.iterator();

            while (iterator.hasNext()) {
                Activity activity = iterator.next();
                if (activity.getClass() == cls) {
                    return activity;
                }
            }
        }
        return null;
    }

    /**
     * Prefers the last resumed activity while it is still referenced. Otherwise it asks
     * ActivityManager for the top activity's class name and searches the list from the newest end,
     * so with [Main, Detail, Detail] the later Detail wins.
     */
    public static Activity getCurrentActivity() {
        if (tracker.currentActivity != null) {
            Activity temp = tracker.currentActivity.get();
            if (temp != null) return temp;
        }
        List<Activity> list = tracker.activities;
        Log.d("RunningTaskUtils", "getCurrentRunningActivity():activityList=" + list.toString());
        // With nothing tracked there is no activity to reach ActivityManager through, so null is
        // returned.
        if(list.size() == 0) return null;
        Activity act = list.get(0);
        // ActivityManager is queried only while the app is in the foreground and the oldest
        // tracked activity is not destroyed; a background app gives null.
        if (isAppInForeground(act) && !InnerClassHelper.isActivityDestroyed(act)) {
            ActivityManager am = (ActivityManager) act.getSystemService(Context.ACTIVITY_SERVICE);
            // the name of top activity
            String className = am.getRunningTasks(1).get(0).topActivity.getClassName();
            for (int i = list.size() - 1; i >= 0 ; i--) {
                Activity activity = list.get(i);
                String name = activity.getClass().getName();
                if (className.equals(name)) return activity;
            }
        }
        return null;
    }

    private static Context appContext;

    /**
     * context must itself be the Application object, since it is cast to register callbacks; the
     * application context is kept for later lookups.
     */
    public static void init(Context context) {
        appContext = context.getApplicationContext();
        tracker.register((Application)context);
    }

    public static boolean isAppInForeground(Context context) {
        // A null context falls back to the saved application context; the lifecycle tracker
        // ignores the context altogether.
        return tracker.isForeground(context != null ? context : appContext);
    }

    /**
     * 判断指定activity是否正在运行
     *
     * @param clazz
     * @return true :  在运行
     *          false :  没有运行
     */
    public static boolean isActivityRunning(Class<?> clazz) {
        Intent intent = new Intent(appContext, clazz);
        ComponentName cmpName = intent.resolveActivity(appContext.getPackageManager());
        boolean flag = false;
        if (cmpName != null) { // 说明系统中存在这个activity
            ActivityManager am = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfoList = am.getRunningTasks(10); // 获取正在运行的任务列表
            if (taskInfoList != null && !taskInfoList.isEmpty()) {
                for (ActivityManager.RunningTaskInfo taskInfo : taskInfoList) {
                    // Only the base activity of up to ten tasks is compared, so an activity
                    // started on top of another in the same task is not reported as running.
                    if (taskInfo.baseActivity.equals(cmpName)) {
                        flag = true;
                        break;
                    }
                }
            }
        }
        return flag;
    }

    public interface ExitListener {
        void onAppExit();
    }

    public interface ForegroundListener {
        void onForegroundChanged(boolean isForeground);
    }

    /**
     * State shared by both tracker kinds; activities keeps creation order, oldest first.
     */
    private abstract static class ActivityTrackerBase {
        final List<Activity> activities = new ArrayList<Activity>();
        WeakReference<Activity> currentActivity;
        ExitListener exitListener;
        ForegroundListener foregroundListener;
        /**
         * Set once the exit listener has been told and never cleared, so onAppExit fires at most
         * once per process.
         */
        boolean notified;

        abstract boolean isForeground(Context context);

        abstract void register(Application application);
    }

    /**
     * Tracker for devices below API 14, where lifecycle callbacks are not available. The list is
     * kept by the static add and remove methods, and register does nothing.
     */
    private static class LegacyTracker extends ActivityTrackerBase {
        @Override
        public boolean isForeground(Context context) {
            // Reports foreground when the top activity of the first running task belongs to this
            // package.
            if (context != null) {
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
                ActivityManager.RunningTaskInfo info = taskList.get(0);
                String packageName = info.topActivity.getPackageName();
                if (!TextUtils.isEmpty(packageName) && packageName.equals(context.getPackageName())) {
                    return true;
                }
            }
            return false;
        }

        @Override
        public void register(Application application) {

        }
    }

    private static class ActivityLifecycleTracker extends ActivityTrackerBase {
        /**
         * Pausing one activity sets this to false and resuming the next sets it to true, so it
         * reads false in the gap between the two.
         */
        boolean foreground = false;
        Application.ActivityLifecycleCallbacks callbacks = new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle bundle) {
                // Activities are added at creation, so the list order is creation order.
                activities.add(activity);
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // After removal, the destroy is also forwarded to ScreenWakeManager, and then the
                // exit check runs against the shorter list.
                activities.remove(activity);
                ScreenWakeManager.Companion.unregisterWakeLock(activity);
                checkAppExit();
            }

            @Override
            public void onActivityPaused(Activity activity) {
                foreground = false;
                if (foregroundListener != null) foregroundListener.onForegroundChanged(false);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                foreground = true;
                // Only a weak reference is kept, so the activity can still be collected after it
                // is destroyed.
                currentActivity = new WeakReference<Activity>(activity);
                if (foregroundListener != null) foregroundListener.onForegroundChanged(true);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {

            }

            @Override
            public void onActivityStarted(Activity activity) {

            }

            @Override
            public void onActivityStopped(Activity activity) {

            }
        };

        @Override
        public void register(Application application) {
            application.registerActivityLifecycleCallbacks(callbacks);
        }

        @Override
        public boolean isForeground(Context context) {
            return foreground;
        }
    }

    /**
     * Only acts below API 14. On newer devices onActivityCreated adds the activity, so calling
     * this as well does not add it twice.
     */
    public static void addActivity(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            tracker.activities.add(activity);
        }
    }

    /**
     * Like addActivity, this only acts below API 14, where it also runs the exit check.
     */
    public static void removeActivity(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            tracker.activities.remove(activity);
            checkAppExit();
        }
    }

    /**
     * Foreground hooks for old devices. Unlike the lifecycle tracker, they change no foreground
     * flag; LegacyTracker reads foreground state from ActivityManager instead.
     */
    public static void onActivityPaused2(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (tracker.foregroundListener != null) tracker.foregroundListener.onForegroundChanged(false);
        }
    }

    public static void onActivityResumed2(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            tracker.currentActivity = new WeakReference<Activity>(activity);
            if (tracker.foregroundListener != null) tracker.foregroundListener.onForegroundChanged(true);
        }
    }

    /**
     * Fires only when the list is empty and no notice has been sent yet, and logs even when no
     * exit listener is set.
     */
    private static void notifyAppExit() {
        if (tracker.activities.isEmpty() && !tracker.notified) {
            tracker.notified = true;
            Log.e("RunningTaskUtils", "app退出应用,界面已经全部销毁了");
            if (tracker.exitListener != null) tracker.exitListener.onAppExit();
        }
    }

    /**
     * A single slot: setting a listener replaces the previous one, and null clears it.
     */
    public static void setExitListener(ExitListener exitListener) {
        tracker.exitListener = exitListener;
    }

    public static void setForegroundListener(ForegroundListener foregroundListener) {
        tracker.foregroundListener = foregroundListener;
    }
}
