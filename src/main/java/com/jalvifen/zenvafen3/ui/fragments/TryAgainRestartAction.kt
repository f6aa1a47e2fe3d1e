/*
 * Queued action whose only work is calling the fragment's showTimeOutDialog(true).
 */
package com.jalvifen.zenvafen3.ui.fragments

internal class TryAgainRestartAction(
    private val fragment: TransmittingWatchDataFragment,
) : () -> Unit {
    override fun invoke() {
        fragment.showTimeOutDialog(true)
    }
}
