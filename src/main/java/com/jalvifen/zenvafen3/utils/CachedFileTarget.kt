/*
 * Keeps the Request given to each target in a process-wide LRU cache of 50 entries keyed by url, so
 * targets with the same url share one slot and a later put replaces the earlier one. c stores the
 * entry, or clears it when given null; j and onDestroy clear it; i reads it back.
 */
package com.jalvifen.zenvafen3.utils

import android.graphics.drawable.Drawable
import androidx.collection.LruCache
import com.bumptech.glide.request.Request
import com.bumptech.glide.request.target.SizeReadyCallback
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.request.transition.Transition
import java.io.File

open class CachedFileTarget(val url: String): Target<File> {
    companion object {
        private val requestCache: LruCache<String, Request> = LruCache(50)
    }

    override fun setRequest(request: Request?) {
        if (request == null)
            requestCache.remove(url)
        else
            requestCache.put(url, request)
    }

    override fun getSize(cb: SizeReadyCallback) {
        cb.onSizeReady(Int.MIN_VALUE, Int.MIN_VALUE)
    }

    override fun onLoadStarted(placeholder: Drawable?) {
        requestCache.remove(url)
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
        requestCache.remove(url)
    }

    override fun getRequest(): Request? {
        return requestCache[url]
    }
}
