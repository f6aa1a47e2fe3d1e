/*
 * Stand-in for HappyBubble's BubbleLayout (com.xujiaji.happybubble, xujiaji): a FrameLayout drawn
 * as a speech bubble — a rounded rectangle (colour or image) with a pointer ("look") on one side,
 * a shadow, and padding that keeps the content inside the bubble. A tap outside the bubble's shape
 * goes to the OnClickEdgeListener.
 */
package com.xujiaji.happybubble;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * FrameLayout that paints itself as a rounded rectangle joined to a triangular pointer on the side
 * set by mLook. initPadding pads the content by twice mBubblePadding, plus the pointer length on
 * the pointer's side. initData rebuilds the shape whenever onSizeChanged, invalidate or
 * postInvalidate runs, so setters that do not call initPadding show only after the next
 * invalidate. The pointer's offset is clamped so it stays between the bubble's edges, and the
 * corner radius is capped at half the shorter side. onDraw fills the path, then fills it again
 * with the optional image stretched over the inner rectangle. An ACTION_DOWN outside the path
 * calls the edge listener, and FrameLayout still receives the event. Sizes scale with density: at
 * density 2 the pointer is 26 wide and 24 long, and mBubblePadding is 16.
 */
public class BubbleLayout extends FrameLayout {

    /** The side the pointer is on. */
    public enum Look {
        LEFT(1), TOP(2), RIGHT(3), BOTTOM(4);

        final int value;

        Look(int value) {
            this.value = value;
        }
    }

    public interface OnClickEdgeListener {
        void edge();
    }

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
    private final Path mPath = new Path();
    private Look mLook = Look.BOTTOM;
    private int mBubblePadding;
    private int mWidth;
    private int mHeight;
    private int mLeft;
    private int mTop;
    private int mRight;
    private int mBottom;
    private int mLookPosition;
    private int mLookWidth;
    private int mLookLength;
    private int mShadowColor = Color.GRAY;
    private int mShadowRadius;
    private int mShadowX;
    private int mShadowY;
    private int mBubbleRadius;
    private int mBubbleColor = Color.WHITE;
    private Bitmap mBubbleImageBg;
    private OnClickEdgeListener mListener;
    private final Region mRegion = new Region();

    public BubbleLayout(Context context) {
        this(context, null);
    }

