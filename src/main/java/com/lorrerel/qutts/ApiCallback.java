/*
 * The short callback form of an API request: onSuccess gets the reply's data when the server
 * answered with valid data, onFailure gets the reply's code and message otherwise, or -1 and the
 * error when the request itself failed. It goes through ZenvafenApi.ResultCallback, so requests
 * carry the app's headers and the reply envelope is parsed the same way as for other callers.
 */
package com.lorrerel.qutts;

import com.jalvifen.zenvafen3.config.ZenvafenApi;

public abstract class ApiCallback<T> extends ZenvafenApi.ResultCallback<T> {

    public abstract void onSuccess(T response);

    public abstract void onFailure(int code, String message);

    @Override
    public void onResult(ApiCall call, ZenvafenApi.ApiResponse<T> result) {
        if (isValidResponse(result)) {
            onSuccess(result.data);
        } else {
            onFailure(result == null ? -1 : result.code, result == null || result.msg == null ? "" : result.msg);
        }
    }

    @Override
    protected void handleFailure(ApiCall call, Throwable error) {
        super.handleFailure(call, error);
        onFailure(-1, String.valueOf(error));
    }
}
