/*
 * Decides whether a single TChatMessage passes, returning true to accept it.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.entity.TChatMessage

interface MessageFilter {

    fun accept(message: TChatMessage): Boolean;
}
