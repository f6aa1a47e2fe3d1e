/*
 * Sets the icon of the CommonFunData it is applied to as arrows_right_grey.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.R

internal object GreyArrowIconSetter : (SettingsActivity.CommonFunData) -> Unit {
    override operator fun invoke(it: SettingsActivity.CommonFunData) {
        it.setIconRes(R.drawable.arrows_right_grey)
    }
}
