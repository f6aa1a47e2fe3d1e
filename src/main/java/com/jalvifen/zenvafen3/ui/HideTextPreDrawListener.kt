/*
 * One-shot pre-draw listener that, on its first pass, tags a TextView with true, turns off its
 * auto-size and hides it, then removes itself.
 */
package com.jalvifen.zenvafen3.ui

import android.view.View
import android.view.ViewTreeObserver
import android.widget.TextView
import androidx.core.widget.TextViewCompat

class HideTextPreDrawListener(private val view: View) : ViewTreeObserver.OnPreDrawListener {
    private var handled = true
    override fun onPreDraw(): Boolean {
        if (view.viewTreeObserver.isAlive && handled) {
            handled = false
            // view must be a TextView, otherwise the cast throws.
            view.run {
                (this as TextView).run {
                    setTag(true)
                    TextViewCompat.setAutoSizeTextTypeWithDefaults(this, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE)
                    setVisibility(View.GONE)
                }
            }
            view.viewTreeObserver.removeOnPreDrawListener(this)
            // Returning false cancels the current draw pass, so the text is not drawn before it is
            // hidden.
            return false
        } else
            return true
    }
}
