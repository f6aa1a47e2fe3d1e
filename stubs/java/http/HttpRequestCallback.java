/*
 * Stand-in for the HTTP library's (com.lorrerel.qutts) engine-side callback: what an HttpEngine
 * reports while it runs one request (RequestSender gives the engine one that hands each event on
 * to the caller's HttpCallback). shouldCancel is asked before sending; parseResponse gets the body
 * as the engine has it (a Gson JsonObject or bytes).
 */
package http;

import com.lorrerel.qutts.ApiCall;

import java.util.List;
import java.util.Map;

public interface HttpRequestCallback<R> {
    void onStart();

    void onUploadProgress(long current, long total);

    void onDownloadProgress(long current, long total);

    void onHeaders(ApiCall call, Map<String, List<String>> headers);

    void onError(ApiCall call, Throwable error);

    R parseResponse(ApiCall call, Object body);

    void onResult(ApiCall call, R result);

    boolean shouldCancel(ApiCall call);
}
