/*
 * Shows a bottom-anchored dialog with a digital keypad that slides over the host activity, turning
 * key taps into Android key codes for a registered listener or, failing that, writing into the
 * focused TextView. onViewCreated restores saved state, wires every key, measures the keypad once
 * into a height shared by all instances, and derives the distance used to push it off screen.
 * showKeyboard and hideKeyboard animate translationY between 0 and that distance; when an
 * animation settles, they refresh the status bar and notify the visibility listener. Views are
 * found through a per-id cache that onDestroyView clears. addKeyListener wraps any earlier
 * listener in a composite, so each target view's listener receives keys only while that view has
 * focus.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.core.view.forEach
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.gyf.immersionbar.ImmersionBar
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.setPaddingCompat
import com.jalvifen.zenvafen3.utils.setPressedTextColor
import com.jalvifen.zenvafen3.utils.setColorAlpha
import com.jalvifen.zenvafen3.view.dialog.BaseDialogFragment

class DigitalKeyboardDialogFragment : BaseDialogFragment() {

    /**
     * Inflated once and reused across onCreateView calls; getView returns it instead of the
     * fragment's own view.
     */
    private var rootLayout: DigitalKeyboardDialogRootLayout? = null
    /**
     * Resolved from the root layout's context; used to read the current focus and to forward
     * unhandled back presses.
     */
    private var activity: Activity? = null
    /**
     * Distance the keypad container is pushed down to hide it, which is the keypad height plus any
     * navigation bar padding; when nonzero it also becomes the dialog window height.
     */
    private var translationHeight: Float = 0f
    /**
     * Set at the start of a show or hide animation, not when it ends, and saved with the instance
     * state.
     */
    private var keyboardOpen: Boolean = false
    private var visibilityListener: VisibilityListener? = null
    private var keyListener: OnKeyPressListener? = null
    private var backKeyForwarded: Boolean = false
    /**
     * Read from the keypad layout's ColorDrawable in onViewCreated and applied to the status bar
     * once the keypad is fully shown.
     */
    private var keyboardBackgroundColor: Int = 0
    /**
     * Pending request to open on show, kept both here and in the arguments so it survives
     * recreation.
     */
    private var willOpenKeyboard: Boolean = false
    private var immersionBar: ImmersionBar? = null
    /**
     * Maps view ids to views found in the current hierarchy; filled lazily by getCachedView.
     */
    private val viewCache = mutableMapOf<Int, View>()

    @Suppress("PrivatePropertyName")
    private var dividerWidth = AppContextHolder.DimenValues.toPx(4f)

    companion object {
        // Shared by every instance: it is measured only while still 0, so later dialogs reuse the
        // first measurement.
        private var keyboardHeight: Int = 0
    }

    /**
     * fragment_digital_keyboard must have this type as its root, because onCreateView casts the
     * inflated view to it.
     */
    class DigitalKeyboardDialogRootLayout @JvmOverloads constructor(
        context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
    ) : FrameLayout(context, attrs, defStyle) {
        /**
         * Set by hideKeyboard to the screen height minus the hide distance.
         */
        var outSideY: Float = 0f

        override fun dispatchTouchEvent(e: MotionEvent): Boolean {
            return super.dispatchTouchEvent(e)
        }
    }

    interface VisibilityListener {
        fun onVisibilityChanged(isVisible: Boolean, inputType: Int)
    }

    /**
     * Returning true means the key was consumed; false lets the fragment fall back to hiding the
     * keypad or writing text.
     */
    interface OnKeyPressListener {
        fun onKeyPressed(keyCode: Int): Boolean
    }

    // Routes a key to the listener of the focused target view, falling back to the delegate.
    private class CompositeKeyListener : OnKeyPressListener {
        /**
         * mutableMapOf keeps insertion order, so if several registered views report focus, the
         * earliest registered one wins.
         */
        private val targetListeners = mutableMapOf<View, OnKeyPressListener>()
        private var delegate: OnKeyPressListener? = null

        /**
         * Example: with two targets and the second focused, only its listener runs and the
         * delegate is skipped; with none focused, the delegate answers, or false if there is none.
         */
        override fun onKeyPressed(keyCode: Int): Boolean {
            if (targetListeners.isNotEmpty()) {
                targetListeners.forEach { (view, listener) ->
                    if (view.isFocused) return listener.onKeyPressed(keyCode)
                }
            }
            return delegate?.onKeyPressed(keyCode) ?: false
        }

        /**
         * Returns the live map, so callers register targets by writing into it.
         */
        fun getTargetListeners(): MutableMap<View, OnKeyPressListener> = targetListeners

        fun setDelegate(listener: OnKeyPressListener) {
            delegate = listener
        }
    }

    override fun getView(): View? = rootLayout

    /**
     * No dimming, bottom gravity and full width; FLAG_NOT_TOUCH_MODAL lets touches outside the
     * window reach the activity below.
     */
    override fun configureWindow() {
        val layoutParams = dialog?.window!!.attributes.apply {
            dimAmount = 0.0f
            gravity = Gravity.BOTTOM
            width = ViewGroup.LayoutParams.MATCH_PARENT
            flags = flags or WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            // Example: a 600 px keypad plus a 120 px navigation bar gives a 720 px window; before
            // anything is measured the window fills the parent.
            height = if (translationHeight != 0f) {
                translationHeight.toInt()
            } else {
                ViewGroup.LayoutParams.MATCH_PARENT
            }
        }

        dialog?.window?.apply {
            // A transparent background leaves only the keypad views visible.
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            attributes = layoutParams
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return super.onCreateDialog(savedInstanceState).apply {
            // Touching outside never cancels the dialog; only the back key and the keypad buttons
            // close the keypad.
            setCanceledOnTouchOutside(false)
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Order matters: an open keypad is hidden first and the key is consumed;
                    // otherwise a listener that consumes back leaves the event unconsumed for the
                    // dialog; anything else goes to the activity.
                    when {
                        event.action == KeyEvent.ACTION_UP -> {
                            backKeyForwarded.also { backKeyForwarded = false } && activity?.dispatchKeyEvent(event) == true
                        }
                        keyboardOpen -> {
                            hideKeyboard()
                            true
                        }
                        keyListener?.onKeyPressed(KeyEvent.KEYCODE_BACK) == true -> {
                            false
                        }
                        else -> {
                            backKeyForwarded = true
                            activity?.dispatchKeyEvent(event) ?: false
                        }
                    }
                } else false
            }
        }
    }

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        return super.onGetLayoutInflater(savedInstanceState).apply {
            // The ImmersionBar instance is created here, before inflation, and created again in
            // onViewCreated.
            immersionBar = ImmersionBar.with(this@DigitalKeyboardDialogFragment).also {
                it?.init()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val layout = rootLayout
        // On the first call the layout is inflated with no parent, since the dialog window
        // supplies one. Later calls detach the cached layout from its old parent so it can be
        // attached again.
        if (layout == null) {
            @Suppress("INFLATE_PARAMS")
            rootLayout = inflater.inflate(R.layout.fragment_digital_keyboard, null) as DigitalKeyboardDialogRootLayout
            rootLayout?.let { activity = InnerClassHelper.getActivityFromContext(it.context) }
        } else {
            layout.getParentGroup()?.removeView(rootLayout)
        }
        return rootLayout
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.apply {
            putInt("mDividerWidth", dividerWidth)
            putBoolean("isOpenKeyboard", keyboardOpen)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        (savedInstanceState ?: arguments)?.apply {
            if (containsKey("mDividerWidth")) dividerWidth = getInt("mDividerWidth", 4)
            keyboardOpen = getBoolean("isOpenKeyboard", false)
        }

        // The keypad layout's background must be a ColorDrawable, or this cast throws.
        keyboardBackgroundColor = ((getCachedView(R.id.layout_digital_keyboard) as LinearLayoutCompat).background as ColorDrawable).color

        applyDividerWidth(dividerWidth)

        // Merges the field with the argument, then clears the argument so a later recreation does
        // not open the keypad again.
        willOpenKeyboard = willOpenKeyboard || arguments?.getBoolean("willOpenKeyboard", false) ?: false
        if (willOpenKeyboard) arguments?.putBoolean("willOpenKeyboard", false)

        // key_hide must be a BitmapDrawable; its tinted copy becomes the second image of the state
        // drawable.
        ContextCompat.getDrawable(view.context, R.drawable.key_hide).let {
            val source = it as BitmapDrawable
            val overlay = BitmapDrawable(view.context.resources, BitmapUtils.tintBitmap(source.bitmap, -1644826))
            (getCachedView(R.id.btn_hide) as ImageButton).setImageDrawable(BitmapUtils.buildStateDrawable(source, overlay))
            (getCachedView(R.id.btn_hide) as ImageButton).setOnClickListener(this::onHideButtonClick)
        }

        (getCachedView(R.id.btn_complete) as Button).setPressedTextColor(-16155139, setColorAlpha(-16155139, 0.75f))
        (getCachedView(R.id.btn_complete) as Button).setOnClickListener(this::onCompleteButtonClick)

        // Delete: if no listener consumes KEYCODE_DEL, the focused TextView is emptied completely.
        // Digits: the tag string takes priority over the button text, so a button with text 5 and
        // no tag sends KEYCODE_5.
        val keyClickListener = View.OnClickListener { v ->
            val focusedView = activity?.currentFocus
            val textView = focusedView as? TextView
            if (v is ImageButton && v.id == R.id.btn_delete) {
                if (keyListener?.onKeyPressed(KeyEvent.KEYCODE_DEL) != true) textView?.text = ""
            } else if (v is Button) {
                val tag = if (v.tag is String) v.tag as String else v.text.toString()
                val handled: Boolean? = when(tag) {
                    "0" -> keyListener?.onKeyPressed(KeyEvent.KEYCODE_0)
                    "1" -> keyListener?.onKeyPressed(KeyEvent.KEYCODE_1)
                    "2" -> keyListener?.onKeyPressed(KeyEvent.KEYCODE_2)
                    "3" -> keyListener?.onKeyPressed(KeyEvent.KEYCODE_3)
                    "4" -> keyListener?.onKeyPressed(KeyEvent.KEYCODE_4)
                    "5" -> keyListener?.onKeyPressed(KeyEvent.KEYCODE_5)
                    "6" -> keyListener?.onKeyPressed(KeyEvent.KEYCODE_6)
                    "7" -> keyListener?.onKeyPressed(KeyEvent.KEYCODE_7)
                    "8" -> keyListener?.onKeyPressed(KeyEvent.KEYCODE_8)
                    "9" -> keyListener?.onKeyPressed(KeyEvent.KEYCODE_9)
                    else -> null
                }
                // Only an explicit false writes text, and it replaces the content instead of
                // appending; null, from a missing listener or a non-digit tag, leaves the text
                // alone.
                if (handled == false) textView?.text = tag
            }
        }

        (getCachedView(R.id.layout_digital_keyboard) as LinearLayoutCompat?)
                ?.apply { forEach { row -> (row as ViewGroup).forEach { key -> key.apply {
                    setOnClickListener(keyClickListener)
                    // Clearing the state list animator removes the default press elevation from
                    // the keys.
                    stateListAnimator = null
                    if (this is Button) this.createStateDrawableFromRes(R.drawable.selector_key, R.drawable.selector_key_pressed)
                    else if (R.id.btn_delete == this.id && this is ImageButton) {
                        val source = ContextCompat.getDrawable(context, R.drawable.ic_arrow)!!
                        val overlay = ContextCompat.getDrawable(context, R.drawable.ic_arrow_fill)!!
                        setImageDrawable(BitmapUtils.buildStateDrawable(source, overlay))
                    }
                }}}}

        // Measured with UNSPECIFIED specs so the natural height is known before the container is
        // laid out.
        if (keyboardHeight == 0) (getCachedView(R.id.layout_digital_keyboard_container) as LinearLayout).run {
            measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED)
            keyboardHeight = measuredHeight
        }

        immersionBar = ImmersionBar.with(this)

        val navHeight = ImmersionBar.getNavigationBarHeight(this@DigitalKeyboardDialogFragment)
        // The bottom padding keeps the keys above the navigation bar, so that padding is added to
        // the hide distance, for example 600 + 120 = 720.
        if (navHeight > 0) {
            getCachedView(R.id.layout_digital_keyboard) {
                setPaddingCompat(0, 0, 0, navHeight)
            }
            translationHeight = (keyboardHeight + navHeight).toFloat()
        } else translationHeight = keyboardHeight.toFloat()

        // A restored open state animates the keypad in; otherwise the container is first moved off
        // screen, then opened if a request is pending.
        if (keyboardOpen) showKeyboard() else {
            getCachedView(R.id.layout_digital_keyboard_container) { translationY = translationHeight }
            if (willOpenKeyboard) {
                willOpenKeyboard = false
                showKeyboard()
            }
        }
    }

    /**
     * The first call makes a composite and keeps any earlier plain listener as its delegate; later
     * calls reuse it, and registering the same view again replaces that view's listener.
     */
    fun addKeyListener(targetView: View, onKeyListener: OnKeyPressListener) {
        val composite = keyListener as? CompositeKeyListener ?: CompositeKeyListener().also {
            keyListener?.let(it::setDelegate)
        }
        composite.getTargetListeners().apply { this[targetView] = onKeyListener }
        keyListener = composite
    }

    private fun onHideButtonClick(v: View) {
        // Sends -1, which is not a KeyEvent code; the keypad hides unless the listener consumes
        // it.
        if (keyListener?.onKeyPressed(-1) != true) {
            hideKeyboard()
        }
    }

    private fun onCompleteButtonClick(v: View) {
        if (keyListener?.onKeyPressed(KeyEvent.KEYCODE_ENTER) != true) {
            hideKeyboard()
        }
    }

    /**
     * Creates an arguments bundle when none exists, so the request holds both now and after
     * recreation.
     */
    fun requestOpenKeyboardOnShow() {
        (arguments ?: Bundle()).let {
            it.putBoolean("willOpenKeyboard", true)
            willOpenKeyboard = true
            arguments = it
        }
    }

    /**
     * Does nothing if the container cannot be found; otherwise it slides to 0 over 300 ms.
     */
    fun showKeyboard() = getCachedView(R.id.layout_digital_keyboard_container) {
        with(this as LinearLayout) {
            keyboardOpen = true
            animate().translationY(0f).setDuration(300).setListener(ShowAnimationListener(this@with, this@DigitalKeyboardDialogFragment)).start()
        }
    }

    private class ShowAnimationListener(private val layout: LinearLayout, val fragment: DigitalKeyboardDialogFragment) : AnimatorListenerAdapter() {
        override fun onAnimationEnd(animation: Animator) {
            // Checking translationY means a show interrupted by a hide sends no notification.
            if (layout.translationY == 0f) {
                fragment.run {
                    updateStatusBar(keyboardBackgroundColor)
                    visibilityListener?.onVisibilityChanged(true, 0)
                }
            }
        }

        /**
         * A cancel goes through the same check as a normal end.
         */
        override fun onAnimationCancel(animation: Animator) {
            onAnimationEnd(animation)
        }
    }

    fun hideKeyboard() = getCachedView(R.id.layout_digital_keyboard_container) {
        with (this as LinearLayout) {
            keyboardOpen = false
            // If the hide distance is still unknown, it is taken from the container's measured
            // height; if that is also 0, the slide uses a fixed 1080 px.
            if (translationHeight == 0f && measuredHeight != 0) {
                translationHeight = measuredHeight.toFloat()
                rootLayout?.outSideY = DisplayUtils.getScreenHeightMetrics(context, true) - translationHeight
            }

            animate().translationY(if (translationHeight == 0f) 1080f else translationHeight).setDuration(250).setListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    if (translationHeight == 0f) {
                        translationHeight = measuredHeight.toFloat()
                        rootLayout?.outSideY = DisplayUtils.getScreenHeightMetrics(context, true) - translationHeight
                    }

                    // Notifies only once the container is fully at or below the hide distance, so
                    // an interrupted hide stays silent.
                    if (translationY >= translationHeight) {
                        updateStatusBar(AppContextHolder.ColorValues.primaryColor)
                        visibilityListener?.onVisibilityChanged(false, 0)
                    }
                }

                override fun onAnimationCancel(animation: Animator) {
                    onAnimationEnd(animation)
                }
            }).start()
        }
    }

    fun applyDividerWidth(width: Int) {
        // The outer keypad layout gets a gap drawable sized by width on one axis, and each of its
        // first three rows gets one sized on the other axis; the layout must have at least three
        // LinearLayoutCompat children.
        val dividerDrawable = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setSize(width, ViewGroup.LayoutParams.MATCH_PARENT)
            setColor(Color.TRANSPARENT)
        }

        val dividerDrawable2 = GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setSize(ViewGroup.LayoutParams.MATCH_PARENT, width)
            setColor(Color.TRANSPARENT)
        }

        getCachedView(R.id.layout_digital_keyboard) {
            (this as LinearLayoutCompat).run {
                setDividerDrawable(dividerDrawable)
                (getChildAt(0) as LinearLayoutCompat).setDividerDrawable(dividerDrawable2)
                (getChildAt(1) as LinearLayoutCompat).setDividerDrawable(dividerDrawable2)
                (getChildAt(2) as LinearLayoutCompat).setDividerDrawable(dividerDrawable2)
            }
        }
    }

    fun isKeyboardOpen(): Boolean = keyboardOpen

    fun clearViewCache() { viewCache.clear() }

    /**
     * A lookup that finds nothing returns from getCachedView without caching, so a later call
     * tries again.
     */
    fun getCachedView(id: Int): View? = viewCache.getOrPut(id) { view?.findViewById<View>(id) ?: return null }

    /**
     * The callback runs only when the view is found, with the view as receiver.
     */
    fun getCachedView(id: Int, callback: View.() -> Unit) { callback.invoke(getCachedView(id) ?: return) }

    fun updateStatusBar(color: Int) {
        // Rebuilds the ImmersionBar settings from dark gray, the primary color and the given
        // color; it receives the keypad background after a show and the primary color after a
        // hide.
        immersionBar?.reset()
        immersionBar?.barColorInt(AppContextHolder.ColorValues.darkGray)
            ?.statusBarColorInt(AppContextHolder.ColorValues.primaryColor)
            ?.navigationBarColorInt(color)
            ?.navigationBarDarkIcon(false)
        immersionBar?.init()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // rootLayout is reused, but the cache is cleared so lookups are repeated when the view is
        // next created.
        clearViewCache()
    }
}
