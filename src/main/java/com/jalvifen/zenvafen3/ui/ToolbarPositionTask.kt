/*
 * Runnable that calls BaseActivity.setupTitleView with the captured icon width, padding, title
 * view and toolbar once it runs from the title view's message queue.
 */
package com.jalvifen.zenvafen3.ui

import android.widget.TextView
import androidx.appcompat.widget.Toolbar

internal class ToolbarPositionTask(
    private val activity: BaseActivity,
    private val iconWidth: Int,
    private val maxWidth: Int,
    private val titleView: TextView,
    private val toolbar: Toolbar
) : Runnable {
    override fun run() {
        activity.setupTitleView(iconWidth, maxWidth, titleView, toolbar)
    }
}
