/*
 * Stand-in for Matisse's entry class (com.zhihu.matisse.Matisse, crop-enabled fork): starts a
 * picker configuration from an activity or fragment and reads the picker's result.
 */
package com.zhihu.matisse;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Holds the calling activity, and the fragment if one is given, through weak references, and
 * starts a SelectionCreator. The obtain methods return an empty list, not null, when the intent
 * lacks the extra.
 */
public final class Matisse {
    public static final String EXTRA_RESULT_SELECTION = "extra_result_selection";
    public static final String EXTRA_RESULT_SELECTION_PATH = "extra_result_selection_path";

    private final WeakReference<Activity> activity;
    private final WeakReference<Fragment> fragment;

    private Matisse(Activity activity, Fragment fragment) {
        this.activity = new WeakReference<>(activity);
        this.fragment = new WeakReference<>(fragment);
    }

    public static Matisse from(Activity activity) {
        return new Matisse(activity, null);
    }

    public static Matisse from(Fragment fragment) {
        return new Matisse(fragment.getActivity(), fragment);
    }

    public static List<Uri> obtainResult(Intent data) {
        ArrayList<Uri> list = data.getParcelableArrayListExtra(EXTRA_RESULT_SELECTION);
        return list != null ? list : new ArrayList<Uri>();
    }

    public static List<String> obtainPathResult(Intent data) {
        ArrayList<String> list = data.getStringArrayListExtra(EXTRA_RESULT_SELECTION_PATH);
        return list != null ? list : new ArrayList<String>();
    }

    public SelectionCreator choose(Set<MimeType> mimeTypes) {
        return new SelectionCreator(this, mimeTypes);
    }

    Activity getActivity() {
        return activity.get();
    }

    Fragment getFragment() {
        return fragment.get();
    }
}
