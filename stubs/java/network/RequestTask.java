/*
 * Stand-in for the HTTP library's (com.lorrerel.qutts) RequestTask: the transfer an engine runs
 * for one ApiCall (a connection, its streams), which can tell whether it was canceled.
 */
package network;

public interface RequestTask {
    boolean isCanceled();
}
