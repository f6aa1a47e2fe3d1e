/*
 * NamedValue subclass whose create factory returns an instance only while Flags.enabled is true,
 * otherwise null.
 */
package app.holder;

import config.Flags;

public class TaggedValue extends NamedValue {

    public TaggedValue(String value) {
        super(value);
    }

    public static TaggedValue create(String value, long def) {
        if (Flags.enabled) {
            return new TaggedValue(value);
        }
        return null;
    }
}
