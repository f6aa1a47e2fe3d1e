/*
 * RecyclerView whose top fading edge strength is always zero, so no fade is drawn at the top even
 * when fading edges are enabled.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView

class MyRecyclerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : RecyclerView(context, attrs, defStyle) {
    override fun getTopFadingEdgeStrength(): Float {
        return 0.0f
    }
}
