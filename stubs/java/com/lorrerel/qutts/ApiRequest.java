/*
 * Stand-in for the HTTP library's (com.lorrerel.qutts) ApiRequest: what an engine reads from a
 * request — service URL (getUrl/getBaseUrl) and endpoint (getPath/getTag), method, headers,
 * query, {name} path parameters, body or upload, and the executor results are delivered on.
 */
package com.lorrerel.qutts;

import java.util.Map;
import java.util.concurrent.Executor;

public interface ApiRequest {
    String getUrl();

    void setUrl(String url);

    String getBaseUrl();

    String getPath();

    String getTag();

    String getMethod();

    String getQuery();

    Map<String, String> getPathParams();

    Map<String, String> getHeaders();

    HttpBody getBody();

    UploadRequest getUpload();

    Executor getCallbackExecutor();

    /** Sets a JSON body. */
    ApiRequest withBody(String json);
}
