/*
 * Collects stand-alone Kotlin extension helpers for the app's UI and utility code: view
 * backgrounds and state drawables, padding and margin setters, text watchers, locale checks, date
 * arithmetic, number and phone formatting, intent launchers and HTML text loading. Most helpers
 * work on their own, but several share state through the view. The request-lock helpers all act on
 * the ActionThrottle returned for a view. addHintView stores its overlay under a view tag that
 * setHintText reads later. addHintView and addCharacterCounter both call wrapInFrameLayout, which
 * reparents the view and retargets sibling layout references.
 */
@file:JvmName("KotlinExtensionsKt")
@file:JvmMultifileClass

package com.jalvifen.zenvafen3.utils

import android.animation.StateListAnimator
import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Resources
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.DeadSystemException
import android.os.SystemClock
import android.text.Editable
import android.text.Html
import android.text.InputFilter
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.text.style.ImageSpan
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.StringRes
import androidx.constraintlayout.widget.ConstraintHelper
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Placeholder
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.doOnPreDraw
import androidx.core.view.get
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.lorrerel.java.memoryleakfixer.JavaReflectUtils
import com.google.gson.GsonBuilder
import com.google.gson.JsonObject
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.StatedButton
import java.io.BufferedReader
import java.io.File
import java.io.FileReader
import java.io.IOException
import java.security.MessageDigest
import java.text.DecimalFormat
import java.text.NumberFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow

/**
 * Runs block while holding the monitor of the receiver and returns the block's result. The block
 * receives the same receiver, typed as Any. Callers that lock on the same object run one at a
 * time.
 */
fun <T, R> T.withLock(block: (Any) -> R): R {
    return synchronized(this as Any) { block(this) }
}

/**
 * Runs block only when no element is null; a single null anywhere returns early without running
 * it, while an empty array runs it.
 */
fun <T> ifAllNotNull(objects: Array<T>, block: () -> Unit) {
    for (o in objects) {
        if (o == null) return
    }
    block()
}

/**
 * The optional block configures the Intent, such as extras or flags, before startActivity, so
 * anything it sets reaches the started activity.
 */
fun Context.startActivityWith(activityClass: Class<out Activity>, block: (Intent.() -> Unit)? = null) {
    val intent = Intent(this, activityClass)
    block?.invoke(intent)
    startActivity(intent)
}

fun Context.sendBroadcastSafely(intent: Intent) {
    try {
        // Restricting the Intent to this app's package keeps the broadcast inside the application.
        intent.setPackage(packageName)
        sendBroadcast(intent)
    } catch (e: Exception) {
        // DeadSystemException only exists from API 24, so the SDK check comes first. On older
        // devices every failure is rethrown; on newer ones only a dead system process is logged
        // and ignored.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N || e !is DeadSystemException) {
            throw e
        } else {
            e.printStackTrace()
            return
        }
    }
}

/**
 * Builds a debug string with each entry written as "key : value, ". Two entries a=1 and b=x give
 * "Bundle[ a : 1, b : x,  ]", trailing separator included.
 */
fun Bundle.asString(): String {
    val strs = StringBuffer()
    keySet().forEach { key ->
        strs.append("$key : ${get(key)}, ")
    }
    return "Bundle[ $strs ]"
}

fun FragmentTransaction.commitSafely(fragmentManager: FragmentManager) {
    // commit() throws once the manager has saved its state, so in that window the transaction
    // falls back to commitAllowingStateLoss; otherwise it commits normally.
    if (fragmentManager.isStateSaved) {
        commitAllowingStateLoss()
    } else {
        commit()
    }
}

/**
 * Returns true when the view's throttle is already busy, meaning the caller should drop the
 * action. When the throttle is free, it is marked throttled for lockingDuration ms and false is
 * returned so the action proceeds.
 */
fun View.tryLock(lockingDuration: Int = 350/*ms*/): Boolean {
    val lock = requestLock
    val isBusy = lock.isThrottled()
    if (!isBusy) {
        lock.busy = true
        lock.intervalMs = lockingDuration
    }
    return isBusy
}

fun View.releaseLock(lockingDuration: Int = 350/*ms*/): Boolean {
    with(requestLock) {
        // apply hands back the isThrottled value read before tryLock and postponeRunnable run. The
        // result therefore reflects the state before this call re-arms the lock and schedules its
        // delayed reset.
        return busy.apply {
            tryLock(lockingDuration)
            postponeRunnable(lockingDuration)
        }
    }
}

fun View.clearRequestLock() {
    // Clears the throttled flag immediately, without waiting for the delayed reset scheduled by
    // postponeRunnable.
    requestLock.busy = false
}

/**
 * Every access goes through ActionThrottle.from, so tryLock, releaseLock, clearRequestLock and
 * postponeRunnable all act on the throttle that call returns for this view.
 */
val View.requestLock: ActionThrottle
    get() = ActionThrottle.from(this)

fun View.createStateDrawableFromRes(
    normalDrawableRes: Int,
    pressedDrawableRes: Int,
    block: ((StateListDrawable) -> Unit)? = null
): StateListDrawable {
    // Both resources must resolve; a missing drawable throws at the non-null assertion before the
    // background is touched.
    val normalDrawable = ContextCompat.getDrawable(context, normalDrawableRes)!!
    val pressedDrawable = ContextCompat.getDrawable(context, pressedDrawableRes)!!
    return setPressedBackground(normalDrawable, pressedDrawable, block)
}

fun View.setPressedBackground(
    normalDrawable: Drawable,
    pressedDrawable: Drawable,
    block: ((StateListDrawable) -> Unit)? = null
): StateListDrawable {
    // StateListDrawable picks the first state set that matches, so order sets priority.
    // Pressed-and-enabled comes first, then any states the caller adds through block, then plain
    // enabled, then the empty set as the catch-all.
    val drawable = StateListDrawable()
    drawable.addState(intArrayOf(android.R.attr.state_pressed, android.R.attr.state_enabled), pressedDrawable)
    block?.invoke(drawable)
    drawable.addState(intArrayOf(android.R.attr.state_enabled), normalDrawable)
    drawable.addState(intArrayOf(), normalDrawable)
    setBackgroundCompat(drawable)
    return drawable
}

/**
 * Tests a point in window coordinates against the view's position in the window and its measured
 * size. Both ends are inclusive, so a point on the right or bottom edge counts as inside.
 */
fun View.isPointInView(x: Int, y: Int): Boolean {
    val location = intArrayOf(0, 0)
    getLocationInWindow(location)
    val left = location[0]
    val top = location[1]
    val bottom = measuredHeight + top
    val right = measuredWidth + left
    return x in left..right && y in top..bottom
}

/**
 * Pressed is listed before the empty state set because a ColorStateList returns the first matching
 * entry, and the empty set matches everything.
 */
fun TextView.setPressedTextColor(normalColor: Int, pressedColor: Int) {
    setTextColor(
        ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_pressed), intArrayOf()),
            intArrayOf(pressedColor, normalColor)
        )
    )
}

@Suppress("UNCHECKED_CAST")
fun <T : ViewGroup.LayoutParams> T.copySelf(): T {
    // Known layout types are copied with their own copy constructors, so margins and rules carry
    // over. Any other params class is copied reflectively: JavaReflectUtils is asked for a
    // constructor with the class itself as the parameter type, which is then invoked with this
    // instance.
    return when (this) {
        is LinearLayout.LayoutParams -> LinearLayout.LayoutParams(this) as T
        is RelativeLayout.LayoutParams -> RelativeLayout.LayoutParams(this) as T
        is FrameLayout.LayoutParams -> FrameLayout.LayoutParams(this) as T
        is ConstraintLayout.LayoutParams -> ConstraintLayout.LayoutParams(this) as T
        else -> {
            val cls: Class<*> = javaClass
            JavaReflectUtils.getConstructor(cls, cls).newInstance(this) as T
        }
    }
}

fun TextView.setTextColorFromBuilder(textColorStateListBuildTask: ColorStateListBuilder.() -> ColorStateList) {
    with(textColorStateListBuildTask(ColorStateListBuilder())) {
        setTextColor(this)
    }
}

/**
 * Indexes 0 to 3 address the absolute left, top, right and bottom drawables. A positive width and
 * height set exact bounds; otherwise a positive scale multiplies the intrinsic size, so a 48×48
 * icon with scale 0.5 becomes 24×24. A null drawable at the index leaves everything unchanged.
 */
