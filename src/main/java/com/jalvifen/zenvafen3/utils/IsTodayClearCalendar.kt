/*
 * Mutates the passed Calendar in place, and an empty field array changes nothing.
 */
package com.jalvifen.zenvafen3.utils

import java.util.Calendar

/**
 * Sets each of the given calendar fields to zero.
 */
internal val isTodayClearCalendar: (Calendar, IntArray) -> Unit = { c, fields ->
    for (field in fields) {
        c.set(field, 0)
    }
}
