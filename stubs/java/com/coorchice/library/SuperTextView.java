/*
 * Stand-in for SuperTextView (com.coorchice.library, CoorChice): a TextView that draws its own
 * rounded background (solid colour, stroke, corner radius), up to two "state" drawables placed by a
 * DrawableMode (or the first one as a rounded background image), and a pressed text colour.
 * Only the members the app calls.
 */
package com.coorchice.library;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

public class SuperTextView extends TextView {

    /** Where a state drawable is drawn. */
    public enum DrawableMode {
        LEFT, TOP, RIGHT, BOTTOM, LEFT_TOP, RIGHT_TOP, LEFT_BOTTOM, RIGHT_BOTTOM, FILL, CENTER
    }

    private float corner;
    private int solid;
    private float strokeWidth;
    private int strokeColor;
    private Drawable drawable;
    private Drawable drawable2;
    private boolean isShowState;
    private boolean isShowState2;
    private DrawableMode stateDrawableMode = DrawableMode.CENTER;
    private DrawableMode stateDrawable2Mode = DrawableMode.CENTER;
    private float drawableRotate;
    private float drawable2Rotate;
    private float drawable2Width;
    private float drawable2Height;
    private boolean drawableAsBackground;
    private BitmapShader drawableBackgroundShader;
    private int pressTextColor = -99;
    private ColorStateList normalTextColors;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public SuperTextView(Context context) {
        super(context);
    }

    /**
     * In this stub, XML attributes (corner, solid colour, stroke, drawables) are not read, so
     * every field keeps its default until set from code; the library's SuperTextView reads them
     * from its styled attributes.
     */
    public SuperTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SuperTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public float getCorner() {
        return corner;
    }

    public SuperTextView setCorner(float corner) {
        this.corner = corner;
        postInvalidate();
        return this;
    }

    public int getSolid() {
        return solid;
    }