fun TextView.setCompoundDrawableBounds(index: Int, width: Int = 0, height: Int = 0, scale: Float = 1F) {
    when {
        index < 4 -> {
            val drawables = compoundDrawables
            drawables[index]?.apply {
                when {
                    width > 0 && height > 0 ->
                        setBounds(0, 0, width, height)
                    scale > 0F ->
                        setBounds(0, 0, (intrinsicWidth * scale).toInt(), (intrinsicHeight * scale).toInt())
                }
                // The drawables are set again so the TextView picks up the new bounds.
                // setCompoundDrawables, unlike the intrinsic-bounds variant, keeps the bounds just
                // set.
                setCompoundDrawables(drawables[0], drawables[1], drawables[2], drawables[3])
            }
        }
        Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 -> {
            // 索引 4~7 对应 start/top/end/bottom
            val drawables = compoundDrawablesRelative
            // Subtracting 4 maps the relative index onto the compoundDrawablesRelative array.
            drawables[index - 4]?.apply {
                when {
                    width > 0 && height > 0 ->
                        setBounds(0, 0, width, height)
                    scale > 0F ->
                        setBounds(0, 0, (intrinsicWidth * scale).toInt(), (intrinsicHeight * scale).toInt())
                }
                setCompoundDrawablesRelative(drawables[0], drawables[1], drawables[2], drawables[3])
            }
        }
        else -> { }
    }
}

/**
 * 内容不足以滚动时隐藏滚动条
 */
fun ViewGroup.hideScrollBarIfNotScrollable() {
    // doOnPreDraw waits until the children are laid out. The scrollbar is judged unnecessary only
    // for a ListView whose last attached child ends within its height minus its bottom padding;
    // any other ViewGroup keeps it. This only ever turns the scrollbar off, never back on.
    doOnPreDraw {
        val childCount = childCount
        val hasScrollBar = !(childCount > 0 && this is ListView &&
                this[childCount - 1].bottom <= height - listPaddingBottom)
        if (!hasScrollBar && isVerticalScrollBarEnabled) {
            isVerticalScrollBarEnabled = false
        }
    }
}

/**
 * 布局变化时回调，回调返回 true 后移除监听
 */
fun View.onLayoutChangedOnce(onLayout: (View) -> Boolean) {
    // The listener stays attached and fires on every layout pass until onLayout first returns
    // true.
    addOnLayoutChangeListener(object : View.OnLayoutChangeListener {
        override fun onLayoutChange(
            view: View, left: Int, top: Int, right: Int, bottom: Int,
            oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int
        ) {
            if (onLayout(view)) {
                view.removeOnLayoutChangeListener(this)
            }
        }
    })
}

fun TextView.enableMarquee() {
    // EditText is skipped because forcing single-line and marquee ellipsizing would change how it
    // edits.
    if (this is EditText) return
    setSingleLine()
    // A marquee only scrolls while the view is selected and single-line; a repeat limit of -1
    // makes it repeat indefinitely.
    isSelected = true
    ellipsize = TextUtils.TruncateAt.MARQUEE
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        setFocusable(View.FOCUSABLE)
    }
    isFocusableInTouchMode = true
    marqueeRepeatLimit = -1
}

/**
 * Widens the touchable area by the given pixel amounts. Top, right and bottom default to left, so
 * one argument expands all four sides equally.
 */
fun View.expandTouchArea(left: Int = 36, top: Int = left, right: Int = left, bottom: Int = left) {
    getParentGroup()?.let {
        // Posted so the hit rectangle is read after layout, when it reflects the view's real
        // position inside the parent.
        post {
            val rect = Rect()
            getHitRect(rect)
            rect.left -= left
            rect.top -= top
            rect.right += right
            rect.bottom += bottom
            val delegate: CompositeTouchDelegate
            // An existing MyTouchDelegate on the parent is reused, and this view's previous area
            // is removed first, so repeated calls replace rather than stack areas. Otherwise a new
            // delegate is created, and the parent's prior delegate is passed to it and added to
            // it.
            if (it.touchDelegate is CompositeTouchDelegate) {
                delegate = it.touchDelegate as CompositeTouchDelegate
                delegate.removeDelegatesForView(this)
            } else {
                delegate = CompositeTouchDelegate(rect, it, it.touchDelegate)
                if (it.touchDelegate != null) {
                    delegate.addDelegate(it.touchDelegate)
                }
            }
            delegate.addDelegate(CompositeTouchDelegate.ViewTouchDelegate(rect, this))
            it.touchDelegate = delegate
        }
    }
}

fun TextView.setTypefaceFromPath(fontPath: String = AppContextHolder.FontNames.mediumFont) {
    // For the medium font under the zh-CN locale, the text gets fake bold instead of the asset
    // typeface and the method returns early. Every other case loads the font file from assets on
    // each call.
    if (fontPath == AppContextHolder.FontNames.mediumFont) {
        var isUseInChinese = false
        applyIfLocaleMatches(Constant.LOCALE_ZH_CN) {
            setFakeBold(true)
            isUseInChinese = true
        }
        if (isUseInChinese) {
            return
        }
    }
    typeface = Typeface.createFromAsset(context.assets, fontPath)
}

fun Context.formatTime12Hour(hourOfDay: Int, minute: Int): String {
    // Converts a 24-hour value to 12-hour form: 0 becomes 12 in the morning format, 12 stays 12 in
    // the afternoon format, and 13 becomes 1.
    val isMorning = hourOfDay < 12
    var hour = if (isMorning) hourOfDay else hourOfDay - 12
    if (hour == 0) {
        hour = 12
    }
    // The format resource is chosen by isMorning and receives the hour and minute as its two
    // arguments.
    return String.format(getString(if (isMorning) R.string.time_format_am else R.string.time_format_pm), hour, minute)
}

fun TextView.setTextSizePx(textSizePx: Float) {
    setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizePx)
}

fun ViewGroup.LayoutParams.setLeftMarginCompat(leftMargin: Int) {
    // Params without margins are ignored. From API 17, start is set to the same value as left so
    // the two margin fields agree.
    if (this is ViewGroup.MarginLayoutParams) {
        this.leftMargin = leftMargin
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            marginStart = leftMargin
        }
    }
}

fun ViewGroup.LayoutParams.setRightMarginCompat(rightMargin: Int) {
    // Same rule as the left variant: end is set to the same value so both margin fields agree.
    if (this is ViewGroup.MarginLayoutParams) {
        this.rightMargin = rightMargin
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            marginEnd = rightMargin
        }
    }
}

fun Context.getCountryCompat(): String = getLocaleCompat().country

fun Context.getLanguageCompat(): String = getLocaleCompat().language

fun Context.getLocaleCompat(): Locale = resources.getCurrentLocale()

fun Resources.getCurrentLocale(): Locale = configuration.let {
    // From API 24 the configuration holds a locale list, and its first entry is the primary
    // locale; earlier versions expose a single locale.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        it.locales[0]
    } else {
        @Suppress("DEPRECATION")
        it.locale
    }
}

/**
 * 以 UTC 为名、偏移量为当前本地偏移的时区
 */
fun getLocalOffsetUtcTimeZone(): TimeZone = TimeZone.getTimeZone("UTC").also {
    // The raw offset is the full current offset, daylight saving included, sampled at call time.
    // The zone therefore does not follow later daylight-saving changes.
    it.rawOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
}

fun EditText.setHintText(@StringRes hintRes: Int) {
    // Clears the native hint and writes the text into the overlay that addHintView stored under
    // the tag. Without that tag the hint is simply cleared.
    setHint("")
    (getTag(R.id.tag_text_view_hint_view) as? TextView)?.apply {
        setText(hintRes)
    }
}

fun <T : View> T.setPaddingCompat(left: Int, top: Int, right: Int, bottom: Int): T {
    // Skipped when all four values are already current, which avoids a needless relayout. The
    // relative call sets start and end to the same values as left and right.
    if (paddingLeft != left || paddingTop != top || paddingRight != right || paddingBottom != bottom) {
        setPadding(left, top, right, bottom)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            setPaddingRelative(left, top, right, bottom)
        }
    }
    return this
}

/**
 * The parameters shadow the view properties of the same names. The passed values replace left and
 * right, while top and bottom come from the view's current padding.
 */
fun <T : View> T.setHorizontalPadding(paddingLeft: Int, paddingRight: Int): T {
    setPaddingCompat(paddingLeft, paddingTop, paddingRight, paddingBottom)
    return this
}

/**
 * The parameter shadows paddingLeft, so only the left padding changes; the other three are read
 * back from the view.
 */
fun <T : View> T.setLeftPadding(paddingLeft: Int): T {
    setPaddingCompat(paddingLeft, paddingTop, paddingRight, paddingBottom)
    return this
}

/**
 * Only the right padding changes, because the parameter shadows paddingRight.
 */
