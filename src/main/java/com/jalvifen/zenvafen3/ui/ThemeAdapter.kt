/*
 * Binds greeting card themes into the two-column grid. Each cell is sized to half the card box
 * minus the gutter. Each cell loads its preview image from a bundled asset or the download URL,
 * and shows the selected overlay only for the item whose id matches the activity's themeId.
 */
package com.jalvifen.zenvafen3.ui

import android.view.ViewGroup
import android.widget.ImageView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.zenvafen.timsdk.entity.GreetingCardTheme
import com.zenvafen.timsdk.utils.TimAssetsResourceHelper
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.loadAssetOrUrl

class ThemeAdapter(private val containerSize: Int, private val spacing: Int, private val activity: EditGreetingCardActivity) :
    BaseQuickAdapter<GreetingCardTheme, BaseViewHolder>(R.layout.item_greeting_card_theme) {

    private var itemHeight = 0

    override fun onCreateDefViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
        return super.onCreateDefViewHolder(parent, viewType).also { holder ->
            if (itemHeight == 0) {
                // Computed once, on the first view creation. Example: a containerSize of 490 and a
                // spacing of 24 give (490 - 24) / 2 = 233 px.
                itemHeight = (containerSize - spacing) / 2
            }
            holder.itemView.layoutParams.height = itemHeight
        }
    }

    override fun convert(helper: BaseViewHolder, item: GreetingCardTheme) {
        val url = Constant.DownloadFile_Base_URL + item.static_img_id
        val imageView: ImageView = helper.getView(R.id.iv_theme)
        val localAssetFilePath = TimAssetsResourceHelper.getFilePathFromAssets("GreetingCard", "${item.static_img_id}.webp", false)
        // When the image is not among the bundled GreetingCard assets, the request downloads it;
        // otherwise it resolves the file directly. Either way, ThemeImageTarget receives a File.
        val request = if (localAssetFilePath.isNullOrEmpty()) GlideProvider.withView(imageView).downloadOnly() else GlideProvider.withView(imageView).asFile()
        request.loadAssetOrUrl(item.static_img_id, "GreetingCard").into(ThemeImageTarget(url, imageView))
        // Selection is read from the activity, so changing themeId needs notifyItemChanged on both
        // the old and new positions to redraw.
        helper.setGone(R.id.iv_theme_selected, activity.themeId != item._id)
    }
}
