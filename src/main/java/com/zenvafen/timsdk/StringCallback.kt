/*
 * Callback that receives a single string result.
 */
package com.zenvafen.timsdk

public interface StringCallback{
    fun onResult(result:String)
}
