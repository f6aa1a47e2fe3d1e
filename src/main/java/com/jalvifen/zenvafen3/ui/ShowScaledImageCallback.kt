/*
 * Takes a decoded bitmap and centre-crops it to at most w by h. It then sets the result on the
 * image view at wrap-content size, with minimums equal to the bitmap, and binds the view to the
 * message. It always returns null, so the image reaches the UI only through the view.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.drawable.BitmapDrawable
import android.view.ViewGroup
import com.coorchice.library.SuperTextView
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.Schedulers
import kotlin.jvm.internal.Ref

internal class ShowScaledImageCallback(
    private val w: Int,
    private val h: Int,
    private val iv_msg_img: SuperTextView,
    private val activity: IMChatActivity,
    private val localFilePath: String,
    private val msgId: String
) : (Bitmap) -> Bitmap? {

    override fun invoke(bitmap: Bitmap): Bitmap? {
        val originW = bitmap.width
        val originH = bitmap.height
        val scaleW = originW >= w
        val scaleH = originH >= h
        // The ObjectRef holds either the original bitmap or the crop, so the scheduled block draws
        // whichever was chosen.
        Ref.ObjectRef<Bitmap>().run {
            element = bitmap
            // crop the centre of the bitmap down to at most w x h
            if (scaleW.or(scaleH)) {
                var tW = if (scaleW) w else originW
                var tH = if (scaleH) h else originH
                if (scaleW.and(scaleH)) {
                    tW = w
                    tH = h
                }
                element = Bitmap.createBitmap(tW, tH, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(element)
                val rDst = Rect(0, 0, tW, tH)
                // The offsets centre the window. For example, 800x600 with w 400 and h 300 gives
                // deltas 200 and 150, a source rect from 200,150 to 600,450. A 200x600 bitmap with
                // the same limits keeps width 200, so deltaW is 0 and the rect runs from 0,150 to
                // 200,450.
                val deltaW = (originW - tW) / 2
                val deltaH = (originH - tH) / 2
                val rSrc = Rect(deltaW, deltaH, deltaW + tW, deltaH + tH)
                canvas.drawBitmap(bitmap, rSrc, rDst, null)
            }
            // The view updates are handed to Schedulers.execute once the crop is finished.
            Schedulers.execute {
                iv_msg_img.layoutParams.let {
                    it.width = ViewGroup.LayoutParams.WRAP_CONTENT
                    it.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
                iv_msg_img.run {
                    setDrawable(
                        BitmapDrawable(
                            activity.thisActivity.resources,
                            element
                        )
                    )
                    // With wrap-content size, these minimums keep the view at least as large as
                    // the bitmap.
                    minimumWidth = element!!.width
                    minimumHeight = element!!.height
                    DebugLog.w(
                        activity.tag,
                        "showImageMsg  w " + element!!.width + " h " + element!!.height + " localFilePath " + localFilePath
                    )
                    visibility = android.view.View.VISIBLE
                    invalidate()
                    // Binding happens last, after the drawable and visibility are set.
                    IMChatActivity.bindImageMsgView(activity, this, msgId)
                }
            }
        }
        return null
    }
}
