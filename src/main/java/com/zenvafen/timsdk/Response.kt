/*
 * Holds a response envelope whose private fields are filled by a deserializer, exposing the status
 * result and typed payload through read-only properties that stay null until set.
 */
package com.zenvafen.timsdk

import com.zenvafen.timsdk.utils.Keep2

@Keep2
class Response<T> {

    val resultData: T?
        get() = result_data
    val responseResult: Result?
        get() = result

    // Field names match the JSON keys of the response
    @Keep2
    private var result: Result? = null

    @Keep2
    private var result_data: T? = null

    @Keep2
    class Result {

        val resultId: Int
            get() = result_id

        @Keep2
        private var result_id: Int = 0
        /**
         * These two fields have no getters, so only the id is visible outside.
         */
        @Keep2
        private var result_textMsg: String = ""
        @Keep2
        private var result_Trace: String = ""
    }
}
