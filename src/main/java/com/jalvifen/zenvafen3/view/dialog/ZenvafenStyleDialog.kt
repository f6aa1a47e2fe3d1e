/*
 * Builds a bubble-styled modal dialog fragment with a title, message, optional input, up to three
 * buttons, a close button and a loading overlay, plus companion factories that assemble common
 * variants. The factories inflate the layout eagerly and getView returns that stored root, so
 * every builder method can edit views before the fragment is shown; onCreateView and
 * onCreateDialog later reuse the same root and start the entry animation chosen by dismissMode.
 * Button clicks go through a DialogCallback whose defaults dismiss, and every dismiss path runs
 * the exit animation before dismissImmediately removes the fragment. A static per-activity queue
 * parks dialogs whose tag is not registered while registered tags are showing, and onDismiss
 * releases them once the last registered tag is gone.
 */
package com.jalvifen.zenvafen3.view.dialog

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.Window
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.CycleInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.RotateAnimation
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.java.memoryleakfixer.JavaReflectUtils
import com.lorrerel.qutts.ApiCall
import com.lorrerel.qutts.RequestSender
import com.gyf.immersionbar.ImmersionBar
import com.zenvafen.timsdk.TimSdk
import com.zenvafen.timsdk.TimSdkLog
import com.zenvafen.timsdk.dao.TSessionManager
import com.zenvafen.timsdk.entity.ImUser
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.ZenvaFenApplication
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.ZenvafenApi
import com.jalvifen.zenvafen3.debug.CrashManager
import com.jalvifen.zenvafen3.ui.BaseActivity
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.ScreenWakeManager
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import com.jalvifen.zenvafen3.utils.setPressedBackground
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.DebugLog
import com.jalvifen.zenvafen3.utils.setPressedTextColor
import com.jalvifen.zenvafen3.utils.setTypefaceFromPath
import com.jalvifen.zenvafen3.utils.setVerticalPadding
import com.jalvifen.zenvafen3.utils.setRightMarginCompat
import com.jalvifen.zenvafen3.utils.setLeftMarginCompat
import com.jalvifen.zenvafen3.utils.withParams
import com.jalvifen.zenvafen3.utils.wrapCallback
import com.jalvifen.zenvafen3.widgets.MyBubbleLayout
import com.jalvifen.zenvafen3.widgets.MySuperTextView
import com.jalvifen.zenvafen3.widgets.StatedButton
import com.xujiaji.happybubble.BubbleLayout
import java.util.UUID
import kotlin.jvm.internal.Ref

/**
 * Every builder method dereferences view, which here is only the stored rootView, so inflateRoot
 * must have run first; the companion factories guarantee this by inflating before returning the
 * instance.
 */
class ZenvafenStyleDialog : BaseDialogFragment() {
    /**
     * Resolved from the inflated root's context, so it is set only when inflation used an
     * activity-based inflater; it keys the static dialog queue and backs the loading overlay, the
     * wake handling and getContentWidth.
     */
    private var attachedActivity: Activity? = null
    @get:JvmName("rootViewOrNull") @set:JvmName("setRootViewOrNull")
    var rootView: ViewGroup? = null
    /**
     * With no listener, clicks on the bottom and close buttons do nothing, because the click
     * dispatcher only acts through this callback.
     */
    var listener: DialogCallback? = null
    /**
     * Feeds both setCanceledOnTouchOutside and setCancelable in onCreateDialog; with the false
     * default, back presses and outside taps do not close the dialog, only the buttons or code do.
     */
    private var cancelable: Boolean = false
    /**
     * Used as the window background in onResume and acts as the scrim; the animators only rewrite
     * its alpha byte and keep its RGB, so one shared instance links onResume and
     * runDialogAnimation.
     */
    private var scrimDrawable = ColorDrawable(Color.TRANSPARENT)
    /**
     * Peak scrim alpha: 255 * 0.3 = 76.5, truncated to 76.
     */
    private var maxAlpha = (255 * 0.3f).toInt()
    /**
     * Floor scrim alpha for the centre animation mode: 255 * 0.1 = 25.5, truncated to 25; that
     * mode moves the scrim between this value and maxAlpha.
     */
    private var minAlpha = (255 * 0.1f).toInt()
    /**
     * Picks both the entry animation in onCreateDialog and the exit animation on dismiss; the
     * factories switch it to the centre mode and showCenteredMessage to the full mode.
     */
    private var dismissMode = DISMISS_MODE_NO_ANIMATION
    /**
     * Applied to the title only when it wraps past one line; NO_GRAVITY leaves the title gravity
     * as the layout set it.
     */
    var gravity = Gravity.NO_GRAVITY
    /**
     * Tag passed to show; onDismiss uses it to unregister this dialog from its activity's queue.
     */
    private var dialogTag: String? = null
    /**
     * Built once by showLoading, together with loadingView and loadingLayout, and reused by later
     * calls.
     */
    private var loadingAnimation: RotateAnimation? = null
    private var loadingView: View? = null
    private var loadingLayout: ViewGroup? = null
    /**
     * Assigned only when debug logging is on, so log lines from different instances can be told
     * apart.
     */
    private var instanceId: Int = 0
    private var immersionBar: ImmersionBar? = null


    /**
     * The three bottom buttons and the close button dismiss with state loss allowed by default, so
     * an override that skips super keeps the dialog open; the dismiss, why and bar-created hooks
     * do nothing unless overridden.
     */
    open class DialogCallback {
        open fun onCenterClick(dialog: ZenvafenStyleDialog?) {
            dialog?.dismissAllowingStateLoss()
        }

        open fun onCloseClick(dialog: ZenvafenStyleDialog?) {
            onCloseEvent(dialog)
        }

        /**
         * Called from onDismiss before this dialog's tag leaves the activity queue, so an untagged
         * dialog shown from here is parked first and then released in the same onDismiss call.
         */
        open fun onDismiss(dialog: ZenvafenStyleDialog) {}

        /**
         * Receives the bar after its configuration calls but before the final call in
         * onGetLayoutInflater, so changes made here take effect; it only fires when the listener
         * is set before the fragment inflates.
         */
        open fun onImmersionBarCreated(mImmersionBar: ImmersionBar) {}

        open fun onLeftClick(dialog: ZenvafenStyleDialog?) {
            dialog?.dismissAllowingStateLoss()
        }

        /**
         * A right button that the callback doesn't take is the dialog's close: a one-button tip's
         * button acts as its close button, where the tip's callback acts.
         */
        open fun onRightClick(dialog: ZenvafenStyleDialog?) {
            if (javaClass.getMethod("onRightClick", ZenvafenStyleDialog::class.java).declaringClass == DialogCallback::class.java) onCloseClick(dialog)
            else onCloseEvent(dialog)
        }

        /** The dialog's close, reached from the close button and from a right button nothing else takes. */
        open fun onCloseEvent(dialog: ZenvafenStyleDialog?) {
            dialog?.dismissAllowingStateLoss()
        }

        /**
         * Bound to the why button, whose click skips the keyboard hiding and destroyed-fragment
         * check used for the other buttons and does not dismiss by default.
         */
        open fun onWhyClick(dialog: ZenvafenStyleDialog?) {}
    }

    /**
     * Caps at 239: setMaxAlpha(255) stores 239, lower values are kept as given; since the full
     * exit animation halves it, 239 gives a midpoint of 119.
     */
    fun setMaxAlpha(maxAlpha: Int) {
        this.maxAlpha = if (maxAlpha > 239) 239 else maxAlpha
    }

    /**
     * Returns this for chaining; set it before show so onImmersionBarCreated can be reached.
     */
    fun setListener(onClickEvent: DialogCallback): ZenvafenStyleDialog {
        this.listener = onClickEvent
        return this
    }

    // Other names the callers use for setListener and showWithTag, and for the views below.
    /** Debug logging of the dialog's life follows DebugLog's switch. */
    private fun isDebug() = DebugLog.isLoggable()

    var callback: DialogCallback?
        get() = listener
        set(value) {
            listener = value
        }

    var message: CharSequence?
        get() = getMessageView().text
        set(value) {
            setMessage(value)
        }

    fun setContentBottomMargin(bottom: Int): ZenvafenStyleDialog {
        (getContentLayout()?.layoutParams as? ViewGroup.MarginLayoutParams)?.bottomMargin = bottom
        return this
    }

    /** Sets the dismiss mode; a dialog the show helpers (showSimpleTwoButtonsDialog) have shown already is not shown twice. */
    fun showWithMode(mode: Int) {
        setDismissMode(mode)
        if (JavaReflectUtils.getField(DialogFragment::class.java, "mShownByMe")?.get(this) != true) showWithTag()
    }

    /** The hint line under the message serves as the subtitle. */
    fun subtitleView(): TextView? = view?.findViewById(R.id.tvHint)

    fun showSubtitle() {
        subtitleView()?.visibility = View.VISIBLE
    }

