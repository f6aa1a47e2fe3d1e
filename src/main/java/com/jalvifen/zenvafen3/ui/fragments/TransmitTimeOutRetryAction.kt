/*
 * Action posted after a retry that shows the timeout dialog again through
 * triggerTimeOutDialog(true).
 */
package com.jalvifen.zenvafen3.ui.fragments

internal class TransmitTimeOutRetryAction(
    private val fragment: TransmittingWatchDataFragment,
) : () -> Unit {
    override fun invoke() {
        fragment.showTimeOutDialog(true)
    }
}
