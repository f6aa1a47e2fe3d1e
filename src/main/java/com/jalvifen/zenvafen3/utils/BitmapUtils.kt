/*
 * Decodes large images from drawable resources or files into bitmaps sized near a target, and
 * applies them as view backgrounds or ImageView content. Every decode first reads only the bounds,
 * then picks a power-of-two sample size in calculateInSampleSize, then decodes for real. The view
 * helpers either use an explicit target size or wait for the first pre-draw pass to learn the
 * measured size. Async work runs on Schedulers.ioExecutor and the view change is posted to
 * Schedulers.mainExecutor. The other helpers draw a source bitmap through a Paint filter onto a
 * new bitmap: tint, darken, greyscale, circle crop, alpha.
 */
package com.jalvifen.zenvafen3.utils

import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.PorterDuffXfermode
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.text.TextUtils
import android.util.Base64
import android.view.View
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.exifinterface.media.ExifInterface
import com.jalvifen.zenvafen3.config.AppConfig
import java.io.File
import java.io.IOException

/**
 * Sets a resource image as the background. With both reqWidth and reqHeight positive it decodes at
 * once, either inline or on the IO executor. Otherwise it waits for a pre-draw callback so
 * measuredWidth and measuredHeight are known. The transform, if given, runs on the decoded bitmap
 * before it is wrapped in a BitmapDrawable.
 */
fun View.setBackgroundBigImage(resId: Int, async: Boolean = true, reqWidth: Int = 0, reqHeight: Int = 0, config: Bitmap.Config = Bitmap.Config.RGB_565, keepAspect: Boolean = false, transform: ((Bitmap) -> Bitmap)? = null) {
    if (reqWidth > 0 && reqHeight > 0) {
        if (async) {
            Schedulers.ioExecutor.execute {
                decodeBackgroundResource(resId, reqWidth, reqHeight, config, keepAspect, transform)
            }
        } else {
            val t = System.currentTimeMillis()
            var bitmap = decodeResourceScaled(resources, resId, reqWidth, reqHeight, config)
            // With keepAspect, a decoded bitmap whose size is not exactly the requested one is
            // stretched to reqWidth x reqHeight. For example, a 2160x3840 source with a 1080x1920
            // request samples by 2 to 1080x1920, so no rescale happens.
            if (keepAspect && (bitmap.width != reqWidth || bitmap.height != reqHeight))
                bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true)
            // Only this inline path logs the elapsed decode time.
            LogUtil.log("gyTest", "setBackgroundBigImage ${System.currentTimeMillis() - t}ms")
            val background = transform?.invoke(bitmap) ?: bitmap
            if (background != null) {
                setBackgroundCompat(BitmapDrawable(context.resources, background))
            }
        }
    } else {
        // The measured-size path ignores keepAspect. The bitmap is only sampled down by a power of
        // two, so it can stay larger than the view.
        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            // Makes the decode run once, even if several pre-draw passes come before the listener
            // is removed.
            private var pending = true

            override fun onPreDraw(): Boolean {
                // viewTreeObserver is read again here because the observer held by the view can be
                // replaced. Calling into a dead observer would throw.
                if (viewTreeObserver.isAlive && pending) {
                    pending = false
                    if (async) {
                        Schedulers.ioExecutor.execute { decodeAndApply(this@setBackgroundBigImage, resId, config, transform) }
                    } else {
                        val bitmap = decodeResourceScaled(resources, resId, measuredWidth, measuredHeight, config).let {
                            transform?.invoke(it) ?: it
                        }
                        if (bitmap != null) {
                            setBackgroundCompat(BitmapDrawable(context.resources, bitmap))
                        }
                    }
                    // The listener removes itself after one use, so later frames do not decode
                    // again.
                    viewTreeObserver.removeOnPreDrawListener(this)
                }
                // Returning true lets the current frame draw; false would cancel it.
                return true
            }

            // Runs on the IO executor and reads the view's measured size at that moment. Only
            // creating the drawable happens off the main thread; applying it is posted back.
            private fun decodeAndApply(view: View, resId: Int, config: Bitmap.Config, transform: ((Bitmap) -> Bitmap)?) {
                val bitmap = decodeResourceScaled(view.resources, resId, view.measuredWidth, view.measuredHeight, config).let { transform?.invoke(it) ?: it }
                if (bitmap != null) {
                    val drawable = BitmapDrawable(view.context.resources, bitmap)
                    Schedulers.mainExecutor.execute { applyDrawable(view, drawable) }
                }
            }

            private fun applyDrawable(view: View, drawable: Drawable) {
                view.setBackgroundCompat(drawable)
            }
        })
    }
}

