/*
 * Overrides a keyboard function panel so that showing or hiding it also sets its layout height to
 * mHeight or 0 and notifies the panel listeners kept privately by the base class. toggleFuncView
 * picks between switching the soft keyboard and showing another panel, based on the key currently
 * shown. The debug flag, fixed to false, gates logging of each call.
 */
package com.jalvifen.zenvafen3.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.EditText;

import com.lorrerel.java.memoryleakfixer.JavaReflectUtils;
import com.zenvafen.timsdk.TimSdk;

import java.lang.reflect.Field;
import java.util.List;

import sj.keyboard.utils.EmoticonsKeyboardUtils;

import sj.keyboard.widget.FuncLayout;

public class MyFuncLayout extends FuncLayout {
    private boolean debug = false;
    public MyFuncLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setVisibility(boolean isVisibility) {
        // The cast requires the parent to supply margin layout params.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) getLayoutParams();
        // the listener list is private in FuncLayout, so read it via reflection
        Field field = JavaReflectUtils.getField(FuncLayout.class, "mListenerList");
        List<OnFuncKeyBoardListener> mListenerList = null;
        try {
            // If access fails the list stays null; visibility and height still change but no
            // listener is told.
            mListenerList = (List<OnFuncKeyBoardListener>) field.get(this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        if (debug) {
            TimSdk.logCallerName("setVisibility(isVisibility " + isVisibility + ", mHeight " + mHeight + ")");
        }
        if (isVisibility) {
            // This calls the View overload taking an int, not this method, so there is no
            // recursion.
            setVisibility(VISIBLE);
            params.height = mHeight;
            if (mListenerList != null)
                for (OnFuncKeyBoardListener l :mListenerList)
                    l.OnFuncPop(mHeight);
        } else {
            setVisibility(GONE);
            params.height = 0;
            if (mListenerList != null)
                for (OnFuncKeyBoardListener l : mListenerList)
                    l.OnFuncClose();
        }
        // Reapplying the params triggers a new layout with the changed height.
        setLayoutParams(params);
    }

    @Override
    public void toggleFuncView(int key, boolean isSoftKeyboardPop, EditText editText) {
        if (debug) {
            TimSdk.logCallerName("toggleFuncView(CurrentFuncKey" + getCurrentFuncKey() + ", key " + key + ", isSoftKeyboardPop " + isSoftKeyboardPop + ")");
        }
        // Pressing the key of the panel already shown keeps the panel and only flips the soft
        // keyboard: closed if it is up, opened otherwise.
        if (getCurrentFuncKey() == key) {
            if (isSoftKeyboardPop) {
                EmoticonsKeyboardUtils.closeSoftKeyboard(editText);
            } else {
                EmoticonsKeyboardUtils.openSoftKeyboard(editText);
            }
        } else {
            //显示表情布局之前需要隐藏键盘
            if (isSoftKeyboardPop)
                EmoticonsKeyboardUtils.closeSoftKeyboard(editText);
            // For a different key the keyboard is closed first when up, then that key's panel is
            // shown.
            showFuncView(key);
        }
    }

    @Override
    public void updateHeight(int height) {
        if (debug) {
            TimSdk.logCallerName("updateHeight(height " + height + ")");
        }
        super.updateHeight(height);
    }
}
