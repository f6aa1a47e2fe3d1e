/*
 * Puts a clear button over the right end of an EditText. It wraps the field in a new FrameLayout
 * that takes the field's slot, index and layout params in the parent, then lays a small Button on
 * top that empties the text. Before the wrapper is put back, sibling layout rules and
 * ConstraintLayout helpers that point at the field's id are repointed at the wrapper's id, so the
 * surrounding layout keeps its shape. A TextWatcher shows the button only while the field is
 * enabled and holds non-blank text. enableFocusTracking adds a focus condition through a delayed,
 * chained focus listener.
 */
package com.jalvifen.zenvafen3.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.constraintlayout.widget.ConstraintHelper;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Placeholder;

import com.lorrerel.java.memoryleakfixer.JavaReflectUtils;
import com.jalvifen.zenvafen3.R;

import java.lang.reflect.Field;

/**
 * Instances are built only through attachImpl, which fills wrapper, clearButton and editText. The
 * fields are public so callers can reach the wrapper and insert it themselves when the field had
 * no parent.
 */
public class ClearButtonHelper {
    public FrameLayout wrapper;
    public EditText editText;
    public Button clearButton;
    /**
     * The TextWatcher reads this on every text change, so once enableFocusTracking sets it, edits
     * made while the field lacks focus also leave the button hidden.
     */
    private boolean hideWhenUnfocused = false;

    private ClearButtonHelper() {
    }

    /**
     * Uses the same two drawables and 20 dp button size as attachWithId, but passes 0 so the
     * wrapper gets the fallback id.
     */
    public static ClearButtonHelper attach(EditText editText) {
        @SuppressLint("UseCompatLoadingForDrawables")
        Drawable normalDrawable = editText.getContext().getResources().getDrawable(R.drawable.ic_clear_selector);

        @SuppressLint("UseCompatLoadingForDrawables")
        Drawable pressedDrawable = editText.getContext().getResources().getDrawable(R.drawable.ic_clear_pressed);

        int size = DisplayUtils.dpToPx(editText.getContext(), 20.0F);
        return attachImpl(editText, normalDrawable, pressedDrawable, size, 0);
    }

    /**
     * A nonzero wrapperId lets several wrapped fields in one parent carry distinct ids. This
     * matters because sibling rules are rewritten to point at this id.
     */
    public static ClearButtonHelper attachWithId(EditText editText, int wrapperId) {
        @SuppressLint("UseCompatLoadingForDrawables")
        Drawable normalDrawable = editText.getContext().getResources().getDrawable(R.drawable.ic_clear_selector);

        @SuppressLint("UseCompatLoadingForDrawables")
        Drawable pressedDrawable = editText.getContext().getResources().getDrawable(R.drawable.ic_clear_pressed);

        int size = DisplayUtils.dpToPx(editText.getContext(), 20.0F);
        return attachImpl(editText, normalDrawable, pressedDrawable, size, wrapperId);
    }

