/*
 * Runnable posted to the request's callback executor that passes the already parsed result to the
 * listener's onComplete.
 */
package com.jalvifen.zenvafen3.utils;

class ResponseNotifier implements Runnable {

    final ResponseCallback callback;

    ResponseNotifier(ResponseCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.listener.onResult(callback.task, callback.state.result);
    }
}
