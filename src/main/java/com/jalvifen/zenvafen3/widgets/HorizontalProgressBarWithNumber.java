/*
 * Draws a horizontal progress bar with the percentage text placed at the progress position, so the
 * line is split into a reached part left of the text and an unreached part right of it. The
 * constructor reads XML attributes into the protected fields, falling back to the field defaults,
 * and then sets the shared Paint's text size and color. onMeasure stores mRealWidth, which onDraw
 * needs to place the text and bars. The setters only change fields and never redraw, so a change
 * shows at the next draw.
 */
package com.jalvifen.zenvafen3.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ProgressBar;

import com.jalvifen.zenvafen3.R;

public class HorizontalProgressBarWithNumber extends ProgressBar {

	/**
	 * painter of all drawing things
	 */
	protected Paint mPaint = new Paint();
	/**
	 * color of progress number
	 */
	protected int mCustomTextColor = 0xFFFC00D1;//default value
	/**
	 * size of text (sp) 文字的大小
	 */
	protected int mCustomTextSize = spToPx(10);
	/**
	 * offset between text and progressbar  文字和progressbar中间的间隔
	 */
	protected int mCustomTextOffset = dipToPx(10);//default 10dp
	/**
	 * height of reached progress bar
	 */
	protected int mCustomReachedBarHeight = dipToPx(2);
	/**
	 * color of reached bar 当前进度已经移动的颜色
	 */
	protected int mCustomReachedBarColor = 0xFFFC00D1;//default  same as the color of text
	/**
	 * color of unreached bar  progressbar其他没有走到的地方的颜色
	 */
	protected int mCustomUnReachedBarColor = 0xFFD3D6DA;//default
	/**
	 * height of unreached bar
	 */
	protected int mCustomUnReachedBarHeight = dipToPx(2);//default 2dp


	/**
	 * view width except padding
	 */
	protected int mRealWidth;
	/**
	 * When false, onDraw skips the text but still leaves its gap in the bar, because the text
	 * width is measured either way.
	 */
	protected boolean mIfDrawText = true;

	public HorizontalProgressBarWithNumber(Context context, AttributeSet attr) {
		this(context, attr, 0);
	}

