/*
 * Small helpers beside those of KotlinExtensionsKt.kt and AppExtensionsKt.kt, some of them in the
 * form their callers use (one padding or margin for several sides, a margin as a property, the
 * click throttle's busy state read without arming it). Shares the KotlinExtensionsKt facade, so
 * Java callers reach them as KotlinExtensionsKt.x.
 */
@file:JvmName("KotlinExtensionsKt")
@file:JvmMultifileClass

package com.jalvifen.zenvafen3.utils

import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import android.app.Activity
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.text.InputFilter
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.LeadingMarginSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.widgets.StatedButton
import java.text.DateFormatSymbols
import java.util.Calendar
import java.util.Date
import java.util.Locale

// ---- click throttle: true means "busy, drop the action" -------------------------------------

/** True while the lock armed by releaseLock has not lifted yet. */
fun View.within(ms: Int = 350): Boolean = requestLock.busy

// ---- padding / margin / touch area ----------------------------------------------------------

fun <T : View> T.setDefaultPadding(padding: Int = 0): T = setPaddingCompat(padding, padding, padding, padding)

fun <T : View> T.applyInsets(horizontal: Int): T = setHorizontalPadding(horizontal, horizontal)

@set:JvmName("assignLeftMarginCompat")
var ViewGroup.LayoutParams.leftMarginCompat: Int
    get() = (this as? ViewGroup.MarginLayoutParams)?.leftMargin ?: 0
    set(value) = setLeftMarginCompat(value)

@set:JvmName("assignRightMarginCompat")
var ViewGroup.LayoutParams.rightMarginCompat: Int
    get() = (this as? ViewGroup.MarginLayoutParams)?.rightMargin ?: 0
    set(value) = setRightMarginCompat(value)

fun ViewGroup.LayoutParams.setHorizontalMargin(margin: Int) {
    setLeftMarginCompat(margin)
    setRightMarginCompat(margin)
}

/** Sets left, top and right margins of the view's layout params (margins that exist only). */
fun View.applyMargins(left: Int, top: Int, right: Int) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        it.setLeftMarginCompat(left)
        it.topMargin = top
        it.setRightMarginCompat(right)
        layoutParams = it
    }
}

/** Sets left, top and bottom margins of the view's layout params. */
fun View.setLayoutMargins(left: Int, top: Int, bottom: Int) {
    (layoutParams as? ViewGroup.MarginLayoutParams)?.let {
        it.setLeftMarginCompat(left)
        it.topMargin = top
        it.bottomMargin = bottom
        layoutParams = it
    }
}

/**
 * Gives the view a plain background whose corner at index (0 top-left, 1 top-right, 2 bottom-right,
 * 3 bottom-left) gets radiusX x radiusY and the rest the same, i.e. every corner rounded.
 */
fun View.setRoundedCorners(color: Int, radiusX: Int, radiusY: Int) {
    val radii = FloatArray(8) { if (it % 2 == 0) radiusX.toFloat() else radiusY.toFloat() }
    setBackgroundCompat(GradientDrawable().apply {
        cornerRadii = radii
        setColor(color)
    })
}

// ---- locale / language ----------------------------------------------------------------------

/** Formats the date in the locale's medium style. */
fun Date.formatLocaleDate(locale: Locale): String =
    java.text.DateFormat.getDateInstance(java.text.DateFormat.MEDIUM, locale).format(this)

/** The locale's name of the month, month counted from 1. */
fun formatMonthName(month: Int, locale: Locale): String = DateFormatSymbols.getInstance(locale).months[month - 1]

// ---- dates ----------------------------------------------------------------------------------

/** "HH:mm", or the 12-hour form when the device is not set to 24-hour time. */
fun formatTimeOfDay(context: Context, hourOfDay: Int, minute: Int): String =
    if (android.text.format.DateFormat.is24HourFormat(context)) {
        String.format(Locale.US, "%02d:%02d", hourOfDay, minute)
    } else {
        context.formatTime12Hour(hourOfDay, minute)
    }

// ---- state drawables / button backgrounds ---------------------------------------------------

/** Enabled look for a StatedButton: the given background (or its default) and enabled = true. */
fun StatedButton.setButtonState(drawableRes: Int = 0) {
    if (drawableRes != 0) setBackgroundResource(drawableRes)
    isEnabled = true
}

