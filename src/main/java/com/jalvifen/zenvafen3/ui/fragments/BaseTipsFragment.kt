/*
 * Builds a single page of a step-by-step tips screen in code. The page has a back button, a
 * centred title, one content area and an optional bottom button. The content area is a GIF with
 * tips text, a custom layout, or a default support-contact layout, chosen by which resources are
 * set. Configuration is read from the arguments Bundle, or from saved state, when the view is
 * created, and onSaveInstanceState writes it back under the same keys. The bottom button asks the
 * hosting TipsActivity to show the next page or, on the last page, to launch the next activity.
 * Phone links go through a permission request whose result is routed back here.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.Manifest
import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.widget.NestedScrollView

import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.obb.AppResourceManifest
import com.jalvifen.zenvafen3.ui.BaseActivity
import com.jalvifen.zenvafen3.ui.TipsActivity
import com.jalvifen.zenvafen3.utils.*
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.AdaptiveMultiScreenContainer
import com.jalvifen.zenvafen3.widgets.FrameAnimView
import com.jalvifen.zenvafen3.widgets.GifLayout

import pl.droidsonroids.gif.GifDrawable

/**
 * Open so that subclasses can override applyTipsStyle, inflateCustomView, onContentInflated and
 * isButtonBlocked. The builder-style setters return this so that they can be chained after
 * newInstance.
 */
@SuppressLint("RestrictedApi")
open class  BaseTipsFragment() : BaseFragment() {
    /**
     * Taken from the GifLayout each time the GIF content is built, so it always refers to the most
     * recent build. It is cleared in onDestroyView.
     */
    var gifDrawable: GifDrawable? = null

    /**
     * A string resource ID for the title. Zero means no resource title; a non-null titleStr takes
     * precedence when present.
     */
    var titleRes = 0

    var tipsRes: Int = 0
        private set

    var buttonTextRes: Int = 0
        private set

    /**
     * When non-null, this replaces tipsRes as the tips text in applyTipsStyle.
     */
    var tipsStr : CharSequence? = null
        private set
    private var titleStr: CharSequence? = null
    /**
     * A non-zero value selects the GIF content path. Otherwise customLayoutRes is checked, and
     * then the default contact layout is used.
     */
    private var gifRes: Int = 0
    private var gifWidth: Int = 0
    private var gifHeight: Int = 0
    private var subTitleRes: Int = 0
    /**
     * A value of 0 read from the arguments is turned back into START|TOP in onCreateView, so an
     * unset key keeps this default.
     */
    private var textGravity: Int = Gravity.START or Gravity.TOP

    /**
     * Any value above zero overrides the device type of the bound watch when the GIF path is
     * resolved. Zero means no override.
     */
    var forceWatchType = 0
        private set

    var forceWatchGifStyleWithType = 0
        private set

    private var showWatchGifUseGifFrame = false

    // 0 = no scroll view, 1 = the bottom button scrolls with the content, otherwise the bottom button stays below the scroll view
    private var scrollMode = 0
    private var enableTitleMarquee = true
    private var autoScrollToBottom = true

    /**
     * A non-zero value makes onCreateView inflate this layout through inflateCustomView when no
     * GIF is set.
     */
    var customLayoutRes = 0
    private var tipsFontPath: String = ""
    private var tipsFontSize = 0

    var backButton: View? = null
        private set
    var bottomButton: View? = null
        private set
    /**
     * Reassigned on every addBottomButton call, so after a rebuild it refers to the latest
     * container.
     */
    var bottomContainer: AdaptiveMultiScreenContainer? = null
        private set

    private var gifLayout: GifLayout? = null
    /**
     * The view that setForceWatchType removes before it rebuilds. It is the scroll view in scroll
     * modes and the GifLayout otherwise, and it is only set by addGifContent.
     */
    private var contentView: ViewGroup? = null

    /**
     * Makes sure arguments is never null, so the setters can write into it even when newInstance
     * is not used. newInstance replaces this Bundle.
     */
    init {
        arguments = Bundle()
    }

    /**
     * The number remembered by dialNumber, so that dialPendingNumber can dial it again later. It
     * is reset to empty after use.
     */
    private var telNo : String = ""
    private fun onBackButtonClicked(view: View) {
        appActivity.onBackPressed()
    }

