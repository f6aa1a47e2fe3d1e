/*
 * Callbacks for slide verification: success, failure, progress, reset and completion.
 */
package callback;

import com.ajguan.library.State;

public interface SlideVerifyListener {

    void onVerifySuccess();

    void onVerifyFailure();

    /**
     * Reports the maximum and current progress, the touch x position, whether the slide passed the
     * threshold, and a State.
     */
    void onVerifyProgress(float max, float progress, float touchX, boolean slideOverThreshold, State state);

    void reset();

    void complete();
}
