/*
 * Base fragment that logs each lifecycle callback and forwards it to a
 * FragmentLifecycleDispatcher. The dispatcher is only created when lifecycleHelper is first read,
 * so callbacks that arrive before that are logged but not forwarded. A destroyed flag is raised on
 * view destruction, destruction and detach, and cleared on resume. The leak fixer reads this flag
 * through isFragmentDestroyed. Subclasses must supply their own view, because onCreateView here
 * returns null.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import com.lorrerel.java.memoryleakfixer.FragmentDestroyStateGetter
import com.lorrerel.java.memoryleakfixer.JavaMemoryLeakFixer
import com.jalvifen.zenvafen3.ui.BaseActivity
import com.jalvifen.zenvafen3.utils.FragmentLifecycleDispatcher
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.createFragmentProxy

open class BaseFragment : Fragment(), FragmentDestroyStateGetter {
    val logger = LogUtil
    val logTag: String = javaClass.simpleName
    val TAG: String
        get() = logTag
    protected var rootView: View? = null
    protected lateinit var attachedActivity: AppCompatActivity
    /**
     * Stays true from onDestroyView until the next onResume, so a fragment whose view was torn
     * down reports itself destroyed even while still attached.
     */
    private var destroyed = false

    // Created on first access; lifecycle callbacks are only forwarded once it exists
    private var lifecycleDispatcher: FragmentLifecycleDispatcher? = null
    val lifecycleHelper: FragmentLifecycleDispatcher
        get() {
            if (lifecycleDispatcher == null) {
                lifecycleDispatcher = FragmentLifecycleDispatcher()
            }
            return lifecycleDispatcher!!
        }

    /**
     * Emptied in onDestroyView, so no views from a torn-down hierarchy stay referenced through
     * this map.
     */
    val viewCache: MutableMap<Int, View> = LinkedHashMap()
    override fun getView(): View? {
        // After onDestroyView, super.getView() returns null, so this falls back to the root view
        // recorded in onViewCreated.
        return super.getView()?: rootView
    }
    fun getBaseActivity(): BaseActivity? {

        return baseActivity
    }

    var baseActivity: BaseActivity? = null
        @JvmName("baseActivityOrNull") get
        private set

    /** The host activity, the one onAttach received. */
    val appActivity: AppCompatActivity
        @JvmName("appActivityRef") get() = attachedActivity

    fun getAppActivity(): AppCompatActivity = attachedActivity

    /** The host activity, or null while the fragment is not attached. */
    val hostActivity: AppCompatActivity?
        get() = activity as? AppCompatActivity


    override fun isFragmentDestroyed(): Boolean {
        return destroyed
    }

    override fun onAttach(context: Context) {
        logger.debug(logTag, "$logTag---->onAttach()")
        super.onAttach(context)
        // Requires the host to be an AppCompatActivity; any other host makes this cast throw a
        // ClassCastException.
        attachedActivity = (context as AppCompatActivity?)!!
        // Null when the host is not a BaseActivity, so callers of getBaseActivity must handle
        // null.
        baseActivity = context as? BaseActivity
        lifecycleDispatcher?.dispatchOnFragmentAttached(this, context)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        logger.debug(logTag, "$logTag---->onCreate()")
        super.onCreate(savedInstanceState)
        lifecycleDispatcher?.dispatchOnFragmentCreated(this, savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logger.debug(logTag, "$logTag---->onCreateView()")
        // Returning null means no UI unless a subclass overrides this method and inflates its own
        // view.
        return null
    }

    override fun onDestroy() {
        destroyed = true
        // The tracker and the leak fixer are notified before super.onDestroy, and the dispatcher
        // only after it.
        BaseActivity.FragmentTracker.onFragmentDestroyed(this)
        logger.debug(logTag, "$logTag---->onDestroy()")
        JavaMemoryLeakFixer.notifyWatcherTryToFixMemoryLeak()
        super.onDestroy()

        lifecycleDispatcher?.dispatchOnFragmentDestroyed(this)
    }

    override fun onDestroyView() {
        destroyed = true
        logger.debug(logTag, "$logTag---->onDestroyView()")
        super.onDestroyView()
        lifecycleDispatcher?.dispatchOnFragmentViewDestroyed(this)
        clearViewCache()
    }


    override fun onDetach() {
        destroyed = true
        super.onDetach()
        lifecycleDispatcher?.dispatchOnFragmentDetached(this)
    }


    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        logger.warn(logTag, "$logTag---->onHiddenChanged()  hidden:$hidden")
    }

    override fun onPause() {
        logger.debug(logTag, "$logTag---->onPause()")
        super.onPause()
        lifecycleDispatcher?.dispatchOnFragmentPaused(this)
    }

    override fun onResume() {
        // Every resume also triggers onHiddenChanged(false), so subclass visibility handling runs
        // on resume as well as on real hide and show changes.
        destroyed = false
        super.onResume()
        onHiddenChanged(false)
        logger.warn(logTag, "$logTag---->onResume()")
        lifecycleDispatcher?.dispatchOnFragmentResumed(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        logger.warn(logTag, "$logTag---->onSaveInstanceState()")
        lifecycleDispatcher?.dispatchOnFragmentSaveInstanceState(this, outState)
    }

    override fun onStart() {
        logger.debug(logTag, "$logTag---->onStart()")
        super.onStart()
        lifecycleDispatcher?.dispatchOnFragmentStarted(this)
    }

    override fun onStop() {
        logger.debug(logTag, "$logTag---->onStop()")
        super.onStop()
        lifecycleDispatcher?.dispatchOnFragmentStopped(this)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The dispatcher is given the new view before rootView is updated, so rootView still holds
        // the previous view during that call.
        lifecycleDispatcher?.dispatchOnFragmentViewCreated(view, savedInstanceState)
        rootView = view
        logger.debug(logTag, "$logTag---->onViewCreated()  $view")
        // A clickable root consumes touch events, so taps do not pass through to views of a
        // fragment layered underneath.
        view.isClickable = true
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        logger.debug(logTag, "$logTag---->onViewStateRestored()")
        // Forwarded as the activity-created event, so dispatcher listeners get that notification
        // after the view state has been restored.
        lifecycleDispatcher?.dispatchOnFragmentActivityCreated(this, savedInstanceState)
    }


    open fun clearViewCache() {
        viewCache.clear()
    }
}

/**
 * createFragmentProxy in the two-argument form the fragments call it with.
 */
internal fun <T> createFragmentProxy(fragment: Fragment, impl: T): T =
    fragment.createFragmentProxy(impl)
