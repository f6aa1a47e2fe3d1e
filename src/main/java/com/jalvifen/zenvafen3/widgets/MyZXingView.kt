/*
 * Extends ZXingView with a switch that turns scanning on. Both branches call startSpotAndShowRect.
 * Enabling also uses reflection on the private CameraPreview and QRCodeView members to restart a
 * stopped preview and ask for a frame.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.hardware.Camera
import android.util.AttributeSet

import cn.bingoogolapple.qrcode.core.CameraPreview
import cn.bingoogolapple.qrcode.core.QRCodeView
import cn.bingoogolapple.qrcode.zxing.ZXingView

import com.lorrerel.java.memoryleakfixer.JavaReflectUtils

class MyZXingView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ZXingView(context, attrs, defStyleAttr) {

    fun setScanningEnabled(enabled: Boolean) {
        if (enabled) {
            // 开启
            startSpotAndShowRect()
            // If the method cannot be found or the result is not a Boolean, the preview is treated
            // as stopped.
            val isPreview = JavaReflectUtils
                .getMethodWithoutCache(CameraPreview::class.java, "isPreviewing" )
                ?.invoke(mCameraPreview) as? Boolean ?: false

            // 预览未在进行时，通过反射恢复预览并重新请求一帧
            if (!isPreview) {
                JavaReflectUtils
                    .getMethodWithoutCache(CameraPreview::class.java, "showCameraPreview" )
                    ?.invoke(mCameraPreview)
                // The camera is read reflectively; the one-shot callback delivers a single preview
                // frame to this view.
                val cam = JavaReflectUtils
                    .getField(QRCodeView::class.java, "mCamera")
                    ?.get(this) as? Camera
                cam?.setOneShotPreviewCallback(this)
            }

        } else {
            startSpotAndShowRect()
        }
    }
}
