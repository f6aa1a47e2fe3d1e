/*
 * Callback for the code-sent dialog. Closing or confirming runs the base close handling and, when
 * the shared send count is exactly 3, calls onRetry with 0.
 */
package com.jalvifen.zenvafen3.view.dialog

import kotlin.jvm.internal.Ref

class ResendCodeOnDismiss(
    private val retryCount: Ref.IntRef,
    private val onRetry: (Int) -> Unit,
) : ZenvafenStyleDialog.DialogCallback() {
    // Shows the switch tips once the code has been sent three times.
    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
        super.onCloseClick(dialog)
        if (retryCount.element == 3) {
            onRetry(0)
        }
    }

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        onCloseClick(dialog)
    }
}
