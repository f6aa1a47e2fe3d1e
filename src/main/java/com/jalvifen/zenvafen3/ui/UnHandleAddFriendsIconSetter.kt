/*
 * Picks the add-friends icon from a shared BooleanRef that is read at each call: true gives
 * setting_icon_add_friends, false gives setting_icon_add_friends1.
 */
package com.jalvifen.zenvafen3.ui

import com.jalvifen.zenvafen3.R
import kotlin.jvm.internal.Ref

class UnHandleAddFriendsIconSetter(
    private val unHandle: Ref.BooleanRef
) : (SettingsActivity.CommonFunData) -> Unit {
    override fun invoke(data: SettingsActivity.CommonFunData) {
        data.iconRes =
            if (unHandle.element) R.drawable.setting_icon_add_friends else R.drawable.setting_icon_add_friends1
    }
}
