/*
 * Drives a view's visibility with two inflated animator sets. show starts a set, delayed by the
 * timeout, that makes the view invisible when it finishes without being cancelled. hide cancels
 * that set and, only if the view was already invisible, makes it visible and plays the other set.
 * Pivots are stored as fractions of the view's size and reapplied before each start.
 */
package fastscroll;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.view.View;

import androidx.annotation.AnimatorRes;

import com.futuremind.recyclerviewfastscroll.R;

public class ScrollAnimator {

    protected final View view;
    protected AnimatorSet showAnimator;
    protected AnimatorSet hideAnimator;

    private float pivotXFraction, pivotYFraction;

    protected ScrollAnimator (View view, @AnimatorRes int showAnimatorRes, @AnimatorRes int hideAnimatorRes,
                              float pivotXFraction, float pivotYFraction, int timeout) {
        this.view = view;
        this.pivotXFraction = pivotXFraction;
        this.pivotYFraction = pivotYFraction;

        showAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(view.getContext(),
                hideAnimatorRes);

        // The timeout becomes the start delay, so the view is left alone for that long after show.
        showAnimator.setStartDelay(timeout);
        showAnimator.setTarget(view);

        hideAnimator = (AnimatorSet) AnimatorInflater.loadAnimator(view.getContext(),
                showAnimatorRes);
        hideAnimator.setTarget(view);

        // Make the view invisible when this animator ends, unless it was cancelled
        showAnimator.addListener(new AnimatorListenerAdapter() {
            // Set by onAnimationCancel, so the onAnimationEnd that follows a cancel leaves the
            // view visible. It is cleared after every end so the next run can hide the view again.
            boolean cancelled;

            @Override
            public void onAnimationCancel (Animator animation) {
                super.onAnimationCancel(animation);
                this.cancelled = true;
            }

            @Override
            public void onAnimationEnd (Animator animation) {
                super.onAnimationEnd(animation);
                if (!this.cancelled) view.setVisibility(View.INVISIBLE);
                this.cancelled = false;
            }
        });

        updatePivot();
    }

    /**
     * Updates pivot points and starts {@code showAnimator}
     */
    public void show () {
        updatePivot();
        showAnimator.start();
    }


    /**
     * Cancels {@code showAnimator}; if the view is invisible, makes it visible and starts {@code hideAnimator}
     */
    public void hide () {
        showAnimator.cancel();
        // Only a hidden view is revealed and animated. Calling hide while the view is still
        // visible just stops the pending set.
        if (view.getVisibility() == View.INVISIBLE) {
            view.setVisibility(View.VISIBLE);
            updatePivot();
            hideAnimator.start();
        }
    }

    /**
     * Updates pivot points
     */
    protected void updatePivot () {
        // Pivots use the measured size, which is zero before the first measure, so they are
        // recomputed on every show and hide. A fraction of 1 on a 200 px wide view puts the pivot
        // at x = 200.
        view.setPivotX(pivotXFraction * view.getMeasuredWidth());
        view.setPivotY(pivotYFraction * view.getMeasuredHeight());
    }

    public static class DefaultBuilder extends Builder<ScrollAnimator> {
        public DefaultBuilder(View view) {
            super(view);
        }

        @Override
        public ScrollAnimator build() {
            return new ScrollAnimator(view, showAnimatorRes, hideAnimatorRes, pivotX, pivotY, duration);
        }
    }

    public static abstract class Builder<T extends ScrollAnimator> {
        protected final View view;
        protected int showAnimatorRes = R.animator.fastscroll__default_show;
        protected int hideAnimatorRes = R.animator.fastscroll__default_hide;
        /**
         * Passed to the constructor as the timeout, which is the start delay in milliseconds of
         * the set run by show.
         */
        protected int duration = 1000;
        protected float pivotX = .5f, pivotY = .5f;

        public Builder(View view) {
            this.view = view;
        }

        public Builder<T> setPivotX(float pivotX) {
            this.pivotX = pivotX;
            return this;
        }

        public Builder<T> setPivotY(float pivotY) {
            this.pivotY = pivotY;
            return this;
        }

        public abstract T build();
    }
}
