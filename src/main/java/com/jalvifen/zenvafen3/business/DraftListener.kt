/*
 * Three no-argument callbacks that signal an operation's start, success and failure.
 */
package com.jalvifen.zenvafen3.business

interface DraftListener {
    fun onStart()
    fun onSuccess()
    fun onFailure()
}