/**
 * The file-based version of setBackgroundBigImage with the same two modes. Only the explicit-size
 * path also rotates the bitmap by the file's EXIF orientation before the transform runs.
 */
fun View.setBackgroundBigImageFromFile(imgFilePath: String, async: Boolean = true, reqWidth: Int = 0, reqHeight: Int = 0, config: Bitmap.Config = Bitmap.Config.RGB_565, keepAspect: Boolean = false, transform: ((Bitmap) -> Bitmap)? = null) {
    if (reqWidth > 0 && reqHeight > 0) {
        if (async) {
            Schedulers.ioExecutor.execute {
                decodeBackgroundFile(imgFilePath, reqWidth, reqHeight, config, keepAspect, transform, this@setBackgroundBigImageFromFile)
            }
        } else {
            var bitmap = decodeFileScaled(imgFilePath, reqWidth, reqHeight, config) ?: return
            // The rotation comes before the keepAspect stretch, so the stretch works on the
            // upright image and the final size is the requested one.
            val matrix = Matrix()
            matrix.postRotate(readExifRotation(imgFilePath).toFloat())
            // With a zero rotation the matrix is identity, but a new bitmap is still built from
            // the whole source.
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            if (keepAspect && (bitmap.width != reqWidth || bitmap.height != reqHeight))
                bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true)
            val background = transform?.invoke(bitmap) ?: bitmap
            if (background != null) {
                setBackgroundCompat(BitmapDrawable(context.resources, background))
            }
        }
    } else {
        // The measured-size path decodes the file without EXIF rotation and without the keepAspect
        // stretch.
        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            private var pending = true

            override fun onPreDraw(): Boolean {
                if (viewTreeObserver.isAlive && pending) {
                    pending = false
                    if (async) {
                        Schedulers.ioExecutor.execute { decodeAndApply(imgFilePath, this@setBackgroundBigImageFromFile, config, transform) }
                    } else {
                        val bitmap = decodeFileScaled(imgFilePath, measuredWidth, measuredHeight, config)?.let {
                            transform?.invoke(it) ?: it
                        }
                        if (bitmap != null) {
                            setBackgroundCompat(BitmapDrawable(context.resources, bitmap))
                        }
                    }
                    viewTreeObserver.removeOnPreDrawListener(this)
                }
                return true
            }

            private fun decodeAndApply(imgFilePath: String, view: View, config: Bitmap.Config, transform: ((Bitmap) -> Bitmap)?) {
                // decodeFileScaled runs here on the IO thread, using the measured size read when
                // this task runs.
                val bitmap = decodeFileScaled(imgFilePath, view.measuredWidth, view.measuredHeight, config)?.let { transform?.invoke(it) ?: it }
                if (bitmap != null) {
                    val drawable = BitmapDrawable(view.context.resources, bitmap)
                    Schedulers.mainExecutor.execute { applyDrawable(view, drawable) }
                }
            }

            private fun applyDrawable(view: View, drawable: Drawable) {
                view.setBackgroundCompat(drawable)
            }
        })
    }
}

/**
 * Background-thread half of setBackgroundBigImage's explicit-size async path. It decodes,
 * stretches and transforms off the main thread, then posts only setBackgroundCompat.
 */
