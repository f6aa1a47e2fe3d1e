/*
 * Declares an empty final class with no members or behavior.
 */
package com.zenvafen.timsdk;

public final class TimSdkUtils {
}
