/*
 * Stand-in for the memory-leak fixer library's FragmentDestroyStateGetter: a fragment that reports
 * whether it counts as destroyed, read by InnerClassHelper when the fragment is a proxy's
 * lifecycle object.
 */
package com.lorrerel.java.memoryleakfixer;

public interface FragmentDestroyStateGetter {
    boolean isFragmentDestroyed();
}