private fun View.decodeBackgroundResource(resId: Int, reqWidth: Int, reqHeight: Int, config: Bitmap.Config, keepAspect: Boolean, transform: ((Bitmap) -> Bitmap)?) {
    var bitmap = decodeResourceScaled(resources, resId, reqWidth, reqHeight, config)
    if (keepAspect && (bitmap.width != reqWidth || bitmap.height != reqHeight))
        bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true)
    val background = transform?.invoke(bitmap) ?: bitmap
    if (background != null) {
        val drawable = BitmapDrawable(context.resources, background)
        Schedulers.mainExecutor.execute { applyBackgroundDrawable(drawable) }//只能主线程更新
    }
}

private fun View.applyBackgroundDrawable(drawable: Drawable) {
    setBackgroundCompat(drawable)
}

/**
 * Background-thread half of the file-based explicit-size async path: decode, EXIF rotation,
 * optional stretch, transform, in that order, then a main-thread post. The view is passed in
 * explicitly because this is not an extension function.
 */
private fun decodeBackgroundFile(imgFilePath: String, reqWidth: Int, reqHeight: Int, config: Bitmap.Config, keepAspect: Boolean, transform: ((Bitmap) -> Bitmap)?, view: View) {
    var bitmap = decodeFileScaled(imgFilePath, reqWidth, reqHeight, config) ?: return
    val matrix = Matrix()
    matrix.postRotate(readExifRotation(imgFilePath).toFloat())
    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    if (keepAspect && (bitmap.width != reqWidth || bitmap.height != reqHeight))
        bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true)
    val background = transform?.invoke(bitmap) ?: bitmap
    if (background != null) {
        val drawable = BitmapDrawable(view.context.resources, background)
        Schedulers.mainExecutor.execute { view.setBackgroundDrawableFromFile(drawable) }//只能主线程更新
    }
}

private fun View.setBackgroundDrawableFromFile(drawable: Drawable) {
    setBackgroundCompat(drawable)
}

/**
 * Sets a resource image as ImageView content through setImageBitmap rather than as a background.
 * It takes no transform. In the measured-size mode it also ignores keepAspect.
 */
fun ImageView.setBigImage(resId: Int, async: Boolean = true, reqWidth: Int = 0, reqHeight: Int = 0, config: Bitmap.Config = Bitmap.Config.RGB_565, keepAspect: Boolean = false) {
    if (reqWidth > 0 && reqHeight > 0) {
        if (async) {
            Schedulers.ioExecutor.execute {
                decodeBigImageAsync(this@setBigImage, resId, reqWidth, reqHeight, config, keepAspect)
            }
        } else {
            var bitmap = decodeResourceScaled(resources, resId, reqWidth, reqHeight, config)
            if (keepAspect && (bitmap.width != reqWidth || bitmap.height != reqHeight))
                bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true)
            setImageBitmap(bitmap)
        }
    } else {
        viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
            private var pending = true

            override fun onPreDraw(): Boolean {
                if (viewTreeObserver.isAlive && pending) {
                    pending = false
                    val w = measuredWidth
                    val h = measuredHeight
                    // If the view measured as zero in either dimension, nothing is decoded. The
                    // listener is still removed below, so the image is never set by this call.
                    if (h > 0 && w > 0) {
                        if (async) {
                            // The measured size is captured before posting, unlike the background
                            // variants that read it on the IO thread.
                            Schedulers.ioExecutor.execute { decodeAndSet(this@setBigImage, resId, w, h, config) }
                        } else {
                            setImageBitmap(decodeResourceScaled(resources, resId, w, h, config))
                        }
                    }
                    viewTreeObserver.removeOnPreDrawListener(this)
                }
                return true
            }

            private fun decodeAndSet(view: ImageView, resId: Int, width: Int, height: Int, config: Bitmap.Config) {
                val bitmap = decodeResourceScaled(view.resources, resId, width, height, config)
                Schedulers.mainExecutor.execute { setBigImageBitmap(view, bitmap) }//只能主线程更新
            }

            private fun setBigImageBitmap(view: ImageView, bitmap: Bitmap?) {
                view.setImageBitmap(bitmap)
            }
        })
    }
}

