/*
 * Customizes the picker's activities: it chooses their layouts, wraps their context, reports
 * errors, shows dialogs, runs background work and styles each screen's toolbar and system bars.
 * Most of the work happens in onActivityCreated(). It colours and pads the toolbar, fills
 * BitmapCache with the icon pairs, and sets up the right-hand button for the picker, preview or
 * crop screen. For the picker it registers a SelectionCallback on GlobalConfig, which later swaps
 * the right button between icon and text forms. For the preview it stores an ImmersiveBarController
 * on the activity, which onBarsVisibilityChanged() reads back to show or hide the bars. The handler
 * builds backIcon only once, and setIconButton relies on bitmaps that onActivityCreated() has
 * already cached.
 */
package com.jalvifen.zenvafen3.config

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.LinearInterpolator
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.interpolator.view.animation.FastOutSlowInInterpolator
import com.lorrerel.java.memoryleakfixer.JavaReflectUtils
import com.gyf.immersionbar.ImmersionBar
import com.ralrafen.ui.ZenvafenFolderSelectorConfig
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.debug.CrashManager
import com.jalvifen.zenvafen3.ui.BaseActivity.BitmapCache
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.Schedulers
import com.jalvifen.zenvafen3.utils.applyIfLocaleMatches
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import com.jalvifen.zenvafen3.utils.setFakeBold
import com.jalvifen.zenvafen3.utils.setHorizontalPadding
import com.jalvifen.zenvafen3.utils.setPressedTextColor
import com.jalvifen.zenvafen3.utils.setTypefaceFromPath
import com.jalvifen.zenvafen3.utils.setColorAlpha
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.zhihu.matisse.internal.entity.Item
import com.zhihu.matisse.internal.ui.BasePreviewActivity
import com.zhihu.matisse.internal.ui.ImageCropActivity
import com.zhihu.matisse.ui.MatisseActivity
import io.github.inflationx.viewpump.ViewPumpContextWrapper
import com.zhihu.matisse.listener.OnSelectedListener
import com.zhihu.matisse.internal.entity.SelectionSpec
import com.jalvifen.zenvafen3.config.TextStyles
import com.jalvifen.zenvafen3.config.ToolbarDimens

/**
 * One instance is shared by every screen it styles, so backIcon is built once and then reused
 * across activities.
 */
class MatisseOemHandler : com.zhihu.matisse.MatisseUi.OemHandler {

    /**
     * Shared by the title bar background and every ImmersionBar chain, so the toolbar and status
     * area use the same colour.
     */
    private val toolbarColor = 0xFFECF0F2.toInt()

    /**
     * A transparent ColorDrawable marks "not built yet". onActivityCreated() replaces it with a
     * tinted state drawable the first time it runs and reuses that afterwards.
     */
    private var backIcon: Drawable = ColorDrawable(Color.TRANSPARENT)

    companion object {
        // Bound to the preview's right button. The preview finishes only when c0(true) returns
        // true.
        private fun onPreviewBackClick(activity: Activity, view: View) {
            if ((activity as BasePreviewActivity).sendBackResult(true)) {
                activity.finish()
            }
        }

        // While the picker's folder list is open, the first back press only closes the list.
        // Selectors of any other type fall through to the normal back handling.
        private fun onBackClick(activity: Activity, view: View) {
            if (activity is MatisseActivity) {
                val selector = (activity as MatisseActivity).folderSelector as? ZenvafenFolderSelectorConfig
                if (null != selector && selector.isFolderShown()) {
                    selector.hideFolder()
                    return
                }
            }
            activity.onBackPressed()
        }

        private fun onCropBackClick(activity: Activity, view: View) {
            (activity as ImageCropActivity).cropImage()
        }

        private fun onDoneClick(activity: Activity, view: View) {
            // Ignores rapid repeat taps so the action is not triggered twice.
            if (view.releaseLock())
                return
            (activity as MatisseActivity).preview()
        }
    }

