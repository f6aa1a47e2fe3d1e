/*
 * Holds the generated integer resource id for the app_name string.
 */
package com.zenvafen.timsdk;

public final class R$string {
    private R$string() {
    }

    public static final int app_name = 2131820589;
}
