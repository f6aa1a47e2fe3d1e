/*
 * Stand-in for the crop view of the app's Matisse fork (com.zhihu.matisse.internal.ui.widget): an
 * image the user moves and zooms under a fixed focus frame (rectangle or circle), and saves the
 * part inside the frame to a file, scaled to the size asked for.
 */
package com.zhihu.matisse.internal.ui.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class CropImageView extends AppCompatImageView {

    public enum Style {
        RECTANGLE, CIRCLE
    }

    public interface OnBitmapSaveCompleteListener {
        void onBitmapSaveSuccess(File file);

        void onBitmapSaveError(File file);
    }

    private Style focusStyle = Style.RECTANGLE;
    private int focusWidth = 250;
    private int focusHeight = 250;
    private final RectF focusRect = new RectF();
    private final Matrix matrix = new Matrix();
    private final Paint maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path focusPath = new Path();
    private final PointF last = new PointF();
    private final ScaleGestureDetector scaleDetector;
    private OnBitmapSaveCompleteListener listener;
    private boolean saving;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        maskPaint.setColor(0xAF000000);
        borderPaint.setColor(Color.WHITE);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(context.getResources().getDisplayMetrics().density);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                matrix.postScale(detector.getScaleFactor(), detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                setImageMatrix(matrix);
                return true;
            }
        });
    }

    public void setFocusStyle(Style style) {
        this.focusStyle = style;
        invalidate();
    }

    public void setFocusWidth(int width) {
        this.focusWidth = width;
        fitImage();
    }

    public void setFocusHeight(int height) {
        this.focusHeight = height;
        fitImage();
    }

    public void setOnBitmapSaveCompleteListener(OnBitmapSaveCompleteListener listener) {
        this.listener = listener;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        fitImage();
    }

    /** The bitmap turned by degrees (a new bitmap, or the same one for 0). */
    public Bitmap rotate(Bitmap bitmap, int degrees) {
        if (degrees == 0 || bitmap == null) {
            return bitmap;
        }
        Matrix m = new Matrix();
        m.setRotate(degrees, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
        if (rotated != bitmap) {
            bitmap.recycle();
        }
        return rotated;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fitImage();
    }

    /** Centres the image and scales it so that it covers the focus frame. */
    private void fitImage() {
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        focusRect.set((w - focusWidth) / 2f, (h - focusHeight) / 2f, (w + focusWidth) / 2f, (h + focusHeight) / 2f);
        focusPath.reset();
        if (focusStyle == Style.CIRCLE) {
            focusPath.addCircle(focusRect.centerX(), focusRect.centerY(), Math.min(focusWidth, focusHeight) / 2f, Path.Direction.CCW);
        } else {
            focusPath.addRect(focusRect, Path.Direction.CCW);
        }
        if (getDrawable() != null) {
            int dw = getDrawable().getIntrinsicWidth();
            int dh = getDrawable().getIntrinsicHeight();
            if (dw > 0 && dh > 0) {
                float scale = Math.max(focusWidth / (float) dw, focusHeight / (float) dh);
                scale = Math.max(scale, Math.min(w / (float) dw, h / (float) dh));
                matrix.reset();
                matrix.postScale(scale, scale);
                matrix.postTranslate((w - dw * scale) / 2f, (h - dh * scale) / 2f);
                setImageMatrix(matrix);
            }
        }
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                last.set(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    matrix.postTranslate(event.getX() - last.x, event.getY() - last.y);
                    setImageMatrix(matrix);
                }
                last.set(event.getX(), event.getY());
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int save = canvas.save();
        canvas.clipOutPath(focusPath);
        canvas.drawRect(0, 0, getWidth(), getHeight(), maskPaint);
        canvas.restoreToCount(save);
        canvas.drawPath(focusPath, borderPaint);
    }

    /** The part of the image inside the focus frame, at display size. */
    private Bitmap cropFocus() {
        if (getDrawable() == null || focusRect.isEmpty()) {
            return null;
        }
        Bitmap out = Bitmap.createBitmap((int) focusRect.width(), (int) focusRect.height(), Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        c.translate(-focusRect.left, -focusRect.top);
        c.concat(matrix);
        getDrawable().draw(c);
        return out;
    }

    /**
     * Saves the framed part to a new file in folder, scaled to expectWidth x expectHeight (or, with
     * lockAspectRatio, fitted inside them keeping the frame's shape); the listener is told on the
     * main thread.
     */
    public void saveBitmapToFile(File folder, int expectWidth, int expectHeight, boolean lockAspectRatio) {
        if (saving) {
            return;
        }
        saving = true;
        final Bitmap cropped = cropFocus();
        final Handler main = new Handler(Looper.getMainLooper());
        final File file = new File(folder, "IMG_" + System.currentTimeMillis() + (focusStyle == Style.CIRCLE ? ".png" : ".jpg"));
        new Thread(() -> {
            boolean ok = false;
            try {
                if (cropped != null) {
                    int w = expectWidth > 0 ? expectWidth : cropped.getWidth();
                    int h = expectHeight > 0 ? expectHeight : cropped.getHeight();
                    if (lockAspectRatio) {
                        float scale = Math.min(w / (float) cropped.getWidth(), h / (float) cropped.getHeight());
                        w = Math.max(1, Math.round(cropped.getWidth() * scale));
                        h = Math.max(1, Math.round(cropped.getHeight() * scale));
                    }
                    Bitmap scaled = Bitmap.createScaledBitmap(cropped, w, h, true);
                    if (!folder.exists()) {
                        folder.mkdirs();
                    }
                    try (OutputStream os = new FileOutputStream(file)) {
                        ok = scaled.compress(focusStyle == Style.CIRCLE ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, 90, os);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final boolean success = ok;
            main.post(() -> {
                saving = false;
                if (listener != null) {
                    if (success) {
                        listener.onBitmapSaveSuccess(file);
                    } else {
                        listener.onBitmapSaveError(file);
                    }
                }
            });
        }, "CropImageView").start();
    }
}
