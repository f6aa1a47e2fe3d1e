/*
 * Marks a type that exposes a readable String label.
 */
package com.zenvafen.timsdk

interface Labeled {
    val label: String
}
