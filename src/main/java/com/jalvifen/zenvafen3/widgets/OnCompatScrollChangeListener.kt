/*
 * Scroll-change callback of MyScrollview, MyNestedScrollview and MyFastScrollScrollView, with the
 * same arguments as View.OnScrollChangeListener so it also serves below API 23.
 */
package com.jalvifen.zenvafen3.widgets

import android.view.View

fun interface OnCompatScrollChangeListener {
    fun onScrollChange(v: View, scrollX: Int, scrollY: Int, oldScrollX: Int, oldScrollY: Int)
}
