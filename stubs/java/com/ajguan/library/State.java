/*
 * Stand-in for EasyRefreshLayout's (com.ajguan.library, anzaizai) refresh state.
 */
package com.ajguan.library;

public enum State {
    RESET, PULL, REFRESHING, COMPLETE
}
