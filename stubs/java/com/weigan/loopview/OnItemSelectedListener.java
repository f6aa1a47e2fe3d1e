/*
 * Stand-in for LoopView's (com.weigan.loopview, weigan) selection listener: told the index the
 * wheel settles on.
 */
package com.weigan.loopview;

public interface OnItemSelectedListener {
    void onItemSelected(int index);
}
