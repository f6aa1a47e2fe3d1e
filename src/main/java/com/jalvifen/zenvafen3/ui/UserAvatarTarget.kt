/*
 * Shows an avatar on a SuperTextView. Every override hands the drawable it receives straight to
 * the view.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.drawable.Drawable
import com.coorchice.library.SuperTextView
import com.zenvafen.timsdk.entity.ImUser
import com.jalvifen.zenvafen3.R
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition

class UserAvatarTarget internal constructor(
    private val avatarView: SuperTextView,
    private val imUser: ImUser?
) : CustomViewTarget<SuperTextView, Drawable>(avatarView) {

    /**
     * Also tags the view under R.id.img_path with the user's image uuid. imUser must be non-null
     * here, or the !! throws.
     */
    override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
        avatarView.setDrawable(resource)
        avatarView.setTag(R.id.img_path, imUser!!.User_img_uuid)
    }

    /**
     * e, l and m all pass their drawable, which may be null, straight to setDrawable.
     */
    override fun onLoadFailed(drawable: Drawable?) {
        avatarView.setDrawable(drawable)
    }

    override fun onResourceCleared(drawable: Drawable?) {
        avatarView.setDrawable(drawable)
    }

    override fun onResourceLoading(drawable: Drawable?) {
        avatarView.setDrawable(drawable)
    }
}
