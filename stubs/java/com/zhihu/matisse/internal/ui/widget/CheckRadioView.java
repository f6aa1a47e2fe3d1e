/*
 * Stand-in for Matisse's CheckRadioView (com.zhihu.matisse.internal.ui.widget): a round check mark
 * that is filled when checked.
 */
package com.zhihu.matisse.internal.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class CheckRadioView extends AppCompatImageView {
    private boolean checked;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CheckRadioView(Context context) {
        super(context);
    }

    public CheckRadioView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Matisse swaps in its radio on/off drawable and tint here, while this stub only redraws and
     * paints its own circle when no drawable is set.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (getDrawable() != null) {
            return;
        }
        float r = Math.min(getWidth(), getHeight()) / 2f;
        float stroke = r / 6f;
        paint.setStrokeWidth(stroke);
        paint.setColor(checked ? 0xFF1E8AE8 : 0xFF9E9E9E);
        paint.setStyle(checked ? Paint.Style.FILL : Paint.Style.STROKE);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r - stroke, paint);
        if (checked) {
            paint.setColor(0xFFFFFFFF);
            paint.setStyle(Paint.Style.STROKE);
            float cx = getWidth() / 2f;
            float cy = getHeight() / 2f;
            canvas.drawLine(cx - r / 2.5f, cy, cx - r / 8f, cy + r / 3f, paint);
            canvas.drawLine(cx - r / 8f, cy + r / 3f, cx + r / 2.5f, cy - r / 3f, paint);
        }
    }
}
