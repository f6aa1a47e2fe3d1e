/*
 * Wraps Glide's static entry points. with returns the Glide singleton, and the other methods
 * return request managers tied to the given context, view, fragment or activity, cast to
 * GlideRequestManager.
 */
package com.jalvifen.zenvafen3.config;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

/**
 * Glide 入口的封装，返回 GlideRequestManager
 */
public final class GlideProvider {

    /**
     * 返回 Glide 实例
     *
     * @param context any context
     */
    @NonNull
    public static GlideRequestManager with(@NonNull Context context) {
        // Every caller builds requests on the result, so it is the context's request manager;
        // Glide.with starts the Glide singleton first when needed.
        return withContext(context);
    }

    @NonNull
    public static GlideRequestManager with(@NonNull View view) {
        return withView(view);
    }

    /**
     * 得到一个GlideRequestManager,可以用来创建request
     *
     * @param context any context
     */
    @NonNull
    public static GlideRequestManager withContext(@NonNull Context context) {
        // The cast throws ClassCastException unless Glide.with returns a GlideRequestManager; the
        // same holds for the methods below.
        return (GlideRequestManager) Glide.with(context);
    }

    /**
     * Return a RequestManager bind to lifecycle of a given view
     */
    @NonNull
    public static GlideRequestManager withView(@NonNull View view) {
        return (GlideRequestManager) Glide.with(view);
    }

    /**
     * Return a RequestManager bind to lifecycle of a given fragment
     */
    @NonNull
    public static GlideRequestManager withFragment(@NonNull Fragment fragment) {
        return (GlideRequestManager) Glide.with(fragment);
    }

    /**
     * Return a RequestManager bind to lifecycle of a given activity
     */
    @NonNull
    public static GlideRequestManager withFragmentActivity(@NonNull FragmentActivity activity) {
        return (GlideRequestManager) Glide.with(activity);

    }
}
