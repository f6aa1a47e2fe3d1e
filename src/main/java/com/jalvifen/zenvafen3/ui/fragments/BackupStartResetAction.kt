/*
 * Queued action that calls showTimeOutDialog(true) on the transmitting fragment when it runs.
 */
package com.jalvifen.zenvafen3.ui.fragments

internal class BackupStartResetAction(
    private val fragment: TransmittingWatchDataFragment,
) : () -> Unit {
    override fun invoke() {
        fragment.showTimeOutDialog(true)
    }
}
