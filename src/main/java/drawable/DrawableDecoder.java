/*
 * Accepts every drawable source and passes it straight to SimpleDrawableResource.wrap, ignoring
 * the requested width, height and options. The very same drawable object is wrapped.
 */
package drawable;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.load.ResourceDecoder;
import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.load.Options;

/**
 * Wraps incoming {@link Drawable}s in a {@link Resource}.
 *
 * <p>Note - This decoder does no validation or transformation of the incoming drawables.
 */
public class DrawableDecoder implements ResourceDecoder<Drawable, Drawable> {

    @Override
    public boolean handles(@NonNull Drawable source, @NonNull Options options) {
        // Always true, so this decoder claims every Drawable input regardless of options.
        return true;
    }

    @Nullable
    @Override
    public Resource<Drawable> decode(@NonNull Drawable source, int width, int height,
                                  @NonNull Options options) {
        return SimpleDrawableResource.wrap(source);
    }

}
