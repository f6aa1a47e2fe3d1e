/*
 * Lays out group members as square avatar cells in a RecyclerView, each drawn by a
 * MySuperTextView. Cell size comes from the available width, the spacing and the span count. When
 * a member has an image uuid, bind starts a spinning loading drawable kept under animator key 1.
 * It then starts a Glide request whose DrawableTarget stops that spinner once the image arrives.
 * Members without an image get a default avatar straight away.
 */
package com.jalvifen.zenvafen3.ui.adapters

import android.animation.ValueAnimator
import android.app.Activity
import android.view.ViewGroup
import android.view.animation.LinearInterpolator

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.coorchice.library.SuperTextView
import com.zenvafen.timsdk.entity.GroupMember
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.loadUrlWithCookies
import com.jalvifen.zenvafen3.utils.setLeftMarginCompat
import com.jalvifen.zenvafen3.widgets.MySuperTextView

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

class GroupMemberAdapter(
    private val activity: Activity,
    private val totalWidth: Int,
    private val spacing: Int,
    private val spanCount: Int,
    private val itemExtra: Int
) : BaseQuickAdapter<GroupMember, BaseViewHolder>(0) {

    // Size of one cell when spanCount cells separated by spacing fill totalWidth, plus itemExtra
    private var itemSize = ((totalWidth - spacing * (spanCount - 1)) / spanCount) + itemExtra

    /**
     * Builds each cell once with its size, spacing and loading drawable fixed, so convert only has
     * to change margins and images.
     */
    override fun createBaseViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        val view = MySuperTextView(context).apply {
            // The cell is itemSize square. For example, totalWidth 1000, spacing 10, spanCount 4
            // and itemExtra 0 give (1000 - 30) / 4 = 242 after integer division.
            val lp = RecyclerView.LayoutParams(itemSize, itemSize)
            lp.setLeftMarginCompat(spacing)
            layoutParams = lp
            setCorner(itemSize * 1f)
            setShowState(true)
            setDrawableAsBackground(true)
            setShowState2(false)
            setStateDrawable2Mode(SuperTextView.DrawableMode.CENTER)
            // The loading drawable is square and takes 75% of the cell, so a 242 cell gives 181.5.
            setDrawable2Height(itemSize * 0.75f)
            setDrawable2Width(drawable2Height)
            setDrawable2(ContextCompat.getDrawable(context, R.mipmap.ic_loading2))
        }
        return createBaseViewHolder(view)
    }

    override fun convert(holder: BaseViewHolder, item: GroupMember) {
        // Views are recycled, so the left margin is reset on every bind: position 0 gets 0 and
        // every other position gets spacing.
        val view = holder.itemView as MySuperTextView
        (view.layoutParams as ViewGroup.MarginLayoutParams).setLeftMarginCompat(
            if (holder.layoutPosition == 0) 0 else spacing
        )

        // With no image uuid, the default avatar is shown and the spinner is hidden and cancelled,
        // since a recycled view may still be spinning from an earlier member.
        if (item.uinfo?.User_img_uuid.isNullOrEmpty()) {
            GlideProvider.withContext(context).clear(view)
            view.setDrawable(ContextCompat.getDrawable(context, getDefaultAvatarRes(item.UserId)))
            view.setShowState2(false)
            view.getAnimator(1)?.cancel()
        } else {
            // Spin the loading drawable while the avatar is being downloaded
            if (view.getAnimator(1) == null) {
                // Created only once per view and reused on later binds. It runs 0 to 359 degrees
                // linearly every 2000 ms and repeats forever, so the drawable makes one full turn
                // every 2 seconds.
                val animator = ValueAnimator.ofFloat(0f, 359f).apply {
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.RESTART
                    interpolator = LinearInterpolator()
                    duration = 2000
                    addUpdateListener { animation ->
                        if (InnerClassHelper.isActivityDestroyed(activity)) {
                            // Once the activity is destroyed the animation cancels itself, so the
                            // listener stops touching the view.
                            animation.cancel()
                            return@addUpdateListener
                        }
                        view.setDrawable2Rotate(animation.animatedValue as Float)
                    }
                }
                view.putAnimator(1, animator)
            }
            view.setShowState2(true)
            view.getAnimator(1)?.start()

            // The avatar URL is the download base followed by the uuid.
            val url = "${Constant.DownloadFile_Base_URL}${item.uinfo?.User_img_uuid}"
            // The member's default avatar resource is passed to the request, and DrawableTarget
            // receives the result.
            GlideProvider.withContext(context)
                .asDrawable()
                .transition(DrawableTransitionOptions.withCrossFade())
                .error(getDefaultAvatarRes(item.UserId))
                .placeholder(getDefaultAvatarRes(item.UserId))
                .centerCrop()
                .loadUrlWithCookies(url)
                .into(DrawableTarget(view))
        }
    }

    /**
     * Any user id containing "D_" gets the group image, and all other ids get the person image.
     */
    fun getDefaultAvatarRes(userId: String): Int {
        return if (userId.contains("D_")) R.mipmap.group_iv else R.mipmap.iv_person
    }
}
