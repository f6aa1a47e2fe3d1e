/*
 * Ties a FrameAnimView to a fragment's lifecycle: resuming the fragment ends the animation, and
 * destroying it stops the animation on its current frame index, or -1 when there is no current
 * frame.
 */
package com.jalvifen.zenvafen3.ui

import androidx.fragment.app.Fragment
import com.jalvifen.zenvafen3.utils.FragmentLifecycleDispatcher
import com.jalvifen.zenvafen3.widgets.FrameAnimView

class FragmentLifecycleListener(private val view: FrameAnimView) :
    FragmentLifecycleDispatcher.FragmentLifecycleAdapter() {
    public override fun onFragmentResumed(f: Fragment) {
        view.endAnim()
    }

    public override fun onFragmentDestroyed(f: Fragment) {
        val currentFrame = view.getCurrentFrame()
        view.stopAtFrame(currentFrame?.getCurrentIndex() ?: -1)
    }
}