fun <T : View> T.setRightPadding(paddingRight: Int): T {
    setPaddingCompat(paddingLeft, paddingTop, paddingRight, paddingBottom)
    return this
}

/**
 * The parameters shadow paddingTop and paddingBottom, so only the vertical padding changes.
 */
fun <T : View> T.setVerticalPadding(paddingTop: Int, paddingBottom: Int = paddingTop): T {
    setPaddingCompat(paddingLeft, paddingTop, paddingRight, paddingBottom)
    return this
}

private fun readProcessNameFromProc(): String {
    var mBufferedReader: BufferedReader? = null
    try {
        // The cmdline file holds the process name padded with NUL bytes, and trimming every
        // character at or below a space strips them. Any failure, including a file with no line,
        // ends in an empty string.
        val file = File("/proc/" + android.os.Process.myPid() + "/cmdline")
        mBufferedReader = BufferedReader(FileReader(file))
        return mBufferedReader.readLine().trim { it <= ' ' }
    } catch (e: Exception) {
        e.printStackTrace()
    } finally {
        if (mBufferedReader != null) {
            try {
                mBufferedReader.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }
    return ""
}

fun getCurrentProcessName(context: Context): String {
    val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
    // Falls back to reading /proc when the activity manager returns no process list. If the list
    // exists but lacks this pid, the result is an empty string.
    val runningAppProcesses = activityManager.runningAppProcesses ?: return readProcessNameFromProc()
    val myPid = android.os.Process.myPid()
    for (info in runningAppProcesses) {
        if (info.pid == myPid) {
            return info.processName
        }
    }
    return ""
}

fun TextView.autoResizeText(textSize: Float = 20F, unit: Int = TypedValue.COMPLEX_UNIT_SP, letterSpacing: Float = 0.08F) {
    // The initial pixel size and letter spacing are captured once and serve as the style for empty
    // text.
    val pxSize = this.textSize // 单位: px
    val spacing = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        this.letterSpacing
    else 0F
    addTextChangedListener(object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }

        // Empty text restores the captured style. Non-empty text switches to the given size and
        // spacing only while the size still equals the captured one, so the switch happens once
        // per change from empty to non-empty, not on every keystroke.
        override fun afterTextChanged(s: Editable?) {
            if (s.isNullOrEmpty()) {
                this@autoResizeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, pxSize)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    this@autoResizeText.letterSpacing = spacing
            } else if (this@autoResizeText.textSize == pxSize) {
                this@autoResizeText.setTextSize(unit, textSize)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    this@autoResizeText.letterSpacing = letterSpacing
            }
        }
    })
}

fun RelativeLayout.LayoutParams.getRuleCompat(verb: Int): Int = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
    getRule(verb)
} else {
    // Before API 23 getRule is unavailable, so the private mRules array is read reflectively. A
    // missing field or array yields 0, the same value an unset rule has.
    val rules = JavaReflectUtils.getField(RelativeLayout.LayoutParams::class.java, "mRules")
    ((rules?.get(this)) as? IntArray)?.get(verb) ?: 0
}

fun View.setStateListAnimatorSafely(animator: StateListAnimator?) {
    // Jumping the old animator to its current state ends any running transition before it is
    // replaced.
    stateListAnimator?.jumpToCurrentState()
    stateListAnimator = animator
}

fun View.getParentGroup(): ViewGroup? = parent as? ViewGroup

