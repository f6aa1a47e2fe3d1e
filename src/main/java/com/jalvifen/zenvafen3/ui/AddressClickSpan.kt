/*
 * Clickable span whose click does nothing; it keeps ClickableSpan's link colouring but turns off
 * the underline.
 */
package com.jalvifen.zenvafen3.ui

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

class AddressClickSpan : ClickableSpan() {
    override fun onClick(widget: View) {}
    override fun updateDrawState(ds: TextPaint) {
        super.updateDrawState(ds)
        ds.isUnderlineText = false
    }
}
