/*
 * Stand-in for the HTTP library's (com.lorrerel.qutts) AbstractHttpRequest: the plain HttpRequest
 * an API class extends. ResultHandler.create(apiName, method, serviceUrl).applyTo(request) fills
 * in the API name (the endpoint under the service URL), HTTP method and service URL.
 */
package com.lorrerel.qutts;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import network.BodyPart;

public abstract class AbstractHttpRequest implements HttpRequest {
    private String apiName;
    private String httpMethod = "POST";
    private String url;
    private String query;
    private String engineName = HttpEngine.Type.Default.name();
    private final Map<String, String> headers = new LinkedHashMap<>();
    private final Map<String, String> pathParams = new HashMap<>();
    private HttpBody body;
    private UploadRequest upload;
    private Executor callbackExecutor = CallbackExecutor.main;

    public static class ResultHandler {
        private final String apiName;
        private final String httpMethod;
        private final String url;

        private ResultHandler(String apiName, String httpMethod, String url) {
            this.apiName = apiName;
            this.httpMethod = httpMethod;
            this.url = url;
        }

        public static ResultHandler create(String apiName, String httpMethod, String url) {
            return new ResultHandler(apiName, httpMethod, url);
        }

        public void applyTo(AbstractHttpRequest request) {
            request.apiName = apiName;
            request.httpMethod = httpMethod;
            request.url = url;
        }
    }

    @Override
    public String getApiName() {
        return apiName;
    }

    @Override
    public String getHttpMethod() {
        return httpMethod;
    }

    @Override
    public String getMethod() {
        return httpMethod == null ? "GET" : httpMethod.toUpperCase();
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String getBaseUrl() {
        return url;
    }

    @Override
    public String getPath() {
        return apiName;
    }

    @Override
    public String getTag() {
        return apiName;
    }

    @Override
    public String getQuery() {
        return query;
    }

    public AbstractHttpRequest withQuery(String query) {
        this.query = query;
        return this;
    }

    @Override
    public Map<String, String> getPathParams() {
        return pathParams;
    }

    @Override
    public Map<String, String> getHeaders() {
        return headers;
    }

    @Override
    public void addHeader(String name, String value) {
        if (name != null && value != null) {
            headers.put(name, value);
        }
    }

    @Override
    public HttpBody getBody() {
        return body;
    }

    @Override
    public AbstractHttpRequest withBody(String json) {
        this.body = json == null ? null : new HttpBody(new BodyPart(json, "application/json; charset=UTF-8"));
        return this;
    }

    @Override
    public UploadRequest getUpload() {
        return upload;
    }

    public AbstractHttpRequest withUpload(UploadRequest upload) {
        this.upload = upload;
        return this;
    }

    @Override
    public Executor getCallbackExecutor() {
        return callbackExecutor;
    }

    public void setCallbackExecutor(Executor callbackExecutor) {
        this.callbackExecutor = callbackExecutor;
    }

    @Override
    public String getEngineName() {
        return engineName;
    }

    @Override
    public AbstractHttpRequest setEngineName(String engineName) {
        this.engineName = engineName;
        return this;
    }

    @Override
    public String toString() {
        return getMethod() + " " + url + " " + apiName;
    }
}
