/*
 * Callbacks for load state changes and access to a clickable failure view.
 */
package callback;

import android.view.View;

public interface LoadStateListener {
    void onLoading();

    void reset();

    void onLoadComplete();

    View getCanClickFailView();
}
