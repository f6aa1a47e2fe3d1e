/*
 * Stand-in for the app's Matisse fork's UI hooks (com.zhihu.matisse): the language configuration
 * and theme the picker screens use, an optional toolbar title, and the OemHandler the app installs
 * to give the screens its own layouts and styling, its dialogs, error reports, background thread
 * and album-folder selector.
 */
package com.zhihu.matisse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;

import com.zhihu.matisse.internal.ui.BasePreviewActivity;
import com.zhihu.matisse.ui.MatisseActivity;

public final class MatisseUi {
    /** Configuration (locale) the picker screens are shown in; null keeps the system one. */
    public static Configuration configuration;
    /** Title for the picker's toolbar; null or empty shows the default one. */
    public static String toolbarTitle;
    /** Theme the screens' base context is wrapped in. */
    public static int themeId;
    /** The "All" album shows no capture cell. */
    public static boolean captureDisabled;
    public static OemHandler oemHandler;

    /** What the app customizes in the picker screens. */
    public interface OemHandler {
        void showDialog(Activity activity, String title, String message);

        /** The layout a screen uses instead of its default one (0 = built in code). */
        int getLayoutId(Activity activity, int defaultId);

        FolderSelector createFolderSelector();

        void onBarsVisibilityChanged(BasePreviewActivity activity, boolean visible);

        /** Called once a screen has set its content view. */
        void onActivityCreated(Activity activity);

        Context wrapContext(Context context);

        void reportError(Throwable throwable);

        void runInBackground(Runnable runnable);
    }

    /** The picker's album list: given the albums cursor and the picker it works for. */
    public abstract static class FolderSelector {
        public Cursor cursor;
        public int selectedPosition;
        public MatisseActivity activity;

        public void attach(MatisseActivity activity) {
            this.activity = activity;
        }

        public void detach() {
            this.activity = null;
        }
    }

    public static void setOemHandler(OemHandler handler) {
        oemHandler = handler;
    }

    /** The context's configuration, for the picker screens to use. */
    public static Configuration createConfiguration(Context context) {
        return new Configuration(context.getResources().getConfiguration());
    }

    public static void runInBackground(Runnable runnable) {
        if (oemHandler != null) {
            oemHandler.runInBackground(runnable);
        } else {
            new Thread(runnable, "matisse").start();
        }
    }

    public static void showDialog(Activity activity, String title, String message) {
        if (oemHandler != null) {
            oemHandler.showDialog(activity, title, message);
        } else {
            new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                    .setPositiveButton(android.R.string.ok, null).show();
        }
    }

    public static int getLayoutId(Activity activity, int defaultId) {
        return oemHandler != null ? oemHandler.getLayoutId(activity, defaultId) : defaultId;
    }

    public static void reportError(Throwable throwable) {
        if (oemHandler != null) {
            oemHandler.reportError(throwable);
        }
    }
}
