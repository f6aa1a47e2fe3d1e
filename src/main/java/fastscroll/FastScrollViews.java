/*
 * Provides the fast scroller's handle and bubble views and their behaviour; DefaultFastScrollViews
 * is the default one. The scroller it works for is its "orientation" (vertical or not).
 */
package fastscroll;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.futuremind.recyclerviewfastscroll.FastScroller;

/**
 * Subclasses supply the views and two ScrollCallbacks; the four public on* methods forward
 * scroller events to both of them, handle first and then bubble.
 */
public abstract class FastScrollViews {
    private FastScroller scroller;
    private ScrollCallbacks handleCallbacks;
    private ScrollCallbacks bubbleCallbacks;

    public void setFastScroller(FastScroller scroller) {
        this.scroller = scroller;
    }

    /**
     * setFastScroller must be called first, because getContext and getOrientation read the stored
     * scroller and getContext dereferences it.
     */
    protected Context getContext() {
        return scroller.getContext();
    }

    protected FastScroller getOrientation() {
        return scroller;
    }

    public abstract View createHandleView(ViewGroup parent);

    public abstract View createBubbleView(ViewGroup parent);

    public abstract TextView getBubbleView();

    public abstract int getBubbleOffset();

    protected abstract ScrollCallbacks createHandleAnimators();

    protected abstract ScrollCallbacks createAnimators();

    /**
     * The callbacks are created on first use and cached; if createHandleAnimators returns null,
     * the field stays null, so it is asked again on each event and the handle is skipped.
     */
    private ScrollCallbacks handle() {
        if (handleCallbacks == null) {
            handleCallbacks = createHandleAnimators();
        }
        return handleCallbacks;
    }

    /**
     * The bubble uses the same lazy caching, through createAnimators.
     */
    private ScrollCallbacks bubble() {
        if (bubbleCallbacks == null) {
            bubbleCallbacks = createAnimators();
        }
        return bubbleCallbacks;
    }

    /**
     * A grab maps to onShow and a release to onHide, while scroll start and finish map to
     * onShowStart and onHideStart.
     */
    public void onHandleGrabbed() {
        if (handle() != null) {
            handle().onShow();
        }
        if (bubble() != null) {
            bubble().onShow();
        }
    }

    public void onHandleReleased() {
        if (handle() != null) {
            handle().onHide();
        }
        if (bubble() != null) {
            bubble().onHide();
        }
    }

    public void onScrollStarted() {
        if (handle() != null) {
            handle().onShowStart();
        }
        if (bubble() != null) {
            bubble().onShowStart();
        }
    }

    public void onScrollFinished() {
        if (handle() != null) {
            handle().onHideStart();
        }
        if (bubble() != null) {
            bubble().onHideStart();
        }
    }
}
