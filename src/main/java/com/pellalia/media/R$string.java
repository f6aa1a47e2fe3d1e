/*
 * Holds the generated integer resource id for the app_name string.
 */
package com.pellalia.media;

public final class R$string {

    public static final int app_name = 2131820589;

    private R$string() {
    }
}
