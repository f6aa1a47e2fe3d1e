/*
 * Gives a settings entry the fixed setting_right2_ic icon, replacing any icon already set.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.R

internal object IconResSetter : (SettingsActivity.CommonFunData) -> Unit {
    override fun invoke(data: SettingsActivity.CommonFunData) {
        data.iconRes = R.drawable.setting_right2_ic
    }
}