/**
 * Background-thread half of setBigImage's explicit-size async path. It decodes and optionally
 * stretches, then posts setImageBitmap to the main executor.
 */
private fun decodeBigImageAsync(view: ImageView, resId: Int, reqWidth: Int, reqHeight: Int, config: Bitmap.Config, keepAspect: Boolean) {
    var bitmap = decodeResourceScaled(view.resources, resId, reqWidth, reqHeight, config)
    if (keepAspect && (bitmap.width != reqWidth || bitmap.height != reqHeight))
        bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, reqHeight, true)
    Schedulers.mainExecutor.execute { setBigImageBitmap(view, bitmap) }//只能主线程更新
}

private fun setBigImageBitmap(view: ImageView, bitmap: Bitmap?) {
    view.setImageBitmap(bitmap)
}

//给bitmap染色
fun tintBitmap(bitmap: Bitmap?, color: Int): Bitmap? {
    // A null input gives null, so callers can chain it after a decode that may fail.
    if (bitmap == null) {
        return null
    }
    // The output copies the source's size and config. SRC_IN then keeps each pixel's alpha but
    // replaces its colour with the given color, so transparent areas stay transparent.
    val outBitmap = Bitmap.createBitmap(bitmap.width, bitmap.height, bitmap.config)
    val canvas = Canvas(outBitmap)
    val paint = Paint()
    val colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN)
    paint.colorFilter = colorFilter
    canvas.drawBitmap(bitmap, 0f, 0f, paint)
    return outBitmap
}

//获取文件的base64Str
fun File.encodeFileBase64(): String? {
    // Returns null for a missing or zero-length file. Otherwise it reads the whole file into
    // memory; Base64.DEFAULT wraps the output with line breaks.
    return if (exists() && length() > 0) {
        Base64.encodeToString(readBytes(), Base64.DEFAULT)
    } else null
}

//返回圆形bitmap
fun Bitmap.toCircleBitmap(): Bitmap {
    // The circle's diameter is the shorter side, e.g. 200 for a 300x200 bitmap.
    val width = if (this.width > this.height) this.height else this.width
    val height = width
    // The output keeps the full source size. The circle sits in the top-left square and the rest
    // of the bitmap stays transparent.
    val outBitmap = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(outBitmap)
    val paint = Paint()
    paint.isAntiAlias = true
    val rectF = RectF(0f, 0f, width.toFloat(), height.toFloat())
    val roundPx = (width shr 1).toFloat()
    // The rounded rect with radius equal to half the side is a filled circle. It becomes the mask
    // that the SRC_IN xfermode below keeps.
    canvas.drawRoundRect(rectF, roundPx, roundPx, paint)
    paint.xfermode = PorterDuffXfermode(PorterDuff.Mode.SRC_IN)
    // The whole source is scaled into the square rect, so a non-square source is resized to fit
    // the circle rather than cropped.
    canvas.drawBitmap(this, null, rectF, paint)
    return outBitmap
}

/**
 * Returns the largest power of two that keeps both halved source dimensions at or above the
 * request. For example, 4000x3000 against 1000x750 gives halves 2000 and 1500: the sample goes 1
 * to 2 to 4, and stops before 8 because 1500/8 is below 750. The result is 4, a 1000x750 decode.
 */
