/*
 * Stand-in for the HTTP library's (com.lorrerel.qutts) engine.UrlConnectionTask: the transfer of
 * the built-in engine, one HttpURLConnection, which callers may tune before it connects.
 */
package com.lorrerel.qutts.engine;

import java.net.HttpURLConnection;

import network.RequestTask;

public class UrlConnectionTask implements RequestTask {
    private final HttpURLConnection connection;
    private volatile boolean canceled;

    public UrlConnectionTask(HttpURLConnection connection) {
        this.connection = connection;
    }

    public HttpURLConnection getConnection() {
        return connection;
    }

    public void cancel() {
        canceled = true;
        connection.disconnect();
    }

    @Override
    public boolean isCanceled() {
        return canceled;
    }
}
