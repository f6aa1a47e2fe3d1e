/*
 * Video view that always takes exactly the size its parent offers.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.VideoView

class FullScreenVideoView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : VideoView(context, attrs, defStyle) {

    /**
     * getDefaultSize with a 0 minimum uses the spec's size, so the video's own dimensions and
     * aspect ratio play no part.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = View.getDefaultSize(0, widthMeasureSpec)
        val height = View.getDefaultSize(0, heightMeasureSpec)
        setMeasuredDimension(width, height)
    }

}
