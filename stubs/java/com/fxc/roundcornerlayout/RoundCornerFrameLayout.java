/*
 * Stand-in for RoundCornerLayout's RoundCornerFrameLayout (com.fxc.roundcornerlayout): a
 * FrameLayout whose children are clipped to rounded corners. roundParams says which corners are
 * rounded and by how much (pixels), or that the view is clipped to a circle; setCornerRadius
 * rounds all four corners.
 */
package com.fxc.roundcornerlayout;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class RoundCornerFrameLayout extends FrameLayout {
    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private final RoundParams roundParams = new RoundParams(this);

    public RoundCornerFrameLayout(Context context) {
        super(context);
    }

    public RoundCornerFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        makeVpCanDraw();
    }

    /** The library turns drawing on for the layout so the clip applies. */
    public void makeVpCanDraw() {
        setWillNotDraw(false);
    }

    public RoundParams getRoundParams() {
        return roundParams;
    }

    public void setCornerRadius(float radius) {
        roundParams.roundCornerRadius = radius;
        roundParams.roundTopLeft = true;
        roundParams.roundTopRight = true;
        roundParams.roundBottomLeft = true;
        roundParams.roundBottomRight = true;
        invalidate();
    }

    public float getCornerRadius() {
        return roundParams.roundCornerRadius;
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        RoundParams p = roundParams;
        boolean anyCorner = p.roundTopLeft || p.roundTopRight || p.roundBottomLeft || p.roundBottomRight;
        if (!p.roundAsCircle && (!anyCorner || p.roundCornerRadius <= 0)) {
            super.dispatchDraw(canvas);
            return;
        }
        rect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        clipPath.reset();
        if (p.roundAsCircle) {
            float center = Math.min(getWidth(), getHeight()) / 2f;
            clipPath.addCircle(center, center, center, Path.Direction.CW);
        } else {
            float r = p.roundCornerRadius;
            float tl = p.roundTopLeft ? r : 0, tr = p.roundTopRight ? r : 0;
            float br = p.roundBottomRight ? r : 0, bl = p.roundBottomLeft ? r : 0;
            clipPath.addRoundRect(rect, new float[]{tl, tl, tr, tr, br, br, bl, bl}, Path.Direction.CW);
        }
        int save = canvas.save();
        canvas.clipPath(clipPath);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    /** Which corners are rounded; every change redraws the view. */
    public static class RoundParams {
        private final RoundCornerFrameLayout view;
        boolean roundAsCircle;
        float roundCornerRadius;
        boolean roundTopLeft;
        boolean roundTopRight;
        boolean roundBottomLeft;
        boolean roundBottomRight;

        public RoundParams(RoundCornerFrameLayout view) {
            this.view = view;
        }

        public boolean getRoundAsCircle() { return roundAsCircle; }
        public void setRoundAsCircle(boolean v) { roundAsCircle = v; view.invalidate(); }
        public float getRoundCornerRadius() { return roundCornerRadius; }
        public void setRoundCornerRadius(float v) { roundCornerRadius = v; view.invalidate(); }
        public boolean isRoundTopLeft() { return roundTopLeft; }
        public void setRoundTopLeft(boolean v) { roundTopLeft = v; view.invalidate(); }
        public boolean isRoundTopRight() { return roundTopRight; }
        public void setRoundTopRight(boolean v) { roundTopRight = v; view.invalidate(); }
        public boolean isRoundBottomLeft() { return roundBottomLeft; }
        public void setRoundBottomLeft(boolean v) { roundBottomLeft = v; view.invalidate(); }
        public boolean isRoundBottomRight() { return roundBottomRight; }
        public void setRoundBottomRight(boolean v) { roundBottomRight = v; view.invalidate(); }
    }
}
