/*
 * A reusable function object that turns on fake-bold text for any StatedButton it is given.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.utils.setFakeBold
import com.jalvifen.zenvafen3.widgets.StatedButton

object FakeBoldButtonAction : (StatedButton) -> Unit {

    override fun invoke(t: StatedButton) {
        t.setFakeBold(true)
    }
}