    /**
     * The picker and preview screens get the app's own layouts. Every other activity keeps the
     * layout id it was given.
     */
    override fun getLayoutId(activity: Activity, defaultId: Int): Int {
        return when (activity) {
            is MatisseActivity -> R.layout.activity_matisse_oem
            is BasePreviewActivity -> R.layout.activity_matisse_oem_preview
            else -> return defaultId
        }
    }

    /**
     * ViewPump wraps the context so view inflation in these screens goes through its interceptors.
     */
    override fun wrapContext(context: Context): Context {
        return ViewPumpContextWrapper.wrap(context)
    }

    /**
     * Hands the throwable, possibly null, straight to CrashManager.
     */
    override fun reportError(throwable: Throwable?) {
        CrashManager.reportLogException(throwable)
    }

    /**
     * Each view lookup may return null, and every block below skips the views that are missing.
     * The bitmap caching further down must run before setIconButton is called later in this
     * method.
     */
    override fun onActivityCreated(activity: Activity) {
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        val titleText = activity.findViewById<TextView>(R.id.toolbar_title_tv)
        val rightButton = activity.findViewById<Button>(R.id.toolbar_right_btn)

        // Passed to the title layout listener as an extra start inset, which is added to the title
        // padding.
        val toolbarHeight = ToolbarDimens.smallIconSize

        if (rightButton != null) {
            val skyColor = 0xFF004E96.toInt()
            // Normal text uses the full colour, and the pressed state uses the same colour at 60%
            // alpha.
            val skyColorPressed = setColorAlpha(skyColor, 0.6f)
            rightButton.setPressedTextColor(skyColor, skyColorPressed)
        }

        if (titleText != null) {
            val textColor = 0xFF4E616B.toInt()
            titleText.setTextColor(textColor)
            // The block sets fake bold. When applyIfLocaleMatches returns false, the medium font is
            // loaded from its path instead.
            if (!titleText.applyIfLocaleMatches(Constant.LOCALE_ZH_CN) {
                    setFakeBold(true)
                }) {
                titleText.setTypefaceFromPath(TextStyles.mediumFont)
            }

            // A non-empty string here overrides the title. Otherwise each activity branch below
            // sets its own fallback title.
            if (!com.zhihu.matisse.MatisseUi.toolbarTitle.isNullOrEmpty()) {
                titleText.text = com.zhihu.matisse.MatisseUi.toolbarTitle
            }
        }

        // This runs only while backIcon is still the placeholder, so decoding and tinting happen
        // once per handler.
        if (backIcon is ColorDrawable) {
            val size = ToolbarDimens.marginSmall

            // The !! makes onActivityCreated() throw if the back arrow cannot be decoded.
            val defaultBitmap =
                BitmapUtils.decodeResourceKeepAspect(
                    activity.resources,
                    R.drawable.ic_back_8,
                    0,
                    size
                )!!
            // The same bitmap is tinted twice: a darker copy for the normal state and a lighter
            // one for the pressed state.
            val nB =
                BitmapDrawable(activity.resources, BitmapUtils.tintBitmap(defaultBitmap, 0xFF4E616B.toInt()))
            val pB =
                BitmapDrawable(
                    activity.resources,
                    BitmapUtils.tintBitmap(defaultBitmap, 0xFF9FAAB0.toInt())
                )

            backIcon = BitmapUtils.buildStateDrawable(nB, pB)
        }

        if (toolbar != null) {
            // The coloured bar is the toolbar's grandparent, so the layout must nest the toolbar
            // two groups deep or this line throws.
            val titleBar = toolbar.getParentGroup()!!.getParentGroup()!!
            titleBar.setBackgroundColor(toolbarColor)
            // Title padding depends on the measured toolbar and right button, so it is computed
            // later by a one-shot layout listener.
            toolbar.viewTreeObserver.addOnGlobalLayoutListener(
                ToolbarTitleLayoutListener(
                    toolbar,
                    titleText,
                    toolbarHeight,
                    rightButton
                )
            )

            // Cleared so that only the custom title TextView shows text.
            toolbar.title = ""
            toolbar.subtitle = ""

            // Each icon pair is decoded only when its first member is missing from the cache. If a
            // decode fails, nothing is cached and the next call tries again.
            var buttonContentId = R.drawable.zenvafen_file_picker_tv
            if (BitmapCache.get(buttonContentId) == null) {
                val size = ToolbarDimens.marginSmall
                BitmapUtils.decodeResourceKeepAspect(activity.resources, buttonContentId, 0, size)?.let {
                    BitmapCache.put(buttonContentId, it)
                }

                buttonContentId = R.drawable.zenvafen_file_picker_tv_d
                BitmapUtils.decodeResourceKeepAspect(activity.resources, buttonContentId, 0, size)?.let {
                    BitmapCache.put(buttonContentId, it)
                }
            }

            // setIconButton reads these checkbox bitmaps, so they must be cached before any icon
            // button is built.
            buttonContentId = R.drawable.unchecked_small_24
            if (BitmapCache.get(buttonContentId) == null) {
                val size = ToolbarDimens.marginSmall
                BitmapUtils.decodeResourceKeepAspect(activity.resources, buttonContentId, 0, size)?.let {
                    BitmapCache.put(buttonContentId, it)
                }

                buttonContentId = R.drawable.checked_small_24
                BitmapUtils.decodeResourceKeepAspect(activity.resources, buttonContentId, 0, size)?.let {
                    BitmapCache.put(buttonContentId, it)
                }
            }

            // The picker uses the cached picker icons as its navigation button. Every other screen
            // gets the shared backIcon.
            if (activity is MatisseActivity) {
                val backIconHD = BitmapDrawable(
                    activity.resources,
                    BitmapCache.get(R.drawable.zenvafen_file_picker_tv)
                )

                val backIconHDP = BitmapDrawable(
                    activity.resources,
                    BitmapCache.get(R.drawable.zenvafen_file_picker_tv_d)
                )
                toolbar.navigationIcon = BitmapUtils.buildStateDrawable(backIconHD, backIconHDP)
            } else {
                toolbar.navigationIcon = backIcon
            }

            val appCompatActivity = activity as AppCompatActivity
            // The click listener is set after setSupportActionBar because that call installs its
            // own navigation handler on the toolbar.
            appCompatActivity.setSupportActionBar(toolbar)
            toolbar.setNavigationOnClickListener { onBackClick(activity, it) }

            // Uses contentInsetStart, falling back to contentInsetLeft when the start inset is
            // zero or negative.
            var buttonPadding = toolbar.contentInsetStart
            if (buttonPadding <= 0)
                buttonPadding = toolbar.contentInsetLeft
            // The toolbar keeps its navigation button in a private field
            val navButtonField = JavaReflectUtils.getField(Toolbar::class.java, "mNavButtonView")
            val mNavButtonView = navButtonField?.get(toolbar)
            if (mNavButtonView is ImageButton) {
                // CENTER_INSIDE with a zero minimum width keeps the icon unscaled and lets the
                // padding set the button's width.
                mNavButtonView.scaleType = ImageView.ScaleType.CENTER_INSIDE
                mNavButtonView.minimumWidth = 0
                mNavButtonView.setHorizontalPadding(buttonPadding, buttonPadding)
            }
            // Home-as-up keeps the navigation button visible after the action bar takes over the
            // toolbar.
            appCompatActivity.supportActionBar?.let {
                it.setHomeButtonEnabled(true)
                it.setDisplayHomeAsUpEnabled(true)
            }
        }

        val resDoneId = R.string.action_done
        val config = SelectionSpec.getInstance()

        // Falls back to light mode when GlobalConfig has no instance.
        val dark = config?.darkMode ?: false

        if (activity is MatisseActivity) {
            ImmersionBar.with(activity)
                .barColorInt(toolbarColor)
                .fullScreen(false)
                .fitsSystemWindows(true)
                .statusBarDarkFont(dark)
                .navigationBarDarkIcon(dark)
                .flymeOSStatusBarFontColorInt(0xFF000000.toInt())
                .init()

            // Shows the done string only when the action is both enabled and finished. Otherwise
            // it shows the album title.
            if (com.zhihu.matisse.MatisseUi.toolbarTitle.isNullOrEmpty() && titleText != null) {
                titleText.setText(
                    if (config!!.actionEnabled && config.actionFinished)
                        resDoneId
                    else
                        R.string.zhihu_title_album
                )
            }

            // Replaces any listener already on the config, so the right button follows this
            // activity's selection changes.
            val callback = SelectionCallback(rightButton, config!!, this, activity)
            config.selectionListener = callback

            if (rightButton != null) {
                // setIconButton clears the click listener, so the listener must be attached after
                // it.
                if (config.actionEnabled && !config.actionFinished) {
                    rightButton.visibility = View.VISIBLE
                    setIconButton(rightButton, R.drawable.unchecked_small_24)
                    rightButton.setOnClickListener {
                        onDoneClick(activity, it)
                    }
                } else {
                    rightButton.visibility = View.GONE
                }
            }
        } else if (activity is BasePreviewActivity) {
            if (com.zhihu.matisse.MatisseUi.toolbarTitle.isNullOrEmpty() && titleText != null) {
                titleText.setText(
                    if (config!!.actionEnabled && config.actionFinished)
                        resDoneId
                    else
                        R.string.zhihu_title_album
                )
            }

            if (rightButton != null) {
                // The button is visible only in selection mode 1, but its text and listener are
                // set either way.
                if (config!!.selectionMode == 1) {
                    rightButton.visibility = View.VISIBLE
                } else {
                    rightButton.visibility = View.GONE
                }
                setTextButton(rightButton, R.string.preview_full_screen_txt)
                rightButton.setOnClickListener { onPreviewBackClick(activity, it) }
            }

            val mImmersionBar = ImmersionBar.with(activity)
                .fitsSystemWindows(false)
                .barColorInt(toolbarColor)
                .titleBar(R.id.preview_title_bar)
                .fullScreen(true)
                .statusBarDarkFont(dark)
                .navigationBarDarkIcon(dark)
                .flymeOSStatusBarFontColorInt(0xFF000000.toInt())
            mImmersionBar.init()

            // Stored on the activity so that onBarsVisibilityChanged() can retrieve it later. An
            // activity never styled here keeps whatever oemData held before.
            activity.oemData = ImmersiveBarController(
                activity,
                mImmersionBar
            )
        } else if (activity is ImageCropActivity) {
            if (com.zhihu.matisse.MatisseUi.toolbarTitle.isNullOrEmpty() && titleText != null) {
                titleText.setText(
                    if (config!!.actionEnabled && config.actionFinished)
                        resDoneId
                    else
                        R.string.zhihu_title_album
                )
            }

            // On the crop screen the right button is always shown and routes to onCropBackClick.
            if (rightButton != null) {
                rightButton.visibility = View.VISIBLE
                setTextButton(rightButton, R.string.preview_full_screen_txt)
                rightButton.setOnClickListener {
                    onCropBackClick(
                        activity,
                        it
                    )
                }
            }

            ImmersionBar.with(activity)
                .barColorInt(toolbarColor)
                .fullScreen(false)
                .fitsSystemWindows(true)
                .statusBarDarkFont(dark)
                .navigationBarDarkIcon(dark)
                .flymeOSStatusBarFontColorInt(0xFF000000.toInt())
                .init()
        }
    }

