/*
 * Stand-in for the HTTP library's (com.lorrerel.qutts) built-in engine: sends the request with
 * HttpURLConnection (URL = service URL + "/" + endpoint, query, headers, first body part) and
 * hands the answer's bytes to the callback to parse.
 */
package com.lorrerel.qutts.engine;

import com.lorrerel.qutts.ApiCall;
import com.lorrerel.qutts.ApiRequest;
import com.lorrerel.qutts.HttpEngine;
import com.lorrerel.qutts.TaskExecutors;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import http.HttpRequestCallback;
import network.BodyPart;

public class UrlConnectionEngine implements HttpEngine {

    @Override
    public <R> ApiCall enqueue(ApiRequest request, HttpRequestCallback<R> callback) {
        ApiCall call = new ApiCall();
        call.setRequest(request);
        TaskExecutors.callbackExecutor.execute(() -> run(call, request, callback));
        return call;
    }

    @Override
    public <R> R executeSync(ApiRequest request, HttpRequestCallback<R> callback) {
        ApiCall call = new ApiCall();
        call.setRequest(request);
        return run(call, request, callback);
    }

    @Override
    public HttpEngine newEngine() {
        return new UrlConnectionEngine();
    }

    private <R> R run(ApiCall call, ApiRequest request, HttpRequestCallback<R> callback) {
        try {
            callback.onStart();
            StringBuilder url = new StringBuilder(request.getBaseUrl());
            String path = request.getPath();
            if (path != null && !path.isEmpty()) {
                if (url.length() > 0 && url.charAt(url.length() - 1) != '/') {
                    url.append('/');
                }
                url.append(path);
            }
            if (request.getQuery() != null && !request.getQuery().isEmpty()) {
                url.append('?').append(request.getQuery());
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(url.toString()).openConnection();
            call.setTask(new UrlConnectionTask(conn));
            conn.setRequestMethod(request.getMethod());
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(15000);
            if (callback.shouldCancel(call)) {
                return null;
            }
            Map<String, String> headers = request.getHeaders();
            if (headers != null) {
                for (Map.Entry<String, String> h : headers.entrySet()) {
                    conn.setRequestProperty(h.getKey(), h.getValue());
                }
            }
            BodyPart part = request.getBody() != null ? request.getBody().getPart(0) : null;
            if (part != null && !"GET".equals(request.getMethod())) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", part.getMediaType());
                byte[] bytes = part.getBytes();
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(bytes);
                }
                callback.onUploadProgress(bytes.length, bytes.length);
            }
            int code = conn.getResponseCode();
            callback.onHeaders(call, conn.getHeaderFields());
            if (code / 100 != 2) {
                throw new RuntimeException(String.format("httpStateCode:%d, message:%s", code, conn.getResponseMessage()));
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buf = new byte[4096];
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    callback.onDownloadProgress(out.size(), conn.getContentLength());
                }
            }
            R result = callback.parseResponse(call, out.toByteArray());
            if (!call.isCanceled()) {
                request.getCallbackExecutor().execute(() -> callback.onResult(call, result));
            }
            return result;
        } catch (Exception e) {
            callback.onError(call, e);
            return null;
        }
    }
}