fun SpannableString.setForegroundColorSpan(start: Int, end: Int, @ColorInt color: Int): SpannableString {
    // end is inclusive here, because one is added before the exclusive span end: (2, 4) colours
    // characters 2, 3 and 4.
    setSpan(ForegroundColorSpan(color), start, end + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
    return this
}

fun isLeapYear(year: Int): Boolean {
    return if (year < 0) {
        val yearAbs = abs(year)
        if (yearAbs % 100 == 0) {
            yearAbs % 400 == 1
        } else {
            yearAbs % 4 == 1
        } || (
        if (yearAbs % 3200 == 1) {
            false
        } else (yearAbs % 172800 == 1)
        )
    } else {
        // For non-negative years, a year divisible by 100 is a leap year only when also divisible
        // by 400, and any other year when divisible by 4. So 400 and 24 qualify and 100 does not.
        if (year % 100 == 0) {
            year % 400 == 0
        } else {
            year % 4 == 0
        } || (
        if (year % 3200 == 0) {
            year % 172800 == 0
        } else false
        )
    }
}

fun TextView.setMaxLength(maxLength: Int) {
    // A negative length is ignored. A null or empty filter list gets just the length filter.
    // Otherwise an existing LengthFilter slot is overwritten in the array read from filters, or
    // the new filter is appended when none exists.
    if (maxLength < 0) return
    val maxInputFilter = InputFilter.LengthFilter(maxLength)
    filters?.let {
        if (it.isEmpty()) {
            filters = arrayOf(maxInputFilter)
        } else {
            val pos = it.indexOfFirst { filter ->
                filter is InputFilter.LengthFilter
            }
            if (pos >= 0) {
                it[pos] = maxInputFilter
            } else {
                it.toMutableList().apply {
                    add(maxInputFilter)
                }.let { newFilters ->
                    filters = newFilters.toTypedArray()
                }
            }
        }
    } ?: let {
        filters = arrayOf(maxInputFilter)
    }
}

fun Date.isToday(): Boolean {
    // Zeroing hour, minute, second and millisecond turns both timestamps into local midnight of
    // their day. Equal values therefore mean the same calendar day in the default time zone.
    fun clearCalendar(c: Calendar, vararg fields: Int) {
        fields.forEach { c.set(it, 0) }
    }

    val calTarget = Calendar.getInstance()
    clearCalendar(calTarget, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND)
    val today = calTarget.timeInMillis
    calTarget.timeInMillis = time
    clearCalendar(calTarget, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND)
    return today == calTarget.timeInMillis
}

/**
 * 是否为昨天
 */
fun Date.isYesterday(): Boolean {
    fun clearCalendar(c: Calendar, vararg fields: Int) {
        fields.forEach { c.set(it, 0) }
    }

    val calTarget = Calendar.getInstance()
    clearCalendar(calTarget, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND)
    // Stepping back one day from today's midnight gives yesterday's midnight, which the target's
    // own midnight must equal. Calendar handles month and year boundaries.
    calTarget.add(Calendar.DAY_OF_MONTH, -1)
    val yesterday = calTarget.timeInMillis
    calTarget.timeInMillis = time
    clearCalendar(calTarget, Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND, Calendar.MILLISECOND)
    return yesterday == calTarget.timeInMillis
}

/**
 * With equal set to false the test is inverted, so hasVisibility(View.GONE, false) is true for
 * both visible and invisible views.
 */
fun View.hasVisibility(visibility: Int, equal: Boolean = true) =
    if (equal) getVisibility() == visibility else getVisibility() != visibility

/**
 * 在换行处插入占位 span，并用 [additionalSpacing] 调整段落间距
 */
@Suppress("UNCHECKED_CAST")
fun TextView.setTextWithLineBreakSign(value: CharSequence?, additionalSpacing: Int) {
    // Text without a newline is set unchanged. Otherwise each '\n' becomes "\n\r". The '\r' after
    // a recorded break is covered by an ImageSpan whose drawable height sets the paragraph gap,
    // and the last non-blank character before each break gets a small drawable span. Existing
    // spans are carried over with shifted positions.
    if (value.isNullOrEmpty() || !value.contains('\n')) {
        text = value
        return
    }
    var valueAlt: CharSequence = value
    val foundListNextStart = LinkedHashSet<Int>()
    // Only spannable input with spans is rebuilt by hand, because inserting characters moves every
    // span that lies after a break.
    if (value is Spannable) {
        val spans = value.getSpans(0, value.length, Any::class.java)
        if (spans != null && spans.isNotEmpty()) {
            val list = ArrayList<SpanItem>()
            val builder = SpannableStringBuilder()
            valueAlt = builder
            val foundListEndSrc = LinkedHashSet<Int>()
            // 原文本中 '\n' 的位置
            val lineBreakIndices = LinkedHashSet<Int>()
            var range = value.indices
            val indicesLast = value.lastIndex
            val groupObj = LinkedHashMap<String, SpanItem>()
            var rangeResized = false
            for (any in spans) {
                val item = SpanItem(any, value.getSpanStart(any), value.getSpanEnd(any), value.getSpanFlags(any))
                foundListEndSrc.add(item.start)
                foundListEndSrc.add(item.end)
                // A span may end at value.length, one past the last index, so the loop range is
                // widened once. The index check inside the loop still keeps it from reading past
                // the text.
                if (item.end > range.last && !rangeResized) {
                    range = 0..value.length
                    rangeResized = true
                }
                // 相同区间的 span 合并为一组
                val sign = "${item.start}-${item.end}"
                val groupItem = groupObj[sign] ?: item
                // priority and order keep the original start and end, because start and end are
                // about to be shifted by the inserted characters.
                groupItem.priority = item.start
                groupItem.order = item.end
                if (groupObj.containsKey(sign)) {
                    if (!groupItem.isGroup) {
                        groupItem.isGroup = true
                        val listSub = ArrayList<SpanItem>()
                        listSub.add(SpanItem(groupItem.what, groupItem.start, groupItem.end, groupItem.flags))
                        listSub.add(SpanItem(item.what, item.start, item.end, item.flags))
                        groupItem.what = listSub
                    } else {
                        (groupItem.what as MutableList<SpanItem>).add(item)
                    }
                } else {
                    groupObj[sign] = groupItem
                }
            }
            list.addAll(groupObj.values)
            // The items are sorted by SpanItem's own ordering before the shifts are applied.
            list.sort()
            // 构建字符串，'\n' 替换为 "\n\r"
            for (index in range) {
                if (index <= indicesLast) {
                    val charAt = value[index]
                    if (charAt == '\n') {
                        builder.append("\n\r")
                        lineBreakIndices.add(index)
                    } else {
                        builder.append(charAt)
                    }
                }
            }
            // 按插入的字符偏移 span 区间
            for (item in list) {
                // Each break before the span's original end means one inserted '\r', so end moves
                // by one; a break before its original start moves start as well. For "ab\ncd" with
                // a span on "cd" at 3..5, the break at 2 shifts it to 4..6 in "ab\n\rcd".
                for (index in lineBreakIndices) {
                    if (index >= item.order) {
                        break
                    }
                    if (index < item.priority) {
                        item.start = item.start + 1
                    }
                    item.end = item.end + 1
                }
                if (item.isGroup) {
                    for (subItem in item.what as MutableList<SpanItem>) {
                        builder.setSpan(subItem.what, item.start, item.end, subItem.flags)
                    }
                } else {
                    builder.setSpan(item.what, item.start, item.end, item.flags)
                }
            }
            list.clear()
            groupObj.clear()
        }
    }
    if (valueAlt == value) {
        // Plain text, or a spannable without spans, gets the "\n\r" replacement through a regex
        // and becomes a SpannableString so spans can be added.
        valueAlt = SpannableString(Regex("\n").replace(valueAlt, "\n\r"))
    }
    var handingIndex = valueAlt.indexOf("\n\r")
    // The first break is always recorded as a paragraph start; later ones are added by the loop
    // below.
    foundListNextStart.add(handingIndex)
    val isSpannable = valueAlt is Spannable
    val valueAlterSpan = valueAlt as? Spannable
    val lineHeight = lineHeight
    val lineSpacingExtra = lineSpacingExtra
    val spaceRect = GradientDrawable().apply {
        shape = GradientDrawable.RECTANGLE
        setColor(Color.MAGENTA)
        // The marker drawable is 1 pixel wide and a fifth of the line height minus the extra line
        // spacing.
        setBounds(0, 0, 1, ((lineHeight - lineSpacingExtra) * 0.2F).toInt())
    }
    val lastIndex = valueAlt.lastIndex
    while (handingIndex != -1) {
        var spanEnd = handingIndex + 2
        val nextIndex = valueAlt.indexOf("\n\r", spanEnd)
        // Walks back from the break, skipping whitespace, to the last visible character on the
        // same line. A line that is empty or only whitespace gets no marker.
        var i = handingIndex - 1
        while (i >= 0) {
            val charAt = valueAlt[i]
            if (charAt == '\n') {
                break
            }
            if (charAt.isWhitespace()) {
                i--
                continue
            }
            // Clamps the span end so it never passes the text's last index.
            if (spanEnd > lastIndex) {
                spanEnd = lastIndex
            }
            valueAlterSpan?.setSpan(PaintedImageSpan(spaceRect, 0), i, spanEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            break
        }
        // When the next "\n\r" starts exactly two characters later, nothing is recorded at this
        // step. Otherwise this break and the following one are both recorded, and the set ignores
        // repeats.
        if (nextIndex == -1 || nextIndex - handingIndex > 2) {
            foundListNextStart.add(handingIndex)
            if (nextIndex != -1) {
                foundListNextStart.add(nextIndex)
            }
        }
        handingIndex = nextIndex
    }
    if (isSpannable) {
        // The gap height is (lineHeight − lineSpacingExtra) / 1.2 + additionalSpacing −
        // lineSpacingExtra. With a 60 px line, no extra spacing and additionalSpacing 10, that is
        // 60 / 1.2 + 10 = 60 px. The drawable spans x from -1 to 0, so it takes almost no width.
        val measuredLineHeight = this.lineHeight
        val measuredLineSpacingExtra = this.lineSpacingExtra
        val circleRect = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.CYAN)
            setBounds(
                -1, 0, 0,
                ((measuredLineHeight - measuredLineSpacingExtra) / 1.2F + additionalSpacing - measuredLineSpacingExtra).toInt()
            )
        }
        // index + 1 is the '\r' inserted after each recorded '\n', so that character is replaced
        // by the tall drawable.
        for (index in foundListNextStart) {
            (valueAlt as Spannable).setSpan(
                ImageSpan(circleRect),
                index + 1,
                index + 2,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
    }
    text = valueAlt
}

/**
 * Calls f exactly once: with the first list entry whose country and language equal the receiver's,
 * or with the receiver itself when none matches.
 */
fun Locale.applyMatchedLocale(locals: Array<Locale>, f: (Locale) -> Unit) {
    for (locale in locals) {
        if (country == locale.country && language == locale.language) {
            f(locale)
            return
        }
    }
    f(this)
}

fun Date.addDays(offsetDays: Int): Date {
    return Calendar.getInstance().run {
        time = this@addDays
        // Adding to DAY_OF_YEAR rolls over into other years and accepts negative offsets, so
        // addDays(-1) on a year's first day lands on the previous year's last day.
        add(Calendar.DAY_OF_YEAR, offsetDays)
        time
    }
}

/**
 * Runs f only when both country and language match; variant and script are not compared.
 */
fun Locale.ifSameLocale(local: Locale, f: () -> Unit) {
    if (country == local.country && language == local.language) {
        f()
    }
}

fun StatedButton.setDisabledBackground(
    drawableRes: Int? = 0,
    disabledDrawable: Drawable? = if (drawableRes != null && drawableRes != 0) {
        ContextCompat.getDrawable(context, drawableRes)
    } else {
        null
    }
) {
    var drawable = disabledDrawable
    // Loads the resource when only drawableRes was given and no drawable was passed.
    if ((drawableRes != null && drawableRes != 0) && drawable == null) {
        drawable = ContextCompat.getDrawable(context, drawableRes)
    }
    val layerUpDrawable = layerUpDrawable
    val layerDownDrawable = layerDownDrawable
    // setMode(0) is called before the new background is built, and updateBackground after it is
    // set.
    setMode(0)
    val stateDrawable = StateListDrawable()
    // State order decides priority. Pressed-and-enabled shows the lower layer, enabled shows the
    // upper layer, not-enabled shows the disabled drawable, and the empty set falls back to the
    // upper layer.
    stateDrawable.addState(intArrayOf(android.R.attr.state_pressed, android.R.attr.state_enabled), layerDownDrawable)
    stateDrawable.addState(intArrayOf(android.R.attr.state_enabled), layerUpDrawable)
    stateDrawable.addState(intArrayOf(-android.R.attr.state_enabled), drawable)
    stateDrawable.addState(intArrayOf(), layerUpDrawable)
    setBackgroundCompat(stateDrawable)
    resetApplied()
}

fun formatPhoneCode(phoneCode: String): String {
    var code = phoneCode
    // A code made of "1", a non-zero digit and at least one more digit is split after the 1. So
    // "1242" gives "+1 242", while "86" gives "+86" and "12" gives "+12".
    if (Regex("1[1-9][0-9]+").matches(code)) {
        code = "1 " + code.substring(1)
    }
    return "+$code"
}

/**
 * Hashes the UTF-8 bytes of str with MD5 and turns the 16-byte digest into text through
 * ByteUtils.bytesToHex.
 */
fun md5(str: String): String =
    MessageDigest
        .getInstance("MD5")
        .digest(str.toByteArray(Charsets.UTF_8))
        .run { ByteUtils.bytesToHex(this) }

/**
 * Finds the first occurrence of link in the current text and makes it clickable and coloured; link
 * defaults to the whole trimmed text. If link does not occur, nothing changes.
 */
fun TextView.highlightLink(
    link: String = text.trim().toString(),
    @ColorInt linkColor: Int = -14256686,
    linkHighlightColor: Int = 0,
    linkClickEvent: ClickableSpan
) {
    val plainText = text.toString()

    val indexStart = plainText.indexOf(link)
    if (indexStart != -1) {
        val indexEnd = indexStart + link.length
        // A new SpannableString built from the plain text replaces the old text, so spans already
        // on the view are dropped.
        val ss = SpannableString(plainText)

        ss.setSpan(linkClickEvent, indexStart, indexEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        ss.setSpan(
            ForegroundColorSpan(linkColor),
            indexStart,
            indexEnd,
            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
        )

        text = ss

        // setup click event for link item, don't call this before setText()
        movementMethod = LinkMovementMethod.getInstance()

        // A transparent highlight keeps the default highlight colour from showing over the link
        // when it is tapped.
        highlightColor = Color.TRANSPARENT
    }
}

fun EditText.moveCursorToEnd() {
    setSelection(text.length)
}

/**
 * A Float or Double whose whole part lies strictly between -1000 and 1000 uses "0.00", so 12.5
 * becomes "12.50". Larger whole values such as 1234.0 drop the fraction and use "#,###", giving
 * "1,234"; larger values with a fraction keep the grouped two-decimal pattern. Other number types
 * always use "#,###", so 12345 gives "12,345".
 */
fun Number.formatNumber(): String {
    var numStr = toString()
    var pattern = "#,##0.00"
    if (this is Float) {
        val intValue = toInt()
        if (intValue < -999 || intValue > 999) {
            if (toFloat() - intValue == 0F) {
                numStr = intValue.toString()
                pattern = "#,###"
            }
        } else {
            pattern = "0.00"
        }
    } else if (this !is Double) {
        pattern = "#,###"
    } else {
        val intValue = toInt()
        if (intValue < -999 || intValue > 999) {
            if (toDouble() - intValue == 0.0) {
                numStr = intValue.toString()
                pattern = "#,###"
            }
        } else {
            pattern = "0.00"
        }
    }
    val nf = NumberFormat.getInstance(Locale.US)
    try {
        val df = DecimalFormat(pattern)
        // Patterns other than "0.00" first parse numStr back through a US-locale NumberFormat,
        // which reads the dot that toString writes. If parsing or formatting throws, the
        // unformatted toString text is returned.
        numStr = if (pattern == "0.00") df.format(this) else df.format(nf.parse(numStr))
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return numStr
}

/**
 * Moves the date to the last millisecond of its day in the default time zone.
 */
fun Date.getEndOfDay(): Date {
    val cal = Calendar.getInstance()
    cal.time = this
    cal.set(Calendar.HOUR_OF_DAY, 23)
    cal.set(Calendar.MINUTE, 59)
    cal.set(Calendar.SECOND, 59)
    cal.set(Calendar.MILLISECOND, 999)
    return cal.time
}

/**
 * Moves the date to midnight at the start of its day in the default time zone.
 */
fun Date.getStartOfDay(): Date {
    val cal = Calendar.getInstance()
    cal.time = this
    cal.set(Calendar.HOUR_OF_DAY, 0)
    cal.set(Calendar.MINUTE, 0)
    cal.set(Calendar.SECOND, 0)
    cal.set(Calendar.MILLISECOND, 0)
    return cal.time
}

fun calculateAge(birthday: Date): Int {
    val today = Calendar.getInstance()
    val birthDay = Calendar.getInstance()
    birthDay.time = birthday
    // A birthday in the future yields -1.
    if (birthDay.after(today)) {
        return -1
    }
    val todayYear = today[Calendar.YEAR]
    val todayMonth = today[Calendar.MONTH]
    val todayDay = today[Calendar.DAY_OF_MONTH]
    val birthYear = birthDay[Calendar.YEAR]
    val birthMonth = birthDay[Calendar.MONTH]
    val birthDay0 = birthDay[Calendar.DAY_OF_MONTH]
    // The year difference drops by one when this year's birthday, by month and day, has not yet
    // arrived. On the birthday itself the full difference counts.
    var age = todayYear - birthYear
    if (todayMonth < birthMonth || (todayMonth == birthMonth && todayDay < birthDay0)) {
        age--
    }
    return age
}

/**
 * 相差的天数，当前日期早于 [other] 时为正
 */
fun Date.daysBetween(other: Date): Int {
    // Counts calendar days by day-of-year and year, so time of day is ignored. From day 365 of a
    // 365-day year to day 2 of the next year gives (365 − 365) + 2 = 2. Identical instants return
    // 0 early.
    val time = this.time
    val otherTime = other.time
    if (time == otherTime) return 0
    val isBefore = time < otherTime
    val cal0 = Calendar.getInstance()
    cal0.timeInMillis = if (isBefore) time else otherTime
    val cal1 = Calendar.getInstance()
    cal1.timeInMillis = if (isBefore) otherTime else time
    var startDay = cal0[Calendar.DAY_OF_YEAR]
    var endDay = cal1[Calendar.DAY_OF_YEAR]
    var startYear = cal0[Calendar.YEAR]
    var endYear = cal1[Calendar.YEAR]
    var timeDistance: Int
    if (startYear != endYear) {
        val isReverse = startYear > endYear
        if (isReverse) {
            val tmpDay = startDay
            startDay = endDay
            endDay = tmpDay
            val tmpYear = startYear
            startYear = endYear
            endYear = tmpYear
        }
        // Adds the days left in the start year, every full year in between, and the day-of-year
        // reached in the end year; leap years count as 366.
        timeDistance = (if (isLeapYear(startYear)) 366 else 365) - startDay
        for (year in startYear + 1 until endYear) {
            timeDistance += if (isLeapYear(year)) 366 else 365
        }
        timeDistance += endDay
        if (isReverse) {
            timeDistance *= -1
        }
    } else {
        timeDistance = endDay - startDay
    }
    // The distance is measured from the earlier date, then negated when the receiver is the later
    // one.
    return if (isBefore) timeDistance else timeDistance * -1
}

/**
 * Replaces the native hint with a separate TextView that mimics it and shows while the field is
 * empty. With reuseAutoAlterContainer, the overlay gets a copy of the field's layout params in the
 * same parent. Otherwise the field is wrapped in a FrameLayout and the overlay fills it. The
 * parent is asserted non-null.
 */
fun EditText.addHintView(reuseAutoAlterContainer: Boolean = false, floatingContainerId: Int = View.NO_ID): TextView {
    return TextView(context).also { hintView ->
        val targetParent = getParentGroup()!!
        val lp = layoutParams
        if (reuseAutoAlterContainer) {
            hintView.layoutParams = lp.copySelf()
            targetParent.addView(hintView)
        } else {
            val floatingContainer =
                wrapInFrameLayout(
                    if (floatingContainerId == View.NO_ID) R.id.fl_propel_info_hint_floating_container else floatingContainerId
                )!!
            floatingContainer.addView(hintView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
        // Padding, gravity, pixel text size, hint colours and typeface are copied so the overlay
        // text sits where the hint would appear.
        hintView.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            hintView.setPaddingRelative(paddingStart, paddingTop, paddingEnd, paddingBottom)
        }
        hintView.gravity = gravity
        hintView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        hintView.setTextColor(hintTextColors)
        hintView.typeface = typeface
        hintView.visibility = if (editableText.isNullOrEmpty()) View.VISIBLE else View.GONE
        hintView.text = hint
        // The native hint is cleared after its text is moved, so only the overlay shows it.
        hint = ""
        addTextWatcher(object : TextWatcherAdapter() {
            override fun afterTextChanged(textView: TextView, s: Editable?) {
                hintView.visibility = if (s.isNullOrEmpty()) View.VISIBLE else View.GONE
            }
        })
        // Stored under the tag that setHintText reads to update the overlay later.
        setTag(R.id.tag_text_view_hint_view, hintView)
    }
}

/**
 * The do-while always counts at least one digit, so 0 gives 1. 999 gives 3, -42 gives 2, and 255
 * in radix 16 gives 2.
 */
fun Int.countDigits(radix: Int = 10): Int {
    var value = abs(this)
    var count = 0
    do {
        value /= radix
        count++
    } while (value > 0)
    return count
}

/**
 * Serializes the pairs as one JSON object string through toJsonTree.
 */
fun toJsonString(vararg pairs: Pair<String, Any?>): String = toJsonTree(*pairs).toString()

/**
 * mapOf keeps the last value for a repeated key. Complex map key serialization is enabled, and the
 * result is cast to JsonObject because a Map serializes to an object.
 */
fun toJsonTree(vararg pairs: Pair<String, Any?>): JsonObject =
    GsonBuilder().enableComplexMapKeySerialization().create().toJsonTree(mapOf(*pairs)) as JsonObject

/**
 * 为输入框添加字数统计组件
 */
fun EditText.addCharacterCounter(
    max: Int,
    textSize: Float = 16.22F,
    textHintColor: Int,
    textHaltedColor: Int,
    countRightMargin: Int = 0,
    wrappingLayoutId: Int = 0,
    onGlobalTextWatcher: TextWatcherAdapter? = null
): TextView? {
    // A non-positive limit adds nothing and returns null. Otherwise the field is wrapped in a
    // FrameLayout, with a default id unless wrappingLayoutId is given, and the counter sits at its
    // end, vertically centred.
    if (max <= 0) return null
    val ctx = context
    val container = wrapInFrameLayout(if (wrappingLayoutId == 0) R.id.edittext_text_count_limit_handler else wrappingLayoutId)!!
    val countView = TextView(ctx)
    countView.setTextSize(textSize)
    countView.setTextColor(textHaltedColor)
    countView.setHintTextColor(textHintColor)
    // The widest counter text, "max/max" such as "200/200", is measured so the right padding can
    // reserve room for it.
    val maxText = "$max/$max"
    val widths = FloatArray(maxText.length)
    countView.paint.getTextWidths(maxText, 0, maxText.length, widths)
    var maxTextWidth = 0F
    for (width in widths) {
        maxTextWidth += width
    }
    val params = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.WRAP_CONTENT,
        ViewGroup.LayoutParams.WRAP_CONTENT
    )
    countView.layoutParams = params
    val defaultMarginEnd = DisplayUtils.dpToPx(ctx, 8F)
    params.gravity = Gravity.END or Gravity.CENTER_VERTICAL
    val rightMargin = if (countRightMargin == 0) defaultMarginEnd else countRightMargin
    params.rightMargin = rightMargin
    // Reserved padding = right margin + 8 dp + measured counter width. Centred fields get the same
    // value on the left so the text stays centred.
    val compatedPadding = rightMargin + defaultMarginEnd + maxTextWidth.toInt()
    val isCenter = gravity == Gravity.CENTER
    if (compatedPadding > paddingRight) {
        setPadding(if (isCenter) compatedPadding else paddingLeft, paddingTop, compatedPadding, paddingBottom)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && compatedPadding > paddingEnd) {
        setPaddingRelative(if (isCenter) compatedPadding else paddingStart, paddingTop, compatedPadding, paddingBottom)
    }
    countView.hint = "0/$max"
    // All existing input filters are replaced by a single length filter of max.
    filters = arrayOf(InputFilter.LengthFilter(max))
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            // Counts the trimmed length, so leading and trailing spaces are not counted. At 0 the
            // text is cleared so the "0/max" hint shows.
            val trimmedLength = s?.toString()?.trim()?.length ?: 0
            if (trimmedLength == 0) {
                countView.text = ""
            } else {
                countView.text = "$trimmedLength/$max"
            }
            // The optional adapter receives every callback together with the EditText; in
            // afterTextChanged this happens after the counter updates.
            onGlobalTextWatcher?.afterTextChanged(this@addCharacterCounter, s)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            onGlobalTextWatcher?.beforeTextChanged(this@addCharacterCounter, s, start, count, after)
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            onGlobalTextWatcher?.onTextChanged(this@addCharacterCounter, s, start, before, count)
        }
    })
    container.addView(countView)
    return countView
}

/**
 * 延迟执行，重复调用时取消上一次未执行的任务
 */
fun <T : View> T.postBeforeDraw(delayMillis: Long = 0L, f: (T) -> Unit) {
    // Debounces calls: a pending runnable stored under this tag key is cancelled before the new
    // one is posted. Calls at 0 and 100 ms with a 300 ms delay run f once, at about 400 ms. The
    // tag is cleared once f has run.
    val tagKey = 33554432
    (getTag(tagKey) as? Runnable)?.let {
        removeCallbacks(it)
    }
    val runnable = Runnable {
        f(this)
        setTag(tagKey, null)
    }
    setTag(tagKey, runnable)
    postDelayed(runnable, delayMillis)
}

fun String.toSpannable() = SpannableString(this)

/**
 * see [TextWatcherAdapter]
 */
fun TextView.addTextWatcher(textWatcherAdapter: TextWatcherAdapter) {
    // Forwards each TextWatcher callback to the adapter together with the TextView that raised it.
    addTextChangedListener(object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            textWatcherAdapter.afterTextChanged(this@addTextWatcher, s)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            textWatcherAdapter.beforeTextChanged(this@addTextWatcher, s, start, count, after)
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            textWatcherAdapter.onTextChanged(this@addTextWatcher, s, start, before, count)
        }
    })
}

