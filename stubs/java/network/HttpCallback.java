/*
 * Stand-in for the HTTP library's (com.lorrerel.qutts) HttpCallback: what a caller of
 * RequestSender gets told about one request. onPrepareRequest runs before the request is sent
 * (it may add headers; true stops the request), then come the response headers, parseResult turns
 * the body (a Gson JsonObject or the raw bytes, as the engine gives it) into T, and onResult gets
 * it; onError gets any failure. The result type defaults to the type argument given by the
 * callback's class, e.g. List<X> for new SomeCallback<List<X>>() { ... }.
 */
package network;

import com.lorrerel.qutts.ApiCall;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

public abstract class HttpCallback<T> {

    public void onStart() {
    }

    /** @return true to stop the request */
    public boolean onPrepareRequest(ApiCall call) {
        return false;
    }

    public void onSendProgress(long current, long total) {
    }

    public void onReceiveProgress(long current, long total) {
    }

    public void onResponseHeaders(ApiCall call, Map<String, List<String>> headers) {
    }

    @SuppressWarnings("unchecked")
    public T parseResult(ApiCall call, Object body) {
        return (T) body;
    }

    public void onResult(ApiCall call, T result) {
    }

    public void onError(ApiCall call, Throwable error) {
    }

    public boolean isSuccess(T result) {
        return result != null;
    }

    /** The first type argument the callback's class gives to its generic superclass. */
    public Type getResultType() {
        for (Class<?> c = getClass(); c != null && c != HttpCallback.class; c = c.getSuperclass()) {
            Type t = c.getGenericSuperclass();
            if (t instanceof ParameterizedType) {
                Type arg = ((ParameterizedType) t).getActualTypeArguments()[0];
                if (arg instanceof Class || arg instanceof ParameterizedType) {
                    return arg;
                }
            }
        }
        return Object.class;
    }
}
