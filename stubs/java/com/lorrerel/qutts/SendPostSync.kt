/*
 * Stand-in for the HTTP library's (com.lorrerel.qutts) sendPostSync: sends a request (the API
 * requests are POST) and waits for its parsed answer.
 */
package com.lorrerel.qutts

import network.HttpCallback

fun <T> ApiRequest.sendPostSync(callback: HttpCallback<T>): T? = RequestSender.execute(this, callback)
