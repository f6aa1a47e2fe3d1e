/*
 * Calls setFakeBold with true on the TextView it is given.
 */
package com.jalvifen.zenvafen3.ui

import android.widget.TextView
import com.jalvifen.zenvafen3.utils.setFakeBold

internal object BoldTitleLambda : (TextView) -> Unit {
    override operator fun invoke(textView: TextView) {
        textView.setFakeBold(true)
    }
}
