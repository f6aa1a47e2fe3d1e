/*
 * Image-loading target that draws onto a MySuperTextView avatar. Error and placeholder drawables
 * are set directly. A loaded resource is set too, and the user's image uuid is stored as a view
 * tag. Both the loaded and error paths cancel animator 1 and turn off show state 2.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.drawable.Drawable
import com.coorchice.library.SuperTextView
import com.zenvafen.timsdk.entity.ImUser
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.widgets.MySuperTextView
import s0.d_2

private class AvatarImageTarget(
    private val avatarView: MySuperTextView,
    private val user: ImUser?
) : d_2<SuperTextView, Drawable>(avatarView) {

    override fun e(errorDrawable: Drawable?) {
        avatarView.drawable = errorDrawable
        avatarView.getAnimator(1)?.cancel()
        avatarView.setShowState2(false)
    }
    override fun l(placeholder: Drawable?) {
        avatarView.drawable = placeholder
    }

    override fun m(placeholder: Drawable?) {
        avatarView.drawable = placeholder
    }

    override fun a(resource: Drawable, transition: t0.d_2<in Drawable>?) {
        avatarView.drawable = resource
        // A null user stores a null tag.
        avatarView.setTag(R.id.myAvatarImageUuid, user?.user_img_uuid)
        avatarView.setShowState2(false)
        avatarView.getAnimator(1)?.cancel()
    }
}
