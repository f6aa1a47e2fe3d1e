/*
 * ThreadPools' executors under the short names io and main.
 */
package com.jalvifen.zenvafen3.utils;

public class TaskExecutors extends ThreadPools {
}
