/*
 * Receives drawables for an avatar view through overrides of d_2 and, besides swapping the shown
 * drawable, controls the rotation that FriendListAdapter.convert starts during loading. e and a
 * turn off state 2 and cancel animator 1; l and m only swap the drawable, so the rotation keeps
 * going.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.graphics.drawable.Drawable
import com.coorchice.library.SuperTextView
import com.jalvifen.zenvafen3.widgets.MySuperTextView
import s0.d_2

class AvatarDrawableTarget(private val avatarView: MySuperTextView): d_2<SuperTextView, Drawable>(
    avatarView) {
    override fun e(errorDrawable: Drawable?) {
        avatarView.setDrawable(errorDrawable)

        avatarView.setShowState2(false) // Stop rotation when no image
        avatarView.getAnimator(1)?.cancel() // Stop animation
    }

    override fun l(placeholder: Drawable?) {
        avatarView.setDrawable(placeholder)
    }

    override fun m(fallback: Drawable?) {
        avatarView.setDrawable(fallback)
    }

    override fun a(
        resource: Drawable,
        transition: t0.d_2<in Drawable>?
    ) {
        avatarView.setDrawable(resource)
        avatarView.setShowState2(false) // Stop rotation once the image is loaded
        avatarView.getAnimator(1)?.cancel() // Stop animation
    }
}
