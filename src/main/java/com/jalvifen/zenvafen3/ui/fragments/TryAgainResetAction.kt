/*
 * Handler action that calls resetSync on the fragment when it fires.
 */
package com.jalvifen.zenvafen3.ui.fragments

internal class TryAgainResetAction(
    private val fragment: TransmittingWatchDataFragment,
) : () -> Unit {
    override fun invoke() {
        fragment.resetSync()
    }
}
