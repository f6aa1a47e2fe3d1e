/*
 * A default item animator with change animations turned off, so updated items redraw in place.
 */
package com.jalvifen.zenvafen3.ui

import androidx.recyclerview.widget.DefaultItemAnimator

class NoChangeItemAnimator : DefaultItemAnimator() {
    init {
        supportsChangeAnimations = false
    }
}