fun calculateInSampleSize(options: BitmapFactory.Options, reqWidth: Int, reqHeight: Int): Int {
    // 源图片的高度和宽度
    val (height: Int, width: Int) = options.run { outHeight to outWidth }
    var inSampleSize = 1
    // A source already within the request in both dimensions keeps a sample of 1; images are never
    // scaled up here.
    if (height > reqHeight || width > reqWidth) {
        val halfHeight = height / 2
        val halfWidth = width / 2
        while (halfHeight / inSampleSize >= reqHeight
            && halfWidth / inSampleSize >= reqWidth
            && (halfHeight / inSampleSize > 0 || halfWidth / inSampleSize > 0)) {
            inSampleSize *= 2
        }
    }
    return inSampleSize
}

/**
 * Returns a darker copy as a drawable, for createStateDrawable's pressed state. The colour matrix
 * subtracts the same offset from red, green and blue and leaves alpha untouched. Results clamp at
 * zero, so a channel of 200 becomes 133 and any channel below 67 becomes black.
 */
fun toDarkDrawable(srcBitmap: Bitmap): Drawable {
    val width: Int = srcBitmap.width
    val height: Int = srcBitmap.height
    val bmpGrayscale = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmpGrayscale)
    val paint = Paint()
    val cm = ColorMatrix()
    cm.set(floatArrayOf(
        1f, 0f, 0f, 0f, -67f,
        0f, 1f, 0f, 0f, -67f,
        0f, 0f, 1f, 0f, -67f,
        0f, 0f, 0f, 1f, 0f))
    val f = ColorMatrixColorFilter(cm)
    paint.setColorFilter(f)
    c.drawBitmap(srcBitmap, 0f, 0f, paint)
    // AppConfig.getAppContext() supplies the Resources, so this needs no caller context but depends on
    // that being set before the first call.
    return BitmapDrawable(AppConfig.getAppContext().resources, bmpGrayscale)
}

/**
 * Two-pass decode: the first pass with inJustDecodeBounds fills only outWidth and outHeight. The
 * second pass reuses the same options with the computed inSampleSize and the preferred config.
 * A missing, unreadable or non-image file gives null.
 */
fun decodeFileScaled(path: String, reqWidth: Int, reqHeight: Int, inPreferredConfig: Bitmap.Config): Bitmap? {
    val options = BitmapFactory.Options().apply {
        inJustDecodeBounds = true//仅返回图片的大小
    }
    //值为true时，只返回图片的信息，比如宽、高等。
    BitmapFactory.decodeFile(path, options)
    options.apply {
        this.inPreferredConfig = inPreferredConfig
        // Calculate inSampleSize
        inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight)
        // Decode bitmap with inSampleSize set
        inJustDecodeBounds = false
    }
    return BitmapFactory.decodeFile(path, options)
}

/**
 * Same two-pass procedure as decodeFileScaled, reading from a resource. The decoder may also apply
 * density scaling to resources, so the result can differ from source size divided by the sample.
 */
fun decodeResourceScaled(res: Resources, resId: Int, reqWidth: Int, reqHeight: Int, inPreferredConfig: Bitmap.Config): Bitmap {
    val options = BitmapFactory.Options().apply {
        inJustDecodeBounds = true//仅返回图片的大小
    }
    //值为true时，只返回图片的信息，比如宽、高等。
    BitmapFactory.decodeResource(res, resId, options)
    options.apply {
        this.inPreferredConfig = inPreferredConfig
        // Calculate inSampleSize
        inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight)
        // Decode bitmap with inSampleSize set
        inJustDecodeBounds = false
    }
    return BitmapFactory.decodeResource(res, resId, options)
}

//decodeFile
fun decodeFileSampled(path: String, reqWidth: Int, reqHeight: Int, inPreferredConfig: Bitmap.Config): Bitmap {
    val options = BitmapFactory.Options().apply {
        inJustDecodeBounds = true//仅返回图片的大小
    }
    //值为true时，只返回图片的信息，比如宽、高等。
    BitmapFactory.decodeFile(path, options)
    options.apply {
        this.inPreferredConfig = inPreferredConfig

        // Calculate inSampleSize
        inSampleSize = calculateInSampleSize(this, reqWidth, reqHeight)

        // Decode bitmap with inSampleSize set
        inJustDecodeBounds = false
    }
    return BitmapFactory.decodeFile(path, options)
}

