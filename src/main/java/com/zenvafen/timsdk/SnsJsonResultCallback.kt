/*
 * Returns the handler's result unchanged, whatever the result code.
 */
package com.zenvafen.timsdk

internal class SnsJsonResultCallback(private val callback: RequestCallback<Any>) :
    ResultCallback.ResultHandler<Any> {

    override fun handle(resultCode: Int, result: Any?): Any? {
        if (resultCode == ResponseCode.Result_OK) {
            callback.jsonData
        }
        return result
    }
}
