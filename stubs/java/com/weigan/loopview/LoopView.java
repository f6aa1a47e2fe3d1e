/*
 * Stand-in for LoopView (com.weigan.loopview, weigan): a vertical picker wheel of text items,
 * looping or not, with a centre band between two divider lines (firstLineY, secondLineY). It
 * scrolls by drag and fling, settles on the nearest item and reports it to its
 * OnItemSelectedListener; scroll states and steps go to its OnItemScrollListener.
 */
package com.weigan.loopview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.OverScroller;

import java.util.ArrayList;
import java.util.List;

/**
 * Items are drawn flat in onDraw, each at its own height and centred across the width, whereas the
 * library's LoopView draws them on a turning cylinder, so the ones away from the centre band
 * shrink and squash.
 */
public class LoopView extends View {
    public static final int SCROLL_STATE_IDLE = 0;
    public static final int SCROLL_STATE_SETTING = 1;
    public static final int SCROLL_STATE_DRAGGING = 2;
    public static final int SCROLL_STATE_SCROLLING = 3;

    private List<String> items = new ArrayList<>();
    private int itemsVisibleCount = 9;
    private float lineSpacingMultiplier = 2.0f;
    private boolean isLoop = true;
    private int textSize;
    private int centerTextColor = 0xff313131;
    private int outerTextColor = 0xffafafaf;
    private int dividerColor = 0xffc5c5c5;

    private Paint paintOuterText;
    private Paint paintCenterText;
    private Paint paintIndicator;

    private int initPosition = -1;
    private int selectedItem;
    private int preCurrentIndex = -1;
    private int totalScrollY;
    private float itemHeight;
    private int firstLineY;
    private int secondLineY;
    private int currentScrollState = SCROLL_STATE_IDLE;

    private OnItemSelectedListener onItemSelectedListener;
    private OnItemScrollListener onItemScrollListener;

    private final OverScroller scroller;
    private final GestureDetector gestureDetector;
    private final Rect textBounds = new Rect();
    /** Steps the scroller on animation frames, so a fling or settle ends (and reports) without a draw. */
    private final Runnable scrollStep = this::computeScroll;

    public LoopView(Context context) {
        this(context, null);
    }

