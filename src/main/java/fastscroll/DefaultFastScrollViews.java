/*
 * Supplies the stock fast-scroll bubble and handle. The bubble is inflated from a layout whose
 * root must be a TextView, and the handle is a plain View with an inset background. Only the
 * bubble gets show and hide animations. The create methods store the views in fields that
 * getBubbleOffset and createAnimators read later, so those two must run after the views exist.
 */
package fastscroll;

import android.graphics.drawable.InsetDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.futuremind.recyclerviewfastscroll.R;
import com.futuremind.recyclerviewfastscroll.Utils;

public class DefaultFastScrollViews extends FastScrollViews {

    private View bubble, handle;

    @Override
    public int getBubbleOffset () {
        // Returns half the handle length minus the bubble length along the scroll axis. With a
        // vertical handle 40 px tall and a bubble 100 px tall, the offset is 20 - 100 = -80.
        return (int) ((getOrientation().isVertical()
                ? handle.getHeight() / 2f
                : handle.getWidth() / 2f
        ) - (getOrientation().isVertical()
                ? bubble.getHeight()
                : bubble.getWidth()
        ));
    }


    @Override
    protected ScrollCallbacks createAnimators () {
        return new AnimatorListenerAdapterWrapper(
                new ScrollAnimator.DefaultBuilder(bubble)
                        .setPivotX(1)
                        .setPivotY(1)
                        .build()
        );
    }

    @Override
    public TextView getBubbleView () {
        return (TextView) bubble;
    }

    @Override
    public View createBubbleView (ViewGroup parent) {
        bubble = LayoutInflater.from(getContext())
                .inflate(R.layout.fastscroll__default_bubble, parent, false);
        return bubble;
    }

    @Override
    public View createHandleView (ViewGroup parent) {
        handle = new View(getContext());
        // Insets go across the scroll axis: left and right when vertical, top and bottom when
        // horizontal.
        InsetDrawable d = new InsetDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fastscroll__default_handle),
                !getOrientation().isVertical() ? 0 : getContext().getResources().getDimensionPixelSize(R.dimen.fastscroll__handle_inset),
                !getOrientation().isVertical() ? getContext().getResources().getDimensionPixelSize(R.dimen.fastscroll__handle_inset) : 0,
                !getOrientation().isVertical() ? 0 : getContext().getResources().getDimensionPixelSize(R.dimen.fastscroll__handle_inset),
                !getOrientation().isVertical() ? getContext().getResources().getDimensionPixelSize(R.dimen.fastscroll__handle_inset) : 0);

        Utils.setBackground(handle, d);
        // Width and height swap with orientation, so the clickable width always lies across the
        // scroll axis.
        int width = getContext().getResources().getDimensionPixelSize(!getOrientation().isVertical() ? R.dimen.fastscroll__handle_height : R.dimen.fastscroll__handle_clickable_width);
        int height = getContext().getResources().getDimensionPixelSize(!getOrientation().isVertical() ? R.dimen.fastscroll__handle_clickable_width : R.dimen.fastscroll__handle_height);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, height);
        handle.setLayoutParams(params);
        return handle;
    }

    @Override
    protected ScrollCallbacks createHandleAnimators () {
        return null;
    }
}
