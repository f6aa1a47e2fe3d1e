/*
 * Puts the avatar request's drawables onto a MySuperTextView. Both a and e set the drawable, hide
 * the second drawable and cancel animator 1, which stops GroupMemberAdapter's spinner. l and m
 * only swap in the given drawable and leave the spinner running.
 */
package com.jalvifen.zenvafen3.ui.adapters

import android.graphics.drawable.Drawable

import com.coorchice.library.SuperTextView
import com.jalvifen.zenvafen3.widgets.MySuperTextView

import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition

class DrawableTarget(private val view: MySuperTextView) :
    CustomViewTarget<SuperTextView, Drawable>(view) {

    override fun onLoadFailed(errorDrawable: Drawable?) {
        view.setDrawable(errorDrawable)
        view.setShowState2(false)
        view.getAnimator(1)?.cancel()
    }

    override fun onResourceCleared(placeholder: Drawable?) {
        view.setDrawable(placeholder)
    }

    override fun onResourceLoading(placeholder: Drawable?) {
        view.setDrawable(placeholder)
    }

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        view.setDrawable(resource)
        view.setShowState2(false)
        view.getAnimator(1)?.cancel()
    }
}
