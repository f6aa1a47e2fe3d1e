/*
 * Mutable holder for one public string value, set at construction.
 */
package app.holder;

public class NamedValue {

    public String value;

    public NamedValue(String value) {
        this.value = value;
    }
}
