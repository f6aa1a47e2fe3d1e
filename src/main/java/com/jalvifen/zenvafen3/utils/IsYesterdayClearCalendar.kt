/*
 * Changes the given Calendar in place and returns nothing, and an empty field array leaves it
 * untouched.
 */
package com.jalvifen.zenvafen3.utils

import java.util.Calendar

/**
 * Sets each of the given calendar fields to zero.
 */
internal val isYesterdayClearCalendar: (Calendar, IntArray) -> Unit = { c, fields ->
    for (field in fields) {
        c.set(field, 0)
    }
}
