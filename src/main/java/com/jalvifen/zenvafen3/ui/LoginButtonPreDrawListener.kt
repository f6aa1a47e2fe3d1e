/*
 * Measures, once, how far the login button sits above the bottom of the root ConstraintLayout and
 * stores it in activity.bottomGap. It runs on the first pre-draw pass, when the layout has been
 * measured, and then unregisters itself.
 */
package com.jalvifen.zenvafen3.ui

import android.view.View
import android.view.ViewTreeObserver
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.widgets.StatedButton

class LoginButtonPreDrawListener(private val view: View, private val activity: LoginActivity
) : ViewTreeObserver.OnPreDrawListener {

    private var needsScroll: Boolean = true

    override fun onPreDraw(): Boolean {
        if (view.viewTreeObserver.isAlive && needsScroll) {
            needsScroll = false
            val parentGroup = view as ConstraintLayout?
            if (activity.bottomGap == 0f) {
                val pos = IntArray(2)
                activity.findViewById<StatedButton>(R.id.btn_login).getLocationOnScreen(pos)
                parentGroup?.let {
                    val rootPos = IntArray(2)
                    it.getLocationOnScreen(rootPos)
                    activity.bottomGap = (it.measuredHeight - (pos[1] - rootPos[1])).toFloat()
                }
            }
            view.viewTreeObserver.removeOnPreDrawListener(this)
            // Returning false cancels this one frame. The listener has already been removed, so
            // later passes draw normally.
            return false
        } else {
            return true
        }
    }
}
