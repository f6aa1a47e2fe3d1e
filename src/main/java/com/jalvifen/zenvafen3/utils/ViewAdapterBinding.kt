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

    /** Hands each state change on with this helper, the old state and the new state. */
    fun setSwipeStateListener(listener: (ViewAdapterBinding, Int, Int) -> Unit) {
        setOverScrollStateListener { _, oldState, newState -> listener(this, oldState, newState) }
    }

    /** Ends the current drag or bounce by moving straight to the idle state. */
    fun finishOverScroll() {
        issueStateTransition(mIdleState)
    }

    /** Idle state with the view back at its resting position. */
    fun reset() {
        issueStateTransition(mIdleState)
        translateView(view, 0f)
    }
}
