/*
 * A clickable text span for the connection-failure dialog. It dismisses the dialog held in
 * dialogRef, if there is one, and opens TipsActivity with a TipsLoginFailFragment.
 */
package com.jalvifen.zenvafen3.ui

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View
import com.jalvifen.zenvafen3.ui.fragments.TipsLoginFailFragment
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import kotlin.jvm.internal.Ref

class ConnectFailLinkSpan(private val dialogRef: Ref.ObjectRef<ZenvafenStyleDialog?>,
                          private val activity: LoginActivity
) : ClickableSpan() {

    override fun onClick(widget: View) {
        dialogRef.element?.dismissAllowingStateLoss()
        TipsActivity.start(activity.thisActivity, null, null, TipsLoginFailFragment())
    }

    /**
     * Uses the paint's link colour and no underline, replacing the default link styling.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.color = ds.linkColor
        ds.isUnderlineText = false
    }
}
