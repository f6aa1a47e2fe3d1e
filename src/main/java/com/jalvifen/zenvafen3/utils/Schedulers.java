/*
 * The name most callers use for ThreadPools' executors (mainExecutor, ioExecutor, execute...).
 */
package com.jalvifen.zenvafen3.utils;

public class Schedulers extends ThreadPools {
}
