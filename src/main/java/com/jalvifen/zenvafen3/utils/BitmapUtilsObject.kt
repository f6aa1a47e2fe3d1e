/*
 * BitmapUtils is the name the callers give the bitmap and state-drawable helpers of BitmapUtils.kt:
 * each member hands on to the top-level function there, and decodeResource, decodeSampledBitmap,
 * decodeBitmap, getImageType, createPressedDrawable and createPressedSelector are their short names.
 */
package com.jalvifen.zenvafen3.utils

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.view.View
import java.io.File
import com.jalvifen.zenvafen3.utils.buildStateDrawable as buildStateDrawableTop
import com.jalvifen.zenvafen3.utils.createStateDrawable as createStateDrawableTop
import com.jalvifen.zenvafen3.utils.decodeFileKeepAspect as decodeFileKeepAspectTop
import com.jalvifen.zenvafen3.utils.decodeFileScaled as decodeFileScaledTop
import com.jalvifen.zenvafen3.utils.decodeResourceKeepAspect as decodeResourceKeepAspectTop
import com.jalvifen.zenvafen3.utils.decodeResourceScaled as decodeResourceScaledTop
import com.jalvifen.zenvafen3.utils.encodeFileBase64 as encodeFileBase64Top
import com.jalvifen.zenvafen3.utils.getFileMimeType as getFileMimeTypeTop
import com.jalvifen.zenvafen3.utils.setBackgroundBigImage as setBackgroundBigImageTop
import com.jalvifen.zenvafen3.utils.tintBitmap as tintBitmapTop
import com.jalvifen.zenvafen3.utils.toCircleBitmap as toCircleBitmapTop
import com.jalvifen.zenvafen3.utils.withAlpha as withAlphaTop

/**
 * Gathers the bitmap decoders, MIME lookup, bitmap transforms and state-drawable builders under
 * one object, with each member making a single call to the top-level function imported under its
 * Top alias. All behaviour therefore lives in those functions, and members differ here only in
 * their defaults and in which function a synonym points to.
 */
object BitmapUtils {
    /**
     * Callers that omit reqHeight or inPreferredConfig get 0 and ARGB_8888, and these values are
     * passed on explicitly.
     */
    fun decodeResourceKeepAspect(res: Resources, resId: Int, reqWidth: Int, reqHeight: Int = 0,
                                 inPreferredConfig: Bitmap.Config = Bitmap.Config.ARGB_8888): Bitmap? =
        decodeResourceKeepAspectTop(res, resId, reqWidth, reqHeight, inPreferredConfig)

    /**
     * This call passes no config, so the top-level function's own default config applies rather
     * than this object's ARGB_8888.
     */
    fun decodeResource(res: Resources, resId: Int, reqWidth: Int, reqHeight: Int = 0): Bitmap? =
        decodeResourceKeepAspectTop(res, resId, reqWidth, reqHeight)

    /**
     * This makes the same call as decodeResource, but reqHeight has no default here, so callers
     * must give both sizes.
     */
    fun decodeSampledBitmap(res: Resources, resId: Int, reqWidth: Int, reqHeight: Int): Bitmap? =
        decodeResourceKeepAspectTop(res, resId, reqWidth, reqHeight)

    fun decodeResourceScaled(res: Resources, resId: Int, reqWidth: Int, reqHeight: Int, inPreferredConfig: Bitmap.Config): Bitmap =
        decodeResourceScaledTop(res, resId, reqWidth, reqHeight, inPreferredConfig)

    fun decodeFileKeepAspect(path: String, reqWidth: Int, reqHeight: Int = 0,
                             inPreferredConfig: Bitmap.Config = Bitmap.Config.ARGB_8888): Bitmap? =
        decodeFileKeepAspectTop(path, reqWidth, reqHeight, inPreferredConfig)

    /**
     * Despite the name, this routes to decodeFileScaled rather than decodeFileKeepAspect, and
     * every argument is required.
     */
    fun decodeBitmap(path: String, reqWidth: Int, reqHeight: Int, inPreferredConfig: Bitmap.Config): Bitmap? =
        decodeFileScaledTop(path, reqWidth, reqHeight, inPreferredConfig)

    fun getFileMimeType(path: String): String = getFileMimeTypeTop(path)

    /**
     * This is the same lookup as getFileMimeType, so both return the same string for the same
     * path.
     */
    fun getImageType(path: String): String = getFileMimeTypeTop(path)

    fun tintBitmap(bitmap: Bitmap?, color: Int): Bitmap? = tintBitmapTop(bitmap, color)

    /**
     * The top-level versions are extension functions, so the argument becomes the receiver here.
     */
    fun withAlpha(bitmap: Bitmap, alphaValue: Float): Bitmap = bitmap.withAlphaTop(alphaValue)

    fun toCircleBitmap(bitmap: Bitmap): Bitmap = bitmap.toCircleBitmapTop()

    fun encodeFileBase64(file: File): String? = file.encodeFileBase64Top()

    fun setBackgroundBigImage(view: View, resId: Int) = view.setBackgroundBigImageTop(resId)

    fun buildStateDrawable(normal: Drawable, pressed: Drawable, transform: ((StateListDrawable) -> Unit)? = null): SelectorDrawable =
        buildStateDrawableTop(normal, pressed, transform)

    /**
     * This and createPressedSelector omit transform, leaving the top-level function's default for
     * it.
     */
    fun createPressedDrawable(normal: Drawable, pressed: Drawable): SelectorDrawable = buildStateDrawableTop(normal, pressed)

    fun createPressedSelector(normal: Drawable, pressed: Drawable): SelectorDrawable = buildStateDrawableTop(normal, pressed)

    /**
     * Unlike the builders above, this returns a nullable StateListDrawable, so callers must handle
     * null.
     */
    fun createStateDrawable(drawable: Drawable): StateListDrawable? = createStateDrawableTop(drawable)
}
