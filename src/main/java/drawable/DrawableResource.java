/*
 * Wraps a non-null Drawable as a Glide resource. The constructor rejects null, get hands out a
 * fresh copy whenever the drawable can be cloned, and initialize warms up the backing bitmap
 * before the first draw.
 */
package drawable;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.Initializable;
import com.bumptech.glide.load.engine.Resource;
import com.bumptech.glide.load.resource.gif.GifDrawable;

import com.bumptech.glide.util.Preconditions;

/**
 * {@link Drawable} 资源实现。
 *
 * @param <T> {@link Drawable} 的具体类型。
 */
public abstract class DrawableResource<T extends Drawable> implements Resource<T>, Initializable {

    protected final T drawable;

    public DrawableResource(T drawable) {
        this.drawable = Preconditions.checkNotNull(drawable);
    }

    /**
     * {@inheritDoc}
     */
    @NonNull
    @Override
    public final T get() {
        // A new drawable from the shared constant state gives each caller its own instance with
        // its own bounds. Without a constant state, the single stored instance is returned.
        final Drawable.ConstantState constantState = drawable.getConstantState();
        if (constantState == null) {
            return drawable;
        } else {
            return (T) constantState.newDrawable();
        }
    }

    @Override
    public void initialize() {
        // Only bitmap and GIF drawables are prepared, and for a GIF only its first frame.
        if (drawable instanceof BitmapDrawable) {
            ((BitmapDrawable) drawable).getBitmap().prepareToDraw();
        } else if (drawable instanceof GifDrawable) {
            ((GifDrawable) drawable).getFirstFrame().prepareToDraw();
        }
    }
}
