/*
 * Text view subclass that stores animators by int key, guards drawing, and lets null clear either
 * drawable. onDraw skips drawing at zero size and turns any drawing exception into a logged report
 * with the view id, text and hosting activity instead of a crash. Passing null to setDrawable or
 * setDrawable2 detaches the old drawable, calls its GIF methods when it is a GifDrawable, and
 * nulls the base class's private fields through reflection before asking for a redraw.
 */
package com.jalvifen.zenvafen3.widgets;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.SparseArray;

import com.lorrerel.java.memoryleakfixer.InnerClassHelper;
import com.lorrerel.java.memoryleakfixer.JavaReflectUtils;
import com.coorchice.library.SuperTextView;
import com.coorchice.library.gifdecoder.GifDrawable;
import com.jalvifen.zenvafen3.debug.CrashManager;

import java.lang.reflect.Field;

public class MySuperTextView extends SuperTextView {

    /**
     * Putting an existing key replaces the earlier animator; getAnimator returns null for an
     * unknown key. Nothing here starts or cancels them.
     */
    private SparseArray<ValueAnimator> animators;
    public MySuperTextView(Context context) {
        super(context);
        animators = new SparseArray<>();
    }

    public MySuperTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        animators = new SparseArray<>();
    }

    public MySuperTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        animators = new SparseArray<>();
    }

    public void putAnimator(int key, ValueAnimator animator) {
        animators.put(key, animator);
    }

    public ValueAnimator getAnimator(int key) {
        return animators.get(key);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // skip drawing while the view has no size; report any drawing failure
        try {
            if (getWidth() > 0 && getHeight() > 0) {
                super.onDraw(canvas);
            }
        }catch (Exception e) {
            Activity activity = InnerClassHelper.getActivityFromContext(getContext());
            // %08X prints the id as eight hex digits, e.g. 0x7F0A0001 becomes 7F0A0001; the
            // exception is swallowed, so the frame goes on without this view's content.
            CrashManager.logException(new RuntimeException(String.format("SuperTextViewException ID:%08X  Text:%s  Activity:%s", getId(), getText(), activity), e));
        }

    }

    @Override
    public SuperTextView setDrawable(Drawable drawable) {
        if (drawable == null) {
            Drawable old = getDrawable();
            if (old != null) {
                // Clearing the callback stops the old drawable from invalidating this view.
                old.setCallback(null);
                if (old instanceof GifDrawable){
                    GifDrawable gifDrawable = ((GifDrawable)old);
                    gifDrawable.stop();
                    gifDrawable.destroy();
                }
            }
            try {
                // The fields are private in the base class, so reflection is used; each field has
                // its own try, so failing on one does not block the next.
                Field field = JavaReflectUtils.getField(SuperTextView.class, "drawable");
                field.set(this, null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            try {
                // The background shader is cleared only for the first drawable; setDrawable2
                // resets no shader.
                Field field = JavaReflectUtils.getField(SuperTextView.class, "drawableBackgroundShader");
                field.set(this, null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            // postInvalidate schedules the redraw and can be called from any thread.
            postInvalidate();
            return this;
        }
        // A non-null drawable takes the normal base path.
        return super.setDrawable(drawable);
    }

    @Override
    public SuperTextView setDrawable2(Drawable drawable){
        if (drawable == null) {
            Drawable old = getDrawable2();
            if (old != null) {
                old.setCallback(null);
                if (old instanceof GifDrawable){
                    GifDrawable gifDrawable = ((GifDrawable)old);
                    gifDrawable.stop();
                    gifDrawable.destroy();
                }
            }
            try {
                Field field = JavaReflectUtils.getField(SuperTextView.class, "drawable2");
                field.set(this, null);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
            postInvalidate();
            return this;
        }
        return super.setDrawable2(drawable);
    }

}
