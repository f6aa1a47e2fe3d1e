/*
 * Stand-in for the outside feature-flag holder the app imports as config.Flags: one switch, off
 * until something turns it on.
 */
package config;

public class Flags {
    public static volatile boolean enabled;
}
