/*
 * Fans fragment lifecycle events out to any number of listeners. Code that watches fragments calls
 * the matching dispatch method, which loops over the registered set and calls the same-named
 * callback on each listener with the arguments unchanged. Listeners either implement the whole
 * interface or extend the adapter and override only a few callbacks. Nothing is replayed, so a
 * listener must be added before the events it cares about are dispatched, and it then stays
 * registered for the dispatcher's lifetime.
 */
package com.jalvifen.zenvafen3.utils

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment

/**
 * Forwards fragment lifecycle callbacks to every registered listener.
 */
class FragmentLifecycleDispatcher {
    /**
     * Contract every listener must implement in full; onFragmentViewCreated gets the created View
     * instead of the Fragment, unlike every other callback.
     */
    interface FragmentLifecycleListener {
        fun onFragmentActivityCreated(fragment: Fragment, savedInstanceState: Bundle?)
        fun onFragmentAttached(fragment: Fragment, context: Context)
        fun onFragmentCreated(fragment: Fragment, savedInstanceState: Bundle?)
        fun onFragmentDestroyed(fragment: Fragment)
        fun onFragmentPaused(fragment: Fragment)
        fun onFragmentPreAttached(fragment: Fragment)
        fun onFragmentResumed(fragment: Fragment)
        fun onFragmentSaveInstanceState(fragment: Fragment, outState: Bundle)
        fun onFragmentStarted(fragment: Fragment)
        fun onFragmentStopped(fragment: Fragment)
        fun onFragmentViewCreated(view: View, savedInstanceState: Bundle?)
        fun onFragmentViewDestroyed(fragment: Fragment)
        fun onFragmentDetached(fragment: Fragment) { }
    }

    /**
     * Listener with empty callbacks, so subclasses only override what they need.
     */
    open class FragmentLifecycleAdapter : FragmentLifecycleListener {
        override fun onFragmentCreated(fragment: Fragment, savedInstanceState: Bundle?) { }

        override fun onFragmentViewCreated(view: View, savedInstanceState: Bundle?) { }

        override fun onFragmentActivityCreated(fragment: Fragment, savedInstanceState: Bundle?) { }

        override fun onFragmentAttached(fragment: Fragment, context: Context) { }

        override fun onFragmentResumed(fragment: Fragment) { }

        override fun onFragmentStarted(fragment: Fragment) { }

        override fun onFragmentSaveInstanceState(fragment: Fragment, outState: Bundle) { }

        override fun onFragmentStopped(fragment: Fragment) { }

        override fun onFragmentPaused(fragment: Fragment) { }

        override fun onFragmentPreAttached(fragment: Fragment) { }

        override fun onFragmentViewDestroyed(fragment: Fragment) { }

        override fun onFragmentDestroyed(fragment: Fragment) { }

    }

    /**
     * A set, so adding the same listener object twice keeps one entry and it is called once per
     * event; mutableSetOf builds a LinkedHashSet, so listeners are called in the order they were
     * added.
     */
    private val listeners = mutableSetOf<FragmentLifecycleListener>()

    /**
     * Must not be called from inside a callback, because the set would change while a dispatch
     * loop is iterating it and forEach would throw ConcurrentModificationException.
     */
    fun addListener(mOnFragmentLifecycleListener: FragmentLifecycleListener) {
        listeners.add(mOnFragmentLifecycleListener)
    }

    /**
     * Every dispatch method works this way: callbacks run synchronously on the caller's thread in
     * registration order, and an exception thrown by one listener stops the listeners after it
     * from being called.
     */
    fun dispatchOnFragmentAttached(fragment: Fragment, context: Context) {
        listeners.forEach {
            it.onFragmentAttached(fragment, context)
        }
    }

    fun dispatchOnFragmentCreated(fragment: Fragment, savedInstanceState: Bundle?) {
        listeners.forEach {
            it.onFragmentCreated(fragment, savedInstanceState)
        }
    }

    fun dispatchOnFragmentStarted(fragment: Fragment) {
        listeners.forEach {
            it.onFragmentStarted(fragment)
        }
    }

    fun dispatchOnFragmentPreAttached(fragment: Fragment) {
        listeners.forEach {
            it.onFragmentPreAttached(fragment)
        }
    }

    fun dispatchOnFragmentPaused(fragment: Fragment) {
        listeners.forEach {
            it.onFragmentPaused(fragment)
        }
    }

    fun dispatchOnFragmentResumed(fragment: Fragment) {
        listeners.forEach {
            it.onFragmentResumed(fragment)
        }
    }

    fun dispatchOnFragmentDestroyed(fragment: Fragment) {
        listeners.forEach {
            it.onFragmentDestroyed(fragment)
        }
    }

    fun dispatchOnFragmentSaveInstanceState(fragment: Fragment, outState: Bundle) {
        listeners.forEach {
            it.onFragmentSaveInstanceState(fragment, outState)
        }
    }

    fun dispatchOnFragmentViewDestroyed(fragment: Fragment) {
        listeners.forEach {
            it.onFragmentViewDestroyed(fragment)
        }
    }

    fun dispatchOnFragmentDetached(fragment: Fragment) {
        listeners.forEach {
            it.onFragmentDetached(fragment)
        }
    }

    fun dispatchOnFragmentStopped(fragment: Fragment) {
        listeners.forEach {
            it.onFragmentStopped(fragment)
        }
    }

    /**
     * Passes the view straight through, since this event has no fragment argument to forward.
     */
    fun dispatchOnFragmentViewCreated(view: View, savedInstanceState: Bundle?) {
        listeners.forEach {
            it.onFragmentViewCreated(view, savedInstanceState)
        }
    }

    fun dispatchOnFragmentActivityCreated(fragment: Fragment, savedInstanceState: Bundle?) {
        listeners.forEach {
            it.onFragmentActivityCreated(fragment, savedInstanceState)
        }
    }
}
