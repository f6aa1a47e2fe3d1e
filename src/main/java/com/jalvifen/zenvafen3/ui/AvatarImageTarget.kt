/*
 * Image-loading target that draws onto a MySuperTextView avatar. Error and placeholder drawables
 * are set directly. A loaded resource is set too, and the user's image uuid is stored as a view
 * tag. Both the loaded and error paths cancel animator 1 and turn off show state 2.
 */
package com.jalvifen.zenvafen3.ui

import com.bumptech.glide.request.transition.Transition
import android.graphics.drawable.Drawable
import com.coorchice.library.SuperTextView
import com.zenvafen.timsdk.entity.ImUser
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.widgets.MySuperTextView
import com.bumptech.glide.request.target.CustomViewTarget

private class AvatarImageTarget(
    private val avatarView: MySuperTextView,
    private val user: ImUser?
) : CustomViewTarget<SuperTextView, Drawable>(avatarView) {

    override fun onLoadFailed(errorDrawable: Drawable?) {
        avatarView.drawable = errorDrawable
        avatarView.getAnimator(1)?.cancel()
        avatarView.setShowState2(false)
    }
    override fun onResourceCleared(placeholder: Drawable?) {
        avatarView.drawable = placeholder
    }

    override fun onResourceLoading(placeholder: Drawable?) {
        avatarView.drawable = placeholder
    }

    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        avatarView.drawable = resource
        // A null user stores a null tag.
        avatarView.setTag(R.id.myAvatarImageUuid, user?.User_img_uuid)
        avatarView.setShowState2(false)
        avatarView.getAnimator(1)?.cancel()
    }
}