    /**
     * Creates the bottom container and, when buttonTextRes is non-zero, the button inside it. The
     * container gets a fixed ID because the content views and the scroll view constrain their
     * bottom edge to it. Its layout params depend on the parent type; any other parent type gets
     * no params from here.
     */
    private fun addBottomButton(container: ViewGroup) {
        val bottomContainer = AdaptiveMultiScreenContainer(appActivity)
        this.bottomContainer = bottomContainer
        val resources = appActivity.resources
        bottomContainer.setPaddingBottomConfig(true)
        bottomContainer.id = R.id.activity_fragment_bottom_button_container
        // A width of 0 with both side constraints stretches the container between the parent
        // edges, less borderWidth on each side, and pins it to the bottom.
        if (container is ConstraintLayout) {
            val params =
                ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
            params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            params.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            params.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            params.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            params.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            val hSpace = AppContextHolder.ToolbarDimens.borderWidth
            params.setLeftMarginCompat(hSpace)
            params.setRightMarginCompat(hSpace)
            bottomContainer.layoutParams = params
        } else if (container is LinearLayout) {
            val params =
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            val hSpace = AppContextHolder.ToolbarDimens.borderWidth
            params.setRightMarginCompat(hSpace)
            params.setLeftMarginCompat(hSpace)
            bottomContainer.layoutParams = params
        }

        // With no button text, the container is still added empty, so constraints that point at
        // its ID can still resolve.
        if (buttonTextRes != 0) {
            val button = Button(appActivity)
            bottomButton = button
            // Zero vertical padding and zero minimum heights let the button's height follow its
            // text size rather than the platform minimum.
            button.setVerticalPadding(0, 0)
            button.minHeight = 0
            button.minimumHeight = 0
            // Unit 0 is TypedValue.COMPLEX_UNIT_PX, so the dimension is applied as raw pixels.
            button.setTextSize(0, resources.getDimension(R.dimen.zenvafen_text_size_content))
            button.setPressedTextColor(
                AppContextHolder.ColorValues.white,
                AppContextHolder.ColorValues.translucentBlack
            )
            button.setTypefaceFromPath()
            button.setText(buttonTextRes)
            button.setStateBackgrounds(
                R.drawable.selector_button_ok,
                R.drawable.selector_button_ok_disabled
            )
            // Removes the default press elevation animation, so only the state backgrounds change.
            button.stateListAnimator = null
            button.setOnClickListener { view: View -> this.onBottomButtonClicked(view) }

            bottomContainer.addView(
                button, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
        }
        container.addView(bottomContainer)
    }

    /**
     * Ignores the click when view.releaseLock(1000) returns true or when a subclass reports
     * isButtonBlocked. Otherwise the page's position in the TipsActivity fragment list decides
     * whether to go to the next page or to the next activity. Outside a TipsActivity, or when
     * getFragments returns null, nothing happens.
     */
    private fun onBottomButtonClicked(view: View) {
        if (view.releaseLock(1000)) {
            return
        }

        if (isButtonBlocked()) {
            return
        }

        val activity = appActivity
        if (activity is TipsActivity) {
            val fragments = activity.fragments
            if (fragments != null) {
                // For example, with 3 fragments, index 2 launches the next activity and index 0 or
                // 1 shows the next page. If the list is empty, indexOf gives -1, which equals size
                // - 1, so the next activity is launched.
                val fragmentIndex = fragments.indexOf(this)
                if (fragmentIndex == fragments.size - 1) {
                    activity.launchNextActivity()
                } else {
                    activity.showNextPage()
                }
            }
        }
    }

    /**
     * Builds the GifLayout and places it in the container, either directly or inside a
     * NestedScrollView that depends on scrollMode. It also calls addBottomButton in the scroll
     * modes, so onCreateView must not add a second one then. It records contentView for
     * setForceWatchType.
     */
    private fun addGifContent(container: ViewGroup) {
        val activity = InnerClassHelper.getActivityFromContext(container.context)

        val resources = activity.resources
        // With isFillViewport set, the inner LinearLayout is stretched to at least the viewport
        // height. That lets the weight-1 GIF content push a mode 1 bottom button to the bottom of
        // the screen when the content is short.
        val scrollView = if (scrollMode == 0) null else {
            val view = NestedScrollView(ContextThemeWrapper(activity, R.style.TipsScrollViewTheme), null, 0)
            view.isFillViewport = true
            view.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            val scrollViewLp = ConstraintLayout.LayoutParams(0, 0)
            scrollViewLp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            scrollViewLp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            scrollViewLp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            scrollViewLp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            scrollViewLp.topToBottom = R.id.activity_fragment_back_button
            scrollViewLp.verticalBias = 0f
            // In mode 1 the scroll view reaches the parent bottom because the button scrolls
            // inside it. In other modes it stops above the bottom container, which stays fixed.
            if (scrollMode == 1) {
                scrollViewLp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            } else {
                scrollViewLp.bottomToTop = R.id.activity_fragment_bottom_button_container
            }
            view.layoutParams = scrollViewLp
            view
        }

        if (scrollView != null) {
            container.addView(scrollView)
            contentView = scrollView
            if (autoScrollToBottom) {
                // Posting with a 100 ms delay lets the newly added children be laid out before
                // fullScroll measures how far down to go.
                scrollView.postDelayed({ scrollViewToBottom(scrollView) }, 100)
            }
        }

        val gifLayout = GifLayout(activity)
        this.gifLayout = gifLayout

        val gifParent = gifLayout.gifView.getParentGroup()!!
        val lp = gifParent.layoutParams as ViewGroup.MarginLayoutParams
        lp.topMargin = 0
        if (gifWidth > 0 && gifHeight > 0) {
            gifLayout.gifView.layoutParams?.let {
                it.width = gifWidth
                it.height = gifHeight
            }
        }

        // The order is: a forced type above zero, then the bound device's type ID, then the
        // default SupportDeviceType. For example, with forceWatchType 0 and no bound device, the
        // default type is used.
        val watchType = if (forceWatchType > 0) {
            forceWatchType
        } else {
            AppConfig.getCurrentDeviceBind()?.Dev?.DeviceTypeID
                ?: AppConfig.SupportDeviceType.ZenvaFen_4G_Watch.getType()
        }

        gifLayout.setParams(AppResourceManifest.getDeviceResourceId(gifRes, watchType), tipsRes)

        val gifView = gifLayout.gifView
        // When the GIF is shown as a frame animation, the frame view's height is derived from its
        // width and the first frame's aspect ratio. inJustDecodeBounds reads only the image size,
        // without allocating pixels.
        if (gifView.hasVisibility(View.VISIBLE, false) && gifLayout.gifFrameView.hasFrameAnim(
                View.VISIBLE
            )
        ) {
            val gifFrameLp = gifLayout.gifFrameView.layoutParams
            val anim = gifLayout.gifFrameView.getCurrentFrame()!!

            val frameObj = anim.getFrames()[0] as FrameAnimView.FileFrame
            val file = frameObj.getFilePath()
            val o = BitmapFactory.Options()
            o.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file, o)
            val firstFrameWH = intArrayOf(o.outWidth, o.outHeight)
            // For example, a width of 300 and a first frame of 400×300 give 300 * 300 / 400 = 225.
            // Integer division truncates any remainder.
            gifFrameLp.height = gifFrameLp.width * firstFrameWH[1] / firstFrameWH[0]
        }
        gifLayout.setWatchType(watchType, forceWatchGifStyleWithType, showWatchGifUseGifFrame)

        val hSpace = AppContextHolder.ToolbarDimens.borderWidth
        val tips = gifLayout.tipsView
        val line = gifLayout.lineDivider
        tips.gravity = textGravity
        // White as the page's title and subtitle, on the page's primary colour.
        tips.setTextColor(Color.WHITE)

        // The subtitle sits below the divider line and reuses the tips view's top margin. The tips
        // view is then moved below the subtitle.
        if (subTitleRes != 0) {
            val subTitleTips = TextView(activity)
            subTitleTips.id = R.id.view_tips_sub_title
            subTitleTips.setTextColor(Color.WHITE)
            subTitleTips.textSize = 22f
            subTitleTips.setText(subTitleRes)
            subTitleTips.setTypefaceFromPath()
            subTitleTips.gravity = textGravity

            val st = ConstraintLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT)
            st.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            st.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            st.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            st.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            st.topToBottom = line.id
            st.topMargin = (tips.layoutParams as ConstraintLayout.LayoutParams).topMargin
            st.setLeftMarginCompat(hSpace)
            st.setRightMarginCompat(hSpace)

            subTitleTips.layoutParams = st
            gifLayout.addView(subTitleTips)
        }

