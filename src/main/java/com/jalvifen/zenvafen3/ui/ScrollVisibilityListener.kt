/*
 * Hides the given view while the list's first item is fully visible and shows it at any other
 * scroll position.
 */
package com.jalvifen.zenvafen3.ui

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

internal class ScrollVisibilityListener(private val view: View) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        // Requires a LinearLayoutManager, otherwise a ClassCastException is thrown. Example: once
        // item 0 is partly scrolled off, the call returns 1 and the view turns VISIBLE.
        val manager = recyclerView.layoutManager as LinearLayoutManager
        view.visibility = if (manager.findFirstCompletelyVisibleItemPosition() == 0) View.GONE else View.VISIBLE
    }
}