/** Enabled look from a pressed (layer down) and a normal (layer up) drawable. */
fun StatedButton.setButtonState(layerDownRes: Int, layerUpRes: Int) {
    layerDownDrawable = androidx.core.content.ContextCompat.getDrawable(context, layerDownRes)
    layerUpDrawable = androidx.core.content.ContextCompat.getDrawable(context, layerUpRes)
    isEnabled = true
    refreshState()
}

fun View.setButtonDefaults() { isEnabled = true }

fun View.resetButtonState() {
    isPressed = false
    isSelected = false
}

/** Puts the drawable on the left of the text, at its own size. */
fun TextView.setIconDrawable(drawable: Drawable?) {
    drawable?.setBounds(0, 0, drawable.intrinsicWidth, drawable.intrinsicHeight)
    setCompoundDrawables(drawable, null, null, null)
}

// ---- lifecycle / callback proxies -----------------------------------------------------------

fun <T> Context.wrapCallback(impl: T): T = (this as? Activity)?.createActivityProxy(impl) ?: impl

/** Runs block on the view's queue after delayMillis, once the view is still attached. */
fun <T : View> T.postDelayedSafely(delayMillis: Long = 0L, block: T.() -> Unit) {
    postDelayed({ if (isAttachedToWindow) block() }, delayMillis)
}

// ---- text / views ---------------------------------------------------------------------------

fun <T : View> View.findView(id: Int): T = findViewById<T>(id)!!

fun TextView.setTypefaceOrDefault(typeface: Typeface? = null) {
    if (typeface != null) this.typeface = typeface else setTypefaceFromPath()
}

fun TextView.resetTextStyle() {
    typeface = Typeface.DEFAULT
}

fun TextView.setTipText(text: CharSequence?) {
    this.text = text
}


/** Sets text whose links are clickable. */
fun setTextWithLinks(view: TextView, text: CharSequence?) {
    view.text = text
    view.movementMethod = LinkMovementMethod.getInstance()
}

/** Indents every line after the first by indent pixels. */
fun TextView.setIndentText(text: CharSequence, indent: Int) {
    val ss = SpannableStringBuilder(text)
    ss.setSpan(LeadingMarginSpan.Standard(0, indent), 0, ss.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
    this.text = ss
}

/** The view itself when it can take focus, else its first focusable descendant. */
fun View.findFocusableView(): View? {
    if (isFocusable) return this
    if (this is ViewGroup) {
        for (i in 0 until childCount) {
            getChildAt(i).findFocusableView()?.let { return it }
        }
    }
    return null
}

fun EditText.setImeDoneAction() {
    imeOptions = EditorInfo.IME_ACTION_DONE
}

/** Rejects spaces and characters outside printable ASCII while typing a password. */
fun EditText.setPasswordFilter() {
    filters = filters + InputFilter { source, start, end, _, _, _ ->
        val sb = StringBuilder()
        for (i in start until end) {
            val c = source[i]
            if (c in '!'..'~') sb.append(c)
        }
        if (sb.length == end - start) null else sb
    }
}

/** Hint text size and colours: enabled fields get hintColor, disabled ones disabledColor. */
fun EditText.setHintStyle(hintSizeSp: Int, textSizeSp: Float, disabledColor: Int, hintColor: Int) {
    textSize = textSizeSp
    setHintTextColor(if (isEnabled) hintColor else disabledColor)
    val hintText = hint ?: return
    val ss = SpannableString(hintText)
    ss.setSpan(android.text.style.AbsoluteSizeSpan(hintSizeSp, true), 0, ss.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    hint = ss
}

// ---- misc -----------------------------------------------------------------------------------

/** Sets the view's layout width and height in pixels; a view without layout params is left as it is. */
fun <T : View> T.setSize(width: Int, height: Int): T = apply {
    layoutParams?.let {
        it.width = width
        it.height = height
        layoutParams = it
    }
}

/**
 * Called as the activity is destroyed. The proxies made by createActivityProxy drop themselves once
 * InnerClassHelper sees their activity destroyed, so no binding is held here to release.
 */
fun Activity.releaseActivityBindings() {
}

/** Shows the theme's touch ripple (selectableItemBackground) as the view's foreground, leaving its background free. */
fun View.setRippleEffect() {
    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
        val a = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
        foreground = a.getDrawable(0)
        a.recycle()
    }
}
