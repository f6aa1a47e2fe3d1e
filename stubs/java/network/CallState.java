/*
 * Stand-in for the HTTP library's (com.lorrerel.qutts) CallState: per-call state an engine keeps
 * on its ApiCall.
 */
package network;

public interface CallState {
    boolean isCanceled();
}
