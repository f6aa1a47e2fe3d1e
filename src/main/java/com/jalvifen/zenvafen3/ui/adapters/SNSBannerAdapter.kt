/*
 * Binds banner pages to ImageViews from local files. Verified GIFs are decoded into GifDrawables,
 * other verified images go through Glide at a fixed size, and missing or unverified files get a
 * fallback color. Each decoded GIF and its view are appended together to two weak-reference lists,
 * so the host can pause, stop or release them later. Clicking a page opens the image viewer over
 * every page's file path.
 */
package com.jalvifen.zenvafen3.ui.adapters

import android.app.Activity
import android.graphics.Color
import android.widget.ImageView

import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.ui.IMShowImageActivity
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import com.zhpan.bannerview.BaseBannerAdapter
import com.zhpan.bannerview.BaseViewHolder

import java.io.File
import java.lang.ref.WeakReference

import pl.droidsonroids.gif.GifDrawable

class SNSBannerAdapter(private val width: Int, private val height: Int) :
    BaseBannerAdapter<SNSBannerAdapter.ItemData>() {

    /**
     * Weak references let a GIF be collected once nothing else holds it. Entries are only appended
     * here, and cleared ones are skipped through get().
     */
    private val gifDrawables = mutableListOf<WeakReference<GifDrawable>>()
    private val imageViews = mutableListOf<WeakReference<ImageView>>()
    private val gifDetachListener = GifDetachListener()

    override fun getLayoutId(viewType: Int): Int = R.layout.rv_banner

    override fun bindData(
        holder: BaseViewHolder<ItemData>,
        item: ItemData,
        position: Int,
        pageSize: Int
    ) {
        val view: ImageView = holder.itemView as ImageView
        // Stops a playing GIF when this page leaves the window.
        view.removeOnAttachStateChangeListener(gifDetachListener)
        view.addOnAttachStateChangeListener(gifDetachListener)

        val file = item.file

        // A page is drawn only when its file exists and has passed the MD5 check; otherwise it
        // shows no image over the fixed fallback color.
        if (file.exists() && item.isMd5Checked) {
            if (item.isGif) {
                try {
                    val gif = GifDrawable(file)
                    view.setImageDrawable(gif)
                    view.setBackgroundCompat(null)

                    // Both lists grow together, so index i in one matches index i in the other,
                    // which releaseGifs relies on.
                    gifDrawables.add(WeakReference(gif))
                    imageViews.add(WeakReference(view))
                } catch (e: Exception) {
                    // If decoding fails, the page falls back to the same empty image and color as
                    // a missing file.
                    view.setImageDrawable(null)
                    view.setBackgroundColor(-1248780)
                    e.printStackTrace()
                }
            } else {
                // The image is loaded at the adapter's fixed width and height.
                GlideProvider.withView(view)
                    .load(file)
                    .override(width, height)
                    .into(view)
                view.setBackgroundColor(Color.TRANSPARENT)
            }
        } else {
            view.setImageDrawable(null)
            view.setBackgroundColor(-1248780)
        }

        view.setOnClickListener { v ->
            if (v.releaseLock()) return@setOnClickListener

            // The click is ignored if the file has disappeared. Otherwise the viewer gets every
            // page's path, with this position as the start.
            if (file.exists()) {
                val imgUrls = mList.mapTo(ArrayList()) { each -> each.file.absolutePath }
                val activityFromContext: Activity = InnerClassHelper.getActivityFromContext(v.context)
                IMShowImageActivity.startForMedia(activityFromContext, imgUrls, position)
            }
        }
    }

    /**
     * Only acts on GIFs that are still reachable and playing.
     */
    fun pauseGifs() {
        gifDrawables.forEach { ref ->
            ref.get()?.let { gif ->
                if (gif.isPlaying) {
                    gif.pause()
                }
            }
        }
    }

    /**
     * Stops every reachable GIF that is playing.
     */
    fun stopGifs() {
        gifDrawables.forEach { ref ->
            ref.get()?.let { gif ->
                if (gif.isPlaying) {
                    gif.stop()
                }
            }
        }
    }

    /**
     * Stops each playing GIF and recycles every reachable one. It also clears the drawable from the view at the same
     * index, whether or not that GIF was playing.
     */
    fun releaseGifs() {
        gifDrawables.forEachIndexed { index, ref ->
            ref.get()?.let { gif ->
                if (gif.isPlaying) {
                    gif.stop()
                }
                gif.recycle()
            }
            imageViews.getOrNull(index)?.get()?.setImageDrawable(null)
        }
    }

    /**
     * isMd5Checked gates display and isGif picks the GIF decoder over Glide.
     */
    data class ItemData(val file: File, val isMd5Checked: Boolean, val isGif: Boolean)

}
