/*
 * Stand-in for the HTTP library's (com.lorrerel.qutts) CallState: per-call state an engine keeps
 * on its ApiCall; it is also the call's task (RequestTask) where the engine keeps no other transfer.
 */
package network;

public interface CallState extends RequestTask {
}
