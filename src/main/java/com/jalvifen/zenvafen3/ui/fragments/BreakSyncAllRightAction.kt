/*
 * Deferred action that reopens the fragment's timeout dialog by calling
 * triggerTimeOutDialog(true).
 */
package com.jalvifen.zenvafen3.ui.fragments

internal class BreakSyncAllRightAction(
    private val fragment: TransmittingWatchDataFragment,
) : () -> Unit {
    override fun invoke() {
        fragment.showTimeOutDialog(true)
    }
}
