/*
 * Both buttons run the base close handling, then onRetry receives 1 only if the shared count is
 * exactly 3 at that moment.
 */
package com.jalvifen.zenvafen3.view.dialog

import kotlin.jvm.internal.Ref

internal class RetryTipsOnDismissAlt(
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
        // Confirm reuses the close path, so both buttons apply the same count check.
        onCloseClick(dialog)
    }
}
