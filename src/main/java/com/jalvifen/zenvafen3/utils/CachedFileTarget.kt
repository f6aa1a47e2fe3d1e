/*
 * Keeps the Request given to each target in the target itself, so targets with the same url do not
 * see each other's request. c stores it, or clears it when given null; onDestroy clears it; i reads
 * it back.
 */
package com.jalvifen.zenvafen3.utils

import android.graphics.drawable.Drawable
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import java.io.File

open class CachedFileTarget(val url: String): Target<File> {
    private var request: Request? = null

    override fun setRequest(request: Request?) {
        this.request = request
    }

    override fun getSize(cb: SizeReadyCallback) {
        cb.onSizeReady(Int.MIN_VALUE, Int.MIN_VALUE)
    }

    override fun onLoadStarted(placeholder: Drawable?) {

    }

    override fun onLoadFailed(placeholder: Drawable?) {

    }

    override fun onResourceReady(resource: File, transition: Transition<in File>?) {

    }

    override fun onLoadCleared(placeholder: Drawable?) {

    }

    override fun onStart() {

    }

    override fun removeCallback(cb: SizeReadyCallback) {

    }

    override fun onStop() {

    }

    override fun onDestroy() {
        request = null
    }

    override fun getRequest(): Request? {
        return request
    }
}
