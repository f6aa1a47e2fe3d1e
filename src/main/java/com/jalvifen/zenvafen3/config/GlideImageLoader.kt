/*
 * Implements the four image-loading methods of Matisse's ImageEngine with Glide, each loading a Uri
 * into an ImageView. loadImage and loadGifImage fix the requested width and height and use high
 * priority; loadThumbnail and loadGifThumbnail request a square of size pixels and pass a
 * placeholder drawable.
 */
package com.jalvifen.zenvafen3.config

import android.content.Context
import android.graphics.drawable.Drawable
import android.net.Uri
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.Priority
import com.bumptech.glide.request.RequestOptions

class GlideImageLoader : com.zhihu.matisse.engine.ImageEngine {

    /**
     * The override makes Glide size the result to width by height rather than to the view's
     * measured size.
     */
    override fun loadImage(context: Context, width: Int, height: Int, imageView: ImageView, uri: Uri) {

        Glide.with(context)
            .load(uri)
            .apply(RequestOptions()
                .override(width, height)
                .priority(Priority.HIGH)
                .fitCenter()
            )
            .into(imageView)
    }

    /**
     * Uses the same options as loadImage, but the chain starts from asGif() on the request manager.
     */
    override fun loadGifImage(context: Context, width: Int, height: Int, imageView: ImageView, uri: Uri) {

        Glide.with(context).asGif()
            .load(uri)
            .apply(RequestOptions()
                .override(width, height)
                .priority(Priority.HIGH)
                .fitCenter()
            )
            .into(imageView)
    }

    /**
     * Starts from asBitmap() and requests a size by size square. The placeholder goes to
     * placeholder(), and loadGifThumbnail repeats this exactly.
     */
    override fun loadThumbnail(context: Context, size: Int, placeholder: Drawable, imageView: ImageView, uri: Uri) {

        Glide.with(context).asBitmap()
            .load(uri)
            .apply(RequestOptions()
                .override(size, size)
                .placeholder(placeholder)
                .centerCrop()
            )
            .into(imageView)
    }

    override fun loadGifThumbnail(context: Context, size: Int, placeholder: Drawable, imageView: ImageView, uri: Uri) {


        Glide.with(context).asBitmap()
            .load(uri)
            .apply(RequestOptions()
                .override(size, size)
                .placeholder(placeholder)
                .centerCrop()
            )
            .into(imageView)
    }
}
