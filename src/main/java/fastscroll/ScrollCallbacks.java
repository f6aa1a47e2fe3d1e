/*
 * What a fast-scroller part (the bubble, the handle) does as scrolling starts and stops and as the
 * handle is grabbed (show) and released (hide).
 */
package fastscroll;

public interface ScrollCallbacks {
    void onShowStart();

    void onShow();

    void onHideStart();

    void onHide();
}
