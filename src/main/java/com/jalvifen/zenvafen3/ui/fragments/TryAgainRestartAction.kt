/*
 * Queued action whose only work is calling the fragment's resetSync.
 */
package com.jalvifen.zenvafen3.ui.fragments

internal class TryAgainRestartAction(
    private val fragment: TransmittingWatchDataFragment,
) : () -> Unit {
    override fun invoke() {
        fragment.resetSync()
    }
}
