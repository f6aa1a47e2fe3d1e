/*
 * Stand-in for the HTTP library's (com.lorrerel.qutts) DebugConfig: switches the library's debug
 * log of requests and answers.
 */
package com.lorrerel.qutts;

public class DebugConfig {
    public static boolean isDebug = false;
}
