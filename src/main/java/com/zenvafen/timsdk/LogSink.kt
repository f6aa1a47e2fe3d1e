/*
 * Declares a sink that receives a value plus optional string arguments.
 */
package com.zenvafen.timsdk

interface LogSink {
    fun write(any: Any, vararg args: String)
}

typealias ClientListener = LogSink
