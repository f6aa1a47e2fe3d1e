/*
 * Overwrites the Date's time with the synchronized time when adjustment is enabled, then returns
 * that same instance.
 */
@file:JvmName("DateExtKt")

package com.zenvafen.timsdk

import java.util.Date

fun Date.adjustToSystemTime(): Date {
     if (SystemTimeAdjuster.isEnabled()) {
         this.time = SystemTimeAdjuster.computeSynchronizedTime();
     }
    return this;
}
