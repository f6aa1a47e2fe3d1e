/*
 * Closing or confirming the dialog runs the base close handling, then calls onRetry with 1, but
 * only when the shared retry count reads exactly 3.
 */
package com.jalvifen.zenvafen3.view.dialog

import kotlin.jvm.internal.Ref

class RetryTipsOnDismiss(
    private val retryCount: Ref.IntRef,
    private val onRetry: (Int) -> Unit,
) : ZenvafenStyleDialog.DialogCallback() {
    override fun onCloseClick(dialog: ZenvafenStyleDialog?) {
        super.onCloseClick(dialog)
        if (retryCount.element == 3) {
            onRetry(1)
        }
    }

    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
        onCloseClick(dialog)
    }
}
