/*
 * Dials the stored number later through a weak fragment reference, and does nothing once the
 * fragment is gone.
 */
package com.jalvifen.zenvafen3.ui.fragments

import h5.a_2
import java.lang.ref.WeakReference

internal class CallPhoneTipsCallback(
    target: BaseTipsFragment,
    private val telNo: String,
) : a_2 {
    private val fragmentRef = WeakReference(target)

    override fun a() {
        fragmentRef.get()?.dialNumber(telNo)
    }
}
