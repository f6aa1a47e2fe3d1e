/*
 * Action run after the success delay; it simply calls showTimeOutDialog(true).
 */
package com.jalvifen.zenvafen3.ui.fragments

internal class TryAgainSuccessAction(
    private val fragment: TransmittingWatchDataFragment,
) : () -> Unit {
    override fun invoke() {
        fragment.showTimeOutDialog(true)
    }
}
