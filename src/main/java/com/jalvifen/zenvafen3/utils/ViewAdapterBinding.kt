/*
 * Extends the vertical bounce decorator so that attach() also moves it to its idle state, after
 * the superclass work.
 */
package com.jalvifen.zenvafen3.utils

import me.everything.android.ui.overscroll.VerticalOverScrollBounceEffectDecorator
import me.everything.android.ui.overscroll.adapters.IOverScrollDecoratorAdapter

open class ViewAdapterBinding(viewAdapter: IOverScrollDecoratorAdapter): VerticalOverScrollBounceEffectDecorator(viewAdapter) {
    override fun attach() {
        super.attach()
        issueStateTransition(mIdleState)
    }

    override fun detach() {
        super.detach()
    }
}