        val tipsLp = tips.layoutParams as ConstraintLayout.LayoutParams
        // Re-anchors the tips text under the subtitle with its own margin. Without a subtitle, the
        // tips view keeps the anchor given to it by GifLayout.
        if (subTitleRes != 0) {
            tipsLp.topToBottom = R.id.view_tips_sub_title
            tipsLp.topMargin =
                resources.getDimension(R.dimen.zenvafen3_height_login_contact_support).toInt()
        }
        tipsLp.setLeftMarginCompat(hSpace)
        tipsLp.setRightMarginCompat(hSpace)

        val lineLp = line.layoutParams as ConstraintLayout.LayoutParams
        lineLp.setLeftMarginCompat(hSpace)
        lineLp.setRightMarginCompat(hSpace)

        applyTipsStyle(gifLayout.tipsView)
        this.gifDrawable?.takeIf { it !== gifLayout.gifDrawable }?.recycle()
        this.gifDrawable = gifLayout.gifDrawable

        // Keeps the existing top padding and drops the bottom padding, so the bottom button,
        // rather than padding, sets the spacing at the bottom.
        gifLayout.setVerticalPadding(gifLayout.paddingTop, 0)

        // Nesting: scroll view, then a vertical LinearLayout, then the GifLayout with weight 1
        // and, in mode 1, the bottom container after it.
        if (scrollView != null) {
            val innerRoot = LinearLayout(activity)
            innerRoot.orientation = LinearLayout.VERTICAL
            val scrollLp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            scrollLp.weight = 1f
            gifLayout.layoutParams = scrollLp
            innerRoot.addView(gifLayout)

            // Mode 1 puts the button inside the scrolling column. Any other non-zero mode attaches
            // it to the root, below the scroll view.
            if (scrollMode == 1) {
                addBottomButton(innerRoot)
            } else {
                addBottomButton(container)
            }

            scrollView.addView(
                innerRoot,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        } else {
            // Without scrolling, the GifLayout fills the space between the back button and the
            // bottom container, 6 dp below the back button. onCreateView adds the bottom button in
            // this case.
            val rootLp = ConstraintLayout.LayoutParams(0, 0)
            rootLp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            rootLp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            rootLp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            rootLp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            rootLp.topToBottom = R.id.activity_fragment_back_button
            rootLp.verticalBias = 0f
            rootLp.bottomToTop = R.id.activity_fragment_bottom_button_container
            rootLp.topMargin = DisplayUtils.dpToPx(activity, 6f)
            gifLayout.layoutParams = rootLp
            contentView = gifLayout
            container.addView(gifLayout)
        }
    }