    /**
     * The title row appears only for a non-empty title, and the message is shown in either case.
     */
    override fun showDialog(activity: Activity, title: String?, message: String?) {
        val alertDialog = ZenvafenStyleDialog.createDialogWithText(activity, title, message)
        if (!title.isNullOrEmpty())
            alertDialog.showTitle()
        alertDialog.showWithTag()
    }

    /**
     * Returns a new selector on every call, which is the type onBackClick expects to find.
     */
    override fun createFolderSelector(): com.zhihu.matisse.MatisseUi.FolderSelector {
        return ZenvafenFolderSelectorConfig()
    }

    /**
     * Does nothing unless onActivityCreated() attached a controller to this preview activity.
     */
    override fun onBarsVisibilityChanged(activity: BasePreviewActivity, visible: Boolean) {
        ((activity.oemData) as? ImmersiveBarController)?.apply {
            if (visible)
                showBars()
            else
                hideBars()
        }
    }

    /**
     * Null runnables are dropped. Others run on the IO executor, off the calling thread.
     */
    override fun runInBackground(runnable: Runnable?) {
        runnable?.let {
            Schedulers.ioExecutor.execute(it)
        }
    }

    /**
     * Pads the title evenly on both sides so it stays centred clear of the navigation button and
     * the right button.
     */
    private class ToolbarTitleLayoutListener(
        private val toolbar: View,
        private val titleView: TextView?,
        private val insetStart: Int,
        private val rightButton: Button?
    ) : ViewTreeObserver.OnGlobalLayoutListener {

        override fun onGlobalLayout() {
            // Layout passes with a zero size are ignored. The first measured pass does the work
            // and removes the listener, so it runs only once.
            if (toolbar.measuredWidth > 0 && toolbar.measuredHeight > 0) {
                // Older platforms only offer the deprecated removal method.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                    toolbar.viewTreeObserver.removeOnGlobalLayoutListener(this)
                else
                    toolbar.viewTreeObserver.removeGlobalOnLayoutListener(this)

                val toolbar = toolbar as Toolbar
                titleView?.apply {
                    // Example: contentInsetLeft 0, contentInsetStart 16, insetStart 24 and
                    // paddingLeft 8 give 48. With a right button 60 wide, both sides get 60. The
                    // right button must exist whenever a title view does.
                    val buttonPadding = maxOf(
                        toolbar.contentInsetLeft, toolbar.contentInsetStart
                    ) + insetStart + this.paddingLeft
                    val targetPadding = maxOf(
                        buttonPadding, rightButton!!.measuredWidth
                    )
                    this.setHorizontalPadding(targetPadding, targetPadding)
                }
            }
        }
    }

