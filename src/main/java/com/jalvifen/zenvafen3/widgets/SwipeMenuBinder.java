/*
 * Wraps a content view inside an inflated swipe-menu layout and stores the binder on the inflated
 * root as a view tag. Call bind first to supply the content view and its Context, then inflate,
 * which builds the root, locates its SwipeMenuLayout and places the content in the container with
 * id contentId. The item helpers work only after inflate.
 */
package com.jalvifen.zenvafen3.widgets;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.jalvifen.zenvafen3.R;

import com.mcxtzhang.swipemenulib.SwipeMenuLayout;

public class SwipeMenuBinder {

    private int contentId = R.id.content;
    private int layoutId = R.layout.layout_swipe_menu;
    private View contentView;
    private Context context;
    private SwipeMenuLayout swipeMenu;
    private ViewGroup rootView;

    /**
     * Depth-first search that stops descending at a SwipeMenuLayout; swipeMenu keeps its previous
     * value if none is found.
     */
    private void findSwipeMenu(ViewGroup viewGroup) {
        int childCount = viewGroup.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = viewGroup.getChildAt(i);
            if (child instanceof ViewGroup) {
                if (child instanceof SwipeMenuLayout) {
                    swipeMenu = (SwipeMenuLayout) child;
                    return;
                }
                findSwipeMenu((ViewGroup) child);
            }
        }
    }

    /**
     * Reads the tag set in inflate; View.getTag returns null for a view that lacks it.
     */
    public static SwipeMenuBinder fromView(View view) {
        return (SwipeMenuBinder) view.getTag(R.id.swipe_menu_builder);
    }

    public SwipeMenuBinder inflate() {
        rootView = (ViewGroup) View.inflate(context, layoutId, null);
        // A root that is itself the SwipeMenuLayout needs no search.
        if (SwipeMenuLayout.class.isInstance(rootView)) {
            swipeMenu = (SwipeMenuLayout) rootView;
        } else {
            findSwipeMenu(rootView);
        }
        ViewGroup contentParent = (ViewGroup) rootView.findViewById(contentId);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The content fills its parent, whatever layout params it had before.
        contentView.setLayoutParams(params);
        contentParent.addView(contentView);
        // Both tags go on the root, so fromView works on the root, not on the content view.
        rootView.setTag(R.id.swipe_menu_wraped_flag, true);
        rootView.setTag(R.id.swipe_menu_builder, this);
        return this;
    }

    public SwipeMenuLayout getSwipeMenu() {
        return swipeMenu;
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    public SwipeMenuBinder bind(View view) {
        this.contentView = view;
        this.context = view.getContext();
        return this;
    }

    /**
     * Looks the id up under the root, so inflate must have run first.
     */
    public void setItemClickListener(int id, View.OnClickListener listener) {
        rootView.findViewById(id).setOnClickListener(listener);
    }

    public void setItemVisible(int id, boolean visible) {
        rootView.findViewById(id).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
}
