/*
 * Stand-in for the HTTP library's (com.lorrerel.qutts) HttpRequest: a named API request of one
 * service, sent by the engine registered under its engine name.
 */
package com.lorrerel.qutts;

public interface HttpRequest extends ApiRequest {
    void addHeader(String name, String value);

    String getApiName();

    String getHttpMethod();

    String getEngineName();

    /** @return this request */
    HttpRequest setEngineName(String engineName);

    HttpRequest copy();
}
