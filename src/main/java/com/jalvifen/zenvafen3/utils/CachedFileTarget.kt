/*
 * Keeps the c_2 given to each target in a process-wide LRU cache of 50 entries keyed by url, so
 * targets with the same url share one slot and a later put replaces the earlier one. c stores the
 * entry, or clears it when given null; j and onDestroy clear it; i reads it back.
 */
package com.jalvifen.zenvafen3.utils

import android.graphics.drawable.Drawable
import androidx.collection.LruCache
import com.bumptech.glide.request.c_2
import s0.h_2
import s0.i_2
import t0.d_2
import java.io.File

open class CachedFileTarget(val url: String): i_2<File> {
    companion object {
        private val requestCache: LruCache<String, c_2> = LruCache(50)
    }

    override fun c(request: c_2?) {
        if (request == null)
            requestCache.remove(url)
        else
            requestCache.put(url, request)
    }

    override fun b(cb: h_2) {

    }

    override fun j(placeholder: Drawable?) {
        requestCache.remove(url)
    }

    override fun e(placeholder: Drawable?) {

    }

    override fun a(resource: File, transition: d_2<in File>?) {

    }

    override fun g(placeholder: Drawable?) {

    }

    override fun onStart() {

    }

    override fun h(cb: h_2) {
        cb.e(Int.MIN_VALUE, Int.MIN_VALUE)
    }

    override fun onStop() {

    }

    override fun onDestroy() {
        requestCache.remove(url)
    }

    override fun i(): c_2? {
        return requestCache[url]
    }
}
