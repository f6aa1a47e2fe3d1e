/*
 * Returns the result unchanged, whatever the status code is.
 */
package com.zenvafen.timsdk

class NoopTransformer() : ResultCallback.ResultHandler<Any> {
    override fun handle(code: Int, result: Any?): Any? {
        return result
    }
}
