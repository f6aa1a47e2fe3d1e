/*
 * A size-bounded cache that drops the least recently used entry first (android.util.LruCache).
 */
package com.zenvafen.timsdk.utils

open class LruCache<K : Any, V : Any>(maxSize: Int) : android.util.LruCache<K, V>(maxSize) {

    /** Drops every entry. */
    fun clear() = evictAll()
}
