/*
 * Callback that receives an Exception when an operation fails.
 */
package com.zenvafen.timsdk

public interface ErrorCallback{
    fun onError(error: Exception)
}
