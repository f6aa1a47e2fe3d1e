/*
 * Base class for dialog fragments that tracks whether the dialog is unusable and sets up its
 * window. Each lifecycle override forwards to a `FragmentLifecycleDispatcher`, but only if one has
 * been created through `getLifecycleCallbacks`. The destroyed flag is set by dismiss, view
 * destruction, destroy and detach, and cleared again by resume. `onStart` applies the window
 * layout through the overridable `configureWindow`. If showing the window fails because its token
 * is invalid or the system process is gone, the failure is reported and the dialog is dismissed. A
 * weak context kept from attach lets `onDestroyView` reach the hosting `BaseActivity`.
 */
package com.jalvifen.zenvafen3.view.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.DeadObjectException
import android.view.WindowManager
import androidx.appcompat.app.AppCompatDialogFragment
import com.lorrerel.java.memoryleakfixer.FragmentDestroyStateGetter
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.jalvifen.zenvafen3.debug.CrashManager
import com.jalvifen.zenvafen3.ui.BaseActivity
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.FragmentLifecycleDispatcher
import java.lang.ref.WeakReference

abstract class BaseDialogFragment : AppCompatDialogFragment(), FragmentDestroyStateGetter {
    /**
     * Stays null until `getLifecycleCallbacks` is first called, and every override checks for
     * null, so lifecycle events before that call are forwarded nowhere.
     */
    private var lifecycleCallbacks: FragmentLifecycleDispatcher? = null
    /**
     * Weak so this fragment does not keep the attaching context alive; it is set in `onAttach` and
     * cleared at the end of `onDestroyView`.
     */
    private var contextRef: WeakReference<Context>? = null

    private var fragmentDestroyed = false

    companion object

    /**
     * Creates the dispatcher on the first call and returns that same instance afterwards; there is
     * no locking around the creation.
     */
    fun getLifecycleCallbacks(): FragmentLifecycleDispatcher {
        if (lifecycleCallbacks == null) {
            lifecycleCallbacks = FragmentLifecycleDispatcher()
        }

        return lifecycleCallbacks!!
    }

    /**
     * When true, lifecycle calls are logged.
     */
    protected var debug: Boolean = false
        private set

    /**
     * Dims the content behind to half strength (0.5 on a 0 to 1 scale), stretches the window to
     * full width and clears the window background so the layout draws its own. It runs in
     * `onStart` after `super.onStart` has shown the dialog; dialog and window are force-unwrapped,
     * so calling it before the dialog exists throws.
     */
    open fun configureWindow() {
        val params = dialog!!.window!!.attributes
        params.dimAmount = 0.5f
        params.width = WindowManager.LayoutParams.MATCH_PARENT
        dialog!!.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        dialog!!.window!!.attributes = params
    }

    /**
     * True once the dialog has been dismissed, its view destroyed or it was detached,
     * until it is resumed again. No UI call should be made while this is true.
     */
    open override fun isFragmentDestroyed(): Boolean {
        return fragmentDestroyed
    }

    override fun onAttach(context: Context) {
        if (debug) {
            DebugLog.i("gyTest", "onAttach " + getTag())
        }
        super.onAttach(context)
        contextRef = WeakReference<Context>(context)
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks!!.dispatchOnFragmentAttached(this, context)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks!!.dispatchOnFragmentCreated(this, savedInstanceState)
        }
    }

    override fun onDestroy() {
        if (debug) {
            DebugLog.i("gyTest", "onDestroy " + getTag())
        }
        // Set before `super.onDestroy` so anything reached from that call already reads the dialog
        // as destroyed.
        fragmentDestroyed = true
        super.onDestroy()
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks!!.dispatchOnFragmentDestroyed(this)
        }
    }

    override fun onDestroyView() {
        if (debug) {
            DebugLog.i("gyTest", "onDestroyView " + getTag())
        }
        fragmentDestroyed = true
        super.onDestroyView()
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks!!.dispatchOnFragmentViewDestroyed(this)
        }
        // Reaches the host through the weak context; if the context was collected or its activity
        // is not a `BaseActivity`, no host call is made.
        if (contextRef != null) {
            val context = contextRef!!.get()
            if (context != null) {
                val activity: Activity? = InnerClassHelper.getActivityFromContext(context)
                val baseActivity: BaseActivity? = if (activity is BaseActivity) activity else null
                if (baseActivity != null) {
                    baseActivity.onDialogFragmentChanged(this)
                }
            }
        }
        // Dropped here so the context reference does not outlive the view.
        contextRef = null
    }

    override fun onDetach() {
        if (debug) {
            DebugLog.i("gyTest", "onDetach " + getTag())
        }
        fragmentDestroyed = true
        super.onDetach()
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks!!.dispatchOnFragmentDetached(this)
        }
    }

    override fun onDismiss(dialog: DialogInterface) {
        fragmentDestroyed = true
        super.onDismiss(dialog)
    }

    override fun onPause() {
        super.onPause()
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks!!.dispatchOnFragmentPaused(this)
        }
    }

    override fun onResume() {
        // Cleared before `super.onResume`, so code reached from it sees the dialog as live again,
        // even after an earlier dismiss.
        fragmentDestroyed = false
        if (debug) {
            DebugLog.i("gyTest", "onResume " + getTag())
        }
        super.onResume()
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks!!.dispatchOnFragmentResumed(this)
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks!!.dispatchOnFragmentSaveInstanceState(this, outState)
        }
    }

    override fun onStart() {
        if (debug) {
            DebugLog.i("gyTest", "onStart " + getTag())
        }
        // `super.onStart` shows the dialog window. A stale activity token or a dead system process
        // throws here; the exception is then reported and the dialog dismissed without saving
        // state, and any failure of that dismiss is swallowed.
        try {
            super.onStart()
            configureWindow()
        } catch (e: WindowManager.BadTokenException) {
            e.printStackTrace()
            CrashManager.reportException(e)
            try {
                dismissAllowingStateLoss()
            } catch (inner: Exception) {
            }
        } catch (e: DeadObjectException) {
            e.printStackTrace()
            CrashManager.reportException(e)
            try {
                dismissAllowingStateLoss()
            } catch (inner: Exception) {
            }
        }
        // Reached even when `onStart` failed and the dialog was dismissed above.
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks!!.dispatchOnFragmentStarted(this)
        }
    }

    override fun onStop() {
        super.onStop()
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks!!.dispatchOnFragmentStopped(this)
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
        if (lifecycleCallbacks != null) {
            lifecycleCallbacks!!.dispatchOnFragmentActivityCreated(this, savedInstanceState)
        }
    }
}