    /** Drops the message's bottom margin so the subtitle follows it directly. */
    fun compactMessage() {
        (getMessageView().layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 0
    }

    /** Message gravity, see defaultMessageStyle. */
    fun setMessageStyle(style: Int): ZenvafenStyleDialog {
        getMessageView().gravity = style
        return this
    }

    /** The dialog's content panel gets the given layout width, e.g. -1 to fill the screen. */
    fun setDialogSize(width: Int): ZenvafenStyleDialog {
        getContentLayout()?.layoutParams?.width = width
        return this
    }

    /** Each button gets the given layout width, e.g. -1 to fill the row. */
    fun setButtonsWidth(width: Int): ZenvafenStyleDialog {
        getButtons().forEach { it.layoutParams = it.layoutParams.apply { this.width = width } }
        return this
    }

    fun hideCloseButton() {
        view!!.findViewById<StatedButton>(R.id.btn_close).visibility = View.GONE
    }

    fun setCloseVisible() {
        view!!.findViewById<StatedButton>(R.id.btn_close).visibility = View.VISIBLE
    }

    /**
     * Inflates without a parent, so the root's layout params come from whoever adds it later; the
     * activity is looked up from the inflated view's context, which is why factories pass
     * LayoutInflater.from(activity).
     */
    private fun inflateRoot(inflater: LayoutInflater) {
        val group = inflater.inflate(R.layout.layout_supplier_dialog, null) as ViewGroup?
        rootView = group
        if (group != null) {
            this.attachedActivity = InnerClassHelper.getActivityFromContext(group.context)
        }
    }

    /**
     * A 0 resource id leaves that button's current text; because centerBtn has a default but
     * rightBtn does not, callers skipping centerBtn must pass rightBtn by name.
     */
    fun setButtonTexts(leftBtn: Int, centerBtn: Int = 0, rightBtn: Int): ZenvafenStyleDialog {
        if (leftBtn != 0) {
            view!!.findViewById<StatedButton>(R.id.btnLeft).setText(leftBtn)
        }
        if (rightBtn != 0) {
            view!!.findViewById<StatedButton>(R.id.btnRight).setText(rightBtn)
        }
        if (centerBtn != 0) {
            view!!.findViewById<StatedButton>(R.id.btnCenter).setText(centerBtn)
        }
        return this
    }

    /**
     * The call form with the positive (right) and negative (left) labels and the title text as
     * resource ids; 0 keeps one as it is.
     */
    fun setButtons(positiveTextId: Int, negativeTextId: Int = 0, textRes: Int = 0): ZenvafenStyleDialog {
        setButtonTexts(negativeTextId, rightBtn = positiveTextId)
        if (textRes != 0) {
            getTitleView().setText(textRes)
        }
        return this
    }

    /** Told which bottom button was clicked: the right one is positive, the left one negative. */
    fun interface OnButtonClickListener {
        fun onClick(isPositive: Boolean)
    }

    fun setOnButtonClickListener(listener: OnButtonClickListener): ZenvafenStyleDialog =
        setListener(object : DialogCallback() {
            override fun onLeftClick(dialog: ZenvafenStyleDialog?) {
                super.onLeftClick(dialog)
                listener.onClick(false)
            }

            override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                super.onRightClick(dialog)
                listener.onClick(true)
            }
        })

    fun setRightButtonText(rightBtn: Int): ZenvafenStyleDialog {
        if (rightBtn != 0) {
            view!!.findViewById<StatedButton>(R.id.btnRight).setText(rightBtn)
        }
        return this
    }

    fun setTitle(msg: CharSequence?): ZenvafenStyleDialog {
        view!!.findViewById<TextView>(R.id.tvTitle).text = msg
        return this
    }

    fun showButtonsContainer() {
        view!!.findViewById<LinearLayoutCompat>(R.id.buttonsContainer).visibility = View.VISIBLE
    }

    fun hideButtons() {
        view!!.findViewById<LinearLayoutCompat>(R.id.buttonsContainer).visibility = View.GONE
    }

    /**
     * Hides the title's parent container, not just the title, so anything else in that container
     * disappears as well.
     */
    fun hidePopLineAndTitle(): ZenvafenStyleDialog {
        view!!.findViewById<View>(R.id.popAllParentsLine).visibility = View.GONE
        (view!!.findViewById<TextView>(R.id.tvTitle).getParentGroup())?.visibility = View.GONE
        return this
    }

    fun setPopLineVisibility(visibility: Int): ZenvafenStyleDialog {
        view!!.findViewById<View>(R.id.popAllParentsLine).visibility = visibility
        return this
    }

    /**
     * Folds the title into the message text so the dialog shows a single text block with the title
     * part colored, and hides the title row and pop line it replaces.
     */
    fun mergeTitleIntoMessage() {
        view!!.findViewById<View>(R.id.popAllParentsLine).visibility = View.GONE
        (view!!.findViewById<TextView>(R.id.tvTitle).getParentGroup())?.visibility = View.GONE

        // The title is captured first so its length marks the colored span: title "Note: " and
        // message "Saved" give "Note: Saved" with characters 0 to 6 colored.
        val title = view!!.findViewById<TextView>(R.id.tvTitle).text.toString()
        val spannedText = SpannableString(
            title + view!!.findViewById<TextView>(R.id.tvMsg).text
        )
        // INCLUSIVE_EXCLUSIVE means text later inserted at the very start would take the title
        // color, while text appended after the title part would not.
        spannedText.setSpan(
            ForegroundColorSpan(
                ContextCompat.getColor(
                    view!!.findViewById<TextView>(R.id.tvMsg).context,
                    R.color.dialog_title
                )
            ),
            0,
            title.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )
        // The message now carries the combined text; the equal top and bottom margins below give
        // it the same 17dp spacing on both sides once the title row is gone.
        view!!.findViewById<TextView>(R.id.tvMsg).text = spannedText
        (view!!.findViewById<TextView>(R.id.tvMsg).layoutParams as ViewGroup.MarginLayoutParams).run {
            topMargin = messageMargin
            bottomMargin = messageMargin
        }
    }

    /**
     * Only the bottom margin is zeroed; the pop line's other margins keep their layout values.
     */
    fun resetPopLineMargin() {
        (view!!.findViewById<View>(R.id.popAllParentsLine).layoutParams as ViewGroup.MarginLayoutParams).run {
            bottomMargin = 0
        }
    }

    fun showPopLine() {
        view!!.findViewById<View>(R.id.popAllParentsLine).visibility = View.VISIBLE
    }

    /**
     * Shows both the title and its parent; the parent is asserted non-null, so the title must sit
     * inside a container.
     */
    fun showTitle() {
        view!!.findViewById<TextView>(R.id.tvTitle)!!.run {
            visibility = View.VISIBLE
            (getParentGroup())!!.visibility = View.VISIBLE
        }
    }

    /**
     * Uses safe calls, so it quietly does nothing when the message view is missing, for example
     * after setContentView has taken its place.
     */
    fun hideMessage(): ZenvafenStyleDialog {
        view?.findViewById<TextView>(R.id.tvMsg)?.visibility = View.GONE
        return this
    }

    fun hideMessageAndInput(): ZenvafenStyleDialog {
        view?.findViewById<TextView>(R.id.tvMsg)?.visibility = View.GONE
        view!!.findViewById<EditText>(R.id.etInput).visibility = View.GONE
        view!!.findViewById<TextView>(R.id.tvHint).visibility = View.GONE
        return this
    }

    /**
     * Replaces the message with the input field; making the input's parent focusable, including in
     * touch mode, lets that container take focus.
     */
    fun showInput(): ZenvafenStyleDialog {
        view!!.findViewById<EditText>(R.id.etInput).visibility = View.VISIBLE
        view?.findViewById<TextView>(R.id.tvMsg)?.visibility = View.GONE
        val input = view!!.findViewById<EditText>(R.id.etInput)
        input.getParentGroup()?.run {
            isFocusable = true
            isFocusableInTouchMode = true
        }
        return this
    }

    /**
     * Swaps the message view for the given view at the same child index, keeping its place among
     * its siblings; afterwards the message view is out of the tree, so later lookups of it return
     * null.
     */
    fun setContentView(contentView: View): ZenvafenStyleDialog {
        val msgIndex = view!!.findViewById<LinearLayout>(R.id.dialogContentLayout)
            .indexOfChild(view!!.findViewById<TextView>(R.id.tvMsg))
        view!!.findViewById<LinearLayout>(R.id.dialogContentLayout)
            .removeView(view!!.findViewById<TextView>(R.id.tvMsg))
        view!!.findViewById<LinearLayout>(R.id.dialogContentLayout)
            .addView(contentView, msgIndex)
        return this
    }

    /**
     * The vertical scrollbar is switched off every time the text is set.
     */
    fun setMessage(msg: CharSequence?): ZenvafenStyleDialog {
        view!!.findViewById<TextView>(R.id.tvMsg).text = msg
        view!!.findViewById<TextView>(R.id.tvMsg).isVerticalScrollBarEnabled = false
        return this
    }

    fun getTitleView(): TextView {
        return view!!.findViewById<TextView>(R.id.tvTitle)
    }

    fun getMessageView(): TextView {
        return view!!.findViewById<TextView>(R.id.tvMsg)
    }

    /**
     * Returns the field's current text, an empty string when nothing has been typed.
     */
    fun getInputText(): String {
        return view!!.findViewById<EditText>(R.id.etInput).text.toString()
    }

    fun getInputView(): EditText {
        return view!!.findViewById<EditText>(R.id.etInput)
    }

    fun setMessageGravityStart() {
        view!!.findViewById<TextView>(R.id.tvMsg).gravity = Gravity.START or Gravity.TOP
    }

