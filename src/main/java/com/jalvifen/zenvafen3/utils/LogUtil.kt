/*
 * LogUtil is the name many callers use for DebugLog.
 */
package com.jalvifen.zenvafen3.utils

typealias LogUtil = DebugLog