    private fun scrollViewToBottom(scrollView: NestedScrollView) {
        scrollView.fullScroll(NestedScrollView.FOCUS_DOWN)
    }

    private fun scrollViewToBottomOnLoad(scrollView: NestedScrollView) {
        scrollView.fullScroll(NestedScrollView.FOCUS_DOWN)
    }

    /**
     * Dials the number stored by dialNumber and then forgets it. It does nothing when no number is
     * pending.
     */
    fun dialPendingNumber() {
        if (telNo.isEmpty()) return
        appActivity.dialPhone(false, true, telNo)
        telNo = ""
    }

    /**
     * Updates both the field and the arguments, because onCreateView reloads the field from the
     * arguments or from saved state.
     */
    /** A fixed size for the gif, in pixels, kept in the arguments like the other settings. */
    fun withGifSize(width: Int, height: Int): BaseTipsFragment {
        this.gifWidth = width
        this.gifHeight = height
        arguments?.putInt("GifWidth", width)
        arguments?.putInt("GifHeight", height)
        return this
    }

    fun setEnableTitleMarquee(enabled: Boolean): BaseTipsFragment {
        this.enableTitleMarquee = enabled
        val args = arguments
        args?.putBoolean("IsEnableTitleMarquee", enabled)
        return this
    }

