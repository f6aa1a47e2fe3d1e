/*
 * Sets a view's background from a drawable resource. A bitmap already in BaseActivity's shared
 * cache is reused; otherwise BitmapUtils loads one at a target size and it is stored in the cache.
 * When a cache key is given, the hex resource id is added to a set under that key in the
 * file-level map.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.util.Log
import android.view.View
import com.jalvifen.zenvafen3.entity.RegisterData
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.createActivityProxy
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import com.jalvifen.zenvafen3.utils.setBackgroundBigImage
import kotlin.jvm.internal.Ref

fun View.setMyBackground(
    resId: Int,
    cacheKey: Any?,
    useLayoutParams: Boolean
) {
    Log.w("setMyBackground", "called!!!")
    val bitmapRef = Ref.ObjectRef<Bitmap?>()
    bitmapRef.element =
        com.jalvifen.zenvafen3.ui.BaseActivity.BitmapCache.get(resId)

    if (bitmapRef.element != null) {
        if (cacheKey != null) {
            val idSet = bitmapStoreKeys[cacheKey] ?: mutableSetOf()
            // %8X gives uppercase hex padded with spaces to eight characters, so 0x1A becomes six
            // spaces followed by 1A; the set drops repeats.
            idSet.add(String.format("%8X", (resId)))
            bitmapStoreKeys[cacheKey] = idSet
        }

        Schedulers.mainExecutor.execute(
            Runnable { setBackgroundCompat(BitmapDrawable(resources, bitmapRef.element)) })
    } else {
        var width = 0
        var height = 0
        // Layout params may hold the MATCH_PARENT or WRAP_CONTENT constants rather than pixels,
        // and the measured size is zero until the view has been measured.
        if (useLayoutParams) {
            val lp = layoutParams
            if (lp != null) {
                width = lp.width
                height = lp.height
            }
        } else {
            width = measuredWidth
            height = measuredHeight
        }
        setBackgroundBigImage(
            resId,
            true,
            width,
            height,
            Bitmap.Config.ARGB_8888,
            true
        ) { bitmap ->
            com.jalvifen.zenvafen3.ui.BaseActivity.BitmapCache.put(resId, bitmap)
            if (cacheKey != null) {
                val idSet =
                    bitmapStoreKeys[cacheKey] ?: mutableSetOf()
                idSet.add(String.format("%8X", (resId)))
                bitmapStoreKeys[cacheKey] = idSet
            }

            bitmap
        }
    }
}

/**
 * Insertion-ordered map from caller key to resource-id strings, filled both directly and from the
 * bitmap load callback.
 */
internal val bitmapStoreKeys: MutableMap<Any, MutableSet<String>> = LinkedHashMap()

/**
 * BaseActivity.findViewCached typed by the caller, as in findViewCached<ImageView>(id).
 */
@Suppress("UNCHECKED_CAST")
fun <T : View?> BaseActivity.findViewCached(id: Int): T? = findViewCached(id) as T?

/**
 * RegisterData.getInstance() in the property form the sign-up screens use.
 */
internal val RegisterData.Companion.instance: RegisterData
    get() = getInstance()

/**
 * createActivityProxy in the two-argument form the screens call it with.
 */
internal fun <T> createActivityProxy(activity: android.app.Activity, activityImpl: T): T =
    activity.createActivityProxy(activityImpl)
