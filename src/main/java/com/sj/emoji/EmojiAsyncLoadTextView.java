/*
 * TextView whose protected ExecutorService field is stopped and cleared when the view is detached
 * from its window or when shutdownExecutor is called. None of the methods here assign the field,
 * so it is only set from outside them.
 */
package com.sj.emoji;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.concurrent.ExecutorService;

/**
 * 支持异步加载表情图片
 */
public class EmojiAsyncLoadTextView extends TextView {

    protected ExecutorService executor;

    public EmojiAsyncLoadTextView(Context context) {
        this(context, null);
    }

    public EmojiAsyncLoadTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmojiAsyncLoadTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        new Handler();

    }

    /**
     * shutdownNow interrupts running tasks and the field is then set to null. A second call, or a
     * call when no executor was set, does nothing.
     */
    public void shutdownExecutor() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    @Override
    public void invalidateDrawable(@NonNull Drawable drawable) {
        super.invalidateDrawable(drawable);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The executor is stopped on every detach, so a view that is attached again later finds
        // the field null.
        super.onDetachedFromWindow();
        shutdownExecutor();
    }

}