/**
 * Rasterises any drawable at the given size. Drawables that report themselves fully opaque get
 * RGB_565, which uses 2 bytes per pixel instead of 4. All others get ARGB_8888, which keeps
 * transparency.
 */
fun drawableToBitmap(drawable: Drawable, width: Int, height: Int): Bitmap {
    val b = Bitmap.createBitmap(
        width, height, if (drawable.opacity != PixelFormat.OPAQUE)
            Bitmap.Config.ARGB_8888 else Bitmap.Config.RGB_565
    )
    val canvas = Canvas(b)
    // Bounds must be set before draw; otherwise the drawable paints into whatever bounds it last
    // had.
    drawable.setBounds(0, 0, width, height)
    drawable.draw(canvas)
    return b
}

/**
 * Maps the EXIF orientation tag to clockwise degrees: 6, 3 and 8 give 90, 180 and 270. A missing
 * tag defaults to 1, and it and every other value, including mirrored orientations, give 0.
 */
fun readExifRotation(path: String): Int {
    var rotation = 0
    try {
        val exif = ExifInterface(path)
        when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
            6 -> rotation = 90
            3 -> rotation = 180
            8 -> rotation = 270
        }
    } catch (ex: IOException) {
        ex.printStackTrace()
        rotation = 0
    }
    return rotation
}

//获取图片的 MineType
fun getResourceMimeType(res: Resources, @DrawableRes resId: Int): String {
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    BitmapFactory.decodeResource(res, resId, options)
    return if (TextUtils.isEmpty(options.outMimeType)) "Unknown" else options.outMimeType
}

//获取图片的 MineType
fun getFileMimeType(path: String): String {
    // An empty path returns early without touching the file system.
    if (path.isNullOrEmpty())
        return "Unknown"

    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    BitmapFactory.decodeFile(path, options)
    return if (TextUtils.isEmpty(options.outMimeType)) "Unknown" else options.outMimeType
}

//灰度图
fun toGreyscaleBitmap(bitmap: Bitmap): Bitmap {
    val bmpGrayscale = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    val c = Canvas(bmpGrayscale)
    val paint = Paint()
    val cm = ColorMatrix()
    //灰原色图
    val saturation = 0f
    val saturationMatrix = ColorMatrix()
    saturationMatrix.setSaturation(saturation)
    cm.postConcat(saturationMatrix)
    val red = 1f
    val green = 1f
    val blue = 1f
    val scaleMatrix = ColorMatrix()
    // A scale of 1 on every channel leaves the grey unchanged; changing red, green or blue here
    // would tint the grey.
    scaleMatrix.setScale(red, green, blue, 1f)
    cm.postConcat(scaleMatrix)
    paint.colorFilter = ColorMatrixColorFilter(cm)
    c.drawBitmap(bitmap, 0f, 0f, paint)
    return bmpGrayscale
}

/**
 * Decodes to an exact size, filling in a zero dimension from the source aspect ratio. For example,
 * a 400x200 source with reqWidth 100 and reqHeight 0 gets height 200*100/400 = 50. If both are 0
 * the computed width is 0 and null is returned.
 */
fun decodeResourceKeepAspect(res: Resources, @DrawableRes resId: Int, reqWidth: Int, reqHeight: Int = 0, inPreferredConfig: Bitmap.Config = Bitmap.Config.ARGB_8888): Bitmap? {
    var width = reqWidth
    var height = reqHeight
    val options = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    BitmapFactory.decodeResource(res, resId, options)
    val overrideW = options.outWidth
    val overrideH = options.outHeight
    if (width == 0) {
        // Integer math truncates, so rounding down can lose a pixel; a computed 0 leads to the
        // null branch.
        width = overrideW * height / overrideH

    } else if (height == 0) {
        height = overrideH * width / overrideW
    }
    return if (width > 0 && height > 0) {
        var bitmap = decodeResourceScaled(res, resId, width, height, inPreferredConfig)
        // The sampled decode is usually larger than the target because the sample is a power of
        // two. It is then stretched to the exact width and height.
        if (bitmap.width != width || bitmap.height != height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
        }
        bitmap

    } else {
        null
    }
}

