/*
 * Declares an upload that returns a String and may report Float progress.
 */
package com.zenvafen.timsdk

interface FileUploader {


    fun uploadFile(path: String, params: Map<String, Any?>, callback: ((Float) -> Unit)? = null): String;
}
