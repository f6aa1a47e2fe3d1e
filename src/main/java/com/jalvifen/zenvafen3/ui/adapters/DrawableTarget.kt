/*
 * Puts the avatar request's drawables onto a MySuperTextView. Both a and e set the drawable, hide
 * the second drawable and cancel animator 1, which stops GroupMemberAdapter's spinner. l and m
 * only swap in the given drawable and leave the spinner running.
 */
package com.jalvifen.zenvafen3.ui.adapters

import android.graphics.drawable.Drawable

import com.coorchice.library.SuperTextView
import com.jalvifen.zenvafen3.widgets.MySuperTextView

import s0.d_2

class DrawableTarget(private val view: MySuperTextView) :
    d_2<SuperTextView, Drawable>(view) {

    override fun e(errorDrawable: Drawable?) {
        view.setDrawable(errorDrawable)
        view.setShowState2(false)
        view.getAnimator(1)?.cancel()
    }

    override fun l(placeholder: Drawable?) {
        view.setDrawable(placeholder)
    }

    override fun m(placeholder: Drawable?) {
        view.setDrawable(placeholder)
    }

    override fun a(resource: Drawable, transition: t0.d_2<in Drawable>?) {
        view.setDrawable(resource)
        view.setShowState2(false)
        view.getAnimator(1)?.cancel()
    }
}
