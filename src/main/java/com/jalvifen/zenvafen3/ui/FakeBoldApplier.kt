/*
 * Function object that turns on fake bold for any TextView passed to it.
 */
package com.jalvifen.zenvafen3.ui

import android.widget.TextView
import com.jalvifen.zenvafen3.utils.setFakeBold

internal object FakeBoldApplier : (TextView) -> Unit {
    override fun invoke(tv: TextView) {
        tv.setFakeBold(true)
    }
}
