/*
 * Dials the stored number later through a weak fragment reference, and does nothing once the
 * fragment is gone.
 */
package com.jalvifen.zenvafen3.ui.fragments

import java.lang.ref.WeakReference

internal class CallPhoneTipsCallback(
    target: BaseTipsFragment,
    private val telNo: String,
) : Runnable {
    private val fragmentRef = WeakReference(target)

    override fun run() {
        fragmentRef.get()?.dialNumber(telNo)
    }
}
