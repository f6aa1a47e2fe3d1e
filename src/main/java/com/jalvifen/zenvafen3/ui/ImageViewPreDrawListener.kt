/*
 * On the view's first pre-draw pass, this starts BlurBackgroundTask on the I/O executor with the
 * resource id held in ref, then unregisters itself.
 */
package com.jalvifen.zenvafen3.ui

import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView

import com.jalvifen.zenvafen3.utils.Schedulers

import kotlin.jvm.internal.Ref

class ImageViewPreDrawListener(private val view: View, private val ref: Ref.IntRef, private val activity: LoginActivity) : ViewTreeObserver.OnPreDrawListener {

    private var pendingDraw = true

    override fun onPreDraw(): Boolean {
        if (!view.viewTreeObserver.isAlive) {
            return true
        }
        // pendingDraw stops the task from being started twice if another pass comes in before the
        // listener is removed.
        if (pendingDraw) {
            pendingDraw = false
            Schedulers.ioExecutor.execute(BlurBackgroundTask(view as ImageView, ref.element, activity))
            view.viewTreeObserver.removeOnPreDrawListener(this)
            // Returning false cancels only this first frame. Later passes return true.
            return false
        }
        return true
    }
}