    /**
     * Slides the preview's toolbars out or in and switches the system UI flags. Each call cancels
     * the other call's pending runnable, so rapid toggles end in the state requested last.
     */
    private class ImmersiveBarController(
        activity: BasePreviewActivity,
        mImmersionBar: ImmersionBar
    ) {
        private var actionBar: ActionBar? = activity.supportActionBar
        private val pagerView = activity.findViewById<View>(R.id.pager)
        private val topToolbar = activity.findViewById<View>(R.id.top_toolbar)
        private val bottomToolbar = activity.findViewById<View>(R.id.bottom_toolbar)
        /**
         * The delay in milliseconds before the system UI is hidden or the action bar is shown.
         */
        private val hideDelayMs = 300
        /**
         * Stays 0 unless init adds ImmersionBar.getNavigationBarHeight to the bottom margin. It
         * lets hideBars move the bottom toolbar past that margin as well.
         */
        private var bottomInset: Int = 0

        private val handler = Handler()
        private val hideRunnable = Runnable { hideSystemUi() }
        private val showRunnable = Runnable { showActionBar() }

        @SuppressLint("NewApi")
        private fun hideSystemUi() {
            pagerView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LOW_PROFILE or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        }

        private fun showActionBar() {
            actionBar?.show()
        }

        /**
         * Example: a bottom toolbar 120 high with bottomInset 48 moves down by 168, while the top
         * toolbar moves up by its own height.
         */
        fun hideBars() {
            actionBar?.hide()
            topToolbar.animate()
                .translationY((-topToolbar.measuredHeight).toFloat())
                .setInterpolator(LinearInterpolator())
                .start()

            bottomToolbar.animate()
                .translationY((bottomToolbar.measuredHeight + bottomInset).toFloat())
                .setInterpolator(FastOutSlowInInterpolator())
                .start()

            handler.removeCallbacks(showRunnable)
            handler.postDelayed(hideRunnable, hideDelayMs.toLong())
        }

        @SuppressLint("NewApi")
        fun showBars() {
            // The layout flags keep the pager laid out behind the bars, so showing them again does
            // not resize the content.
            pagerView.systemUiVisibility =
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            topToolbar.animate().translationY(0f)
                .setInterpolator(LinearInterpolator()).start()
            bottomToolbar.animate().translationY(0f)
                .setInterpolator(FastOutSlowInInterpolator()).start()

            handler.removeCallbacks(hideRunnable)
            handler.postDelayed(showRunnable, hideDelayMs.toLong())
        }

        /**
         * Declared after the view properties so that bottomToolbar is already found when this
         * block runs.
         */
        init {
            if (ImmersionBar.hasNavigationBar(activity)) {
                val lp =
                    bottomToolbar.layoutParams as ViewGroup.MarginLayoutParams
                lp.bottomMargin += ImmersionBar.getNavigationBarHeight(activity)
                bottomInset = lp.bottomMargin
            }
        }
    }

