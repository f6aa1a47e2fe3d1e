/*
 * Single-method contract that receives a MotionEvent and returns an int.
 */
package com.jalvifen.zenvafen3.utils;

import android.view.MotionEvent;

public interface TouchDispatcher {
    int dispatchTouchEvent(final MotionEvent ev);
}
