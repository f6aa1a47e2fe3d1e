/*
 * Zero-argument function object that clears the request lock on its view.
 */
package com.jalvifen.zenvafen3.ui

import android.view.View
import com.jalvifen.zenvafen3.utils.clearRequestLock

class ToolbarLeftButtonClick(val view: View): Function0<Unit> {

    override fun invoke() {
        view.clearRequestLock()
    }
}