/**
 * The first character is uppercased with local, keeping only the first char when uppercasing
 * yields several. With eachWord, every lowercase letter right after a space is also uppercased, so
 * "hello world" becomes "Hello World". Tabs and other separators do not start a word.
 */
fun String.capitalizeFirst(local: Locale, eachWord: Boolean = false): String {
    val cs = toCharArray()
    if (cs.isEmpty()) return this
    cs[0] = cs[0].toString().uppercase(local)[0]
    if (eachWord && cs.isNotEmpty()) {
        var lastChar = ' '
        for (i in cs.indices) {
            val c = cs[i]
            if (i > 0 && lastChar == ' ' && c != ' ' && Character.isLetter(c) && Character.isLowerCase(c)) {
                cs[i] = Character.toUpperCase(c)
            }
            lastChar = c
        }
    }
    return String(cs)
}

/**
 * 对被永久拒绝的权限弹窗引导前往设置页
 */
fun showPermissionDeniedDialog(
    activity: Activity,
    onCancel: (() -> Unit)?,
    onGoSettings: (() -> Unit)?,
    vararg permissions: String
): Boolean {
    // Collects readable names for permissions that are not granted and need no rationale. Names
    // are deduplicated, so fine and coarse location give one entry, and unlisted permissions are
    // ignored. The dialog appears only if some name was found, and the result is always false.
    val needPermissions = LinkedHashSet<String>()
    for (permission in permissions) {
        if (ContextCompat.checkSelfPermission(activity, permission) != 0
            && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)
        ) {
            val permissionName = when (permission) {
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION" -> activity.getString(R.string.permission_name_location)
                "android.permission.BLUETOOTH_CONNECT",
                "android.permission.BLUETOOTH_ADVERTISE",
                "android.permission.BLUETOOTH_SCAN" -> activity.getString(R.string.permission_name_nearby_devices)
                "android.permission.BLUETOOTH" -> activity.getString(R.string.permission_name_bluetooth)
                "android.permission.READ_EXTERNAL_STORAGE",
                "android.permission.WRITE_EXTERNAL_STORAGE" -> activity.getString(R.string.permission_name_storage)
                "android.permission.READ_PHONE_STATE",
                "android.permission.CALL_PHONE" -> activity.getString(R.string.permission_name_phone)
                "android.permission.CAMERA" -> activity.getString(R.string.permission_name_camera)
                "android.permission.RECORD_AUDIO" -> activity.getString(R.string.permission_name_microphone)
                else -> ""
            }
            if (permissionName.isNotEmpty()) {
                needPermissions.add(permissionName)
            }
        }
    }
    if (needPermissions.isNotEmpty()) {
        val message = activity.getString(R.string.permissions_denied_message, needPermissions.joinToString(", "))
        // 「」 之间的内容高亮
        val start = message.indexOf('\u300c')
        val end = message.indexOf('\u300d')
        val withoutStart = Regex("\u300c").replace(message, "")
        val content = Regex("\u300d").replace(withoutStart, "").toSpannable()
            .setForegroundColorSpan(start, end - 2, -570319)
        val dialog = ZenvafenStyleDialog.createDialogWithText(activity, activity.getString(R.string.dialog_title_tips), content, false)
        dialog.setButtonTexts(R.string.dialog_button_cancel, rightBtn = R.string.dialog_button_open_settings)
        dialog.setListener(object : ZenvafenStyleDialog.DialogCallback() {
            override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                super.onLeftClick(dialog)
                onCancel?.invoke()
            }

            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                super.onRightClick(dialog)
                try {
                    // Opens this app's details page in system settings. onGoSettings runs only if
                    // the activity started without throwing.
                    val intent = Intent("android.settings.APPLICATION_DETAILS_SETTINGS")
                    intent.data = Uri.fromParts("package", activity.packageName, null)
                    activity.startActivity(intent)
                    onGoSettings?.invoke()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        })
        dialog.showWithTag()
    }
    return false
}

