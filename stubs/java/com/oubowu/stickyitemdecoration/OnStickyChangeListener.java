/*
 * Stand-in for StickyItemDecoration's OnStickyChangeListener (com.oubowu.stickyitemdecoration,
 * oubowu): the sticky header is pushed up by offset, or is not needed at all.
 */
package com.oubowu.stickyitemdecoration;

public interface OnStickyChangeListener {
    void onScrollable(int offset);

    void onInVisible();
}