    public LoopView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LoopView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = context.getResources().getDisplayMetrics().density;
        textSize = (int) (16 * density);
        scroller = new OverScroller(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scroller.forceFinished(true);
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                setScrollState(SCROLL_STATE_DRAGGING);
                scrollByOffset((int) distanceY);
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                setScrollState(SCROLL_STATE_SCROLLING);
                int min = isLoop ? Integer.MIN_VALUE / 2 : (int) (-initPositionIndex() * itemHeight);
                int max = isLoop ? Integer.MAX_VALUE / 2 : (int) ((items.size() - 1 - initPositionIndex()) * itemHeight);
                scroller.fling(0, totalScrollY, 0, (int) -velocityY, 0, 0, min, max);
                stepOnNextFrame();
                return true;
            }
        });
        initPaints();
    }

    private void initPaints() {
        paintOuterText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintOuterText.setColor(outerTextColor);
        paintOuterText.setTextSize(textSize);
        paintCenterText = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintCenterText.setColor(centerTextColor);
        paintCenterText.setTextSize(textSize);
        paintIndicator = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintIndicator.setColor(dividerColor);
    }

    public void setItems(List<String> items) {
        this.items = items == null ? new ArrayList<String>() : items;
        if (initPosition < 0 || initPosition >= this.items.size()) {
            initPosition = 0;
        }
        selectedItem = initPositionIndex();
        totalScrollY = 0;
        requestLayout();
        invalidate();
    }

    public void setInitPosition(int initPosition) {
        this.initPosition = initPosition;
        if (!items.isEmpty() && initPosition >= 0 && initPosition < items.size()) {
            selectedItem = initPosition;
            totalScrollY = 0;
            invalidate();
        }
    }

    /** Jumps to an item without animation, as if the wheel had settled there. */
    public void setCurrentPosition(int position) {
        if (items.isEmpty() || position < 0 || position >= items.size()) {
            return;
        }
        scroller.forceFinished(true);
        initPosition = position;
        totalScrollY = 0;
        selectedItem = position;
        preCurrentIndex = position;
        invalidate();
    }

    public int getSelectedItem() {
        return selectedItem;
    }

    public void setListener(OnItemSelectedListener listener) {
        this.onItemSelectedListener = listener;
    }

    public void setOnItemScrollListener(OnItemScrollListener listener) {
        this.onItemScrollListener = listener;
    }

    public void setNotLoop() {
        isLoop = false;
    }

    /** Text size in sp-like units (multiplied by the screen density). */
    public void setTextSize(float size) {
        if (size > 0) {
            textSize = (int) (getContext().getResources().getDisplayMetrics().density * size);
            paintOuterText.setTextSize(textSize);
            paintCenterText.setTextSize(textSize);
            requestLayout();
            invalidate();
        }
    }

    public void setItemsVisibleCount(int count) {
        if (count % 2 == 0) {
            count += 1;
        }
        itemsVisibleCount = count + 2;
        requestLayout();
    }

    public void setCenterTextColor(int color) {
        centerTextColor = color;
        paintCenterText.setColor(color);
        invalidate();
    }

    public void setOuterTextColor(int color) {
        outerTextColor = color;
        paintOuterText.setColor(color);
        invalidate();
    }

    public void setDividerColor(int color) {
        dividerColor = color;
        paintIndicator.setColor(color);
        invalidate();
    }

    private int initPositionIndex() {
        return Math.max(0, Math.min(initPosition, items.size() - 1));
    }

    private void setScrollState(int state) {
        if (state != currentScrollState) {
            int old = currentScrollState;
            currentScrollState = state;
            if (onItemScrollListener != null) {
                onItemScrollListener.onItemScrollStateChanged(this, selectedItem, old, state, totalScrollY);
            }
        }
    }

    private void scrollByOffset(int dy) {
        totalScrollY += dy;
        if (!isLoop) {
            int min = (int) (-initPositionIndex() * itemHeight);
            int max = (int) ((items.size() - 1 - initPositionIndex()) * itemHeight);
            totalScrollY = Math.max(min, Math.min(max, totalScrollY));
        }
        updateSelected();
        if (onItemScrollListener != null) {
            onItemScrollListener.onItemScrolling(this, selectedItem, currentScrollState, totalScrollY);
        }
        invalidate();
    }

    private void updateSelected() {
        if (items.isEmpty() || itemHeight <= 0) {
            return;
        }
        int change = Math.round(totalScrollY / itemHeight);
        int index = initPositionIndex() + change;
        int size = items.size();
        index = isLoop ? ((index % size) + size) % size : Math.max(0, Math.min(size - 1, index));
        selectedItem = index;
    }

    private void settle() {
        if (itemHeight <= 0) {
            return;
        }
        int target = Math.round(Math.round(totalScrollY / itemHeight) * itemHeight);
        if (target != totalScrollY) {
            setScrollState(SCROLL_STATE_SETTING);
            scroller.startScroll(0, totalScrollY, 0, target - totalScrollY, 200);
            stepOnNextFrame();
        } else {
            finishScroll();
        }
    }

    private void finishScroll() {
        updateSelected();
        setScrollState(SCROLL_STATE_IDLE);
        if (preCurrentIndex != selectedItem) {
            preCurrentIndex = selectedItem;
            if (onItemSelectedListener != null) {
                onItemSelectedListener.onItemSelected(selectedItem);
            }
        }
    }

    private void stepOnNextFrame() {
        removeCallbacks(scrollStep);
        postOnAnimation(scrollStep);
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollByOffset(scroller.getCurrY() - totalScrollY);
            if (scroller.isFinished()) {
                settle();
            } else {
                stepOnNextFrame();
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = gestureDetector.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && scroller.isFinished()) {
            settle();
        }
        if (action == MotionEvent.ACTION_DOWN && getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return handled || super.onTouchEvent(event);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        paintCenterText.getTextBounds("星期", 0, 2, textBounds);
        float textHeight = Math.max(textBounds.height(), textSize);
        itemHeight = lineSpacingMultiplier * textHeight;
        int wanted = (int) (itemHeight * (itemsVisibleCount - 2));
        int height = resolveSize(wanted, heightMeasureSpec);
        // A capped width is taken whole; a width left open is that of the widest label.
        int wantedWidth = getSuggestedMinimumWidth();
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        if (widthMode == MeasureSpec.AT_MOST) {
            wantedWidth = MeasureSpec.getSize(widthMeasureSpec);
        } else if (widthMode == MeasureSpec.UNSPECIFIED) {
            float widest = 0;
            for (String item : items) {
                widest = Math.max(widest, paintCenterText.measureText(item));
            }
            wantedWidth = Math.max(wantedWidth, (int) Math.ceil(widest) + textSize + getPaddingLeft() + getPaddingRight());
        }
        int width = resolveSize(wantedWidth, widthMeasureSpec);
        setMeasuredDimension(width, height);
        itemHeight = height / (float) Math.max(1, itemsVisibleCount - 2);
        firstLineY = (int) ((height - itemHeight) / 2f);
        secondLineY = (int) ((height + itemHeight) / 2f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int width = getWidth();
        canvas.drawLine(0, firstLineY, width, firstLineY, paintIndicator);
        canvas.drawLine(0, secondLineY, width, secondLineY, paintIndicator);
        if (items.isEmpty() || itemHeight <= 0) {
            return;
        }
        float centerY = getHeight() / 2f;
        float offset = totalScrollY - Math.round(totalScrollY / itemHeight) * itemHeight;
        int half = itemsVisibleCount / 2;
        int size = items.size();
        for (int i = -half; i <= half; i++) {
            int index = selectedItem + i;
            if (isLoop) {
                index = ((index % size) + size) % size;
            } else if (index < 0 || index >= size) {
                continue;
            }
            String text = items.get(index);
            float y = centerY + i * itemHeight - offset;
            boolean center = y > firstLineY && y < secondLineY;
            Paint p = center ? paintCenterText : paintOuterText;
            float textWidth = p.measureText(text);
            Paint.FontMetrics fm = p.getFontMetrics();
            float baseline = y - (fm.ascent + fm.descent) / 2f;
            canvas.drawText(text, (width - textWidth) / 2f, baseline, p);
        }
    }
}