fun <T : View> T.applyIfLocaleMatches(local: Locale, block: (T.() -> Unit)?): Boolean {
    // Runs block and returns true only when both the country and the language of the context's
    // current locale match local.
    val locale: Locale? = context.getLocaleCompat()
    var matched = false
    if (locale != null && locale.country == local.country && locale.language == local.language) {
        block?.invoke(this)
        matched = true
    }
    return matched
}

fun <T : View> T.applyForLanguages(locals: Array<Locale>, f: (T, Locale, Boolean) -> Unit) {
    // Calls f once: with the matching list entry and true, or with the current locale and false
    // when no entry matches.
    val locale: Locale? = context.getLocaleCompat()
    if (locale != null) {
        var matched = false
        for (local in locals) {
            if (locale.country == local.country && locale.language == local.language) {
                f(this, local, true)
                matched = true
                break
            }
        }
        if (!matched) {
            f(this, locale, false)
        }
    }
}

fun Context.sendEmail(email: String, subject: String = "", text: String = ""): Boolean {
    return try {
        // ACTION_SENDTO with a mailto URI limits the choice to email apps. A blank subject or body
        // is left out. Returns false when starting fails, for example when no app handles the
        // intent.
        val intent = Intent(Intent.ACTION_SENDTO)
        intent.data = Uri.parse("mailto:")
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(email))
        if (subject.isNotBlank()) {
            intent.putExtra(Intent.EXTRA_SUBJECT, subject)
        }
        if (text.isNotBlank()) {
            intent.putExtra(Intent.EXTRA_TEXT, text)
        }
        startActivity(intent)
        true
    } catch (e: Exception) {
        false
    }
}

