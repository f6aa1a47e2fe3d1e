/*
 * Declares an empty class and two extension properties on it, and every access to them raises
 * NullPointerException.
 */
package com.jalvifen.zenvafen3.utils

class ViewStateExtensions

// These accessors always throw.
val ViewStateExtensions.retryCount: Int
    get() = throw NullPointerException()

var ViewStateExtensions.isHighlighted: Boolean
    get() = throw NullPointerException()
    set(value) {
        throw NullPointerException()
    }
