/*
 * Stand-in for Aria's HttpOption (com.arialyy.aria.core.common, AriaLyy): request headers for a
 * download.
 */
package com.arialyy.aria.core.common;

import java.util.HashMap;
import java.util.Map;

public class HttpOption {
    private final Map<String, String> headers = new HashMap<>();

    public HttpOption addHeaders(Map<String, String> headers) {
        if (headers != null) {
            this.headers.putAll(headers);
        }
        return this;
    }

    public HttpOption addHeader(String key, String value) {
        headers.put(key, value);
        return this;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }
}
