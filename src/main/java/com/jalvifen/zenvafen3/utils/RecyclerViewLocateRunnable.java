/*
 * Deferred call that hands its RecyclerView and callback to
 * RecyclerViewItemLocateHelper.postScrollToTarget when run.
 */
package com.jalvifen.zenvafen3.utils;

import androidx.recyclerview.widget.RecyclerView;

public final class RecyclerViewLocateRunnable implements Runnable {

    public ViewStateExtensions callback;
    public final RecyclerView recyclerView;

    public RecyclerViewLocateRunnable(RecyclerView recyclerView, ViewStateExtensions callback) {
        this.recyclerView = recyclerView;
        this.callback = callback;
    }

    @Override
    public final void run() {
        // callback is a public field read at run time, so whatever value it holds when run
        // executes is what gets passed on.
        ItemLocateScrollListener.Companion.postScrollToTarget(this.recyclerView, this.callback);
    }
}
