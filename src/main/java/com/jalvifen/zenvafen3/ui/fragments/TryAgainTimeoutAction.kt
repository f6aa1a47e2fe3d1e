/*
 * Delayed action that resets the fragment's sync by calling showTimeOutDialog(true).
 */
package com.jalvifen.zenvafen3.ui.fragments

internal class TryAgainTimeoutAction(
    private val fragment: TransmittingWatchDataFragment,
) : () -> Unit {
    override fun invoke() {
        fragment.showTimeOutDialog(true)
    }
}
