/*
 * Ties a FrameAnimView to a fragment's lifecycle: resuming ends the animation, and destruction
 * freezes it at the current frame index.
 */
package com.jalvifen.zenvafen3.ui.fragments

import androidx.fragment.app.Fragment
import com.jalvifen.zenvafen3.utils.FragmentLifecycleDispatcher
import com.jalvifen.zenvafen3.widgets.FrameAnimView

class FrameAnimLifecycleCallback(private val view: FrameAnimView) : FragmentLifecycleDispatcher.FragmentLifecycleAdapter() {
    override fun onFragmentResumed(fragment: Fragment) {
        view.endAnim()
    }

    override fun onFragmentDestroyed(fragment: Fragment) {
        // -1 is passed when there is no current frame.
        view.stopAtFrame(view.currentFrame?.currentIndex ?: -1)
    }
}
