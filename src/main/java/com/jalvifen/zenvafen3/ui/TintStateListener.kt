/*
 * Adds the bitmap held in the shared reference as the disabled-state image of whatever
 * StateListDrawable it is invoked on.
 */
package com.jalvifen.zenvafen3.ui

import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.StateListDrawable

import kotlin.jvm.internal.Ref

internal class TintStateListener(private val tintDrawable: Ref.ObjectRef<BitmapDrawable>) :
    (StateListDrawable) -> Unit {
    override fun invoke(drawable: StateListDrawable) {
        drawable.addState(intArrayOf(-android.R.attr.state_enabled), tintDrawable.element)
    }

}
