/*
 * A single shared FrameAnim with no frames, for when there is nothing to play.
 */
package com.jalvifen.zenvafen3.widgets

import com.jalvifen.zenvafen3.widgets.FrameAnimView.FrameAnim

object EmptyFrameAnim : FrameAnim(frames = emptyList())