    /**
     * Builds the whole view tree in code on a ConstraintLayout root. The order of the steps
     * matters: the back button comes first because the content and the scroll views constrain to
     * its ID. With no arguments at all, only the bare root is returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Saved state takes precedence, so values written by onSaveInstanceState win over the
        // original arguments after recreation.
        val args = savedInstanceState ?: arguments

        rootView = ConstraintLayout(appActivity)
        val resources = appActivity.resources
        // A subclass that builds its whole view tree adds it to the root in createContentView.
        if (createContentView(rootView!!, 0) != null) {
            return rootView
        }

        if (args != null) {
            titleRes = args.getInt("Title", titleRes)

            subTitleRes = args.getInt("SubTitle")
            titleStr = args.getCharSequence("TitleStr", titleStr)

            tipsRes = args.getInt("Tips")
            tipsStr = args.getCharSequence("TipsStr")

            // A missing key falls back to the OK text. A stored 0 keeps the page without a button.
            buttonTextRes = args.getInt("ButtonText", R.string.zenvafen_button_OK)

            gifRes = args.getInt("Gif")
            forceWatchType = args.getInt("ForceWatchType", 0)
            forceWatchGifStyleWithType = args.getInt("ForceWatchGifStyleWithType", 0)

            textGravity = args.getInt("TextGravity", 0)
            customLayoutRes = args.getInt("CustomLayout", 0)
            // A missing key defaults to mode 1, where the button scrolls with the content.
            scrollMode = args.getInt("ScrollMode", 1)
            showWatchGifUseGifFrame = args.getBoolean("IsShowWatchGifUseGifFrame", false)

            autoScrollToBottom = args.getBoolean("AutoScrollToBottom", false)
            enableTitleMarquee = args.getBoolean("IsEnableTitleMarquee", true)
            gifWidth = args.getInt("GifWidth", 0)
            gifHeight = args.getInt("GifHeight", 0)

            // Gravity 0 stands for "not set", so START|TOP is used.
            if (textGravity == 0) {
                textGravity = Gravity.START or Gravity.TOP
            }

            tipsFontPath = args.getString("TextViewTipsFontPath", "")
            tipsFontSize = args.getInt("TextViewTipsFontSize", 0)

            val hSpaceDp = 16f

            val contentH = AppContextHolder.ToolbarDimens.contentWidth
            val textSizeSmall = AppContextHolder.ToolbarDimens.marginSmall
            val hSpace = DisplayUtils.dpToPx(appActivity, hSpaceDp)

            val layoutParent1 = rootView as? ViewGroup
            if (layoutParent1 != null) {
                val backButton = ImageButton(appActivity)
                this.backButton = backButton

                layoutParent1.setBackgroundColor(AppContextHolder.ColorValues.primaryColor)

                backButton.id = R.id.activity_fragment_back_button
                val buttonLp = ConstraintLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, contentH
                )
                buttonLp.topToTop = ConstraintLayout.LayoutParams.PARENT_ID
                buttonLp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                buttonLp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                backButton.layoutParams = buttonLp

                // The back icons are decoded once and kept in the shared BitmapCache under their
                // resource IDs. Only the normal icon is checked, because both icons are always
                // stored together here.
                val helper = BaseActivity.BitmapCache.helper
                if (helper.getBitmapByResId(R.drawable.zenvafen_icon_back) == null) {
                    val bm = decodeResourceKeepAspect(resources, R.drawable.zenvafen_icon_back, 0, textSizeSmall)
                    if (bm != null) {
                        helper.putBitmapByResId(R.drawable.zenvafen_icon_back, bm)
                    }
                    val bm2 = decodeResourceKeepAspect(resources,
                        R.drawable.zenvafen_icon_back_disabled,
                        0,
                        textSizeSmall)
                    if (bm2 != null) {
                        helper.putBitmapByResId(R.drawable.zenvafen_icon_back_disabled, bm2)
                    }
                }

                // The state drawable switches between the normal and the disabled bitmap, while
                // the background is removed so only the icon shows.
                backButton.setBackgroundCompat(null)
                backButton.setImageDrawable(
                    buildStateDrawable(
                        BitmapDrawable(resources, helper.getBitmapByResId(R.drawable.zenvafen_icon_back)),
                        BitmapDrawable(resources, helper.getBitmapByResId(R.drawable.zenvafen_icon_back_disabled)),
                    )
                )

                backButton.setPaddingCompat(hSpace, 0, hSpace, 0)
                backButton.expandTouchArea()
                backButton.setOnClickListener { view: View -> this.onBackButtonClicked(view) }
                layoutParent1.addView(backButton)

                // Set only for layouts whose content does not add the bottom button itself: the
                // GIF and custom paths in scroll mode 0, and the default content path always.
                var addBottomButton = false
                // All content depends on a title. Without titleRes or titleStr, the page has only
                // the back button.
                if (titleRes != 0 || titleStr != null) {
                    val title = AppCompatTextView(appActivity)
                    title.id = R.id.view_toolbar_title

                    title.setTextSizePx(
                        AppContextHolder.ToolbarDimens.dpToPx(16f).toFloat()
                    )
                    title.setTypefaceFromPath()

                    if (titleStr != null) {
                        title.text = titleStr
                    } else {
                        title.setText(titleRes)
                    }
                    title.setTextColor(Color.WHITE)
                    title.gravity = Gravity.CENTER
                    if (enableTitleMarquee) {
                        title.enableMarquee()
                    }

                    val st = ConstraintLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT
                    )
                    st.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                    st.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                    st.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                    st.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                    // Both sides are inset by the back button's full width, which keeps the title
                    // centred. For example, padding of 48 px on each side and a 60 px icon give
                    // 156 px on each side.
                    val eSpace = backButton.paddingLeft + backButton.paddingRight + backButton.drawable.intrinsicWidth
                    st.setRightMarginCompat(eSpace)
                    st.setLeftMarginCompat(eSpace)

                    // Constraining both top and bottom to the back button centres the title
                    // vertically on it.
                    st.topToTop = R.id.activity_fragment_back_button
                    st.bottomToBottom = R.id.activity_fragment_back_button
                    title.layoutParams = st

                    layoutParent1.addView(title)

                    // The content is chosen in this order: GIF, then custom layout, then the
                    // built-in contact layout.
                    if (gifRes != 0) {
                        if (scrollMode == 0) {
                            addBottomButton = true
                        }

                        addGifContent(layoutParent1)
                    } else if (customLayoutRes != 0) {
                        if (scrollMode == 0) {
                            addBottomButton = true
                        }
                        inflateCustomView(layoutParent1, customLayoutRes)
                    } else {
                        // The default contact layout fills the space from below the title to the
                        // top of the bottom container.
                        val contentRoot = View.inflate(appActivity, R.layout.view_tips_content, null)

                        val rootLp = ConstraintLayout.LayoutParams(
                            0, 0
                        )
                        rootLp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
                        rootLp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
                        rootLp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
                        rootLp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
                        rootLp.topToBottom = R.id.view_toolbar_title
                        rootLp.bottomToTop = R.id.activity_fragment_bottom_button_container
                        contentRoot.layoutParams = rootLp

                        // Lets subclasses change the inflated content before the locale override
                        // and the link setup run.
                        onContentInflated(contentRoot as ViewGroup)

                        // For the Simplified Chinese locale, the text of view_content_tips is
                        // replaced with a fixed string.
                        contentRoot.applyIfLocaleMatches(Constant.Locale_SIMPLIFIED_CHINESE) {
                            findViewById<TextView>(R.id.view_content_tips).text = "上午 9:00-下午 6:00 太平洋时间,周一至周六"
                        }

                        val colorAccent = AppContextHolder.ColorValues.highlightColor

                        val emailTextView = contentRoot.findViewById<TextView>(R.id.tv_support_email)
                        emailTextView.highlightLink(linkColor = colorAccent, linkClickEvent = object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                // The email address is taken from the view's visible text,
                                // trimmed, so the link and the text shown cannot differ.
                                appActivity.sendEmail((widget as TextView).text.trim().toString())
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                ds.isUnderlineText = false
                            }
                        })

                        val phoneTextView = contentRoot.findViewById<TextView>(R.id.tv_support_tel)
                        phoneTextView.highlightLink(linkColor = colorAccent, linkClickEvent = object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                // The trimmed text goes through getOriginalMobile before the call
                                // request. The permission answer returns through
                                // onRequestPermissionsResult.
                                val phone = (widget as TextView).text.trim().toString()
                                requestCallPhone(
                                    PhoneNumberFormatter.digitsOnly(phone))
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                super.updateDrawState(ds)
                                ds.isUnderlineText = false
                            }
                        })

                        layoutParent1.addView(contentRoot)
                        // The default layout is never wrapped in a scroll view, so it always needs
                        // the button from onCreateView.
                        addBottomButton = true
                    }
                }

                // A zero buttonTextRes skips the container entirely on this path.
                if (buttonTextRes != 0 && addBottomButton) {
                    addBottomButton(layoutParent1)
                }
            }
        }

        return rootView
    }

    // ---- Lifecycle ----
    override fun onDestroyView() {
        gifDrawable?.recycle()
        gifDrawable = null
        super.onDestroyView()
    }

    /**
     * Pauses the GIF playback while the page is not in the foreground.
     */
    override fun onPause() {
        gifLayout?.pauseAnimation()
        super.onPause()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)

