/*
 * Binds a FrameAnimView to a fragment's lifecycle, ending the animation on resume and stopping at
 * the current frame index on destroy.
 */
package com.jalvifen.zenvafen3.ui.fragments

import androidx.fragment.app.Fragment
import com.jalvifen.zenvafen3.utils.FragmentLifecycleDispatcher
import com.jalvifen.zenvafen3.widgets.FrameAnimView

class FrameAnimLifecycleCallbackTwo (private val view: FrameAnimView) : FragmentLifecycleDispatcher.FragmentLifecycleAdapter()  {
    override fun onFragmentResumed(fragment: Fragment){
        view.endAnim()
    }

    override fun onFragmentDestroyed(fragment: Fragment){
        // When there is no current frame, -1 is passed to stopAtFrame.
        view.stopAtFrame(view.currentFrame?.currentIndex?:-1)
    }
}
