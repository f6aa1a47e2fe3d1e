/*
 * Describes one span with its start..end range, and sorts by start alone. priority and order are
 * declared in the body, so equals, hashCode and copy ignore them.
 */
package com.jalvifen.zenvafen3.utils

data class SpanItem(
    var what: Any,
    var start: Int,
    var end: Int,
    val flags: Int,
    val isStartFixed: Boolean = false,
    val isEndFixed: Boolean = false,
    var isGroup: Boolean = false
) : Comparable<SpanItem> {

    var priority: Int = 0
    var order: Int = 0

    override fun compareTo(other: SpanItem): Int {
        return this.start - other.start
    }
}
