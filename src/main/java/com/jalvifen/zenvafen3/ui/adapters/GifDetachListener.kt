/*
 * Stops a playing GifDrawable when its ImageView detaches from the window. Other views and other
 * drawables are ignored, and attaching does nothing.
 */
package com.jalvifen.zenvafen3.ui.adapters

import android.view.View
import android.widget.ImageView

import pl.droidsonroids.gif.GifDrawable

class GifDetachListener : View.OnAttachStateChangeListener {
    override fun onViewAttachedToWindow(v: View) {}

    override fun onViewDetachedFromWindow(v: View) {
        val imageView = v as? ImageView
        val drawable = imageView?.drawable
        val gifDrawable = drawable as? GifDrawable
        gifDrawable?.let {
            if (it.isPlaying) it.stop()
        }
    }
}
