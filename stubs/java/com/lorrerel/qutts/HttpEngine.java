/*
 * Stand-in for the HTTP library's (com.lorrerel.qutts) HttpEngine: sends an ApiRequest and reports
 * to the given callback, asynchronously (enqueue) or on the calling thread (executeSync). Engines
 * are registered by name in HttpEngineRegistry; Type.Default is the built-in HttpURLConnection one.
 */
package com.lorrerel.qutts;

import http.HttpRequestCallback;

public interface HttpEngine {
    enum Type {
        Default
    }

    <R> ApiCall enqueue(ApiRequest request, HttpRequestCallback<R> callback);

    <R> R executeSync(ApiRequest request, HttpRequestCallback<R> callback);

    /** A fresh engine of the same kind. */
    HttpEngine newEngine();
}