    /**
     * Turns the dialog into a message-only card closed through the close button: buttons, pop line
     * and title row are hidden and the message is centered with equal margins; the new mode also
     * drives the entry animation only if this runs before onCreateDialog, as the factories do.
     */
    fun showCenteredMessage(dismissMode: Int = DISMISS_MODE_ALL_ANIMATION) {
        hideButtons()
        view!!.findViewById<TextView>(R.id.tvMsg).gravity = Gravity.CENTER
        view!!.findViewById<StatedButton>(R.id.btn_close).visibility = View.VISIBLE
        setPopLineVisibility(View.GONE)
        view!!.findViewById<TextView>(R.id.tvTitle).getParentGroup()?.visibility = View.GONE
        (view!!.findViewById<TextView>(R.id.tvMsg).layoutParams as ViewGroup.MarginLayoutParams).run {
            bottomMargin = messageMargin
            topMargin = messageMargin
        }
        // Aligns the bubble's end margin with its start side and shifts the close button; see
        // adjustCloseButtonLayout.
        adjustCloseButtonLayout()
        this.dismissMode = dismissMode
    }

    fun setButtonsTopMargin(top: Int): ZenvafenStyleDialog {
        (view!!.findViewById<LinearLayoutCompat>(R.id.buttonsContainer).layoutParams as ViewGroup.MarginLayoutParams).run {
            topMargin = top
        }
        return this
    }

    /**
     * In vertical mode the buttons are stacked full width and the margins between left and right
     * are dropped; the center button's visibility follows existLeft in both modes.
     */
    fun setButtonsVertical(vertical: Boolean, existLeft: Boolean): ZenvafenStyleDialog {
        if (vertical) {
            view!!.findViewById<LinearLayoutCompat>(R.id.buttonsContainer).orientation =
                LinearLayout.VERTICAL
            view!!.findViewById<LinearLayoutCompat>(R.id.buttonsContainer).gravity =
                Gravity.CENTER_HORIZONTAL
            val leftParams = view!!.findViewById<StatedButton>(R.id.btnLeft).layoutParams as ViewGroup.MarginLayoutParams
            val rightParams = view!!.findViewById<StatedButton>(R.id.btnRight).layoutParams as ViewGroup.MarginLayoutParams
            leftParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            leftParams.rightMargin = 0
            rightParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            rightParams.leftMargin = 0
            view!!.findViewById<StatedButton>(R.id.btnCenter).layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
        }
        view!!.findViewById<StatedButton>(R.id.btnCenter).visibility =
            if (existLeft) View.VISIBLE else View.GONE
        return this
    }

    fun setDismissMode(dimiss: Int = DISMISS_MODE_ALL_ANIMATION) {
        dismissMode = dimiss
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    /**
     * Runs each time the fragment needs an inflater, before onCreateView, so the system-bar helper
     * is rebuilt here with the dark gray color; the listener hook sits between the configuration
     * calls and the final call.
     */
    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val result = super.onGetLayoutInflater(savedInstanceState)
        immersionBar =
            ImmersionBar.with(this).flymeOSStatusBarFontColorInt(AppContextHolder.ColorValues.darkGray)
                .transparentStatusBar()
                .keyboardEnable(true)
        listener?.onImmersionBarCreated(immersionBar!!)
        immersionBar?.init()
        return result
    }

    /**
     * Returns the eagerly inflated root instead of the base class view, which is what lets builder
     * methods and runDialogAnimation reach views before the fragment has created its own.
     */
    override fun getView(): View? {
        return rootView
    }

    fun getRootView(): ViewGroup? {
        return rootView
    }

