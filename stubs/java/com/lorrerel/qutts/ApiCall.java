/*
 * Stand-in for the HTTP library's (com.lorrerel.qutts) ApiCall: one sent request as its caller
 * and engine see it — the request, the engine's transfer (task) and state, and cancellation.
 */
package com.lorrerel.qutts;

import network.CallState;
import network.RequestTask;

public class ApiCall {
    private volatile boolean canceled;
    private HttpRequest request;
    private RequestTask task;
    private CallState state;

    public HttpRequest getRequest() {
        return request;
    }

    public void setRequest(ApiRequest request) {
        this.request = (HttpRequest) request;
    }

    /** The engine's transfer; an engine that sets none (e.g. Retrofit's) has its per-call state as the task. */
    public RequestTask getTask() {
        return task != null ? task : state;
    }

    public void setTask(RequestTask task) {
        this.task = task;
    }

    public CallState getState() {
        return state;
    }

    public void setState(CallState state) {
        this.state = state;
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled
                || (task != null && task.isCanceled())
                || (state != null && state.isCanceled());
    }

    /** Not canceled: its answer will still be delivered. */
    public boolean isActive() {
        return !isCanceled();
    }
}