    public BubbleLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setLayerType(LAYER_TYPE_SOFTWARE, null);
        setWillNotDraw(false);
        float density = context.getResources().getDisplayMetrics().density;
        mLookWidth = (int) (13 * density);
        mLookLength = (int) (12 * density);
        mShadowRadius = (int) (3.3f * density);
        mShadowY = (int) (1 * density);
        mBubbleRadius = (int) (8 * density);
        mBubblePadding = (int) (8 * density);
        mLookPosition = mLookWidth;
        initPadding();
    }

    /** Pads the content so it stays inside the bubble and clear of the pointer. */
    public void initPadding() {
        int p = mBubblePadding * 2;
        switch (mLook) {
            case BOTTOM:
                setPadding(p, p, p, mLookLength + p);
                break;
            case TOP:
                setPadding(p, p + mLookLength, p, p);
                break;
            case LEFT:
                setPadding(p + mLookLength, p, p, p);
                break;
            case RIGHT:
                setPadding(p, p, p + mLookLength, p);
                break;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mWidth = w;
        mHeight = h;
        initData();
    }

    @Override
    public void invalidate() {
        initData();
        super.invalidate();
    }

    @Override
    public void postInvalidate() {
        initData();
        super.postInvalidate();
    }

    private void initData() {
        mPaint.setPathEffect(null);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setShadowLayer(mShadowRadius, mShadowX, mShadowY, mShadowColor);
        mLeft = mBubblePadding + (mLook == Look.LEFT ? mLookLength : 0);
        mTop = mBubblePadding + (mLook == Look.TOP ? mLookLength : 0);
        mRight = mWidth - mBubblePadding - (mLook == Look.RIGHT ? mLookLength : 0);
        mBottom = mHeight - mBubblePadding - (mLook == Look.BOTTOM ? mLookLength : 0);
        mPaint.setColor(mBubbleColor);
        mPath.reset();
        float r = Math.min(mBubbleRadius, Math.max(0, Math.min(mRight - mLeft, mBottom - mTop) / 2f));
        mPath.addRoundRect(new RectF(mLeft, mTop, mRight, mBottom), r, r, Path.Direction.CW);
        if (mLookLength > 0 && mLookWidth > 0) {
            Path look = new Path();
            boolean horizontal = mLook == Look.TOP || mLook == Look.BOTTOM;
            int max = horizontal ? mRight - mLookWidth : mBottom - mLookWidth;
            int min = horizontal ? mLeft : mTop;
            int pos = Math.max(min, Math.min(max, mLookPosition));
            switch (mLook) {
                case BOTTOM:
                    look.moveTo(pos, mBottom);
                    look.lineTo(pos + mLookWidth / 2f, mBottom + mLookLength);
                    look.lineTo(pos + mLookWidth, mBottom);
                    break;
                case TOP:
                    look.moveTo(pos, mTop);
                    look.lineTo(pos + mLookWidth / 2f, mTop - mLookLength);
                    look.lineTo(pos + mLookWidth, mTop);
                    break;
                case LEFT:
                    look.moveTo(mLeft, pos);
                    look.lineTo(mLeft - mLookLength, pos + mLookWidth / 2f);
                    look.lineTo(mLeft, pos + mLookWidth);
                    break;
                case RIGHT:
                    look.moveTo(mRight, pos);
                    look.lineTo(mRight + mLookLength, pos + mLookWidth / 2f);
                    look.lineTo(mRight, pos + mLookWidth);
                    break;
            }
            look.close();
            mPath.op(look, Path.Op.UNION);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(mPath, mPaint);
        if (mBubbleImageBg != null && mWidth > 0 && mHeight > 0) {
            Paint imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            BitmapShader shader = new BitmapShader(mBubbleImageBg, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix m = new Matrix();
            m.setRectToRect(new RectF(0, 0, mBubbleImageBg.getWidth(), mBubbleImageBg.getHeight()),
                    new RectF(mLeft, mTop, mRight, mBottom), Matrix.ScaleToFit.FILL);
            shader.setLocalMatrix(m);
            imagePaint.setShader(shader);
            canvas.drawPath(mPath, imagePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            RectF bounds = new RectF();
            mPath.computeBounds(bounds, true);
            mRegion.setPath(mPath, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
            if (!mRegion.contains((int) event.getX(), (int) event.getY()) && mListener != null) {
                mListener.edge();
            }
        }
        return super.onTouchEvent(event);
    }

    public Paint getPaint() {
        return mPaint;
    }

    public Path getPath() {
        return mPath;
    }

    public Look getLook() {
        return mLook;
    }

    public void setLook(Look look) {
        mLook = look;
        initPadding();
    }

    public int getLookPosition() {
        return mLookPosition;
    }

    public void setLookPosition(int lookPosition) {
        mLookPosition = lookPosition;
    }

    public int getLookWidth() {
        return mLookWidth;
    }

    public void setLookWidth(int lookWidth) {
        mLookWidth = lookWidth;
    }

    public int getLookLength() {
        return mLookLength;
    }

    public void setLookLength(int lookLength) {
        mLookLength = lookLength;
        initPadding();
    }

    public int getShadowColor() {
        return mShadowColor;
    }

    public void setShadowColor(int shadowColor) {
        mShadowColor = shadowColor;
    }

    public int getShadowRadius() {
        return mShadowRadius;
    }

    public void setShadowRadius(int shadowRadius) {
        mShadowRadius = shadowRadius;
    }

    public int getShadowX() {
        return mShadowX;
    }

    public void setShadowX(int shadowX) {
        mShadowX = shadowX;
    }

    public int getShadowY() {
        return mShadowY;
    }

    public void setShadowY(int shadowY) {
        mShadowY = shadowY;
    }

    public int getBubbleRadius() {
        return mBubbleRadius;
    }

    public void setBubbleRadius(int bubbleRadius) {
        mBubbleRadius = bubbleRadius;
    }

    public int getBubbleColor() {
        return mBubbleColor;
    }

    public void setBubbleColor(int bubbleColor) {
        mBubbleColor = bubbleColor;
    }

    public int getBubblePadding() {
        return mBubblePadding;
    }

    public void setBubblePadding(int bubblePadding) {
        mBubblePadding = bubblePadding;
        initPadding();
    }

    public void setBubbleImageBg(Bitmap bubbleImageBg) {
        mBubbleImageBg = bubbleImageBg;
    }

    public void setOnClickEdgeListener(OnClickEdgeListener listener) {
        mListener = listener;
    }
}
