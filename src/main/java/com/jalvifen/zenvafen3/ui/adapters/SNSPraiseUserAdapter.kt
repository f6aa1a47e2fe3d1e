/*
 * Binds the users who praised a post to small square avatar images. Every item view is an
 * ImageView built in code. convert looks up the user for each entity's userId and draws it through
 * loadHead. When no user comes back, it asks TSessionManager to update that user. loadHead uses
 * the owning SNSBoardAdapter's activity for the default avatar and for the image request.
 */
package com.jalvifen.zenvafen3.ui.adapters

import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.ImUser
import com.zenvafen.timsdk.entity.SNSPraiseEntity
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.ToolbarDimens
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.loadUrlWithCookies
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions

/**
 * 点赞用户头像列表适配器
 */
class SNSPraiseUserAdapter(
    private val snsBoardAdapter: SNSBoardAdapter,
    private val itemSize: Float
) : BaseQuickAdapter<SNSPraiseEntity, BaseViewHolder>(0) {

    companion object {
        var sharedWidth: Float = 0f
        var sharedHeight: Float = 0f
    }

    init {
        ToolbarDimens.dpToPx(300f)
    }

    /**
     * Layout id 0 goes to the base adapter, so every holder is made here: an ImageView itemSize by
     * itemSize pixels, e.g. 96.7f truncates to a 96x96 square.
     */
    override fun createBaseViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        // 强制在创建视图时，直接生成为正方形
        val imageView = ImageView(context).apply {
            layoutParams = RecyclerView.LayoutParams(itemSize.toInt(), itemSize.toInt())
            scaleType = ImageView.ScaleType.CENTER_CROP
        }
        return createBaseViewHolder(imageView)
    }

    override fun convert(holder: BaseViewHolder, item: SNSPraiseEntity) {
        val user = TimSdk.getImUser(item.UserId, true)
        // The cast holds only because createBaseViewHolder makes the ImageView itself the item
        // view.
        val iv_head = holder.itemView as ImageView
        
        // 加载用户图像
        loadHead(user, iv_head)
        
        // 如果用户信息为空，尝试更新
        if (user == null) {
            // A default avatar has already been drawn above, so a missing user still shows an
            // image while the update is requested.
            TSessionManager.requestUserInfoUpdate(item.UserId, true)
        }
    }

    /**
     * 加载用户图像
     */
    fun loadHead(user: ImUser?, iv_head: ImageView) {
        // A null user and a user with an empty uuid both take the default-avatar branch; for a
        // null user the id passed is the empty string.
        if (user?.User_img_uuid.isNullOrEmpty()) {
            iv_head.setImageResource(snsBoardAdapter.activity.getDefaultAvatarRes(user?._id ?: ""))
            iv_head.setTag(R.id.medal_user_simple_info_uuid, null)
        } else {
            val url = Constant.DownloadFile_Base_URL + user?.User_img_uuid
            if (iv_head.getTag(R.id.medal_user_simple_info_uuid) != user?.User_img_uuid) {
                iv_head.setTag(R.id.medal_user_simple_info_uuid, null)
            }

            // When the activity is destroyed, no request is made and the view keeps whatever image
            // it last held.
            if (InnerClassHelper.isActivityDestroyed(snsBoardAdapter.activity)) {
                return
            }

            GlideProvider.withFragmentActivity(snsBoardAdapter.activity).asDrawable().transition(DrawableTransitionOptions.withCrossFade())
                .error(snsBoardAdapter.activity.getDefaultAvatarRes(user!!._id))
                .placeholder(snsBoardAdapter.activity.getDefaultAvatarRes(user._id))
                .centerCrop()
                .circleCrop()
                .loadUrlWithCookies(url)
                .into(iv_head)
        }
    }
}
