/*
 * Function object with the same effect as ButtonFakeBoldSetter: applies fake bold to the button.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.utils.setFakeBold
import com.jalvifen.zenvafen3.widgets.StatedButton

object ButtonFakeBoldSetterSecond : (StatedButton) -> Unit {
    override fun invoke(button: StatedButton) {
        button.setFakeBold(true)
    }
}
