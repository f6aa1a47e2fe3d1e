/*
 * Schedules delayed work on a Looper, by default the main one, by wrapping each Runnable in a
 * private DelayedTask message object. handleMessage runs those wrapped tasks and passes any other
 * message to the base Handler. sendTaskIfAlive postpones the decision to run: when the delay
 * expires, runIfAlive checks the owner object and drops the task if its activity cannot be found
 * or is destroyed.
 */
package com.jalvifen.zenvafen3.utils

import android.app.Dialog
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.widget.PopupWindow
import androidx.fragment.app.Fragment
import com.lorrerel.java.memoryleakfixer.InnerClassHelper

class LifecycleTaskHandler(looper: Looper = Looper.getMainLooper()) : Handler(looper) {

    private data class DelayedTask(val runnable: Runnable)

    private fun runTask(task: () -> Unit) = task.invoke()

    // Runs the task only while the owner's activity can be resolved and is not destroyed
    private fun runIfAlive(lifeObject: Any, task: () -> Unit) {
        /**
         * Only Context, Fragment, View, Dialog and PopupWindow owners resolve a context. A hidden
         * dialog or popup, a detached or removing fragment, or any other type yields null, and the
         * task is dropped.
         */
        val context: Context? = when (lifeObject) {
            is Context -> lifeObject
            is Fragment -> if (lifeObject.isDetached || lifeObject.isRemoving) null else lifeObject.context
            is View -> lifeObject.context
            is Dialog -> if (lifeObject.isShowing) lifeObject.context else null
            is PopupWindow -> if (lifeObject.isShowing) lifeObject.contentView?.context else null
            else -> null
        }
        if (context != null) {
            val activity = InnerClassHelper.getActivityFromContext(context)
            if (activity == null || InnerClassHelper.isActivityDestroyed(activity)) return
        } else {
            return
        }
        task.invoke()
    }

    fun sendRunnableDelayed(what: Int, delayMillis: Long, task: Runnable) {
        // The what code lets callers remove pending tasks with removeMessages(what).
        sendMessageDelayed(obtainMessage(what, DelayedTask(task)), delayMillis)
    }

    fun sendTaskDelayed(what: Int, delayMillis: Long, task: () -> Unit) {
        sendRunnableDelayed(what, delayMillis) { runTask(task) }
    }

    fun sendTaskIfAlive(what: Int, delayMillis: Long, lifeObject: Any, task: () -> Unit) {
        sendRunnableDelayed(what, delayMillis) { runIfAlive(lifeObject, task) }
    }

    override fun handleMessage(msg: Message) {
        (msg.obj as? DelayedTask)?.runnable?.let {
            it.run()
            return
        }
        super.handleMessage(msg)
    }
}
