/*
 * Stand-in for BGAQRCode's ScanBoxView (cn.bingoogolapple.qrcode.core): the square scan frame drawn
 * over the camera preview (rectWidth wide, topOffset from the top; centred when topOffset is
 * negative), with a dim mask around it, corner marks, a moving scan line and a tip text below.
 */
package cn.bingoogolapple.qrcode.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.view.View;

public class ScanBoxView extends View {
    private int rectWidth;
    private int topOffset = -1;
    private String tipText = "";
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint mTipPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mFramingRect = new Rect();
    private float scanLineTop;
    private boolean qrCodeStyle = true;

    /**
     * This stub takes no attribute set and fixes the mask colour, corner size and line look in
     * code, unlike the library's scan frame, which reads these from the view's XML attributes.
     */
    public ScanBoxView(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        rectWidth = (int) (200 * density);
        mTipPaint.setColor(Color.WHITE);
        mTipPaint.setTextSize(14 * density);
        mTipPaint.setTextAlign(Paint.Align.CENTER);
    }

    public int getRectWidth() {
        return rectWidth;
    }

    public void setRectWidth(int rectWidth) {
        this.rectWidth = rectWidth;
        requestLayout();
        invalidate();
    }

    public int getTopOffset() {
        return topOffset;
    }

    public void setTopOffset(int topOffset) {
        this.topOffset = topOffset;
        invalidate();
    }

    public void setTipText(String tipText) {
        this.tipText = tipText == null ? "" : tipText;
        invalidate();
    }

    void setQRCodeStyle(boolean qrCode) {
        qrCodeStyle = qrCode;
        invalidate();
    }

    /** The frame in this view's coordinates. */
    public Rect getFramingRect() {
        int left = (getWidth() - rectWidth) / 2;
        int top = topOffset >= 0 ? topOffset : (getHeight() - rectWidth) / 2;
        int height = qrCodeStyle ? rectWidth : rectWidth / 2;
        mFramingRect.set(left, top, left + rectWidth, top + height);
        return mFramingRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Rect frame = getFramingRect();
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0x33000000);
        canvas.drawRect(0, 0, getWidth(), frame.top, mPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, mPaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, mPaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), mPaint);
        float density = getResources().getDisplayMetrics().density;
        float corner = 20 * density;
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(3 * density);
        canvas.drawLine(frame.left, frame.top, frame.left + corner, frame.top, mPaint);
        canvas.drawLine(frame.left, frame.top, frame.left, frame.top + corner, mPaint);
        canvas.drawLine(frame.right, frame.top, frame.right - corner, frame.top, mPaint);
        canvas.drawLine(frame.right, frame.top, frame.right, frame.top + corner, mPaint);
        canvas.drawLine(frame.left, frame.bottom, frame.left + corner, frame.bottom, mPaint);
        canvas.drawLine(frame.left, frame.bottom, frame.left, frame.bottom - corner, mPaint);
        canvas.drawLine(frame.right, frame.bottom, frame.right - corner, frame.bottom, mPaint);
        canvas.drawLine(frame.right, frame.bottom, frame.right, frame.bottom - corner, mPaint);
        if (scanLineTop < frame.top || scanLineTop > frame.bottom) {
            scanLineTop = frame.top;
        }
        canvas.drawLine(frame.left, scanLineTop, frame.right, scanLineTop, mPaint);
        if (!tipText.isEmpty()) {
            canvas.drawText(tipText, getWidth() / 2f, frame.bottom + mTipPaint.getTextSize() * 2, mTipPaint);
        }
        scanLineTop += 2 * density;
        postInvalidateDelayed(16, frame.left, frame.top, frame.right, frame.bottom);
    }
}
