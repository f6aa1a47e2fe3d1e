/*
 * Deferred action that calls showTimeOutDialog(true) on the given transmitting fragment when invoked.
 */
package com.jalvifen.zenvafen3.ui.fragments

internal class BackupStateChangedResetAction(
    private val fragment: TransmittingWatchDataFragment,
) : () -> Unit {
    override fun invoke() {
        fragment.showTimeOutDialog(true)
    }
}
