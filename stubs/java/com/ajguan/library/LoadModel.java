/*
 * Stand-in for EasyRefreshLayout's (com.ajguan.library) load-more modes: at the end of the list,
 * some items before the end, or none.
 */
package com.ajguan.library;

public enum LoadModel {
    COMMON_MODEL, ADVANCE_MODEL, NONE
}
