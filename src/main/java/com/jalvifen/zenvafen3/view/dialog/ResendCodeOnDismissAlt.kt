/*
 * Callback for the send-failed dialog. Both buttons run the base close handling, then onRetry gets
 * 0 only if the shared count equals 3.
 */
package com.jalvifen.zenvafen3.view.dialog

import kotlin.jvm.internal.Ref

internal class ResendCodeOnDismissAlt(
    private val retryCount: Ref.IntRef,
    private val onRetry: (Int) -> Unit,
) : ZenvafenStyleDialog.DialogCallback() {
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
