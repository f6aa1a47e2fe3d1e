/*
 * Stand-in for the HTTP library's (com.lorrerel.qutts) RequestSender: sends an ApiRequest through
 * the engine its engine name is registered under (HttpEngineRegistry) and hands the engine's
 * events on to the caller's HttpCallback. send / enqueue / sendAsync / sendRequest / request /
 * sendQuietly return at once with the ApiCall (the answer comes later on the request's callback
 * executor); execute / sendSync wait for the answer, deliver it on the calling thread and return
 * the parsed result.
 */
package com.lorrerel.qutts;

import android.util.Log;

import java.util.List;
import java.util.Map;

import http.HttpRequestCallback;
import network.HttpCallback;

public class RequestSender {
    private static final String TAG = "Qutts";

    /** Logs each request the engines send. */
    public static boolean logEnabled = false;
    /** Logs each request's events as they arrive. */
    public static boolean debugEnabled = false;

    public static <T> ApiCall send(ApiRequest request, HttpCallback<T> callback) {
        return enqueue(request, callback);
    }

    public static <T> ApiCall sendAsync(ApiRequest request, HttpCallback<T> callback) {
        return enqueue(request, callback);
    }

    public static <T> ApiCall sendRequest(ApiRequest request, HttpCallback<T> callback) {
        return enqueue(request, callback);
    }

    public static <T> ApiCall request(ApiRequest request, HttpCallback<T> callback) {
        return enqueue(request, callback);
    }

    /** Sends the request of an earlier call again; null when that call has no request. */
    public static <T> ApiCall request(ApiCall call, HttpCallback<T> callback) {
        return call == null || call.getRequest() == null ? null : enqueue(call.getRequest(), callback);
    }

    /** Like send, without the debug log of its events. */
    public static <T> ApiCall sendQuietly(ApiRequest request, HttpCallback<T> callback) {
        return engineOf(request).enqueue(request, new Forwarder<>(request, callback, false));
    }

    public static <T> ApiCall enqueue(ApiRequest request, HttpCallback<T> callback) {
        return engineOf(request).enqueue(request, new Forwarder<>(request, callback, true));
    }

    public static <T> T sendSync(ApiRequest request, HttpCallback<T> callback) {
        return execute(request, callback);
    }

    public static <T> T execute(ApiRequest request, HttpCallback<T> callback) {
        // A waiting caller gets the request's callbacks on its own thread before execute returns
        // (the callers read what their callbacks set right after the call).
        if (request instanceof AbstractHttpRequest) {
            ((AbstractHttpRequest) request).setCallbackExecutor(Runnable::run);
        }
        return engineOf(request).executeSync(request, new Forwarder<>(request, callback, true));
    }

    private static HttpEngine engineOf(ApiRequest request) {
        String name = request instanceof HttpRequest ? ((HttpRequest) request).getEngineName() : null;
        return HttpEngineRegistry.get(name);
    }

    private static void debug(boolean enabled, String msg) {
        if (enabled && (debugEnabled || DebugConfig.isDebug)) {
            Log.d(TAG, msg);
        }
    }

    /** The engine-side callback that hands each event on to the caller's HttpCallback. */
    static final class Forwarder<T> implements HttpRequestCallback<T> {
        private final ApiRequest request;
        private final HttpCallback<T> callback;
        private final boolean log;

        Forwarder(ApiRequest request, HttpCallback<T> callback, boolean log) {
            this.request = request;
            this.callback = callback;
            this.log = log;
        }

        @Override
        public void onStart() {
            if (callback != null) {
                callback.onStart();
            }
        }

        @Override
        public boolean shouldCancel(ApiCall call) {
            if (call.getRequest() == null) {
                call.setRequest(request);
            }
            if (logEnabled) {
                Log.i(TAG, "send " + request);
            }
            boolean stop = callback != null && callback.onPrepareRequest(call);
            if (stop) {
                debug(log, "stopped by onPrepareRequest: " + request);
                call.cancel();
            }
            return stop;
        }

        @Override
        public void onUploadProgress(long current, long total) {
            if (callback != null) {
                callback.onSendProgress(current, total);
            }
        }

        @Override
        public void onDownloadProgress(long current, long total) {
            if (callback != null) {
                callback.onReceiveProgress(current, total);
            }
        }

        @Override
        public void onHeaders(ApiCall call, Map<String, List<String>> headers) {
            if (callback != null) {
                // HTTP header names are case-insensitive (a server may send Set-cookie for Set-Cookie)
                Map<String, List<String>> byName = new java.util.TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                if (headers != null) {
                    for (Map.Entry<String, List<String>> e : headers.entrySet()) {
                        if (e.getKey() != null) byName.put(e.getKey(), e.getValue());
                    }
                }
                callback.onResponseHeaders(call, headers == null ? null : byName);
            }
        }

        @Override
        public T parseResponse(ApiCall call, Object body) {
            debug(log, "answer of " + request + ": " + (body instanceof byte[] ? new String((byte[]) body) : body));
            return callback == null ? null : callback.parseResult(call, body);
        }

        @Override
        public void onResult(ApiCall call, T result) {
            if (callback != null) {
                callback.onResult(call, result);
            }
        }

        @Override
        public void onError(ApiCall call, Throwable error) {
            debug(log, "error of " + request + ": " + error);
            if (callback != null) {
                request.getCallbackExecutor().execute(() -> callback.onError(call, error));
            }
        }
    }
}
