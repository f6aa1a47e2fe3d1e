/*
 * A bottom bar container that keeps its content clear of the system navigation bar on every screen
 * shape. With setPaddingBottomConfig(true) the window's bottom system inset is added to its own
 * bottom padding; setSpecialPaddingBottom gives a fixed navigation bar height instead, on every
 * device or only where the window reports a bottom inset. Each change of its height is reported
 * to onHeightChangedListener, so a list above it can keep its last item clear of it.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.WindowInsets
import android.widget.FrameLayout

class AdaptiveMultiScreenContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    interface HeightChangedListener {
        fun onHeightChanged(h: Int)
    }

    var onHeightChangedListener: HeightChangedListener? = null

    private val basePaddingBottom = paddingBottom
    private var consumeUnusedPaddingBottom = false
    private var specialPaddingBottom = 0
    private var specialPaddingForAllDevices = false
    private var insetBottom = 0

    fun setPaddingBottomConfig(consumeUnusedPaddingBottom: Boolean) {
        this.consumeUnusedPaddingBottom = consumeUnusedPaddingBottom
        applyPaddingBottom()
        requestApplyInsets()
    }

    fun setSpecialPaddingBottom(navigatorBarHeight: Int, paddingBottomForAllDevices: Boolean) {
        specialPaddingBottom = navigatorBarHeight
        specialPaddingForAllDevices = paddingBottomForAllDevices
        applyPaddingBottom()
    }

    override fun onApplyWindowInsets(insets: WindowInsets): WindowInsets {
        @Suppress("DEPRECATION")
        insetBottom = insets.systemWindowInsetBottom
        applyPaddingBottom()
        return super.onApplyWindowInsets(insets)
    }

    private fun applyPaddingBottom() {
        val extra = when {
            !consumeUnusedPaddingBottom -> 0
            specialPaddingBottom > 0 && (specialPaddingForAllDevices || insetBottom > 0) -> specialPaddingBottom
            else -> insetBottom
        }
        setPadding(paddingLeft, paddingTop, paddingRight, basePaddingBottom + extra)
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (h != oldh) {
            onHeightChangedListener?.onHeightChanged(h)
        }
    }
}