    public SuperTextView setSolid(int solid) {
        this.solid = solid;
        postInvalidate();
        return this;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public SuperTextView setStrokeWidth(float strokeWidth) {
        this.strokeWidth = strokeWidth;
        postInvalidate();
        return this;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public SuperTextView setStrokeColor(int strokeColor) {
        this.strokeColor = strokeColor;
        postInvalidate();
        return this;
    }

    public Drawable getDrawable() {
        return drawable;
    }

    /** Sets the first state drawable and shows it. */
    public SuperTextView setDrawable(Drawable drawable) {
        if (this.drawable != null && this.drawable != drawable) {
            this.drawable.setCallback(null);
        }
        this.drawable = drawable;
        this.drawableBackgroundShader = null;
        if (drawable != null) {
            drawable.setCallback(this);
            isShowState = true;
        }
        postInvalidate();
        return this;
    }

    public SuperTextView setDrawable(int drawableRes) {
        return setDrawable(getContext().getDrawable(drawableRes));
    }

    public Drawable getDrawable2() {
        return drawable2;
    }

    public SuperTextView setDrawable2(Drawable drawable) {
        if (this.drawable2 != null && this.drawable2 != drawable) {
            this.drawable2.setCallback(null);
        }
        this.drawable2 = drawable;
        if (drawable != null) {
            drawable.setCallback(this);
            isShowState2 = true;
        }
        postInvalidate();
        return this;
    }

    public SuperTextView setDrawable2(int drawableRes) {
        return setDrawable2(getContext().getDrawable(drawableRes));
    }

    public boolean isShowState() {
        return isShowState;
    }

    public SuperTextView setShowState(boolean showState) {
        this.isShowState = showState;
        postInvalidate();
        return this;
    }

    public boolean isShowState2() {
        return isShowState2;
    }

    public SuperTextView setShowState2(boolean showState) {
        this.isShowState2 = showState;
        postInvalidate();
        return this;
    }

    public DrawableMode getStateDrawableMode() {
        return stateDrawableMode;
    }

    public SuperTextView setStateDrawableMode(DrawableMode mode) {
        this.stateDrawableMode = mode;
        postInvalidate();
        return this;
    }

    public DrawableMode getStateDrawable2Mode() {
        return stateDrawable2Mode;
    }

    public SuperTextView setStateDrawable2Mode(DrawableMode mode) {
        this.stateDrawable2Mode = mode;
        postInvalidate();
        return this;
    }

    public SuperTextView setDrawableRotate(float rotate) {
        this.drawableRotate = rotate;
        postInvalidate();
        return this;
    }

    public float getDrawable2Width() {
        return drawable2Width;
    }

    public SuperTextView setDrawable2Width(float width) {
        this.drawable2Width = width;
        postInvalidate();
        return this;
    }

    public float getDrawable2Height() {
        return drawable2Height;
    }

    public SuperTextView setDrawable2Height(float height) {
        this.drawable2Height = height;
        postInvalidate();
        return this;
    }

    public SuperTextView setDrawable2Rotate(float rotate) {
        this.drawable2Rotate = rotate;
        postInvalidate();
        return this;
    }

    public boolean isDrawableAsBackground() {
        return drawableAsBackground;
    }

    /** Draws the first state drawable as the background image, clipped to the corners. */
    public SuperTextView setDrawableAsBackground(boolean drawableAsBackground) {
        this.drawableAsBackground = drawableAsBackground;
        this.drawableBackgroundShader = null;
        postInvalidate();
        return this;
    }

    public SuperTextView setPressTextColor(int color) {
        this.pressTextColor = color;
        return this;
    }

    @Override
    protected boolean verifyDrawable(Drawable who) {
        return who == drawable || who == drawable2 || super.verifyDrawable(who);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pressTextColor != -99) {
            int action = event.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                normalTextColors = getTextColors();
                setTextColor(pressTextColor);
            } else if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && normalTextColors != null) {
                setTextColor(normalTextColors);
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        float half = strokeWidth / 2f;
        rect.set(half, half, w - half, h - half);
        float radius = Math.min(corner, Math.min(w, h) / 2f);
        if (solid != 0) {
            paint.setShader(null);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(solid);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        if (drawableAsBackground && isShowState && drawable != null) {
            drawBackgroundDrawable(canvas, w, h, radius);
        } else if (isShowState && drawable != null) {
            drawStateDrawable(canvas, drawable, stateDrawableMode, drawableRotate, w, h, 0, 0);
        }
        if (isShowState2 && drawable2 != null) {
            drawStateDrawable(canvas, drawable2, stateDrawable2Mode, drawable2Rotate, w, h, drawable2Width, drawable2Height);
        }
        if (strokeWidth > 0 && strokeColor != 0) {
            paint.setShader(null);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(strokeWidth);
            paint.setColor(strokeColor);
            canvas.drawRoundRect(rect, radius, radius, paint);
        }
        super.onDraw(canvas);
    }

    private void drawBackgroundDrawable(Canvas canvas, int w, int h, float radius) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (drawableBackgroundShader == null) {
            Bitmap bitmap;
            if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
                bitmap = ((BitmapDrawable) drawable).getBitmap();
            } else {
                bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(bitmap);
                drawable.setBounds(0, 0, w, h);
                drawable.draw(c);
            }
            drawableBackgroundShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            Matrix m = new Matrix();
            float scale = Math.max(w / (float) Math.max(1, bitmap.getWidth()), h / (float) Math.max(1, bitmap.getHeight()));
            m.setScale(scale, scale);
            m.postTranslate((w - bitmap.getWidth() * scale) / 2f, (h - bitmap.getHeight() * scale) / 2f);
            drawableBackgroundShader.setLocalMatrix(m);
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setShader(drawableBackgroundShader);
        canvas.drawRoundRect(rect, radius, radius, paint);
        paint.setShader(null);
    }

    private void drawStateDrawable(Canvas canvas, Drawable d, DrawableMode mode, float rotate, int w, int h, float sizeW, float sizeH) {
        int dw = sizeW > 0 ? (int) sizeW : d.getIntrinsicWidth() > 0 ? Math.min(d.getIntrinsicWidth(), w) : w;
        int dh = sizeH > 0 ? (int) sizeH : d.getIntrinsicHeight() > 0 ? Math.min(d.getIntrinsicHeight(), h) : h;
        int left;
        int top;
        switch (mode) {
            case LEFT: left = 0; top = (h - dh) / 2; break;
            case TOP: left = (w - dw) / 2; top = 0; break;
            case RIGHT: left = w - dw; top = (h - dh) / 2; break;
            case BOTTOM: left = (w - dw) / 2; top = h - dh; break;
            case LEFT_TOP: left = 0; top = 0; break;
            case RIGHT_TOP: left = w - dw; top = 0; break;
            case LEFT_BOTTOM: left = 0; top = h - dh; break;
            case RIGHT_BOTTOM: left = w - dw; top = h - dh; break;
            case FILL: left = 0; top = 0; dw = w; dh = h; break;
            case CENTER:
            default: left = (w - dw) / 2; top = (h - dh) / 2; break;
        }
        d.setBounds(left, top, left + dw, top + dh);
        int save = canvas.save();
        if (rotate != 0) {
            canvas.rotate(rotate, left + dw / 2f, top + dh / 2f);
        }
        d.draw(canvas);
        canvas.restoreToCount(save);
    }
}
