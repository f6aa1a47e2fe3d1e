/*
 * Gives the head image view to the superclass and passes each delivered bitmap straight to it.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.Bitmap
import android.widget.ImageView
import s0.b
import t0.d_2

internal class DeviceIconTarget(view: ImageView?) : b(view) {
    override fun a(resource: Bitmap, transition: d_2<in Bitmap?>?) {
        super.a(resource, transition)
    }
}
