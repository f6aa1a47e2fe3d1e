/*
 * Wraps a FrameAnim, copying its frames, loop count and current index, and adds mutable playback
 * state: start time, frame index, repeat count and a paused flag. Equality and hash depend only on
 * the wrapped animation, so two wrappers of the same animation match in sets and maps whatever
 * their playback state.
 */
package com.jalvifen.zenvafen3.widgets

import com.jalvifen.zenvafen3.widgets.FrameAnimView.FrameAnim

class FrameAnimWrapper(private val systemFrameAnim: FrameAnim) : FrameAnim(frames = systemFrameAnim.frames,
                                                                           loopCount = systemFrameAnim.loopCount,
                                                                           currentIndex = systemFrameAnim.currentIndex) {
  var startTime = 0L
  var frameIndex = 0
  var repeatCount = 0
  var paused = false

  override fun toString(): String {
    return "Anim(systemFrameAnim=$systemFrameAnim)"
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (other !is FrameAnimWrapper) return false

    if (systemFrameAnim != other.systemFrameAnim) return false

    return true
  }

  override fun hashCode(): Int {
    return systemFrameAnim.hashCode()
  }
}
