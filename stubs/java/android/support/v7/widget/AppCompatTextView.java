/*
 * Stand-in for the old support library's android.support.v7.widget.AppCompatTextView, which the
 * served emojicon 1.4.1 (EmojiconTextView) still extends; the app runs on androidx, so this hands
 * everything on to androidx's AppCompatTextView.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;

public class AppCompatTextView extends androidx.appcompat.widget.AppCompatTextView {
    public AppCompatTextView(Context context) {
        super(context);
    }

    public AppCompatTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AppCompatTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
