/*
 * Receives the asynchronous Retrofit result for one call started by enqueue and turns it into
 * listener events. A successful body is parsed into the shared RequestState and announced through
 * ResponseNotifier on the request's executor. Error statuses and exceptions become onError.
 */
package com.jalvifen.zenvafen3.utils;

import com.lorrerel.qutts.ApiRequest;
import com.google.gson.JsonObject;

import http.HttpRequestCallback;
import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

class ResponseCallback implements Callback<JsonObject> {
    final RetrofitHttpEngine.RequestState state;
    final HttpRequestCallback listener;
    final ApiRequest request;
    final RetrofitHttpEngine.HttpTask task;

    ResponseCallback(RetrofitHttpEngine retrofitHttpEngine, RetrofitHttpEngine.RequestState state, HttpRequestCallback listener, RetrofitHttpEngine.HttpTask task, ApiRequest request) {
        this.state = state;
        this.listener = listener;
        this.task = task;
        this.request = request;
    }

    @Override
    public void onResponse(Call<JsonObject> call, Response<JsonObject> response) {
        try {
            if (response.isSuccessful()) {
                    state.result = listener.parseResponse(task, response.body());
                    if (!task.isCanceled()) {
                        request.getCallbackExecutor().execute(new ResponseNotifier(this));
                    }
            } else {
                // The tag is prefixed to the error body text so the failing endpoint appears in
                // the message, and the status is kept in httpCode.
                RetrofitHttpEngine.HttpException e = new RetrofitHttpEngine.HttpException(request.getTag() + "  " + response.errorBody().string());
                e.httpCode = response.code();
                listener.onError(task, e);
            }
        } catch (Exception e) {
            e.printStackTrace();
            task.cancel();
            onFailure(call, e);
        }
    }

    @Override
    public void onFailure(Call<JsonObject> call, Throwable t) {
        listener.onError(task, t);
    }

}
