/*
 * Holds a response envelope whose private fields are filled by a deserializer, exposing the status
 * result and typed payload through read-only properties that stay null until set.
 */
package com.zenvafen.timsdk

import androidx.annotation.Keep

@Keep
class Response<T> {

    val resultData: T?
        get() = result_data
    val responseResult: Result?
        get() = result

    // Field names match the JSON keys of the response
    @Keep
    private var result: Result? = null

    @Keep
    private var result_data: T? = null

    @Keep
    class Result {

        val resultId: Int
            get() = result_id

        @Keep
        private var result_id: Int = 0
        /**
         * These two fields have no getters, so only the id is visible outside.
         */
        @Keep
        private var result_textMsg: String = ""
        @Keep
        private var result_Trace: String = ""
    }
}
