/*
 * Receives drawables for an avatar view through overrides of CustomViewTarget and, besides swapping
 * the shown drawable, controls the rotation that FriendListAdapter.convert starts during loading.
 * onLoadFailed and onResourceReady turn off state 2 and cancel animator 1; onResourceCleared and
 * onResourceLoading only swap the drawable, so the rotation keeps going.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.graphics.drawable.Drawable
import com.coorchice.library.SuperTextView
import com.jalvifen.zenvafen3.widgets.MySuperTextView
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition

class AvatarDrawableTarget(private val avatarView: MySuperTextView): CustomViewTarget<SuperTextView, Drawable>(
    avatarView) {
    override fun onLoadFailed(errorDrawable: Drawable?) {
        avatarView.setDrawable(errorDrawable)

        avatarView.setShowState2(false) // Stop rotation when no image
        avatarView.getAnimator(1)?.cancel() // Stop animation
    }

    override fun onResourceCleared(placeholder: Drawable?) {
        avatarView.setDrawable(placeholder)
    }

    override fun onResourceLoading(fallback: Drawable?) {
        avatarView.setDrawable(fallback)
    }

    override fun onResourceReady(
        resource: Drawable,
        transition: Transition<in Drawable>?
    ) {
        avatarView.setDrawable(resource)
        avatarView.setShowState2(false) // Stop rotation once the image is loaded
        avatarView.getAnimator(1)?.cancel() // Stop animation
    }
}
