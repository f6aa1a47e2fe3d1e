/*
 * One-shot global layout listener that gives the toolbar title equal left and right padding once
 * the toolbar has a real size. It unregisters itself on the first measured pass. It then builds
 * the padding from the content inset, the navigation icon width and the title's own left padding,
 * and widens it to the right-side frame when that arrow shows. Finally it posts a
 * ToolbarPositionTask so the activity finishes positioning after the new padding is laid out.
 */
package com.jalvifen.zenvafen3.ui

import android.os.Build
import android.view.View
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.utils.setHorizontalPadding
import kotlin.math.max

internal class ToolbarLayoutListener(
    private val view: View,
    private val defaultIconWidth: Int,
    private val activity: BaseActivity
) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        // Zero-size passes leave the listener registered, so it tries again on the next layout.
        if (view.measuredWidth <= 0 || view.measuredHeight <= 0) return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            view.viewTreeObserver.removeOnGlobalLayoutListener(this)
        } else {
            view.viewTreeObserver.removeGlobalOnLayoutListener(this)
        }

        val toolbar = view as Toolbar
        val navIcon = toolbar.navigationIcon
        val leftIconWidth = if (navIcon != null) navIcon.intrinsicWidth else defaultIconWidth
        val titleView = activity.titleView ?: return

        val basePadding = max(toolbar.contentInsetLeft, toolbar.contentInsetStart) +
                leftIconWidth + titleView.paddingLeft

        val rightArrow = activity.findViewById<ImageView>(R.id.id_ivRight)
        val hasRightArrow = rightArrow != null && rightArrow.isShown
        val rightWidth = if (hasRightArrow) activity.findViewById<FrameLayout>(R.id.id_rlRight).measuredWidth else 0
        // Example: inset 16, icon 48 and title padding 0 give 64; a visible right frame 80 wide
        // raises both paddings to 80.
        val finalPadding = max(basePadding, rightWidth)

        titleView.setHorizontalPadding(finalPadding, finalPadding)
        titleView.post(
            ToolbarPositionTask(
                activity,
                leftIconWidth,
                finalPadding,
                titleView,
                toolbar
            )
        )
    }
}
