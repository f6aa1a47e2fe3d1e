/*
 * Glide resource for any Drawable, with nothing to free. It is created only through wrap, which
 * turns a null drawable into a null resource.
 */
package drawable;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.engine.Resource;

/**
 * 一个简单的 {@link Resource} 的包装 {@link Drawable}.
 */
final class SimpleDrawableResource extends DrawableResource<Drawable> {

    @Nullable
    static Resource<Drawable> wrap(@Nullable Drawable drawable) {
        return drawable != null ? new SimpleDrawableResource(drawable) : null;
    }

    private SimpleDrawableResource(Drawable drawable) {
        super(drawable);
    }

    @NonNull
    @Override
    public Class<Drawable> getResourceClass() {
        return (Class<Drawable>) drawable.getClass();
    }

    @Override
    public void recycle() {
        // Do nothing.
    }

    @Override
    public int getSize() {
        // Estimates four bytes per pixel with a floor of 1. For example, 100×50 gives 20000, while
        // a missing width of -1 times a height of 20 gives -80, which is reported as 1.
        return Math.max(1, drawable.getIntrinsicWidth() * drawable.getIntrinsicHeight() * 4);
    }
}