fun View.postponeRunnable(intervalDuration: Int = requestLock.intervalMs) {
    // 延迟重置锁定状态，重复触发则刷新等待时长
    with(requestLock.resetBusyRunnable) {
        // The throttle's reset runnable is removed and posted again, so each call restarts the
        // countdown.
        removeCallbacks(this)
        postDelayed(this, intervalDuration.toLong())
    }
}

fun EditText.setAutoMoveCursorListener(listener: ((v: View, hasFocus: Boolean) -> Unit)? = null) {
    // Replaces any existing focus listener. The caller's listener runs first, then the cursor
    // moves to the end when focus is gained.
    onFocusChangeListener = View.OnFocusChangeListener { v, hasFocus ->
        listener?.invoke(v, hasFocus)

        if (hasFocus) {
            moveCursorToEnd()
        }
    }
}

fun View.setBackgroundCompat(drawable: Drawable?) {
    // Uses the background property from API 16 and the deprecated setter before that.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
        background = drawable
    } else {
        @Suppress("DEPRECATION")
        setBackgroundDrawable(drawable)
    }
}

/**
 * Reparents the view into a new FrameLayout with id newId, at the same index and with the view's
 * old layout params. Sibling references to the view's id are then retargeted to the wrapper.
 * Returns null when newId is NO_ID or the view has no ViewGroup parent.
 */
fun View.wrapInFrameLayout(newId: Int): FrameLayout? {
    if (newId == View.NO_ID) return null
    val parent: ViewGroup = (parent as? ViewGroup) ?: return null
    val id = id
    val index = parent.indexOfChild(this)
    // The view is removed before the wrapper takes its params, so the original params object moves
    // to the wrapper unchanged.
    parent.removeView(this)
    val layoutResult1 = FrameLayout(context)
    layoutResult1.id = newId
    layoutResult1.layoutParams = layoutParams
    // Retargeting runs only when the view has an id and siblings remain that could reference it.
    if (id != View.NO_ID && parent.childCount > 0) {
        val childCount = parent.childCount
        if (parent is RelativeLayout) {
            val rules = intArrayOf(
                RelativeLayout.ABOVE,
                RelativeLayout.BELOW,
                RelativeLayout.ALIGN_BASELINE,
                RelativeLayout.ALIGN_BOTTOM,
                RelativeLayout.ALIGN_TOP,
                RelativeLayout.ALIGN_END,
                RelativeLayout.ALIGN_START,
                RelativeLayout.ALIGN_LEFT,
                RelativeLayout.ALIGN_RIGHT,
                RelativeLayout.LEFT_OF,
                RelativeLayout.RIGHT_OF,
                RelativeLayout.START_OF,
                RelativeLayout.END_OF,
            )
            // Each of the 13 anchor rules that names the old id is re-added with newId, so
            // siblings positioned relative to the view now follow the wrapper.
            for (i in 0 until childCount) {
                val params = parent.getChildAt(i).layoutParams as RelativeLayout.LayoutParams
                for (j in 0 until 13) {
                    val rule = rules[j]
                    if (id == params.getRuleCompat(rule)) {
                        params.addRule(rule, newId)
                    }
                }
            }
        } else if (parent is ConstraintLayout) {
            for (i in 0 until childCount) {
                val target = parent.getChildAt(i)
                // ConstraintHelper children list referenced ids. Matching entries are swapped, and
                // the array is written back only when something changed.
                if (target is ConstraintHelper) {
                    val referencedIds = target.referencedIds
                    if (referencedIds != null && referencedIds.isNotEmpty()) {
                        var flag = false
                        for (j in referencedIds.indices) {
                            if (referencedIds[j] == id) {
                                referencedIds[j] = newId
                                flag = true
                            }
                        }
                        if (flag) {
                            target.referencedIds = referencedIds
                        }
                    }
                } else if (target is Placeholder) {
                    // Placeholder has no getter for its content id, so the private field is read
                    // reflectively. A field that cannot be read leaves the placeholder unchanged.
                    val field = JavaReflectUtils.getField(Placeholder::class.java, "mContentId")
                    if (field != null) {
                        try {
                            if (field.getInt(target) == id) {
                                target.setContentId(newId)
                            }
                        } catch (e: IllegalAccessException) {
                            e.printStackTrace()
                        }
                    }
                }
                // Every constraint anchor, and the circle constraint, that points at the old id is
                // redirected to newId.
                val params = target.layoutParams as ConstraintLayout.LayoutParams
                if (id == params.topToTop) {
                    params.topToTop = newId
                }
                if (id == params.topToBottom) {
                    params.topToBottom = newId
                }
                if (id == params.bottomToBottom) {
                    params.bottomToBottom = newId
                }
                if (id == params.bottomToTop) {
                    params.bottomToTop = newId
                }
                if (id == params.leftToLeft) {
                    params.leftToLeft = newId
                }
                if (id == params.leftToRight) {
                    params.leftToRight = newId
                }
                if (id == params.rightToRight) {
                    params.rightToRight = newId
                }
                if (id == params.rightToLeft) {
                    params.rightToLeft = newId
                }
                if (id == params.startToStart) {
                    params.startToStart = newId
                }
                if (id == params.startToEnd) {
                    params.startToEnd = newId
                }
                if (id == params.endToEnd) {
                    params.endToEnd = newId
                }
                if (id == params.endToStart) {
                    params.endToStart = newId
                }
                if (id == params.circleConstraint) {
                    params.circleConstraint = newId
                }
            }
        }
    }
    // The view then fills the wrapper, which has taken over its original position and size.
    layoutParams = FrameLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT,
        ViewGroup.LayoutParams.MATCH_PARENT
    )
    layoutResult1.addView(this)
    parent.addView(layoutResult1, index)
    return layoutResult1
}

/**
 * Turns a GradientDrawable background into a pill sized for the count; any other background leaves
 * the view unchanged. The height comes from layoutParams.height, so it must be a pixel value
 * rather than WRAP_CONTENT or MATCH_PARENT.
 */
fun TextView.setBadgeCount(count: Int, maxDigits: Int = 2, enableMaxPlus: Boolean = true) {
    if (maxDigits <= 0) return
    val h = layoutParams.height //height in pixels
    (background as? GradientDrawable)?.let {
        setBackgroundCompat(null)
        it.shape = GradientDrawable.RECTANGLE
        it.cornerRadius = h / 2f
        // Width = (digits + 1, plus one more when "+" is shown) × height / 2. With height 40,
        // count 5 gives 2 × 20 = 40, a circle. Count 123 with maxDigits 2 exceeds 99, shows "99+"
        // and gives (2 + 1 + 1) × 20 = 80.
        val maxVal = 10.0.pow(maxDigits).toInt() - 1
        val maxReached = enableMaxPlus && count > maxVal
        val digits = min(count.countDigits(), maxDigits)
        it.setSize(((if (maxReached) digits + 1 else digits) + 1) * h / 2, h)
        text = if (maxReached) "$maxVal+" else count.toString()
        setBackgroundCompat(it)
    }
}

