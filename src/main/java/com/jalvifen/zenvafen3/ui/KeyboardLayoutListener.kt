/*
 * Waits for a view's first layout with a nonzero size, then sets the record layout's bottom margin
 * to that view's measured height. The listener removes itself on that pass, so the margin is set
 * only once.
 */
package com.jalvifen.zenvafen3.ui

import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalvifen.zenvafen3.R

class KeyboardLayoutListener(private val view: View, private val activity: IMChatActivity) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        if (view.measuredWidth > 0 && view.measuredHeight > 0) {
            // removeOnGlobalLayoutListener exists only from API 16; older versions use
            // removeGlobalOnLayoutListener.
            if (Build.VERSION.SDK_INT >= 16) {
                view.viewTreeObserver.removeOnGlobalLayoutListener(this)
            } else {
                view.viewTreeObserver.removeGlobalOnLayoutListener(this)
            }
            val height = (view as ViewGroup).measuredHeight
            val params = activity.findViewById<ConstraintLayout>(R.id.mRecordLayout).layoutParams as ViewGroup.MarginLayoutParams
            params.bottomMargin = height
            activity.findViewById<ConstraintLayout>(R.id.mRecordLayout).layoutParams = params
        }
    }
}