        // Passes the result to the call-phone handling started by requestCallPhone in the phone
        // link.
        onCallPhonePermissionResult(requestCode, grantResults)
    }

    /**
     * Called before super, like onPause, so the animation state follows the page's visibility.
     */
    override fun onResume() {
        gifLayout?.toggleAnimation()
        super.onResume()
    }

    /**
     * Writes every setting under the same keys that onCreateView reads. Optional values are
     * written only when they are set, so the defaults of the getters apply on restore.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("Title", titleRes)
        // An empty or null titleStr is not saved, so on restore the title falls back to titleRes.
        if (titleStr?.isNotEmpty() == true) {
            outState.putCharSequence("TitleStr", titleStr)
        }

        outState.putInt("Tips", tipsRes)
        outState.putInt("SubTitle", subTitleRes)

        outState.putInt("Gif", gifRes)
        outState.putInt("GifWidth", gifWidth)
        outState.putInt("GifHeight", gifHeight)
        outState.putInt("TextGravity", textGravity)

        outState.putInt("ForceWatchType", forceWatchType)
        outState.putInt("ForceWatchGifStyleWithType", forceWatchGifStyleWithType)
        outState.putBoolean("IsShowWatchGifUseGifFrame", showWatchGifUseGifFrame)
        outState.putInt("ScrollMode", scrollMode)

        if (tipsStr?.isNotEmpty() == true) {
            outState.putCharSequence("TipsStr", tipsStr)
        }
        outState.putInt("ButtonText", buttonTextRes)
        outState.putInt("CustomLayout", customLayoutRes)

        outState.putBoolean("IsEnableTitleMarquee", enableTitleMarquee)
        outState.putBoolean("AutoScrollToBottom", autoScrollToBottom)

        if (tipsFontPath.isNotEmpty()) {
            outState.putString("TextViewTipsFontPath", tipsFontPath)
        }

        // A size of zero or less is left out, which keeps the tips view's own text size.
        if (tipsFontSize > 0) {
            outState.putInt("TextViewTipsFontSize", tipsFontSize)
        }

        super.onSaveInstanceState(outState)
    }


    override fun onViewStateRestored(savedInstanceState: Bundle?) {
        super.onViewStateRestored(savedInstanceState)
    }

    // ---- Helpers ----
    fun dialNumber(telNo: String) {
        // Remembers the number for dialPendingNumber and starts dialing at once.
        this.telNo = telNo
        appActivity.dialPhone(true, true, telNo)
    }

    /** CALL_PHONE refused: dialing needs it, so say why. */
    fun onCallPhoneDenied() {
        baseActivity?.showSimpleDialog(R.string.hint, R.string.tips_permission_denied)
    }

    /** CALL_PHONE refused for good: offer the app's settings page. */
    fun onCallPhoneNeverAskAgain() {
        baseActivity?.showSimpleTwoButtonsDialog(R.string.hint, R.string.tips_permission_denied, R.string.cancel, R.string.settings,
            object : ZenvafenStyleDialog.DialogCallback() {
                override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                    super.onRightClick(dialog)
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", appActivity.packageName, null)))
                }
            })
    }

    /**
     * Requests CALL_PHONE through the activity, without a rationale or a callback.
     */
    fun requestCallPhonePermission() {
        showPermissionDeniedDialog(appActivity, null, null, Manifest.permission.CALL_PHONE)
    }

    /**
     * Forces a specific watch type for the GIF of this fragment.
     * If the type changes and the GIF content already exists, it is rebuilt.
     */
    fun setForceWatchType(
        watchType: Int,
        forceWatchGifStyleWithType: Int = 0,
        showWatchGifUseGifFrame: Boolean = false,
    ): BaseTipsFragment {
        val oldType = forceWatchType
        this.forceWatchType = watchType
        this.forceWatchGifStyleWithType = forceWatchGifStyleWithType
        this.showWatchGifUseGifFrame = showWatchGifUseGifFrame

        // The arguments are kept in sync so that a later onCreateView, which reloads these fields,
        // keeps the forced values.
        arguments?.putInt("ForceWatchType", watchType)
        arguments?.putInt("ForceWatchGifStyleWithType", forceWatchGifStyleWithType)
        arguments?.putBoolean("IsShowWatchGifUseGifFrame", showWatchGifUseGifFrame)

        // The rebuild only happens when the type actually changed and GIF content was already
        // built. Before onCreateView, or on the custom and default paths, contentView is null and
        // only the fields change.
        if (oldType != watchType) {
            (contentView)?.let { oldGifContent->
                oldGifContent.getParentGroup()?.let {
                    contentRoot ->
                    contentRoot.removeView(oldGifContent)

                    bottomContainer?.let { vToRemove ->
                        contentRoot.removeView(vToRemove)
                    }

                    addGifContent(contentRoot) // rebuild with forced watch type
                    if (scrollMode == 0 && buttonTextRes != 0) {
                        addBottomButton(contentRoot)
                    }
                }
            }
        }

        return this
    }

    /**
     * Writes only to the arguments. The font and the size take effect when onCreateView next reads
     * them. Sizes of zero or less are ignored.
     */
    fun setTipsFont(fontPath: String, textSizePx: Int): BaseTipsFragment {
        arguments?.putString("TextViewTipsFontPath", fontPath)
        if (textSizePx > 0)
            arguments?.putInt("TextViewTipsFontSize", textSizePx)
        return this
    }

    /**
     * Applies the optional font file and pixel size, then the text. Subclasses can override it to
     * style the tips view differently.
     */
    open fun applyTipsStyle(tv_tips: TextView) {
        if (this.tipsFontPath.isNotEmpty()) {
            tv_tips.setTypefaceFromPath(this.tipsFontPath)
        }

        if (tipsFontSize > 0) {
            tv_tips.setTextSizePx(tipsFontSize.toFloat())
        }

        // A tipsStr set in the arguments or in saved state takes precedence over tipsRes.
        if (tipsStr!=null) {
            tv_tips.text = tipsStr
        } else {
            tv_tips.setText(tipsRes)
        }
    }

    /**
     * Same scroll and bottom-button placement as addGifContent, but for an arbitrary layout, and
     * with a 6 dp top margin on the scroll view. It returns the inflated view. It does not record
     * contentView.
     */
    protected open fun inflateCustomView(rootView: View, layoutResId: Int): View {
        val activity = InnerClassHelper.getActivityFromContext(rootView.context)

        val scrollView = if (scrollMode == 0) null else {
            val view = NestedScrollView(ContextThemeWrapper(activity, R.style.TipsScrollViewTheme), null, 0)
            view.isFillViewport = true
            view.scrollBarStyle = View.SCROLLBARS_INSIDE_OVERLAY
            val scrollViewLp = ConstraintLayout.LayoutParams(0, 0)
            scrollViewLp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            scrollViewLp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            scrollViewLp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            scrollViewLp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            scrollViewLp.topToBottom = R.id.activity_fragment_back_button
            scrollViewLp.verticalBias = 0f
            if (scrollMode == 1) {
                scrollViewLp.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID
            } else {
                scrollViewLp.bottomToTop = R.id.activity_fragment_bottom_button_container
            }
            // Keeps the scrolling content 6 dp below the back button.
            scrollViewLp.topMargin = DisplayUtils.dpToPx(activity, 6f)
            view.layoutParams = scrollViewLp
            view
        }

        if (scrollView != null) {
            (rootView as ViewGroup).addView(scrollView)

            if (autoScrollToBottom) {
                scrollView.postDelayed({ scrollViewToBottomOnLoad(scrollView) }, 100)
            }
        }

        val customView = View.inflate(activity, layoutResId, null)

        // Without a scroll view, the custom view is constrained between the title and the bottom
        // container. onCreateView then adds that container.
        if (scrollMode == 0) {
            val rootLp = ConstraintLayout.LayoutParams(
                0, 0
            )
            rootLp.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID
            rootLp.startToStart = ConstraintLayout.LayoutParams.PARENT_ID
            rootLp.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID
            rootLp.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID
            rootLp.topToBottom = R.id.view_toolbar_title
            rootLp.bottomToTop = R.id.activity_fragment_bottom_button_container

            customView.layoutParams = rootLp
        }

        if (scrollView != null) {
            val innerRoot = LinearLayout(activity)
            innerRoot.orientation = LinearLayout.VERTICAL
            val scrollLp = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            scrollLp.weight = 1f
            customView.layoutParams = scrollLp
            innerRoot.addView(customView)

            // As with the GIF path, mode 1 scrolls the button with the content; other modes fix it
            // below the scroll view.
            if (scrollMode == 1) {
                addBottomButton(innerRoot)
            } else {
                addBottomButton(rootView as ViewGroup)
            }

            scrollView.addView(
                innerRoot,
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
        } else {
            (rootView as ViewGroup).addView(customView)
        }

        // The inflated view itself is returned, not its scroll wrapper.
        return customView
    }

    /**
     * Called with the default contact layout before it is added to the root. The default
     * implementation does nothing.
     */
    /**
     * Lets a subclass build the whole view tree into rootView instead of the tips layout; null,
     * the default, keeps the tips layout. safeAreaType 0 is the plain full-screen area.
     */
    open fun createContentView(rootView: View, safeAreaType: Int): View? = null

    /** The GIF guide content, or null while none is built (a subclass building its own tree has none). */
    fun getGuideView(): View? = gifLayout

    protected open fun onContentInflated(container: ViewGroup) {
        //empty
    }

    /**
     * When an override returns true, bottom-button clicks do not navigate.
     */
    open fun isButtonBlocked(): Boolean {
        return false
    }

    companion object {
        /**
         * Fills a new arguments Bundle and assigns it to the given fragment, which replaces
         * anything earlier setters wrote there. Keys that are not put here fall back to the
         * defaults in onCreateView, for example ScrollMode 1.
         */
        fun newInstance(
            title: Int,
            subTitle: Int = 0,
            tips: Int,
            gif: Int,
            textGravity: Int = Gravity.START or Gravity.TOP,
            buttonText: Int = R.string.zenvafen_button_next,
            fragment: BaseTipsFragment = BaseTipsFragment()
        ): BaseTipsFragment {
            val args = Bundle().apply {
                putInt("Title", title)
                putInt("SubTitle", subTitle)
                putInt("Tips", tips)
                putInt("Gif", gif)
                putInt("ButtonText", buttonText)
                putInt("TextGravity", textGravity)
                // customLayoutRes, and a non-empty tipsStr, are copied from the passed fragment,
                // so those two values survive the Bundle replacement.
                putInt("CustomLayout", fragment.customLayoutRes)
                if (!fragment.tipsStr.isNullOrEmpty()) {
                    putCharSequence("TipsStr", fragment.tipsStr)
                }
            }

            fragment.arguments = args
            return fragment
        }

        /** newInstance, under the names some callers use. */
        fun newTips(title: Int, subTitle: Int = 0, tips: Int, gif: Int, textGravity: Int = Gravity.START or Gravity.TOP,
                    buttonText: Int = R.string.zenvafen_button_next, fragment: BaseTipsFragment = BaseTipsFragment()) =
            newInstance(title, subTitle, tips, gif, textGravity, buttonText, fragment)

        fun newTipsFragment(title: Int, subTitle: Int = 0, tips: Int, gif: Int, textGravity: Int = Gravity.START or Gravity.TOP,
                            buttonText: Int = R.string.zenvafen_button_next, fragment: BaseTipsFragment = BaseTipsFragment()) =
            newInstance(title, subTitle, tips, gif, textGravity, buttonText, fragment)

        fun createTips(title: Int, subTitle: Int = 0, tips: Int, gif: Int, textGravity: Int = Gravity.START or Gravity.TOP,
                       buttonText: Int = R.string.zenvafen_button_next, fragment: BaseTipsFragment = BaseTipsFragment()) =
            newInstance(title, subTitle, tips, gif, textGravity, buttonText, fragment)
    }
}

/** Background for the enabled state from normalRes and for the disabled state from disabledRes. */
private fun View.setStateBackgrounds(normalRes: Int, disabledRes: Int) {
    background = android.graphics.drawable.StateListDrawable().apply {
        addState(intArrayOf(-android.R.attr.state_enabled), androidx.core.content.ContextCompat.getDrawable(context, disabledRes))
        addState(intArrayOf(), androidx.core.content.ContextCompat.getDrawable(context, normalRes))
    }
}