    /**
     * Cancel behavior comes from cancelable; the entry animation is started here against the
     * pre-inflated root, and for the no-animation mode this call does nothing.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setCanceledOnTouchOutside(cancelable)
        dialog.setCancelable(cancelable)
        runDialogAnimation(dismissMode, true)
        return dialog
    }

    /**
     * Every creation returns the same root; if an earlier show left it inside a parent, it is
     * detached first, because a view can only have one parent at a time.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return if (rootView == null) {
            inflateRoot(inflater)
            rootView
        } else {
            (rootView!!.getParentGroup())?.removeView(rootView)
            rootView
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        /**
         * 此处为代码中的事件绑定
         */
        val onClickEvent = View.OnClickListener { clicked ->
            val imm =
                clicked!!.context.applicationContext.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            // The keyboard is hidden before the destroyed and fast-click checks, so it closes even
            // when the click is then ignored.
            imm?.hideSoftInputFromWindow(getRootView()!!.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)
            if (isFragmentDestroyed()) {
                return@OnClickListener
            }
            if (clicked.releaseLock()) {
                return@OnClickListener
            }
            // Buttons are matched by identity against fresh lookups; only these four ids are
            // recognized, so buttons added through addButton need their own click listeners.
            listener?.let {
                if (clicked == view.findViewById<StatedButton>(R.id.btnLeft)) {
                    it.onLeftClick(this@ZenvafenStyleDialog)
                } else if (clicked == view.findViewById<StatedButton>(R.id.btnCenter)) {
                    it.onCenterClick(this@ZenvafenStyleDialog)
                } else if (clicked == view.findViewById<StatedButton>(R.id.btnRight)) {
                    it.onRightClick(this@ZenvafenStyleDialog)
                } else if (clicked == view.findViewById<StatedButton>(R.id.btn_close)) {
                    it.onCloseClick(this@ZenvafenStyleDialog)
                }
            }
        }
        // The why button is wired separately and only guarded against fast clicks before reaching
        // the listener.
        view.findViewById<MySuperTextView>(R.id.btn_why).setOnClickListener {
            if (it.releaseLock()) {
                return@setOnClickListener
            }
            listener?.onWhyClick(this)
        }
        view.findViewById<StatedButton>(R.id.btnLeft).setOnClickListener(onClickEvent)
        view.findViewById<StatedButton>(R.id.btnCenter).setOnClickListener(onClickEvent)
        view.findViewById<StatedButton>(R.id.btnRight).setOnClickListener(onClickEvent)
        view.findViewById<StatedButton>(R.id.btn_close).setOnClickListener(onClickEvent)
        if (isDebug()) {
            LogUtil.i(
                "gyTest",
                tag + " title " + view.findViewById<TextView?>(R.id.tvTitle)?.text + " msg " + view.findViewById<TextView?>(R.id.tvMsg)?.text
            )
        }
        // Only a non-empty, visible title gets the check; lineCount is only known after layout, so
        // it waits for the first pre-draw pass.
        val title = view.findViewById<TextView>(R.id.tvTitle).text
        if (title.isNotEmpty() && view.findViewById<TextView>(R.id.tvTitle).isShown) {
            view.findViewById<TextView>(R.id.tvTitle).viewTreeObserver.addOnPreDrawListener(object :
                ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // If the observer has died the block is skipped, because listeners cannot be
                    // removed from it; returning true lets the frame draw either way.
                    if (view.findViewById<TextView>(R.id.tvTitle).viewTreeObserver.isAlive) {
                        // Gravity is changed only for wrapped titles: a one-line title keeps its
                        // layout gravity even when the gravity field is set.
                        if (view.findViewById<TextView>(R.id.tvTitle).lineCount > 1 && gravity != Gravity.NO_GRAVITY) {
                            view.findViewById<TextView>(R.id.tvTitle).gravity = gravity
                        }
                        // The listener removes itself so the check runs only once per view
                        // creation.
                        view.findViewById<TextView>(R.id.tvTitle).viewTreeObserver.removeOnPreDrawListener(this)
                    }
                    return true
                }
            })
        }
    }

    /**
     * Evens out the bubble's horizontal spacing and nudges the close button; called by
     * showCenteredMessage and by the factories when paddingMarginView is false.
     */
    private fun adjustCloseButtonLayout() {
        // 让右边距与左边距一致，并抵消气泡左右内边距的差值
        view!!.findViewById<MyBubbleLayout>(R.id.dialogLayout).run {
            (layoutParams as ViewGroup.MarginLayoutParams).run {
                // With leftMargin 40, paddingLeft 10 and paddingRight 20 the end margin becomes
                // 30, so margin plus padding is 50 on both sides.
                setRightMarginCompat(leftMargin + paddingLeft - paddingRight)
            }
        }
        // Moves the close button right by a fixed fraction of its background's intrinsic width,
        // about 7 px for a 100 px wide background; the button must have a background for this to
        // work.
        view!!.findViewById<StatedButton>(R.id.btn_close).run {
            translationX =
                background.intrinsicWidth * 0.07058823529411764705882352941176f
        }
    }

    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
    }

    /**
     * Runs on every resume and reapplies a full-screen window with no system dimming, so the only
     * darkening is scrimDrawable, whose alpha the animators control; the dialog must exist here.
     */
    override fun onResume() {
        super.onResume()
        val window: Window = dialog?.window!!
        val windowParams: WindowManager.LayoutParams = window.attributes
        windowParams.dimAmount = 0f
        windowParams.width = WindowManager.LayoutParams.MATCH_PARENT
        windowParams.height = WindowManager.LayoutParams.MATCH_PARENT
        window.setBackgroundDrawable(scrimDrawable)
        window.attributes = windowParams
    }

    /**
     * Both dismiss entry points only start the exit animation; the fragment is removed when that
     * animation finishes, or at once in the no-animation mode.
     */
    override fun dismissAllowingStateLoss() {
        if (isDebug()) {
            TimSdk.log("dismissAllowingStateLoss $tag")
        }
        runDialogAnimation(dismissMode, false)
    }

    override fun dismiss() {
        if (isDebug()) {
            TimSdk.log("dismiss $tag")
        }
        runDialogAnimation(dismissMode, false)
    }

    /**
     * Skips the exit animation whatever dismissMode is set to.
     */
    fun dismissWithoutAnimation() {
        if (isDebug()) {
            TimSdk.log("dismissAllowingStateLossNoAnim $tag")
        }
        dismissImmediately()
    }

    /**
     * The single place where the fragment is removed, reached by every dismiss path.
     */
    private fun dismissImmediately() {
        if (isDebug()) {
            TimSdk.log("dismiss $tag")
        }
        try {
            // Cancels the spinner animator that createLoadingDialogWithText stores on the title
            // under TAG_TITLE_ANIMATOR; for other dialogs the tag is empty and nothing is
            // cancelled.
            val anim = view?.findViewById<TextView>(R.id.tvTitle)?.getTag(TAG_TITLE_ANIMATOR)
            (if (anim is ValueAnimator) anim else null)?.cancel()
            // The base dismiss runs only while the fragment is alive, and any exception from it is
            // printed and swallowed.
            if (!isFragmentDestroyed()) {
                super.dismissAllowingStateLoss()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onDestroyView() {
        if (isDebug()) {
            TimSdkLog.info("TestZenvafenDialog", "ZenvafenDialog ${instanceId} destory")
        }
        super.onDestroyView()
    }

    /**
     * Order matters: the listener is told first, then this dialog's tag leaves the activity queue,
     * and only then does the base class finish the dismissal.
     */
    override fun onDismiss(dialog: DialogInterface) {
        listener?.onDismiss(this)
        val activity = attachedActivity
        if (activity != null) {
            // Only activities that registered a tag through showWithTag have a queue; for all
            // others this block does nothing.
            val queue = dialogsByActivity[activity]
            if (queue != null) {
                (queue.tags as MutableCollection<String?>).remove(dialogTag)
                // Pending dialogs are released only when the last registered tag is gone; each one
                // goes back through show with its own tag, so the queue rules are applied to it
                // again.
                if (queue.tags.isEmpty() && queue.pendingDialogs.isNotEmpty()) {
                    val each = queue.pendingDialogs.toList().iterator()
                    queue.pendingDialogs.clear()
                    while (each.hasNext()) {
                        val dialogFragment = each.next()
                        dialogFragment.show((this@ZenvafenStyleDialog.attachedActivity as FragmentActivity).supportFragmentManager, dialogFragment.dialogTag)
                    }
                }
            }
        }
        super.onDismiss(dialog)
    }

    /**
     * Shows a touch-blocking loading overlay on top of the dialog; does nothing when there is no
     * root, and needs attachedActivity to be set.
     */
    fun showLoading(animDuration: Long = 0) {
        if (rootView == null) {
            return
        }
        val activity = attachedActivity!!
        if (loadingLayout == null) {
            // The wake lock is registered only on the first call, when the overlay is built.
            ScreenWakeManager.registerWakeLock(activity)

            // Rotates 0 to 359 degrees about its own center every 500 ms, restarting forever;
            // stopping at 359 keeps the restart from repeating the 0 and 360 frame.
            loadingAnimation = RotateAnimation(
                0f, 359f,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f
            ).apply {
                duration = 500
                repeatCount = Animation.INFINITE
                repeatMode = Animation.RESTART
                interpolator = LinearInterpolator()
            }

            loadingLayout = FrameLayout(activity).apply {
                // A clickable full-size layer absorbs taps so they never reach the dialog
                // underneath while loading.
                isClickable = true
                addView(
                    FrameLayout(activity).apply {
                        // A 56dp square badge centered in the overlay, stacking the spinning
                        // loader and the logo on the badge background.
                        val size = DisplayUtils.dip2px(activity, 56f)
                        layoutParams = FrameLayout.LayoutParams(
                            size,
                            size
                        ).apply {
                            gravity = Gravity.CENTER
                        }
                        setBackgroundCompat(ContextCompat.getDrawable(activity, R.drawable.ic_loadbg))
                        addView(
                            View(activity).apply {
                                setBackgroundCompat(ContextCompat.getDrawable(activity, R.drawable.ic_loader))
                                animation = loadingAnimation
                                loadingView = this
                            },
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                        addView(
                            View(activity).apply {
                                setBackgroundCompat(ContextCompat.getDrawable(activity, R.drawable.ic_logo))
                            },
                            FrameLayout.LayoutParams.MATCH_PARENT,
                            FrameLayout.LayoutParams.MATCH_PARENT
                        )
                    }
                )
                // Added last to the root, so the overlay draws above every dialog view.
                this@ZenvafenStyleDialog.rootView!!.addView(this, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
            }
        }
        // Each call makes the overlay visible again and restarts the rotation from the start.
        loadingLayout?.visibility = View.VISIBLE
        loadingView?.run {
            clearAnimation()
            startAnimation(loadingAnimation)
        }
        // With a positive duration the overlay fades in from fully transparent; otherwise a 60 ms
        // fade runs only if alpha is not already 1, for example when a previous showLoading(300)
        // was cut off at alpha 0.4.
        if (animDuration > 0) {
            loadingLayout?.run {
                alpha = 0f
                animate().alpha(1f).run {
                    duration = animDuration
                    start()
                }
            }
        } else {
            loadingLayout?.run {
                if (alpha != 1f) {
                    animate().alpha(1f).run {
                        duration = 60
                        start()
                    }
                }
            }
        }

        // 显示时保持亮屏
        ScreenWakeManager.keepScreenOn(activity)
    }

    /**
     * Counterpart of showLoading: releases the keep-on state, hides the overlay and stops the
     * spinner, leaving its alpha as it was.
     */
    fun hideLoading() {
        if (rootView == null) {
            return
        }
        // 隐藏时取消保持亮屏
        ScreenWakeManager.makeScreenNotAlwaysOn(attachedActivity!!, 100000)
        loadingLayout?.visibility = View.GONE
        loadingView?.clearAnimation()
    }

    /**
     * anim true runs the entry animation, false the exit; every exit path ends in
     * dismissImmediately, either from an animator's end listener or directly.
     */
    private fun runDialogAnimation(dismissAnim: Int, anim: Boolean) {
        when (dismissAnim) {
            DISMISS_MODE_ALL_ANIMATION -> {
                if (anim) {
                    val dialogLayout = view!!.findViewById<MyBubbleLayout>(R.id.dialogLayout)
                    val closeButton = view!!.findViewById<StatedButton>(R.id.btn_close)
                    dialogLayout.visibility = View.INVISIBLE
                    // Entry in the full mode runs two stages in sequence: 80 ms for the scrim and
                    // close button, then 120 ms for the bubble, 200 ms in all.
                    val set = AnimatorSet()
                    val animatorStartBackground = ValueAnimator.ofFloat(0f, 1f)
                    animatorStartBackground.addUpdateListener {
                        val value = it.animatedValue as Float
                        closeButton.alpha = value
                        // shl 8 then ushr 8 clears the alpha byte and keeps RGB, then the new
                        // alpha fills the top byte: with maxAlpha 76 and value 0.5 the alpha
                        // becomes 38.
                        scrimDrawable.color =
                            (scrimDrawable.color shl 8 ushr 8) or ((maxAlpha * value).toInt() shl 24)
                    }
                    animatorStartBackground.duration = 80
                    animatorStartBackground.interpolator = LinearInterpolator()

                    val animatorStartTarget = ValueAnimator.ofFloat(0f, 1f)
                    animatorStartTarget.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationStart(animation: Animator) {
                            // The bubble stays invisible during the scrim stage and appears only
                            // when this stage starts.
                            dialogLayout.visibility = View.VISIBLE
                        }
                    })
                    animatorStartTarget.addUpdateListener {
                        val value = it.animatedValue as Float
                        closeButton.alpha = value
                        dialogLayout.run {
                            // While growing from scale 0 to 1, the bubble's alpha goes from 0.6 to
                            // 1, so it never starts fully transparent.
                            alpha = 0.6f + 0.4f * value
                            scaleX = value
                            scaleY = value
                        }
                    }
                    animatorStartTarget.duration = 120
                    animatorStartTarget.interpolator = LinearInterpolator()

                    val animatorBounce = ValueAnimator.ofFloat(1f, 1.05f)
                    animatorBounce.addUpdateListener {
                        val value = it.animatedValue as Float
                        dialogLayout.run {
                            scaleX = value
                            scaleY = value
                        }
                    }
                    animatorBounce.duration = 150
                    animatorBounce.interpolator = CycleInterpolator(1.5f)

                    set.playSequentially(animatorStartBackground, animatorStartTarget)
                    // The end listener only logs the bubble's final state when debugging.
                    set.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            super.onAnimationEnd(animation)
                            if (isDebug()) {
                                LogUtil.i(
                                    "gyTest",
                                    "$tag dialogLayout(isShown ${dialogLayout.isShown} scaleX ${dialogLayout.scaleX}) scaleY ${dialogLayout.scaleY}"
                                )
                            }
                        }
                    })
                    set.start()
                } else {
                    val set = AnimatorSet()
                    val dialogLayout = view!!.findViewById<MyBubbleLayout>(R.id.dialogLayout)
                    val closeButton = view!!.findViewById<StatedButton>(R.id.btn_close)
                    // Exit midpoint: with maxAlpha 76 the scrim falls to 38 over the first 250 ms
                    // stage and then to 0 over the next 180 ms, 430 ms in all.
                    val startTo = maxAlpha / 2
                    val animatorEndTarget = ValueAnimator.ofFloat(1f, 0f)
                    animatorEndTarget.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // Once the bubble has shrunk to 0 it is hidden, so the second stage
                            // shows only the fading scrim and close button.
                            dialogLayout.visibility = View.INVISIBLE
                        }
                    })
                    animatorEndTarget.addUpdateListener {
                        // Update listeners stop touching views once the fragment is destroyed.
                        if (isFragmentDestroyed()) {
                            return@addUpdateListener
                        }
                        val value = it.animatedValue as Float
                        dialogLayout.run {
                            scaleX = value
                            scaleY = value
                        }
                        // The close button dims from 1 to 0.7 here and from 0.7 to 0 in the next
                        // stage, so its fade runs without a jump across both stages.
                        closeButton.alpha = 0.7f + 0.3f * value
                        scrimDrawable.color =
                            (scrimDrawable.color shl 8 ushr 8) or (((startTo + (maxAlpha - startTo) * value).toInt()) shl 24)
                    }
                    animatorEndTarget.duration = 250
                    animatorEndTarget.interpolator = LinearInterpolator()

                    val animatorEndBackground = ValueAnimator.ofFloat(1f, 0f)
                    animatorEndBackground.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            // The fragment is removed only after the scrim has reached 0.
                            dismissImmediately()
                        }
                    })
                    animatorEndBackground.addUpdateListener {
                        val value = it.animatedValue as Float
                        if (isFragmentDestroyed()) {
                            return@addUpdateListener
                        }
                        closeButton.alpha = 0.7f * value
                        scrimDrawable.color = (scrimDrawable.color shl 8 ushr 8) or (((startTo * value).toInt()) shl 24)
                    }
                    animatorEndBackground.duration = 180
                    animatorEndBackground.interpolator = LinearInterpolator()

                    set.playSequentially(animatorEndTarget, animatorEndBackground)
                    set.start()
                }
            }

            // Centre mode entry hides the close button at alpha 0 and collapses the bubble before
            // a 250 ms grow; the scrim rises from minAlpha to maxAlpha, 25 to 76 by default,
            // starting straight at 25.
            DISMISS_MODE_CENTER_ANIMATION -> {
                if (anim) {
                    val dialogLayout = view!!.findViewById<MyBubbleLayout>(R.id.dialogLayout)
                    view!!.findViewById<StatedButton>(R.id.btn_close).alpha = 0f
                    dialogLayout.scaleX = 0f
                    dialogLayout.scaleY = 0f
                    dialogLayout.visibility = View.VISIBLE
                    val set = AnimatorSet()
                    val animatorStart = ValueAnimator.ofFloat(0f, 1f)
                    animatorStart.addListener(object : AnimatorListenerAdapter() {})
                    animatorStart.addUpdateListener {
                        val value = it.animatedValue as Float
                        scrimDrawable.color =
                            (scrimDrawable.color shl 8 ushr 8) or (((minAlpha + (maxAlpha - minAlpha) * value).toInt()) shl 24)
                        dialogLayout.run {
                            alpha = 0.6f + 0.4f * value
                            scaleX = value
                            scaleY = value
                        }
                    }
                    animatorStart.duration = 250
                    animatorStart.interpolator = LinearInterpolator()
                    set.playSequentially(animatorStart)
                    set.start()
                } else {
                    // Centre mode exit reverses the entry in 250 ms, taking the bubble's alpha and
                    // scale to 0 and the scrim back down to minAlpha; the window is removed while
                    // still tinted at that floor.
                    val dialogLayout = view!!.findViewById<MyBubbleLayout>(R.id.dialogLayout)
                    val animatorEnd = ValueAnimator.ofFloat(1f, 0f)
                    animatorEnd.addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationEnd(animation: Animator) {
                            dismissImmediately()
                        }

                        override fun onAnimationStart(animation: Animator) {}
                    })
                    animatorEnd.addUpdateListener {
                        val value = it.animatedValue as Float
                        dialogLayout.apply {
                            alpha = value
                            scaleX = value
                            scaleY = value
                        }
                        scrimDrawable.color =
                            (scrimDrawable.color shl 8 ushr 8) or (((minAlpha + (maxAlpha - minAlpha) * value).toInt()) shl 24)
                    }
                    animatorEnd.duration = 250
                    animatorEnd.interpolator = LinearInterpolator()
                    animatorEnd.start()
                }
            }

            else -> {
                // No-animation mode: entry does nothing and exit removes the dialog directly.
                if (!anim) {
                    dismissImmediately()
                }
            }
        }
    }

    /**
     * Applies the activity queue before showing: with a queue present, an untagged dialog is
     * parked while any tag is registered, and a tagged one is parked unless its tag is registered.
     */
    override fun show(manager: FragmentManager, tag: String?) {
        if (isDebug()) {
            instanceId = UUID.randomUUID().toString().hashCode()
            TimSdk.log("TestZenvafenDialog $instanceId show")
        }
        this.dialogTag = tag
        attachedActivity?.let { activity ->
            dialogsByActivity[activity]?.let {
                // Example: after showWithTag("a", true), a show with tag "a" goes ahead, while a
                // show with "" or "b" lands in pendingDialogs until "a" is dismissed; activities
                // without a queue never park.
                if ((tag.isNullOrEmpty() && it.tags.isNotEmpty()) || (!tag.isNullOrEmpty() && !it.tags.contains(tag))) {
                    it.pendingDialogs.add(this)
                    return
                }
            }
        }
        if (isDebug()) {
            LogUtil.i("gyTest", "show $tag  isStateSaved ${(manager.isStateSaved)} isAdded $isAdded")
        }
        // The normal show runs only when the manager has not saved its state and this fragment is
        // not added yet.
        if (!manager.isStateSaved && !isAdded) {
            super.show(manager, tag)
        } else {
            // An already added dialog is reported to the crash reporter but still goes through the
            // re-add path below.
            if (this.isAdded) {
                CrashManager.report(RuntimeException("This ZenvafenStyleDialog already added: $this"))
            }
            try {
                // Sets DialogFragment's private dismissed and shown-by-me flags so the fragment
                // counts as shown without the base show; if the fields cannot be set, the regular
                // show is tried and its own failure is swallowed.
                JavaReflectUtils.getField(DialogFragment::class.java, "mDismissed").set(this, false)
                JavaReflectUtils.getField(DialogFragment::class.java, "mShownByMe").set(this, true)
            } catch (e: Exception) {
                e.printStackTrace()
                try {
                    super.show(manager, tag)
                } catch (e2: Exception) {
                    e2.printStackTrace()
                }
            }
            // Removing and re-adding in one transaction covers the already added case, and
            // committing with state loss allowed works after state has been saved; this runs
            // whichever reflection branch was taken.
            manager.beginTransaction().remove(this).add(this, tag).commitAllowingStateLoss()
        }
    }

    /**
     * The button must already carry layout params, whose width and height are read here.
     */
    fun addButton(btn: View) {
        val layoutParams = btn.layoutParams
        // addView with explicit width and height gives the button fresh container params, so the
        // margins from its original params are copied back below, with left and right becoming
        // start and end.
        view!!.findViewById<LinearLayoutCompat>(R.id.buttonsContainer).addView(btn, layoutParams.width, layoutParams.height)
        if (layoutParams is ViewGroup.MarginLayoutParams) {
            (btn.layoutParams as? ViewGroup.MarginLayoutParams)?.run {
                topMargin = layoutParams.topMargin
                bottomMargin = layoutParams.bottomMargin
                setLeftMarginCompat(layoutParams.leftMargin)
                setRightMarginCompat(layoutParams.rightMargin)
            }
        }
    }

    /**
     * Stacks the buttons vertically with the right button on top and the left at the bottom,
     * hiding the one at buttonIndex.
     */
    fun setButtonLayout(buttonIndex: Int, dividerWidth: Int = 0): ZenvafenStyleDialog {
        setButtonsVertical(vertical = true, true)
        view!!.findViewById<StatedButton>(R.id.btnLeft).visibility = View.VISIBLE
        // The index refers to the container's child order before the reordering below; values
        // outside 0 to 2 hide nothing.
        if (buttonIndex in 0..2) {
            view!!.findViewById<LinearLayoutCompat>(R.id.buttonsContainer)
                .getChildAt(buttonIndex).visibility = View.GONE
        }
        // A dividerWidth of 0 or less falls back to spacingLarge; the value becomes the divider's
        // height, which is the vertical gap between stacked buttons.
        val dividerSize = if (dividerWidth > 0) dividerWidth else spacingLarge
        setButtonsTopMargin(spacingLarge)
        view!!.findViewById<LinearLayoutCompat>(R.id.buttonsContainer).dividerDrawable =
            GradientDrawable().apply {
                shape = GradientDrawable.RECTANGLE
                setSize(-1, dividerSize)
            }
        view!!.findViewById<LinearLayoutCompat>(R.id.buttonsContainer).showDividers =
            LinearLayout.SHOW_DIVIDER_MIDDLE
        // Destructuring relies on getButtons returning left, center, right; they are re-added in
        // reverse order, and the visibility set above stays on the views.
        val (btnLeft, btnCenter, btnRight) = getButtons()
        view!!.findViewById<LinearLayoutCompat>(R.id.buttonsContainer).removeAllViews()
        view!!.findViewById<LinearLayoutCompat>(R.id.buttonsContainer).addView(btnRight)
        view!!.findViewById<LinearLayoutCompat>(R.id.buttonsContainer).addView(btnCenter)
        view!!.findViewById<LinearLayoutCompat>(R.id.buttonsContainer).addView(btnLeft)
        return this
    }

    /**
     * @param position 0 左按钮，1 中间按钮，2 右按钮
     */
    fun disableButton(position: Int = 2) {
        // Positions outside 0 to 2 do nothing; mode is reset to 0 before the enabled state, and
        // the background swaps only on a real state change, so repeated calls keep the current
        // background.
        val btn: StatedButton? = when (position) {
            0 -> {
                view!!.findViewById(R.id.btnLeft)
            }

            1 -> {
                view!!.findViewById(R.id.btnCenter)
            }

            2 -> {
                view!!.findViewById(R.id.btnRight)
            }

            else -> {
                null
            }
        }
        if (btn != null) {
            if (btn.mode != 0) {
                btn.mode = 0
                btn.refreshState()
            }
            if (btn.isEnabled) {
                btn.isEnabled = false
                btn.setBackgroundResource(R.drawable.shape_bt_dis_bg)
            }
        }
    }


    /**
     * @param position 0 左按钮，1 中间按钮，2 右按钮
     */
    fun enableButton(position: Int = 2) {
        // Re-enabling installs the pressed and normal backgrounds through setPressedBackground,
        // replacing whatever background the button had before it was disabled.
        val btn: StatedButton? = when (position) {
            0 -> {
                view!!.findViewById(R.id.btnLeft)
            }

            1 -> {
                view!!.findViewById(R.id.btnCenter)
            }

            2 -> {
                view!!.findViewById(R.id.btnRight)
            }

            else -> {
                null
            }
        }
        if (btn != null) {
            if (btn.mode != 0) {
                btn.mode = 0
                btn.refreshState()
            }
            if (btn.isEnabled.not()) {
                btn.isEnabled = true
                btn.createStateDrawableFromRes(R.drawable.btn_bg_1, R.drawable.btn_bg_3)
            }
        }
    }

    /**
     * Always left, center, right: factories use index 1 for the center button and setButtonLayout
     * destructures in this order.
     */
    fun getButtons(): Array<TextView> {
        return arrayOf<TextView>(
            view!!.findViewById<StatedButton>(R.id.btnLeft),
            view!!.findViewById<StatedButton>(R.id.btnCenter),
            view!!.findViewById<StatedButton>(R.id.btnRight)
        )
    }

    /**
     * The message's bottom margin is zeroed so the why button follows it directly; with
     * addPadding, spacingMedium and spacingLarge become the button's vertical padding.
     */
    fun showWhyButton(addPadding: Boolean = true) {
        view!!.findViewById<MySuperTextView>(R.id.btn_why).visibility = View.VISIBLE
        if (addPadding) {
            view!!.findViewById<MySuperTextView>(R.id.btn_why).setVerticalPadding(spacingMedium, spacingLarge)
        }
        (view!!.findViewById<TextView>(R.id.tvMsg).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 0
    }

    fun getWhyButton(): TextView {
        return view!!.findViewById<MySuperTextView>(R.id.btn_why)
    }

    /**
     * A tag is registered only when it is non-empty and ignoreMarkOld is true, and this is the
     * only place a queue is created; without an attached activity nothing is shown.
     */
    fun showWithTag(tag: String = "", ignoreMarkOld: Boolean = false) {
        attachedActivity?.let { activity ->
            if (tag.isNotEmpty() && ignoreMarkOld) {
                dialogsByActivity.getOrPut(activity) {
                    (activity as FragmentActivity).lifecycle.addObserver(LifecycleEventObserver { _, event ->
                        if (event == Lifecycle.Event.ON_DESTROY) dialogsByActivity.remove(activity)
                    })
                    ActivityDialogQueue()
                }.tags.add(tag)
            }
            show((activity as FragmentActivity).supportFragmentManager, tag)
        }
    }

    /**
     * Per-activity record of registered tags and the dialogs waiting for them to clear.
     */
    private class ActivityDialogQueue {
        /**
         * Insertion-ordered with no duplicates: registering the same tag twice keeps one entry, so
         * a single dismiss clears it.
         */
        val tags: LinkedHashSet<String> = LinkedHashSet()
        val pendingDialogs: MutableList<ZenvafenStyleDialog> = ArrayList()
    }

    /**
     * A value of 0 or less keeps the container's current top margin and copies it to the bottom:
     * with a top margin of 20, both become 20.
     */
    fun setTitleMargin(titleTopAndBottomMargin: Int = 0) {
        val titleLayoutContainerMarginTopAndBottom =
            (view!!.findViewById<TextView>(R.id.tvTitle).getParentGroup()?.layoutParams as? ViewGroup.MarginLayoutParams)
        titleLayoutContainerMarginTopAndBottom?.run {
            val margin = if (titleTopAndBottomMargin > 0) titleTopAndBottomMargin else topMargin
            bottomMargin = margin
            topMargin = margin
        }
    }

    fun getContentLayout(): ViewGroup? {
        return view!!.findViewById<LinearLayout>(R.id.dialogContentLayout)
    }

    fun getDialogLayout(): ViewGroup? {
        return view?.findViewById<MyBubbleLayout>(R.id.dialogLayout)
    }

    /**
     * Computed from the display width rather than a measured view, so it can be read before
     * layout: 1080 - (32 + 32 + 16 + 16) for the bubble's margins and padding, minus the parent's
     * zero padding, gives 984.
     */
    fun getContentWidth(): Int {
        val metrics = DisplayMetrics()
        attachedActivity!!.windowManager.defaultDisplay.getMetrics(metrics)
        val dialogLayout = view!!.findViewById<MyBubbleLayout>(R.id.dialogLayout)
        val bubbleLayoutMarginWidth = (dialogLayout.layoutParams as ViewGroup.MarginLayoutParams).run {
            (leftMargin + rightMargin + dialogLayout.paddingLeft + dialogLayout.paddingRight)
        }
        val rootWidth = dialogLayout.getParentGroup()!!.run {
            metrics.widthPixels - (bubbleLayoutMarginWidth + paddingLeft + paddingRight)
        }
        return rootWidth
    }

    /**
     * Untagged show through showWithTag, so it is subject to the activity queue like any other
     * untagged dialog.
     */
    fun showNow() {
        showWithTag()
    }

    /**
     * The dimension values are computed once, when the companion is first initialized, from the
     * application instance, which must exist by then.
     */
    companion object Helper {
        private const val DISMISS_MODE_NO_ANIMATION = 0
        private const val DISMISS_MODE_ALL_ANIMATION = 1
        private const val DISMISS_MODE_CENTER_ANIMATION = 2
        private const val TAG_BUBBLE_LAYOUT = R.id._customId_11_
        /**
         * Key under which the loading spinner animator is stored on the title view, so
         * dismissImmediately can find and cancel it.
         */
        private const val TAG_TITLE_ANIMATOR = R.id._customId_19_

        /**
         * Static, so it outlives single dialogs and tracks queues per activity instance; entries
         * are only created by showWithTag.
         */
        private val dialogsByActivity: MutableMap<Activity, ActivityDialogQueue> = LinkedHashMap()

        val spacingSmall = DisplayUtils.dip2px(ZenvaFenApplication.instance, 10f)

        // 消息文字上下的外边距
        private val messageMargin = DisplayUtils.dip2px(ZenvaFenApplication.instance, 17f)
        val spacingLarge = DisplayUtils.dip2px(ZenvaFenApplication.instance, 17f)
        val spacingMedium = DisplayUtils.dip2px(ZenvaFenApplication.instance, 13f)
        /**
         * Shared instance whose handlers only dismiss; used wherever a dialog needs no custom
         * behavior.
         */
        val defaultCallback = DialogCallback()

        /**
         * 带关闭按钮、不显示底部按钮的对话框
         */
        @JvmStatic
        fun createCloseableDialog(
            context: Activity,
            msgId: Int,
            rightButtonTextId: Int,
        ): ZenvafenStyleDialog {
            // A -1 id stands for no resource: a -1 first id gives a null title that
            // createDialogWithText replaces with the default title, and a -1 second id gives an
            // empty message.
            return createCloseableDialogWithText(
                context,
                if (msgId != -1) context.getString(msgId) else null,
                if (rightButtonTextId != -1) context.getString(rightButtonTextId) else null,
            )
        }

        fun createCloseableDialogWithText(
            context: Activity,
            msg: CharSequence?,
            rightButtonText: CharSequence?,
        ): ZenvafenStyleDialog {
            // Passing true skips the look-length reset; showCenteredMessage then aligns the close
            // button and switches to the full animation mode.
            val dialog = createDialogWithText(context, msg, rightButtonText, true)
            dialog.showCenteredMessage()
            return dialog
        }

        /**
         * 同时显示中间按钮
         */
        fun createDialogWithCenterButton(
            context: Activity,
            msgId: Int,
            rightButtonTextId: Int,
        ): ZenvafenStyleDialog {
            // The center button is shown by index 1 of getButtons; its text stays as the layout
            // defines it.
            return createDialog(context, msgId, rightButtonTextId).run {
                getButtons()[1].visibility = View.VISIBLE
                this
            }
        }

        /**
         * 同时显示中间按钮
         */
        fun createDialogWithCenterButtonText(
            context: Activity,
            msg: String?,
            rightButtonText: String?,
        ): ZenvafenStyleDialog {
            return createDialogWithText(context, msg, rightButtonText).run {
                getButtons()[1].visibility = View.VISIBLE
                this
            }
        }

        /** The dialog of createDialog with the left button hidden, so only the right one shows. */
        fun createSingleButtonDialog(context: Activity, titleId: Int, msgId: Int): ZenvafenStyleDialog =
            createDialog(context, titleId, msgId).apply { getButtons()[0].visibility = View.GONE }

        /** A fresh button handler whose clicks only dismiss, like defaultCallback. */
        fun defaultButtonClick(): DialogCallback = DialogCallback()

        /** The margin above and below the message text, in pixels. */
        @get:JvmName("messageMarginPxOf")
        val messageMarginPx: Int
            get() = messageMargin

        val smallMarginPx: Int
            get() = spacingSmall

        /** The input takes the message's place, so it keeps the message's margin below it. */
        val inputBottomMargin: Int
            get() = messageMargin

        /** The buttons' top margin of setButtonLayout. */
        fun buttonsTopMargin(): Int = spacingLarge

        /** A dialog from texts in the centered-message form of showCenteredMessage. */
        fun createCenteredMessage(context: Activity, title: CharSequence?, msg: CharSequence?): ZenvafenStyleDialog =
            createDialogWithText(context, title, msg).apply { showCenteredMessage() }

        /** The gap the why button keeps above it, its top padding in showWhyButton. */
        fun getWhyMarginPx(): Int = spacingMedium

        /** Message gravity of a plain dialog. */
        fun defaultMessageStyle(): Int = Gravity.CENTER

        /** A dialog from texts with its input field shown. */
        fun createWithInputView(context: Activity, title: CharSequence?, msg: CharSequence?): ZenvafenStyleDialog =
            createDialogWithText(context, title, msg).apply { showInput() }

        fun createDialog(
            context: Activity,
            msgId: Int,
            rightButtonTextId: Int,
        ): ZenvafenStyleDialog {
            return createDialogWithText(
                context,
                if (msgId != -1) context.getString(msgId) else null,
                if (rightButtonTextId != -1) context.getString(rightButtonTextId) else null,
                false
            )
        }

        /**
         * Going by the code, msg becomes the title and rightButtonText becomes the message body,
         * whatever the parameter names suggest.
         */
        fun createDialogWithText(
            context: Activity,
            msg: CharSequence?,
            rightButtonText: CharSequence?,
            paddingMarginView: Boolean = false,
        ): ZenvafenStyleDialog {
            val dialog = ZenvafenStyleDialog()
            val bundle = Bundle()
            // The id is this instance's hashCode and is stored in the arguments along with the
            // title and content.
            bundle.putInt("Key_DialogId", dialog.hashCode())
            // A null or empty msg falls back to the default title string, so the title is never
            // blank here; the loading factory clears it afterwards itself.
            bundle.putCharSequence(
                "Key_Title", if (msg.isNullOrEmpty()) context.getString(
                    R.string.HSD70000
                ) else msg
            )
            bundle.putCharSequence(
                "Key_Content", rightButtonText
            )
            dialog.arguments = bundle
            val inflater = LayoutInflater.from(context)
            // Inflating right away is what lets setTitle, setMessage and every later builder call
            // work before show; onCreateView later returns this same root.
            dialog.inflateRoot(inflater)
            dialog.setTitle(bundle.getCharSequence("Key_Title"))
            dialog.setMessage(rightButtonText)

            // All factory dialogs start in the centre animation mode unless changed later.
            dialog.setDismissMode(DISMISS_MODE_CENTER_ANIMATION)
            // Without paddingMarginView the bubble's look length is set to 0 and the close button
            // is aligned.
            if (!paddingMarginView) {
                (dialog.getDialogLayout() as? BubbleLayout)?.run {
                    setLookLength(0)
                }
                dialog.adjustCloseButtonLayout()
            } else {
                (dialog.getDialogLayout() as? BubbleLayout)?.let { bubbleLayout ->
                    val lookLength = bubbleLayout.getTag(TAG_BUBBLE_LAYOUT) as? Int
                    val adjuster = object : ViewTreeObserver.OnPreDrawListener {
                        override fun onPreDraw(): Boolean {
                            bubbleLayout.viewTreeObserver.removeOnPreDrawListener(this)
                            return true
                        }
                    }
                    bubbleLayout.viewTreeObserver.addOnPreDrawListener(adjuster)
                }
            }
            return dialog
        }

        /**
         * 显示居中的 msg，标题位置显示旋转的加载图标
         */
        fun createLoadingDialog(context: Activity, msgId: Int): ZenvafenStyleDialog {
            return createLoadingDialogWithText(context, context.getString(msgId))
        }

        /**
         * Builds a button-less card whose title slot becomes a spinning icon with the message
         * centered below it.
         */
        fun createLoadingDialogWithText(context: Activity, msg: CharSequence?): ZenvafenStyleDialog {
            val dialog = createDialogWithText(
                context,
                "",
                msg, false
            )
            dialog.hideButtons()
            dialog.setPopLineVisibility(View.GONE)
            // The message is centered with no top margin and spacingLarge below, since the spinner
            // row supplies the space above.
            dialog.getMessageView()?.run {
                gravity = Gravity.CENTER
                (layoutParams as? ViewGroup.MarginLayoutParams)?.run {
                    topMargin = 0
                    bottomMargin = spacingLarge
                }
            }
            // The title view itself becomes the spinner: its text is cleared and it turns into a
            // 48dp square with a background, centered horizontally; the cast means its parent must
            // be a RelativeLayout.
            dialog.getTitleView()?.run {
                val titleView = this
                (getParentGroup())?.run {
                    visibility = View.VISIBLE
                    (layoutParams as ViewGroup.MarginLayoutParams).run {
                        topMargin = spacingLarge
                        bottomMargin = spacingLarge
                    }
                }
                text = ""
                setBackgroundResource(R.drawable.bg_quick_reply)
                (layoutParams as RelativeLayout.LayoutParams).run {
                    width = DisplayUtils.dip2px(context, 48f)
                    height = width
                    addRule(RelativeLayout.CENTER_HORIZONTAL)
                }
                // One turn every 2 seconds, repeated until the activity is destroyed or
                // dismissImmediately cancels it through the tag.
                val rotationAnimator = ValueAnimator.ofFloat(0f, 359f).apply {
                    repeatCount = ValueAnimator.INFINITE
                    repeatMode = ValueAnimator.RESTART
                    interpolator = LinearInterpolator()
                    duration = 2000
                    addUpdateListener {
                        if (InnerClassHelper.isActivityDestroyed(context)) {
                            it.cancel()
                            return@addUpdateListener
                        }
                        titleView.rotation = it.animatedValue as Float
                    }
                }
                // Stored on the view so dismissImmediately can reach the animator without a field.
                setTag(TAG_TITLE_ANIMATOR, rotationAnimator)
                // Started through post rather than directly, after the view's queued work runs.
                post {
                    rotationAnimator.start()
                }
            }
            return dialog
        }

        /**
         * params holds the email at index 0 and, with exactly three entries, the phone id at 1 and
         * the token at 2; results reach onResultTask as (-1, false) before a send and (1, success)
         * for email replies, and the method always returns null.
         */
        fun showGetVerificationCodeDialog(
            context: BaseActivity,
            params: Array<out String>,
            onResultTask: (Int, Boolean) -> Unit,
        ): ZenvafenStyleDialog? {
            if (params.isNotEmpty()) {
                val hasEmail = !params[0].isNullOrEmpty()
                val hasPhone = params.size == 3 && !params[1].isNullOrEmpty() && !params[2].isNullOrEmpty()
                val ref = Ref.IntRef()
                // The attempt count and the last channel type live in the activity's intent
                // extras, so they carry over between calls on the same activity.
                ref.element = context.intent.getIntExtra("SendVerificationCodeCount", 0)
                val type = context.intent.getIntExtra("SendVerificationCodeType", 0)
                // With neither a usable email nor a usable phone pair, only an error dialog is
                // shown; its message depends on whether three params were given.
                if (!hasEmail && !hasPhone) {
                    val dialog = createCloseableDialog(context, R.string.HSD70000, if (params.size == 3) R.string.MSG50072 else R.string.MSG50074)
                    dialog.setRightButtonText(R.string.HSD20003)
                    dialog.setListener(defaultCallback)
                    dialog.showWithTag()
                } else {
                    // Shows the same tip whatever number it is passed.
                    val showSwitchTips: (Int) -> Unit = {
                        val tipsDialog = createCloseableDialog(context, R.string.HSD70000, R.string.MSG50075)
                        tipsDialog.setRightButtonText(R.string.HSD20003)
                        tipsDialog.setListener(defaultCallback)
                        tipsDialog.showWithTag()
                    }
                    if (hasEmail) {
                        val value = params[0]
                        // An email that does not match the pattern gets an error dialog and stops
                        // the flow.
                        if (!"^[a-zA-Z0-9][a-zA-Z0-9\\._-]*[a-zA-Z0-9]@[a-zA-Z0-9_-]+(\\.[a-zA-Z0-9_-]+)+\$".toRegex().matches(value)) {
                            val dialog = createCloseableDialog(context, R.string.HSD70000, R.string.MSG50072)
                            dialog.setRightButtonText(R.string.HSD20003)
                            dialog.setListener(defaultCallback)
                            dialog.showWithTag()
                            return null
                        }
                    }
                    if (hasPhone) {
                        val idValue = params[1]
                        // The id must be digits with no leading zero: "86" passes, "086" and ""
                        // fail.
                        if (!"[1-9][0-9]*".toRegex().matches(idValue)) {
                            val dialog = createCloseableDialog(context, R.string.HSD70000, R.string.MSG50035)
                            dialog.setRightButtonText(R.string.HSD20003)
                            dialog.setListener(defaultCallback)
                            dialog.showWithTag()
                            return null
                        }
                        val tokenValue = params[2]
                        // The token must be 4 to 18 digits: "1234" passes, "123" fails.
                        if (!"[0-9]{4,18}".toRegex().matches(tokenValue)) {
                            val dialog = createCloseableDialog(context, R.string.HSD70000, R.string.MSG50074)
                            dialog.setRightButtonText(R.string.HSD20003)
                            dialog.setListener(defaultCallback)
                            dialog.showWithTag()
                            return null
                        }
                    }
                    // Reports (-1, false), then counts attempts per channel: if the last type was
                    // 1 with a count of 2, switching to phone resets the count and makes it 1; the
                    // tip appears when the phone count reaches exactly 3.
                    val sendPhoneCodeTask: () -> Unit = {
                        onResultTask(-1, false)
                        if (type != 2) {
                            ref.element = 0
                            context.intent.putExtra("SendVerificationCodeType", 2)
                        }
                        ref.element++
                        context.intent.putExtra("SendVerificationCodeCount", ref.element)
                        if (ref.element == 3) {
                            showSwitchTips(2)
                        }
                    }
                    // With only a phone pair no chooser is shown and the phone task runs at once.
                    if (hasPhone && !hasEmail) {
                        sendPhoneCodeTask()
                        return null
                    }
                    // A -1 id leaves the message empty, so this chooser shows only the title, with
                    // the rows below taking the message's place.
                    val dialog = createCloseableDialog(context, R.string.MSG50075, -1)
                    dialog.showTitle()
                    dialog.showPopLine()
                    dialog.resetPopLineMargin()
                    val changeButtons = LinearLayoutCompat(context).apply {
                        layoutParams = LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        ).apply {
                            bottomMargin = spacingLarge
                        }
                        orientation = LinearLayout.VERTICAL
                        // Dividers go between the rows and after the last one.
                        showDividers = LinearLayout.SHOW_DIVIDER_MIDDLE or LinearLayout.SHOW_DIVIDER_END
                        dividerDrawable = ContextCompat.getDrawable(context, R.drawable.divider_decor)
                        val verticalPadding = DisplayUtils.dip2px(context, 12f)

                        if (hasPhone) {
                            addView(TextView(context).apply {
                                layoutParams = LinearLayoutCompat.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                                setVerticalPadding(verticalPadding, verticalPadding)
                                setPressedTextColor(
                                    AppContextHolder.ColorValues.disabledColor, AppContextHolder.ColorValues.textPrimaryColor
                                )
                                setTypefaceFromPath(AppContextHolder.FontNames.regularFont)
                                textSize = 18f
                                setText(R.string.MSG50067)
                                // Tapping dismisses the chooser before running the phone task.
                                setOnClickListener {
                                    dialog.dismiss()
                                    sendPhoneCodeTask()
                                }
                            })
                        }
                        if (hasEmail) {
                            addView(TextView(context).apply {
                                layoutParams = LinearLayoutCompat.LayoutParams(
                                    ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT
                                )
                                setVerticalPadding(verticalPadding, verticalPadding)
                                setTypefaceFromPath(AppContextHolder.FontNames.regularFont)
                                setPressedTextColor(
                                    AppContextHolder.ColorValues.disabledColor, AppContextHolder.ColorValues.textPrimaryColor
                                )
                                textSize = 18f
                                setText(R.string.MSG50066)
                                setOnClickListener {
                                    dialog.dismiss()
                                    // Loading is shown on the activity, and the counter is updated
                                    // with the same per-channel reset rule before the request is
                                    // sent.
                                    context.showLoading()
                                    onResultTask(-1, false)
                                    if (type != 1) {
                                        ref.element = 0
                                        context.intent.putExtra("SendVerificationCodeType", 1)
                                    }
                                    ref.element++
                                    context.intent.putExtra("SendVerificationCodeCount", ref.element)
                                    val api = ZenvafenApi.verifyEmail.api
                                    RequestSender.send(
                                        api.withParams("Email" to params[0], "ext" to ""),
                                        context.wrapCallback(object : ZenvafenApi.ResultCallback<String>() {
                                            override fun onFailure(call: ApiCall?, e: Throwable?) {
                                                super.onFailure(call, e)
                                                try {
                                                    context.runOnUiThread {
                                                        context.dismissLoading()
                                                        onResultTask(1, false)
                                                    }
                                                    // The tip is shown only when the count is exactly 3
                                                    // at the time of the failure.
                                                    if (ref.element == 3) {
                                                        showSwitchTips(1)
                                                    }
                                                } catch (e2: Exception) {
                                                    e2.printStackTrace()
                                                }
                                            }

                                            // A reply counts as success only when the base check
                                            // passes and the data string starts with '0'; an empty
                                            // string fails.
                                            override fun isValidResponse(result: ZenvafenApi.ApiResponse<String>?): Boolean {
                                                if (super.isValidResponse(result)) {
                                                    val data = result!!.data
                                                    if (data.isNotEmpty() && data[0] == '0') {
                                                        return true
                                                    }
                                                }
                                                return false
                                            }

                                            override fun onSuccess(call: ApiCall?, result: ZenvafenApi.ApiResponse<String>?) {
                                                // Loading is hidden first; success shows a result
                                                // dialog whose right button also shows the tip once
                                                // 3 or more attempts have been made.
                                                context.dismissLoading()
                                                if (isValidResponse(result)) {
                                                    onResultTask(1, true)
                                                    val resultDialog = createCloseableDialog(context, -1, R.string.connection_restored)
                                                    resultDialog.setRightButtonText(R.string.HSD20003)
                                                    resultDialog.setListener(object : DialogCallback() {
                                                        override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                                            super.onRightClick(dialog)
                                                            if (ref.element >= 3) {
                                                                showSwitchTips(1)
                                                            }
                                                        }
                                                    })
                                                    resultDialog.showWithTag()
                                                } else {
                                                    onResultTask(1, false)
                                                    val resultDialog = createCloseableDialog(context, R.string.HSD70000, R.string.connection_still_failing)
                                                    resultDialog.setRightButtonText(R.string.HSD20003)
                                                    resultDialog.setListener(object : DialogCallback() {
                                                        override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                                                            super.onRightClick(dialog)
                                                            if (ref.element >= 3) {
                                                                showSwitchTips(1)
                                                            }
                                                        }
                                                    })
                                                    resultDialog.showWithTag()
                                                }
                                            }
                                        })
                                    )
                                }
                            })
                        }
                    }
                    dialog.setContentView(changeButtons)
                    dialog.setListener(defaultCallback)
                    dialog.showWithTag()
                }
            }
            return null
        }

        /**
         * Builds a custom-content dialog about a device reaching its steps goal, with only the
         * right button visible.
         */
        fun createReachStepsGoalDialog(
            context: AppCompatActivity,
            childSerialnumber: String,
            childNameFromDevice: String,
        ): ZenvafenStyleDialog {
            var name = childNameFromDevice
            val dialog = createDialog(context, -1, -1)
            dialog.hideMessageAndInput()
            dialog.hidePopLineAndTitle()
            val userId = "D_$childSerialnumber"
            val user = TSessionManager.findUser(userId)
            val defaultNickName = ImUser.getDefaultNickName(userId, user?.NickName)
            // The device-supplied name is kept only when the default nickname equals the serial
            // and the device name is non-empty and different; with serial "123" and a nickname
            // giving "Amy", the name becomes "Amy".
            if (defaultNickName != childSerialnumber || childNameFromDevice.isEmpty() || childNameFromDevice == defaultNickName) {
                name = defaultNickName
            }

            val contentView = View.inflate(context, R.layout.dialog_steps_goal_reached, null)
            // The string is formatted with '@' as a placeholder so the name's position can be
            // found before substitution.
            val value = context.getString(R.string.steps_goal_reached_title, "@")
            val position = value.indexOf('@')
            val fullTitle = value.replace("@", name)
            // The span covers the name at the placeholder's index: "@ did it" with name "Amy"
            // colors characters 0 to 3.
            contentView.findViewById<TextView>(R.id.tv_tips_who_reach_steps_goal).text = SpannableStringBuilder(fullTitle).apply {
                setSpan(
                    ForegroundColorSpan(AppContextHolder.ColorValues.surfaceColor),
                    position,
                    name.length + position,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
                )
            }
            contentView.findViewById<TextView>(R.id.tv_give_encouragements).text = context.getString(R.string.steps_goal_give_encouragement, name)

            (dialog.getDialogLayout() as? BubbleLayout)?.let { bubbleLayout ->
                val lookLength = bubbleLayout.getTag(TAG_BUBBLE_LAYOUT) as? Int
                val adjuster = object : ViewTreeObserver.OnPreDrawListener {
                    override fun onPreDraw(): Boolean {
                        bubbleLayout.viewTreeObserver.removeOnPreDrawListener(this)
                        return true
                    }
                }
                bubbleLayout.viewTreeObserver.addOnPreDrawListener(adjuster)
            }

            // The content is inserted as the first child of the bubble's first child, above the
            // title and message rows.
            val container = dialog.getDialogLayout()!!.getChildAt(0) as ViewGroup
            container.addView(contentView, 0)
            val params = contentView.layoutParams as ViewGroup.MarginLayoutParams
            // Small negative start and end margins, with the top margin set to the container's top
            // padding minus 2dp, pull the content toward the bubble's edges.
            params.setLeftMarginCompat(-2)
            params.setRightMarginCompat(-1)
            params.topMargin = container.paddingTop - AppContextHolder.Dimens.dp(2f)
            dialog.setButtonsTopMargin(0)
            // Only the right button stays visible, set to the shared default callback that just
            // dismisses.
            dialog.getButtons()[0].visibility = View.GONE
            dialog.setRightButtonText(R.string.HSD20003)
            dialog.setListener(defaultCallback)
            return dialog
        }
    }
}
