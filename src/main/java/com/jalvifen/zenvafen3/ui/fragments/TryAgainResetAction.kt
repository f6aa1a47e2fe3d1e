/*
 * Handler action that calls showTimeOutDialog(true) on the fragment when it fires.
 */
package com.jalvifen.zenvafen3.ui.fragments

internal class TryAgainResetAction(
    private val fragment: TransmittingWatchDataFragment,
) : () -> Unit {
    override fun invoke() {
        fragment.showTimeOutDialog(true)
    }
}
