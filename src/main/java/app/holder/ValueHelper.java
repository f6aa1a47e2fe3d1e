/*
 * Holds a static attach entry point taking a helper and a NamedValue.
 */
package app.holder;

public class ValueHelper {

    public static void attach(ValueHelper helper, NamedValue value) {
    }
}
