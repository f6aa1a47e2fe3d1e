/*
 * Provides a string comparator for versioned resource names that end in an underscore and a
 * number.
 */
package com.jalvifen.zenvafen3.obb

import java.util.Comparator

@Suppress("SameParameterValue")
class AppResourceManifest
{
    class NameSorting
    {
        class VersionedNameComparator : Comparator<String>
        {
            override fun compare(o1: String, o2: String): Int
            {
                // Names of equal length compare as text; otherwise "a_9" against "a_10" gives 9 −
                // 10 = −1, so the shorter one sorts first.
                return if (o1.length != o2.length)
                {
                    val v1 = o1.lastIndexOf('_') + 1
                    Integer.valueOf(o1.substring(v1)) - Integer.valueOf(o2.substring(v1))
                } else
                {
                    o1.compareTo(o2)
                }
            }
        }
    }
}