/**
 * The file version of decodeResourceKeepAspect, with the same aspect fill-in, null on a
 * non-positive size and exact-size stretch. It uses no EXIF rotation.
 */
fun decodeFileKeepAspect(path: String, reqWidth: Int, reqHeight: Int = 0, inPreferredConfig: Bitmap.Config = Bitmap.Config.ARGB_8888): Bitmap? {
    var width = reqWidth
    var height = reqHeight
    val options = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
    }
    BitmapFactory.decodeFile(path, options)
    val overrideW = options.outWidth
    val overrideH = options.outHeight
    if (width == 0) {
        width = overrideW * height / overrideH

    } else if (height == 0) {
        height = overrideH * width / overrideW
    }
    return if (width > 0 && height > 0) {
        var bitmap = decodeFileSampled(path, width, height, inPreferredConfig)
        if (bitmap.width != width || bitmap.height != height) {
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true)
        }
        bitmap

    } else {
        null
    }
}

//创建按钮颜色选择器
inline fun createStateDrawable(drawable: Drawable): StateListDrawable? {
    // Drawables without a positive intrinsic size cannot be rasterised here, so they yield null
    // instead of a state list.
    if (drawable.intrinsicWidth <= 0 || drawable.intrinsicHeight <= 0) return null
    val stateListDrawable = StateListDrawable()
    // The pressed look is built by rasterising the drawable at its intrinsic size and darkening it
    // with toDarkDrawable. The other states reuse the original drawable unchanged.
    val pressedDrawable = toDarkDrawable(drawableToBitmap(drawable, drawable.intrinsicWidth, drawable.intrinsicHeight))
    // StateListDrawable uses the first entry whose states match, so the pressed-and-enabled entry
    // must come before the enabled one. The empty state array last acts as the fallback for every
    // other state, including disabled.
    stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed, android.R.attr.state_enabled), pressedDrawable)
    stateListDrawable.addState(intArrayOf(android.R.attr.state_enabled), drawable)
    stateListDrawable.addState(intArrayOf(), drawable)
    return stateListDrawable
}

//按钮颜色选择器
inline fun buildStateDrawable(normal: Drawable, pressed: Drawable, noinline transform: ((StateListDrawable) -> Unit)? = null): SelectorDrawable {
    // Because SelectorDrawable is passed to a StateListDrawable callback and given addState
    // entries, it has to be a StateListDrawable subtype.
    val stateListDrawable = SelectorDrawable()
    stateListDrawable.addState(intArrayOf(android.R.attr.state_pressed, android.R.attr.state_enabled), pressed)
    //修改按下颜色
    transform?.invoke(stateListDrawable)
    //可用状态
    stateListDrawable.addState(intArrayOf(android.R.attr.state_enabled), normal)
    //默认
    stateListDrawable.addState(intArrayOf(), normal)
    return stateListDrawable
}

//用Paint的alpha实现图片的透明度变化
fun Bitmap.withAlpha(alphaValue: Float): Bitmap {
    // The output is always ARGB_8888, so the alpha survives even if the source had no alpha
    // channel.
    val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    val paint = Paint()
    paint.style = Paint.Style.STROKE
    val alpha: Int = when {
        alphaValue <= 0 -> 0
        alphaValue >= 1 -> 255
        else -> {
            val cost = 255
            (cost * alphaValue).toInt()
        }
    }
    paint.alpha = alpha
    //draw original bitmap
    canvas.drawBitmap(this, 0f, 0f, paint)
    return out
}
