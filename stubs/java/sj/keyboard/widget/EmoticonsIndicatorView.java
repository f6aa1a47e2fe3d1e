/*
 * Stand-in for XhsEmoticonsKeyboard's EmoticonsIndicatorView (sj.keyboard.widget): one dot per page
 * of the shown emoticon set, the current page's dot highlighted.
 */
package sj.keyboard.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import sj.keyboard.data.PageSetEntity;

/**
 * Dot radius is a quarter of the view's height, centres three radii apart and the row centred; a
 * single page draws nothing, and a set without an indicator hides the view.
 */
public class EmoticonsIndicatorView extends View {
    private int count;
    private int current;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public EmoticonsIndicatorView(Context context) {
        super(context);
    }

    public EmoticonsIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void playTo(int position, PageSetEntity pageSetEntity) {
        if (!show(pageSetEntity)) {
            return;
        }
        count = pageSetEntity.getPageCount();
        current = position;
        invalidate();
    }

    public void playBy(int startPosition, int nextPosition, PageSetEntity pageSetEntity) {
        playTo(nextPosition, pageSetEntity);
    }

    private boolean show(PageSetEntity pageSetEntity) {
        boolean show = pageSetEntity != null && pageSetEntity.isShowIndicator();
        setVisibility(show ? VISIBLE : INVISIBLE);
        return show;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (count <= 1) {
            return;
        }
        float r = getHeight() / 4f;
        float gap = r * 3;
        float start = (getWidth() - (count - 1) * gap) / 2f;
        for (int i = 0; i < count; i++) {
            paint.setColor(i == current ? 0xFF888888 : 0xFFD8D8D8);
            canvas.drawCircle(start + i * gap, getHeight() / 2f, r, paint);
        }
    }
}
