/*
 * Declares an empty abstract class with no members.
 */
package com.zenvafen.timsdk.utils

abstract class AbstractUtils