	/**
	 * Converts a whole dp count to pixels with the current display metrics, truncating toward
	 * zero; field initializers call this after the ProgressBar constructor has run, so
	 * getResources() is available.
	 */
	protected int dipToPx(int dip) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip, getResources().getDisplayMetrics());
	}

	protected int spToPx(int sp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, getResources().getDisplayMetrics());
	}

	public HorizontalProgressBarWithNumber(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);

		// Attributes must be read first, since they can replace the default text size and color
		// that the Paint takes next.
		initAttributes(attrs);


		mPaint.setTextSize(mCustomTextSize);
		mPaint.setColor(mCustomTextColor);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.save();
		// The origin moves to the left padding edge and the vertical middle, so bars are drawn at
		// y = 0 and text is offset from that centre line.
		canvas.translate(getPaddingLeft(), getHeight() / 2);
		/**
		 * draw reached bar  绘制已经达到的条
		 */
		boolean noNeedBg = false;
		// Fraction done: progress 30 of max 100 gives 0.3, and with mRealWidth 400 the text starts
		// at x = 120.
		float radio = getProgress() * 1.0f / getMax();
		float progressPosX = (int) (mRealWidth * radio);
		String text = (int) (getProgress() * 100.0 / getMax()) + "%";
		float textWidth = mPaint.measureText(text);
		// Half of descent plus ascent; ascent is negative, so this is negative, and drawing at
		// -textHeight puts the text's vertical middle on the bar line.
		float textHeight = (mPaint.descent() + mPaint.ascent()) / 2;

		// Near the end the text would overflow, so it is pinned to the right edge and the
		// unreached bar is skipped: width 400, text 40 wide, position 380 gives text at 360.
		if (progressPosX + textWidth > mRealWidth) {
			progressPosX = mRealWidth - textWidth;
			noNeedBg = true;
		}
		// The reached line stops half the offset before the text; at progress 0 endX is negative
		// and no reached line is drawn.
		float endX = progressPosX - mCustomTextOffset / 2;
		if (endX > 0) {
			mPaint.setColor(mCustomReachedBarColor);
			mPaint.setStrokeWidth(mCustomReachedBarHeight);
			canvas.drawLine(0, 0, endX, 0, mPaint);
		}
		/**
		 * draw progress text
		 */
		if (mIfDrawText) {
			mPaint.setColor(mCustomTextColor);
			canvas.drawText(text, progressPosX, -textHeight, mPaint);
		}
		/**
		 * draw unreached bar
		 */
		if (!noNeedBg) {
			// Starts half the offset after the text's right end, mirroring the gap on the left.
			float start = progressPosX + mCustomTextOffset / 2 + textWidth;
			mPaint.setColor(mCustomUnReachedBarColor);
			mPaint.setStrokeWidth(mCustomUnReachedBarHeight);
			canvas.drawLine(start, 0, mRealWidth, 0, mPaint);
		}

		canvas.restore();
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Width is the spec size whatever its mode; only the height is computed from content.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		setMeasuredDimension(width, height);

		// Must follow setMeasuredDimension, because it reads the measured width, minus both
		// paddings.
		mRealWidth = getMeasuredWidth() - getPaddingRight() - getPaddingLeft();
	}

	private int measureHeight(int measureSpec) {
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);
		// With EXACTLY the given height is kept; otherwise it is padding plus the larger of the
		// thickest bar and the full text height, capped by the spec size under AT_MOST.
		if (mode != MeasureSpec.EXACTLY) {
			float textHeight = mPaint.descent() - mPaint.ascent();
			size = (int) (getPaddingTop() + getPaddingBottom() + Math.max(Math.max(mCustomReachedBarHeight, mCustomUnReachedBarHeight), Math.abs(textHeight)));
			if (mode == MeasureSpec.AT_MOST) {
				size = Math.min(size, MeasureSpec.getSize(measureSpec));
			}
		}
		return size;
	}


	private void initAttributes(AttributeSet attrs) {
		// Each getter's default is the current field value, so attributes left out keep the field
		// defaults; the reached color falls back to the text color just read.
		TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.HorizontalProgressBarWithNumber);
		mCustomTextColor = ta.getColor(R.styleable.HorizontalProgressBarWithNumber_progress_text_color, 0xFFFC00D1);
		mCustomTextSize = (int) ta.getDimension(R.styleable.HorizontalProgressBarWithNumber_progress_text_size, mCustomTextSize);

		mCustomReachedBarColor = ta.getColor(R.styleable.HorizontalProgressBarWithNumber_progress_reached_color, mCustomTextColor);
		mCustomUnReachedBarColor = ta.getColor(R.styleable.HorizontalProgressBarWithNumber_progress_unreached_color, 0xFFD3D6DA);

		mCustomReachedBarHeight = (int) ta.getDimension(R.styleable.HorizontalProgressBarWithNumber_progress_reached_bar_height, mCustomReachedBarHeight);
		mCustomUnReachedBarHeight = (int) ta.getDimension(R.styleable.HorizontalProgressBarWithNumber_progress_unreached_bar_height, mCustomUnReachedBarHeight);

		mCustomTextOffset = (int) ta.getDimension(R.styleable.HorizontalProgressBarWithNumber_progress_text_offset, mCustomTextOffset);

		// Any nonzero value hides the text; 0 keeps it visible.
		int textVisible = ta.getInt(R.styleable.HorizontalProgressBarWithNumber_progress_text_visibility, 0/*visible*/);
		if (textVisible != 0) {
			mIfDrawText = false;
		}
		ta.recycle();
	}

	/**
	 * Colors set here are applied to the Paint inside onDraw, so they show at the next
	 * invalidation.
	 */
	public void setProgressReachedBarColor(int mCustomReachedBarColor){

		this.mCustomReachedBarColor = mCustomReachedBarColor;
	}

	/**
	 * A new height changes only the drawn stroke until the next measure pass recomputes the wrap
	 * height.
	 */
	public void setProgressReachedBarHeight(int mCustomReachedBarHeight) {
		this.mCustomReachedBarHeight = mCustomReachedBarHeight;
	}
	public void setProgressUnReachedBarColor(int mCustomUnReachedBarColor){

		this.mCustomUnReachedBarColor = mCustomUnReachedBarColor;
	}

	public void setProgressUnReachedBarHeight(int mCustomUnReachedBarHeight) {
		this.mCustomUnReachedBarHeight= mCustomUnReachedBarHeight;
	}

	public void setIfDrawText(boolean mIfDrawText) {
		this.mIfDrawText = mIfDrawText;
	}

	/**
	 * Changes only the text color; the reached bar keeps its own color.
	 */
	public void setTextColor(int mCustomTextColor){
		this.mCustomTextColor = mCustomTextColor;
	}

	public void setTextOffset(int mCustomTextOffset) {
		this.mCustomTextOffset = mCustomTextOffset;
	}
}
