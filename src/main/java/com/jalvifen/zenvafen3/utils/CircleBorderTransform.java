/*
 * Produces a Bitmap of the requested output size. The source image is stretched to fit, clipped to
 * a rounded rectangle inset by the border width, and optionally outlined with a stroke in the
 * border color. The transform method forwards to the static transformBitmap. Methods updateDiskCacheKey, equals
 * and hashCode all depend on the same three fields: radius, borderWidth and borderColor.
 */
package com.jalvifen.zenvafen3.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.util.Util;

import java.nio.ByteBuffer;
import java.security.MessageDigest;

public class CircleBorderTransform extends com.bumptech.glide.load.resource.bitmap.BitmapTransformation {
    private static final byte[] ID_BYTES = "com.jalvifen.zenvafen3.utils.GlideCircleTransformWithBorder".getBytes(Key.CHARSET);
    private float borderWidth;
    private int borderColor;
    private float radius;

    public CircleBorderTransform(Context context, float radius, float borderWidth, int borderColor) {
        // Border width is scaled by the system display density, so 2 at density 3 becomes 6 px.
        // The radius is used as given.
        this.borderWidth = borderWidth * Resources.getSystem().getDisplayMetrics().density;
        this.borderColor = borderColor;
        this.radius = radius;
    }

    public static Bitmap transformBitmap(Bitmap source, BitmapPool pool, int outWidth, int outHeight, float radius, float borderWidth, int borderColor) {
        // A null source yields null without touching the pool.
        if (source == null) return null;

        final int width = source.getWidth();
        final int height = source.getHeight();
        float width1 = outWidth;
        float height1 = outHeight;

        Matrix matrix = new Matrix();
        // Each axis is scaled separately, so the aspect ratio is not kept: a 200×100 source drawn
        // into 100×100 uses factors 0.5 and 1.0.
        matrix.setScale(1.0f * width1 / width, 1.0f * height1 / height);
        Bitmap result = null;
        // The bitmap returned by pool.get is used when there is one; otherwise a fresh ARGB_8888
        // bitmap is allocated.
        if (pool != null)
            result = pool.get(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        if (result == null)
            result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);

        //drawRoundRect
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);

        // The fill is inset by borderWidth on every side. The border stroke below is centered on
        // this same rect, so it spans half its width inward and half outward.
        RectF rect = new RectF(borderWidth, borderWidth, width1 - borderWidth, height1 - borderWidth);
        canvas.drawRoundRect(rect, radius, radius, paint);

        //Border Draw
        if (borderWidth > 0) {
            Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            borderPaint.setDither(true);
            borderPaint.setAntiAlias(true);
            borderPaint.setColor(borderColor);
            borderPaint.setStyle(Paint.Style.STROKE);
            //Stroke Width
            borderPaint.setStrokeWidth(borderWidth);
            canvas.drawRoundRect(rect, radius, radius, borderPaint);
        }

        return result;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        messageDigest.update(ID_BYTES);
        // The two floats are written with their full bits and the color as an int, filling 12 of
        // the 24 allocated bytes. The remaining bytes stay zero and are digested as well.
        messageDigest.update(ByteBuffer.allocate(24).putFloat(this.radius).putFloat(this.borderWidth).putInt(this.borderColor).array());
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap toTransform, int outWidth, int outHeight) {
        return transformBitmap(toTransform, pool, outWidth, outHeight, this.radius, this.borderWidth, this.borderColor);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof CircleBorderTransform)) return false;
        CircleBorderTransform borderTransform = (CircleBorderTransform) o;
        return this.radius == borderTransform.radius && this.borderWidth == borderTransform.borderWidth && this.borderColor == borderTransform.borderColor;
    }

    @Override
    public int hashCode() {
        // Built from the same three fields that equals compares, starting from a fixed seed.
        int hashCode = Util.hashCode(Util.hashCode(Util.hashCode(-1149368083, Util.hashCode(this.radius)), Util.hashCode(this.borderWidth)), Util.hashCode(this.borderColor));
        return hashCode;
    }
}
