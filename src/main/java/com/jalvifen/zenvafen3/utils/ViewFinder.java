/*
 * Looks up child views by id, either directly or through a per-root SparseArray kept in the root's
 * tag, so repeated lookups skip findViewById.
 */
package com.jalvifen.zenvafen3.utils;

import android.util.SparseArray;
import android.view.View;

import com.jalvifen.zenvafen3.R;

public class ViewFinder {

    public static class CachedViewFinder {
        public static <T extends View> T findCachedView(View root, int viewId) {
            T view = null;
            // Only non-null results are cached, so a missing id is searched again on every call.
            // Entries are never removed here.
            SparseArray<View> cached = (SparseArray<View>) root.getTag(R.id.ac_cached_views);
            if (cached == null) {
                cached = new SparseArray<>();
                root.setTag(R.id.ac_cached_views, cached);
            }
            View v = cached.get(viewId);

            if (v != null) {
                view = (T) v;
            } else {
                view = ((T) root.findViewById(viewId));
                if (view != null) {
                    cached.put(viewId, view);
                }
            }
            return view;
        }
    }

    public static <T extends View> T findView(View view, int viewId) {
        return view.findViewById(viewId);
    }
}
