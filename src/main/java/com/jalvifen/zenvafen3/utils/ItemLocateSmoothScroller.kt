/*
 * Smooth scroller whose vertical snap aligns the target item's bottom with the list's bottom.
 */
package com.jalvifen.zenvafen3.utils

import android.content.Context
import androidx.recyclerview.widget.LinearSmoothScroller

class ItemLocateSmoothScroller protected constructor(context: Context) : LinearSmoothScroller(context) {
    override fun getVerticalSnapPreference(): Int {
        return SNAP_TO_END
    }
}
