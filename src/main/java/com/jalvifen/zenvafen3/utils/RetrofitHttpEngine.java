/*
 * Implements the HttpEngine contract on top of Retrofit and OkHttp by building a fresh client and
 * a one-off service for each ApiRequest. doRequest turns the request into a Retrofit Call, stores
 * it in a RequestState attached to the HttpTask, and installs an interceptor that can block the
 * call, add headers and report response headers to the listener. enqueue then runs the call
 * asynchronously through ResponseCallback, while executeSync runs it on the calling thread and
 * returns the parsed result. The listener sees onStart, optionally onHeaders, and then either
 * onComplete or onError.
 */
package com.jalvifen.zenvafen3.utils;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lorrerel.java.memoryleakfixer.JavaReflectUtils;
import com.lorrerel.qutts.ApiCall;
import com.lorrerel.qutts.ApiRequest;
import com.lorrerel.qutts.HttpEngine;
import com.lorrerel.qutts.RequestSender;
import com.lorrerel.qutts.TaskExecutors;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import network.BodyPart;
import network.CallState;
import http.HttpRequestCallback;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import okio.ByteString;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.QueryMap;

public class RetrofitHttpEngine implements  HttpEngine {

    /**
     * Builds the call but does not send it. The state is attached to the task first, so callers
     * can always read the RequestState, even when building fails and state.call stays null.
     */
    private  <R> void doRequest(HttpTask task, ApiRequest request, @NonNull HttpRequestCallback<R> callback) {
        RequestState state = new RequestState();
        task.setState(state);
        if (task.getRequest() == null) {
            task.setRequest(request);
        }
        try {
            // onStart is posted to the listener executor rather than run inline, so its timing
            // relative to sending the call is not fixed.
            TaskExecutors.listenerExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    callback.onStart();
                }
            });
            String url = request.getUrl();
            Map<String, String> pathParams = request.getPathParams();
            // Each {key} placeholder in the URL is replaced with its path parameter; for example
            // /user/{id} with id=7 becomes /user/7. Keys with no matching placeholder leave the
            // URL unchanged.
            if (pathParams != null) {
                if (url.contains("{") && url.contains("}")) {
                    for (String key : pathParams.keySet()) {
                        url = url.replace(String.format("{%s}", key), pathParams.get(key));
                    }
                }
            }
            StringBuilder sb = new StringBuilder(url);
            HashMap<String, String> queryMap = new HashMap<String, String>();
            // The query string is split on '&' and then on '=', and the first two pieces become
            // key and value; a=1&b=2 gives {a=1, b=2}, and a repeated key keeps its last value.
            if (!TextUtils.isEmpty(request.getQuery())) {
                String[] queries = request.getQuery().split("&");
                if (queries != null) {
                    for (String query : queries) {
                        if (!TextUtils.isEmpty(query)) {
                            String split[] = query.split("=", 2);
                            queryMap.put(split[0], split.length > 1 ? split[1] : "");
                        }
                    }
                }
            }
            Retrofit.Builder builder = new Retrofit.Builder();
            // Retrofit callbacks are dispatched through the shared callbackExecutor.
            builder.callbackExecutor(TaskExecutors.callbackExecutor::execute);
            // The whole resolved URL becomes the base URL; the endpoint name is added later from
            // the tag.
            HttpUrl httpUrl = HttpUrl.get(sb.toString());
            List<String> oldSegments = httpUrl.pathSegments();
            // Retrofit needs a base URL ending in '/', so append an empty path segment
            if (oldSegments.isEmpty() == false && !"".equals(oldSegments.get(oldSegments.size()-1))) {
                List<String> segments = new ArrayList<>();
                segments.addAll(oldSegments);
                segments.add("");
                // The path segments field is not what OkHttp resolves against; rebuild the URL
                // with the empty last segment instead.
                httpUrl = httpUrl.newBuilder().addPathSegment("").build();
            }
            builder.baseUrl(httpUrl).addConverterFactory(GsonConverterFactory.create());
            // The client builder is kept on the task. The following calls set three 15-second
            // limits and one 45-second limit through the builder methods e, N, P and d, and pass
            // true to O.
            task.requestBuilder = new OkHttpClient.Builder();
            task.requestBuilder.connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    .callTimeout(45, TimeUnit.SECONDS)
                    .retryOnConnectionFailure(true);
            task.requestBuilder.dns(new SystemDns());
            Interceptor interceptor;
            // Only the first body part is sent; a request without a body sends an empty JSON body.
            BodyPart bodyPart = request.getBody() != null ? request.getBody().getPart(0) : null;
            // Runs for every call made by this client, on the thread that executes the call.
            task.requestBuilder.addInterceptor(interceptor = new Interceptor() {
                @Override
                public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                    Request req = chain.request();
                    // When the listener blocks the task, a local 403 response with an empty JSON
                    // body is returned and the network is never reached.
                    if (callback.shouldCancel(task)) {
                        okhttp3.Response res = new okhttp3.Response.Builder()
                                .request(req)
                                .code(403)
                                .message("网络请求已被拦截")
                                .protocol(Protocol.HTTP_2)
                                .body(ResponseBody.create(
                                        MediaType
                                                .get("application/json; charset=UTF-8"),
                                        ""))
                                .build();
                        return res;
                    }
                    if (RequestSender.logEnabled) {
                        // Logs the value of req.url() together with the first body part's content.
                        Log.i("RetrofitHttpEngine", req.url().toString() + "   " + (bodyPart != null ? bodyPart.getContent() : ""));
                    }
                    Request.Builder requestBuilder = req.newBuilder();
                    Map<String, String> headers = request.getHeaders();
                    if (headers != null) {
                        // A failure while adding headers is reported through onError. The call
                        // still proceeds with the headers added so far, so the listener may also
                        // see a later completion.
                        try {
                            for (String name : headers.keySet()) {
                                // Headers are added through Request.Builder.addHeader, using the
                                // ApiRequest header map.
                                requestBuilder.addHeader(name, headers.get(name));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            callback.onError(task, e);
                        }
                    }
                    req = requestBuilder.build();
                    okhttp3.Response response = chain.proceed(req);
                    if (response != null) {
                        Headers headerSet = response.headers();
                        if (headerSet != null) {
                            // values(name) already returns every value of a repeated header, so
                            // putting the same name again just stores the same list.
                            Map<String, List<String>> headerMap = new HashMap<String, List<String>>();
                            for (int i=0; i<headerSet.size(); i++) {
                                String name = headerSet.name(i);
                                headerMap.put(name, headerSet.values(name));
                            }
                            // Reported before the body is converted, so onHeaders comes before
                            // onComplete or onError for a response that reached the network.
                            callback.onHeaders(task, headerMap);
                        }
                    }
                    return response;
                }
            });
            // A new OkHttpClient and a new Retrofit are built for every request, so settings made
            // here apply to this call only.
            builder.client(task.requestBuilder.build());
            Retrofit retrofit = builder.build();
            ApiService apiService = retrofit.create(ApiService.class);
            RequestBody body = RequestBody.create(MediaType.get("application/json; charset=UTF-8"), "");
            if (bodyPart != null) {
                body = RequestBody.create(MediaType.get(bodyPart.getMediaType()), ByteString.of(bodyPart.getBytes()));
            }
            String tag = TextUtils.isEmpty(request.getTag()) ? "" : request.getTag();
            HashMap<String, String> params = queryMap;
            // Only GET, POST and PUT produce a call. Any other method leaves state.call null, so
            // nothing is sent and no completion is reported.
            switch (request.getMethod()) {
                case "GET": {
                    state.call = apiService.getRequest(tag, params);
                    break;
                }
                case "POST": {
                    state.call = apiService.postRequest(tag, params, body);
                    break;
                }
                case "PUT": {
                    state.call = apiService.putRequest(tag, params, body);
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.onError(task, e);
        }
    }

    /**
     * Returns the task at once; the response is delivered later by ResponseCallback on Retrofit's
     * callback executor.
     */
    @Override
    public  <R> ApiCall enqueue(ApiRequest request, @NonNull HttpRequestCallback<R> callback) {
        HttpTask task = new HttpTask();
        RetrofitHttpEngine.this.doRequest(task, request, callback);
        // doRequest sets the state before anything can fail, so this cast and read never see null.
        RequestState state = (RequestState) task.getState();
        Call<JsonObject> call = state.call;
        if (call != null) {
            call.enqueue(new ResponseCallback(this, state, callback, task, request));
        }
        return task;
    }

    @Override
    public  HttpEngine newEngine() {
        return new RetrofitHttpEngine();
    }

    /**
     * Blocks the calling thread on call.execute. Returns the parsed result, or null when building
     * the call fails, the HTTP status is an error, or parsing fails. With no callback nothing can
     * parse the response, so no request is made and null is returned.
     */
    @Override
    public  <R> R executeSync(ApiRequest request, @Nullable HttpRequestCallback<R> callback) {
        if (callback == null) {
            return null;
        }
        HttpTask task = new HttpTask();
        task.setRequest(request);
        RetrofitHttpEngine.this.doRequest(task, request, callback);
        RequestState state = (RequestState) task.getState();
        Call<JsonObject> call = ((RequestState) task.getState()).call;
        if (call != null) {
            try {
                Response<JsonObject> response = call.execute();
                if (response.isSuccessful()) {
                    state.result = callback.parseResponse(task, response.body());
                    // The result is returned even when the task was canceled; only the onComplete
                    // notification is skipped. That notification is posted to the request's own
                    // executor.
                    if (!task.isCanceled()) {
                        request.getCallbackExecutor().execute(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResult(task, (R) state.result);
                            }
                        });
                    }
                } else {
                    // A non-2xx status becomes an HttpException carrying the error body text and
                    // the status code.
                    HttpException e = new HttpException(response.errorBody().string());
                    e.httpCode = response.code();
                    callback.onError(task, e);
                }
            } catch (Exception e) {
                // Network, parsing or error-body failures cancel the task before onError runs, so
                // later cancellation checks see it as canceled.
                task.cancel();
                e.printStackTrace();
                callback.onError(task, e);
            }
        }
        return (R) state.result;
    }

    /**
     * Per-call state shared by doRequest, the engine methods, ResponseCallback and
     * ResponseNotifier: the Retrofit call to run and the result parsed from its body.
     */
    public static class RequestState implements CallState {
        public Call<JsonObject> call;
        private boolean canceled;
        Object result;

        @Override
        public boolean isCanceled() {
            return this.canceled;
        }
    }

    /**
     * Each method targets the relative path {api} and appends every map entry as a query
     * parameter; POST and PUT also send the prepared body.
     */
    public interface ApiService  {
        @GET("{api}")
        public Call<JsonObject> getRequest(@Path("api") String apiName, @QueryMap HashMap<String, String> params);
        @POST("{api}")
        public Call<JsonObject> postRequest(@Path("api") String apiName, @QueryMap HashMap<String, String> params, @Body RequestBody data);
        @PUT("{api}")
        public Call<JsonObject> putRequest(@Path("api") String apiName, @QueryMap HashMap<String, String> params, @Body RequestBody data);
    }

    /**
     * The ApiCall handed back to callers; it also keeps the OkHttpClient builder used for its
     * request.
     */
    public static class HttpTask extends ApiCall {
        public OkHttpClient.Builder requestBuilder;

        @Override
        public void setState(CallState state) {
            super.setState(state);
        }
    }

    /**
     * Thrown for non-2xx responses. The engine and ResponseCallback set httpCode to the status; it
     * stays 0 when a constructor is used on its own.
     */
    public static class HttpException extends RuntimeException {
        public int httpCode;
        public HttpException() {
        }

        public HttpException(String message) {
            super(message);
        }

        public HttpException(String message, Throwable cause) {
            super(message, cause);
        }

        public HttpException(Throwable cause) {
            super(cause);
        }

        public HttpException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
            super(message, cause, enableSuppression, writableStackTrace);
        }
    }
}