    // Switches the right toolbar button between the icon and the text form as the selection changes
    private class SelectionCallback(
        private val button: Button?,
        private val config: SelectionSpec,
        private val handler: MatisseOemHandler,
        private val activity: Activity
    ) : OnSelectedListener {
        /**
         * An empty selection shows the checkbox icon, or hides the button. Any selection shows a
         * text button that applies the choice. Both setters clear the old listener, so each branch
         * sets a new one afterwards.
         */
        override fun onSelected(selectedUris: MutableList<Uri>, selectedPaths: MutableList<String>) {
            if (selectedUris.isEmpty()) {
                if (button != null) {
                    if (config.actionEnabled && !config.actionFinished) {
                        button.visibility = View.VISIBLE
                        handler.setIconButton(button, R.drawable.unchecked_small_24)
                        button.setOnClickListener {
                            onPreviewClick(activity, it)
                        }
                    } else {
                        button.visibility = View.GONE
                    }
                }
            } else {
                if (button != null) {
                    button.visibility = View.VISIBLE
                    handler.setTextButton(
                        button,
                        if (config.isMultiSelect && config.isItemSelected((activity as MatisseActivity).selectedCollection.asList()[0] as Item))
                            R.string.zhihu_unselect
                        else
                            R.string.preview_full_screen_txt
                    )
                    button.setOnClickListener {
                        onApplyClick(activity, it)
                    }
                }
            }
        }

        companion object {
            private fun onApplyClick(activity: Activity, view: View) {
                // Ignores rapid repeat taps, as onPreviewClick does.
                if (view.releaseLock())
                    return
                (activity as MatisseActivity).applySelection()
            }

            private fun onPreviewClick(activity: Activity, view: View) {
                if (view.releaseLock())
                    return
                (activity as MatisseActivity).preview()
            }
        }
    }

