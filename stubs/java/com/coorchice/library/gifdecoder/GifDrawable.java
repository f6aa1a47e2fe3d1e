/*
 * Stand-in for SuperTextView's GIF drawable (com.coorchice.library.gifdecoder.GifDrawable): an
 * animated GIF decoded with android.graphics.Movie, played from the time it starts drawing.
 */
package com.coorchice.library.gifdecoder;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Movie;
import android.graphics.PixelFormat;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

public class GifDrawable extends Drawable implements Animatable {
    private Movie movie;
    private long startTime = -1;
    private boolean playing = true;
    private int alpha = 255;

    public GifDrawable(Movie movie) {
        this.movie = movie;
    }

    /** Decodes a GIF file; null when it is not one. */
    public static GifDrawable createDrawable(String path) {
        Movie movie = Movie.decodeFile(path);
        return movie == null ? null : new GifDrawable(movie);
    }

    @Override
    public void draw(Canvas canvas) {
        if (movie == null) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        if (startTime < 0) {
            startTime = now;
        }
        int duration = movie.duration();
        if (playing && duration > 0) {
            movie.setTime((int) ((now - startTime) % duration));
        }
        int save = canvas.save();
        float sx = getBounds().width() / (float) Math.max(1, movie.width());
        float sy = getBounds().height() / (float) Math.max(1, movie.height());
        canvas.translate(getBounds().left, getBounds().top);
        canvas.scale(sx, sy);
        movie.draw(canvas, 0, 0);
        canvas.restoreToCount(save);
        if (playing && duration > 0) {
            invalidateSelf();
        }
    }

    @Override
    public int getIntrinsicWidth() {
        return movie == null ? -1 : movie.width();
    }

    @Override
    public int getIntrinsicHeight() {
        return movie == null ? -1 : movie.height();
    }

    @Override
    public void start() {
        playing = true;
        invalidateSelf();
    }

    @Override
    public void stop() {
        playing = false;
    }

    @Override
    public boolean isRunning() {
        return playing;
    }

    public void play() {
        start();
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Stops and lets the decoded frames go. */
    public void destroy() {
        playing = false;
        movie = null;
    }

    /**
     * This stub stores the alpha, but draw never applies it, so the GIF draws unaffected; a
     * Drawable is expected to honour setAlpha.
     */
    @Override
    public void setAlpha(int alpha) {
        this.alpha = alpha;
    }

    /**
     * This stub's empty body ignores the colour filter, which a Drawable is expected to apply to
     * what it draws.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