    /**
     * If the EditText has a parent, that parent must be a ViewGroup. The steps run in a fixed
     * order because the field's old layout params and child index are read before it is removed
     * and given FrameLayout params.
     */
    public static ClearButtonHelper attachImpl(EditText editText, Drawable normalDrawable, Drawable pressedDrawable, int buttonConfigSize, int wrapperId) {

        Context context = editText.getContext();
        ViewGroup parentView = (ViewGroup) editText.getParent();
        int idx = 0;

        final ClearButtonHelper clearHelper = new ClearButtonHelper();
        //1. create wrapper view, and replace the editText
        clearHelper.wrapper = new FrameLayout(context);

        // falls back to the default wrapper id
        clearHelper.wrapper.setId(wrapperId != 0 ? wrapperId : R.id.edittext_cleanable_container);
        // The wrapper takes over the very params object the field had, so it gets exactly the
        // field's old size, margins and layout rules.
        clearHelper.wrapper.setLayoutParams(editText.getLayoutParams());

        // Replace it in the parent and point the siblings' references to the wrapper id
        if (parentView != null) {
            int editTextId = editText.getId();
            // Captured before removal so the wrapper can be added back at the same index, keeping
            // the parent's child order.
            idx = parentView.indexOfChild(editText);
            parentView.removeView(editText);

            // Skipped when the field had no id, since no sibling can reference it, and when the
            // field was the only child.
            if (editTextId != View.NO_ID && parentView.getChildCount() > 0) {
                final int count = parentView.getChildCount();

                if (parentView instanceof RelativeLayout) {
                    int[] relatives = {RelativeLayout.ABOVE, RelativeLayout.BELOW,
                            RelativeLayout.ALIGN_BASELINE, RelativeLayout.ALIGN_BOTTOM,
                            RelativeLayout.ALIGN_TOP, RelativeLayout.ALIGN_END,
                            RelativeLayout.ALIGN_START, RelativeLayout.ALIGN_LEFT,
                            RelativeLayout.ALIGN_RIGHT, RelativeLayout.LEFT_OF,
                            RelativeLayout.RIGHT_OF, RelativeLayout.START_OF,
                            RelativeLayout.END_OF};

                    for (int i = 0; i < count; i++) {
                        // Every child of a RelativeLayout carries RelativeLayout.LayoutParams, so
                        // this cast holds. Each listed verb whose anchor equals the old id is
                        // re-added with the wrapper's id.
                        RelativeLayout.LayoutParams setting = (RelativeLayout.LayoutParams) parentView.getChildAt(i).getLayoutParams();

                        for (int verb : relatives) {
                            if (editTextId == KotlinExtensionsKt.getRuleCompat(setting, verb)) {
                                setting.addRule(verb, clearHelper.wrapper.getId());
                            }
                        }
                    }
                } else if (parentView instanceof ConstraintLayout) {
                    for (int i = 0; i < count; i++) {
                        View child = parentView.getChildAt(i);

                        // Helpers such as groups and barriers list member ids. The array is edited
                        // in place and passed to setReferencedIds only for helpers that actually
                        // referenced the field.
                        if (child instanceof ConstraintHelper) {
                            ConstraintHelper helper = (ConstraintHelper) child;
                            int[] referencedIds = helper.getReferencedIds();
                            if (referencedIds != null && referencedIds.length > 0) {
                                boolean bChanged = false;
                                for (int j = 0; j < referencedIds.length; j++) {
                                    if (referencedIds[j] == editTextId) {
                                        referencedIds[j] = clearHelper.wrapper.getId();
                                        bChanged = true;
                                    }
                                }

                                if (bChanged) {
                                    helper.setReferencedIds(referencedIds);
                                }
                            }
                        } else if (child instanceof Placeholder) {
                            Placeholder placeHolder = (Placeholder) child;
                            // The content id is read from Placeholder's private mContentId field
                            // by reflection. If the field is not found, the placeholder is left as
                            // is; an access failure is only printed.
                            Field mContentIdField = JavaReflectUtils.getField(Placeholder.class, "mContentId");
                            if (mContentIdField != null) {
                                try {
                                    int mContentId = mContentIdField.getInt(placeHolder);
                                    if (mContentId == editTextId) {
                                        placeHolder.setContentId(clearHelper.wrapper.getId());
                                    }
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Runs for every child, helpers included, and rewrites each of the
                        // fourteen constraint anchors that named the field. For example, a sibling
                        // whose topToBottom equalled the field's id ends up constrained below the
                        // wrapper.
                        ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) child.getLayoutParams();

                        if (editTextId == constraintParams.topToTop) {
                            constraintParams.topToTop = clearHelper.wrapper.getId();
                        }

                        if (editTextId == constraintParams.topToBottom) {
                            constraintParams.topToBottom = clearHelper.wrapper.getId();
                        }

                        if (editTextId == constraintParams.bottomToBottom) {
                            constraintParams.bottomToBottom = clearHelper.wrapper.getId();
                        }

                        if (editTextId == constraintParams.bottomToTop) {
                            constraintParams.bottomToTop = clearHelper.wrapper.getId();
                        }

                        if (editTextId == constraintParams.leftToLeft) {
                            constraintParams.leftToLeft = clearHelper.wrapper.getId();
                        }

                        if (editTextId == constraintParams.leftToRight) {
                            constraintParams.leftToRight = clearHelper.wrapper.getId();
                        }

                        if (editTextId == constraintParams.rightToRight) {
                            constraintParams.rightToRight = clearHelper.wrapper.getId();
                        }

                        if (editTextId == constraintParams.rightToLeft) {
                            constraintParams.rightToLeft = clearHelper.wrapper.getId();
                        }

                        if (editTextId == constraintParams.startToStart) {
                            constraintParams.startToStart = clearHelper.wrapper.getId();
                        }

                        if (editTextId == constraintParams.startToEnd) {
                            constraintParams.startToEnd = clearHelper.wrapper.getId();
                        }

                        if (editTextId == constraintParams.endToEnd) {
                            constraintParams.endToEnd = clearHelper.wrapper.getId();
                        }

                        if (editTextId == constraintParams.endToStart) {
                            constraintParams.endToStart = clearHelper.wrapper.getId();
                        }

                        if (editTextId == constraintParams.baselineToBaseline) {
                            constraintParams.baselineToBaseline = clearHelper.wrapper.getId();
                        }

                        if (editTextId == constraintParams.circleConstraint) {
                            constraintParams.circleConstraint = clearHelper.wrapper.getId();
                        }
                    }
                }
            }
        }

        //2. setup the editText
        editText.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        // The field now fills the wrapper through its new MATCH_PARENT params, so the wrapper's
        // inherited params alone decide the combined size.
        clearHelper.wrapper.addView(editText);

        //3. create clear button and add to wrapper
        clearHelper.clearButton = new Button(context);
        //noinspection deprecation
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
            clearHelper.clearButton.setBackground(createStateDrawable(normalDrawable, pressedDrawable));
        } else {
            clearHelper.clearButton.setBackgroundDrawable(createStateDrawable(normalDrawable, pressedDrawable));
        }

        FrameLayout.LayoutParams layoutParams;
        layoutParams = new FrameLayout.LayoutParams(buttonConfigSize, buttonConfigSize);
        layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        layoutParams.rightMargin = DisplayUtils.dpToPx(context, 10.0F);

        // internal editText padding
        int padding = layoutParams.width + 2 * layoutParams.rightMargin;
        // The padding reserves the button width plus the margin on both sides: at density 2 that
        // is 40 px + 2 × 20 px = 80 px. Only a horizontally centered field counts as centered and
        // gets the same padding on its left edge.
        boolean isCenter = (editText.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.CENTER_HORIZONTAL;
        // The padding is applied only when the reserved amount exceeds the current right padding;
        // otherwise the field's padding stays as it was.
        if (padding > editText.getPaddingRight()) {
            editText.setPadding(isCenter ? padding : editText.getPaddingLeft(), editText.getPaddingTop(), padding, editText.getPaddingBottom());
        }

        // From API 17, start and end padding are set too, following the same rule but measured
        // against the end padding.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (padding > editText.getPaddingEnd()) {
                editText.setPaddingRelative(isCenter ? padding : editText.getPaddingStart(), editText.getPaddingTop(), padding, editText.getPaddingBottom());
            }
        }

        clearHelper.clearButton.setLayoutParams(layoutParams);
        clearHelper.wrapper.addView(clearHelper.clearButton);
        // Starts hidden and appears only after a text change, so text already in the field when
        // the helper is attached shows no button until it is edited.
        clearHelper.clearButton.setVisibility(View.GONE);

        // Setting empty text fires the TextWatcher, which then hides the button because the
        // trimmed text is empty.
        clearHelper.clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                editText.setText("");
            }
        });

        // show the clear button only while there is text to clear
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Example: "  " trims to empty, so the button is GONE. "abc" in an enabled field
                // shows the button, unless focus tracking is on and the field is not focused.
                clearHelper.clearButton.setVisibility((clearHelper.hideWhenUnfocused && !editText.isFocused()) || !editText.isEnabled() || s.toString().trim().isEmpty() ? View.GONE : View.VISIBLE);
            }
        });

        // Stores the helper on the field under a dedicated tag key, so code holding only the
        // EditText can get the helper back.
        editText.setTag(R.id.edittext_clearable, clearHelper);

        if (parentView != null) {
            parentView.addView(clearHelper.wrapper, idx);
        }
        // Assigned last. enableFocusTracking depends on it, because its posted runnable reads
        // editText when it runs.
        clearHelper.editText = editText;
        return clearHelper;
    }

    private static StateListDrawable createStateDrawable(Drawable normalDrawable, Drawable pressedDrawable) {
        StateListDrawable drawable = new StateListDrawable();
        int pressedState = android.R.attr.state_pressed;
        int enabledState = android.R.attr.state_enabled;
        // StateListDrawable picks the first entry whose states all match. The pressed-and-enabled
        // entry must therefore come before the enabled one, and the empty state set goes last to
        // catch every other state, such as disabled.
        drawable.addState(new int[]{pressedState, enabledState}, pressedDrawable);
        drawable.addState(new int[]{enabledState}, normalDrawable);
        // default state
        drawable.addState(new int[]{}, normalDrawable);
        return drawable;
    }

    /**
     * Must be called after attach, on a thread with a Looper, because new Handler() binds to the
     * calling thread. The listener is installed 300 ms later and wraps whatever focus listener the
     * field has at that moment.
     */
    public void enableFocusTracking() {
        hideWhenUnfocused = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final View.OnFocusChangeListener previous = editText.getOnFocusChangeListener();
                editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        // The earlier listener runs first, so existing focus handling keeps
                        // working. Any listener set after the 300 ms delay replaces this wrapper.
                        if (previous != null) {
                            previous.onFocusChange(v, hasFocus);
                        }
                        // Blank text leaves the button's visibility unchanged either way. For
                        // non-blank text, losing focus hides the button and gaining focus shows
                        // it, without checking isEnabled.
                        boolean bNotEmpty = !editText.getText().toString().trim().isEmpty();
                        if (!hasFocus) {
                            if (bNotEmpty) {
                                clearButton.setVisibility(View.GONE);
                            }
                        } else {
                            if (bNotEmpty) {
                                clearButton.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }
        }, 300);
    }
}
