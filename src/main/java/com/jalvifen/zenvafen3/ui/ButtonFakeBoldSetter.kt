/*
 * Function object that turns on fake bold text for the given StatedButton.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.utils.setFakeBold
import com.jalvifen.zenvafen3.widgets.StatedButton

object ButtonFakeBoldSetter : (StatedButton) -> Unit {
    override fun invoke(button: StatedButton) {
        button.setFakeBold(true)
    }
}
