/*
 * Builds a ColorStateList that uses the disabled color when the view is not selected and the
 * border color in every other state.
 */
package com.jalvifen.zenvafen3.ui

import android.content.res.ColorStateList
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.utils.ColorStateListBuilder

object UnselectedColorStateList : (ColorStateListBuilder) -> ColorStateList {
    override fun invoke(builder: ColorStateListBuilder): ColorStateList {
        builder.addState(
            intArrayOf(-android.R.attr.state_selected),
            AppContextHolder.ColorValues.disabledColor
        )
        // The empty state set matches any state, so it must come last, because ColorStateList uses
        // the first entry that matches.
        builder.addState(
            intArrayOf(),
            AppContextHolder.ColorValues.borderColor
        )
        return builder.build()
    }
}
