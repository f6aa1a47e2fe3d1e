/*
 * Draws one straight dashed line through the middle of the view. The line is vertical or
 * horizontal according to an orientation read from XML or set through setOrientation. Each draw
 * rewinds a single reused Path, sets the stroke width and strokes the path with the base class's
 * paint and dash effect.
 */
package com.talvatia.dashedline;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * 类似于 View 的虚线
 */
public class DashedLine extends BaseDashedLine {

    /**
     * 虚线的方向
     */
    private int orientation;
    /**
     * 路径
     */
    private Path path;

    /**
     * 构造方法
     */
    public DashedLine(Context context) {
        super(context);
        initPath();
    }

    public DashedLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPath();
    }

    private void initPath() {
        path = new Path();
    }

    /**
     * The default 0 equals LinearLayout.HORIZONTAL, so the line is horizontal unless the attribute
     * says otherwise.
     */
    @Override
    protected void applyAttributes(TypedArray array) {
        // 虚线方向, 横线还是竖线
        orientation = array.getInt(R.styleable.DashedLine_dashOrientation, 0);
    }

    /**
     * The strokeWidth parameter is not used. A stored width of 0 means the stroke fills the view's
     * thickness: the full width for a vertical line and the full height for a horizontal one, so a
     * 3 px tall horizontal view gets a 3 px stroke.
     */
    @Override
    protected void drawDashedLine(Canvas canvas, Paint paint, float strokeWidth) {
        // 获取宽高
        int width = getWidth();
        int height = getHeight();
        // 设置宽度
        this.paint.setStrokeWidth(this.strokeWidth == 0
                ? (orientation == LinearLayout.VERTICAL ? width : height)
                : this.strokeWidth);

        // 画竖线
        path.rewind();
        // rewind clears the previous segment while keeping the path object, so nothing is
        // allocated per frame.
        if (orientation == LinearLayout.VERTICAL) {
            // width / 2 is integer division, so an odd width of 5 puts the vertical line at x = 2.
            path.moveTo(width / 2, 0);
            path.lineTo(width / 2, height);
        }
        // 画横线
        else {
            path.moveTo(0, height / 2);
            path.lineTo(width, height / 2);
        }
        canvas.drawPath(path, paint);
    }

    /**
     * 设置虚线的方向
     */
    public void setOrientation(Orientation orientation) {
        // Maps the public enum to the LinearLayout constants kept in the field. Nothing is redrawn
        // until the next onDraw.
        switch (orientation) {
            case HORIZONTAL:
                this.orientation = LinearLayout.HORIZONTAL;
                break;
            case VERTICAL:
                this.orientation = LinearLayout.VERTICAL;
                break;
        }
    }

    public enum Orientation {
        HORIZONTAL, VERTICAL
    }
}
