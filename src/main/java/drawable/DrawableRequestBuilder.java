/*
 * Builds Glide transition options for drawable loads, with a cross-fade as the default. Each
 * with-method builds the next input and passes it down to transition, which is inherited from
 * TransitionOptions and returns this builder for chaining.
 */
package drawable;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;

import com.bumptech.glide.TransitionOptions;

import com.bumptech.glide.request.transition.DrawableCrossFadeFactory;

/**
 * {@link Drawable} 的过渡选项。
 */
public final class DrawableRequestBuilder extends TransitionOptions<DrawableRequestBuilder, Drawable> {

    @NonNull
    public static DrawableRequestBuilder createDefault() {
        // Creates a fresh instance on every call, so callers never share one options object.
        return new DrawableRequestBuilder().withCrossFade();
    }

    @NonNull
    public DrawableRequestBuilder withCrossFade() {
        return withTransitionBuilder(new DrawableCrossFadeFactory.Builder());
    }

    @NonNull
    public DrawableRequestBuilder withTransitionBuilder(@NonNull DrawableCrossFadeFactory.Builder builder) {
        return withTransitionOptions(builder.build());
    }

    @SuppressWarnings("WeakerAccess")
    @NonNull
    public DrawableRequestBuilder withTransitionOptions(@NonNull DrawableCrossFadeFactory options) {
        return transition(options);
    }
}