/**
 * 下一次绘制前回调一次
 */
fun <T : View> T.doOnceBeforeDraw(f: (T) -> Unit) {
    (getTag(R.id._customId_11_) as? Int)?.toInt()
    // Runs f once before the next draw and then removes itself. Returning false cancels that draw
    // pass, so the frame is drawn again with whatever f changed. The observer is read again from
    // the view on each call.
    val listener = object : ViewTreeObserver.OnPreDrawListener {
        private var isFirstDraw = true

        override fun onPreDraw(): Boolean {
            if (viewTreeObserver.isAlive && isFirstDraw) {
                isFirstDraw = false
                f(this@doOnceBeforeDraw)
                viewTreeObserver.removeOnPreDrawListener(this)
                return false
            }
            return true
        }
    }
    viewTreeObserver.addOnPreDrawListener(listener)
}

/**
 * 将 [foregroundColor] 叠加到 [backgroundColor] 上
 */
fun overlayColor(backgroundColor: Int, foregroundColor: Int): Int {
    // Composites foreground over background with the source-over rule, treating alpha as a 0–1
    // fraction, as the 1F − foregroundAlpha term implies. Result alpha = ab + af − ab·af, and each
    // channel = (cb·ab·(1 − af) + cf·af) / alpha.
    val background = Color2.fromArgb(backgroundColor)
    val foreground = Color2.fromArgb(foregroundColor)
    val backgroundAlpha = background.alpha
    val backgroundRgb = floatArrayOf(background.red, background.green, background.blue)
    val foregroundAlpha = foreground.alpha
    val foregroundRgb = floatArrayOf(foreground.red, foreground.green, foreground.blue)
    val resultRgb = floatArrayOf(0F, 0F, 0F)
    val alpha = backgroundAlpha + foregroundAlpha - backgroundAlpha * foregroundAlpha
    // When both colours are fully transparent, alpha is 0, the division is skipped and the
    // channels stay 0.
    if (alpha != 0F) {
        for (i in 0 until 3) {
            // With an opaque background (ab = 1) and af = 0.5, alpha is 1 and each channel lands
            // halfway between the two colours.
            resultRgb[i] = (backgroundRgb[i] * backgroundAlpha * (1F - foregroundAlpha) + foregroundRgb[i] * foregroundAlpha) / alpha
        }
    }
    return Color2.fromFloats(resultRgb[0], resultRgb[1], resultRgb[2], alpha).toArgb()
}

fun TextView.setFakeBold(fakeBold: Boolean) {
    // Fake bold is drawn by the paint, so it thickens any typeface, including one without a bold
    // weight.
    paint.isFakeBoldText = fakeBold
}

/**
 * A non-blank packageName restricts the intent to that app. newTask adds FLAG_ACTIVITY_NEW_TASK,
 * which a non-activity context needs to start an activity. Returns false if starting throws, for
 * example when nothing handles the URL.
 */
fun Context.openUrl(url: String, newTask: Boolean = false, packageName: String? = null, extras: Bundle? = null): Boolean {
    return try {
        val intent = Intent(Intent.ACTION_VIEW)
        if (extras != null) {
            intent.putExtras(extras)
        }
        if (!packageName.isNullOrBlank()) {
            intent.setPackage(packageName)
        }
        intent.data = Uri.parse(url)
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
        true
    } catch (e: Exception) {
        false
    }
}

fun CompoundButton.setCheckedStateDrawableRes(unCheckedDrawableRes: Int, checkedDrawableRes: Int) {
    val unCheckedDrawable = ContextCompat.getDrawable(context, unCheckedDrawableRes)!!
    val checkedDrawable = ContextCompat.getDrawable(context, checkedDrawableRes)!!
    setCheckedStateDrawable(unCheckedDrawable, checkedDrawable)
}

fun CompoundButton.setCheckedStateDrawable(unCheckedDrawable: Drawable, checkedDrawable: Drawable) {
    // Checked comes first because the first matching state set wins; the empty set is the
    // fallback.
    val drawable = StateListDrawable()
    drawable.addState(intArrayOf(android.R.attr.state_checked), checkedDrawable)
    drawable.addState(intArrayOf(-android.R.attr.state_checked), unCheckedDrawable)
    drawable.addState(intArrayOf(), unCheckedDrawable) // default
    buttonDrawable = drawable
}

/**
 * ACTION_CALL places the call directly and needs the CALL_PHONE permission, while ACTION_DIAL only
 * opens the dialer. An intent that is refused or has no handler throws, and the method returns
 * false.
 */
fun Context.dialPhone(directCall: Boolean, newTask: Boolean, telNo: String): Boolean {
    return try {
        val intent = if (directCall) {
            Intent(Intent.ACTION_CALL)
        } else {
            Intent(Intent.ACTION_DIAL)
        }
        intent.data = Uri.parse("tel:$telNo")
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        startActivity(intent)
        true
    } catch (e: Exception) {
        false
    }
}

/**
 * 以 [alpha]（0~1）替换颜色的透明度
 */
fun setColorAlpha(color: Int, alpha: Float): Int {
    // The sign of alpha is dropped and values above 1 are clamped to 1. alpha × 255 is then
    // truncated into the top byte, replacing whatever alpha the colour had; 0.5 gives 127 (0x7F).
    val absAlpha = abs(alpha)
    return (color and 0xffffff) or ((((if (absAlpha > 1F) 1F else absAlpha) * 255).toInt() and 0xff) shl 24)
}

/**
 * Parses HTML into spans and sets the result as the text. The default tag handler is a fresh
 * AFontHandler on every call. When an AFontHandler is used, the HTML passes through its
 * prepareHtmlText first, and its finish() is called once parsing ends.
 */
fun TextView.setHtmlText(
    html: String,
    imageGetter: Html.ImageGetter? = null,
    tagHandler: Html.TagHandler? = AFontHandler(context)
) {
    val startedAt = SystemClock.elapsedRealtime()
    val isTagHandlerFont = tagHandler is AFontHandler
    val htmlPrepared = if (isTagHandlerFont) {
        AFontHandler.preprocessText(html)
    } else {
        html
    }
    val htmlText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
        Html.fromHtml(htmlPrepared, Html.FROM_HTML_MODE_LEGACY, imageGetter, tagHandler)
    } else {
        @Suppress("DEPRECATION")
        Html.fromHtml(htmlPrepared, imageGetter, tagHandler)
    }
    // 需要在 fromHtml() 后调用 finish()
    if (isTagHandlerFont) {
        (tagHandler as AFontHandler).onTagParseEnd()
    }
    // Trimming drops the leading and trailing whitespace, such as the line breaks fromHtml adds
    // after block elements.
    val trimStr = htmlText.trim()
    Log.i("gyTest", "setHtml duration ${SystemClock.elapsedRealtime() - startedAt}ms")
    // Spanned results are set with the SPANNABLE buffer type so their spans can still be changed
    // on the view.
    when (trimStr) {
        is Spanned ->
            setText(trimStr, TextView.BufferType.SPANNABLE)
        else ->
            text = trimStr
    }
}

fun TextView.setHtmlTextAsync(
    html: String,
    imageGetter: Html.ImageGetter?,
    tagHandler: Html.TagHandler?,
    callback: () -> Unit
) {
    // Parses the same way as setHtmlText, but on the IO executor; only setText and the callback
    // are posted to the main executor, so callback runs after the text is on the view.
    Schedulers.ioExecutor.execute {
        val isTagHandlerFont = tagHandler is AFontHandler
        val valTrimmed = if (isTagHandlerFont) {
            AFontHandler.preprocessText(html)
        } else html
        val htmlText = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(valTrimmed, Html.FROM_HTML_MODE_LEGACY, imageGetter, tagHandler)
        } else {
            @Suppress("DEPRECATION")
            Html.fromHtml(valTrimmed, imageGetter, tagHandler)
        }
        // 需要在 fromHtml() 后调用 finish()
        if (isTagHandlerFont) {
            (tagHandler as AFontHandler).onTagParseEnd()
        }
        val trimStr = htmlText.trim()
        Schedulers.mainExecutor.execute {
            when (trimStr) {
                is Spanned -> setText(trimStr, TextView.BufferType.SPANNABLE)
                else -> text = trimStr
            }
            callback()
        }
    }
}
