/*
 * The main-thread executor of ThreadPools.
 */
package com.jalvifen.zenvafen3.utils;

public class UiThread {
    public static final ThreadPools.MainThreadExecutor executor = ThreadPools.mainExecutor;
}
