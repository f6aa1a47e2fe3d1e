/*
 * Routes touches to several TouchDelegates: each event goes to every delegate in the set, and
 * ViewTouchDelegate keeps its target view so removeDelegatesForView can drop only its entries.
 */
package com.jalvifen.zenvafen3.utils

import android.graphics.Rect
import android.view.MotionEvent
import android.view.TouchDelegate
import android.view.View

/**
 * A TouchDelegate that combines multiple TouchDelegates by dispatching
 * [MotionEvent] objects to all delegates even outside of delegated bounds.
 */
internal class CompositeTouchDelegate(bounds: Rect, delegateView: View, delegate: TouchDelegate?):
    TouchDelegate(bounds, delegateView) {
    class ViewTouchDelegate(bounds: Rect, delegateView: View): TouchDelegate(bounds, delegateView) {
        val view: View = delegateView
    }

    private val delegates: MutableSet<TouchDelegate> = mutableSetOf()

    init {
        if (delegate != null) delegates.add(delegate)
    }

    fun addDelegate(touchDelegate: TouchDelegate) {
        delegates.add(touchDelegate)
    }

    fun removeDelegatesForView(delegateView: View) {
        val iter = delegates.iterator()
        while (iter.hasNext()) {
            val delegate = iter.next()
            if (delegate is ViewTouchDelegate && delegate.view == delegateView) iter.remove()
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Dispatch to all delegates even if not contained in their delegate area
        var handled = false
        val x = event.x
        val y = event.y
        for (delegate in delegates) {
            // A delegate may move the event's coordinates into its own view's space, so the
            // original x and y are restored before each call; the call comes before || handled, so
            // every delegate runs even after one returns true.
            event.setLocation(x, y)
            handled = delegate.onTouchEvent(event) || handled
        }
        return handled
    }
}
