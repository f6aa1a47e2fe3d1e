/*
 * Other names the callers use for StateTrackingDrawable.
 */
package com.jalvifen.zenvafen3.utils

typealias MyStateListDrawable = StateTrackingDrawable
typealias SelectorDrawable = StateTrackingDrawable
