/*
 * A size-bounded cache that drops the least recently used entry first (android.util.LruCache).
 */
package com.zenvafen.timsdk.utils

import android.util.LruCache

open class LruCache2<K : Any, V : Any>(maxSize: Int) : LruCache<K, V>(maxSize) {

    /** Drops every entry. */
    fun clear() = evictAll()
}