    /**
     * Always builds the unchecked/checked pair from BitmapCache, so onActivityCreated() must have
     * cached those bitmaps first. It sizes the button to the drawable and leaves it without a click
     * listener.
     */
    fun setIconButton(toolbarRightBtn: Button, buttonContentId: Int) {
        toolbarRightBtn.text = ""
        val nbp =
            BitmapDrawable(toolbarRightBtn.resources, BitmapCache.get(R.drawable.unchecked_small_24))
        val hdp =
            BitmapDrawable(toolbarRightBtn.resources, BitmapCache.get(R.drawable.checked_small_24))
        val drawable = BitmapUtils.buildStateDrawable(nbp, hdp)
        toolbarRightBtn.setBackgroundCompat(drawable)
        val bd = toolbarRightBtn.background
        val lp = toolbarRightBtn.layoutParams
        // The button must already have layout params. Its size follows the drawable's intrinsic
        // size.
        lp.width = bd.intrinsicWidth
        lp.height = bd.intrinsicHeight
        toolbarRightBtn.setOnClickListener(null)
    }

    /**
     * Removes the icon background and lets the text set the size. The click listener is cleared,
     * so callers attach a new one afterwards.
     */
    fun setTextButton(toolbarRightBtn: Button, textId: Int) {
        toolbarRightBtn.setText(textId)
        toolbarRightBtn.setBackgroundCompat(null)
        val lp = toolbarRightBtn.layoutParams
        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT
        lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
        toolbarRightBtn.setOnClickListener(null)
    }
}
