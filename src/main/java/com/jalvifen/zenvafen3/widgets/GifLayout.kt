/*
 * Shows a tip item made of an animation area and a tip text, inflated into this ConstraintLayout.
 * setParams picks the animation source: a frame package drives FrameAnimView, otherwise a
 * GifDrawable built from a resource file or a raw GIF resource is set on WatchGif, and any other
 * resource becomes a plain background. pauseAnimation, toggleAnimation and setVisibility then act
 * on whichever source is active, using the frame view's visibility to tell them apart. The
 * gifDrawable field is the shared state between setParams and these controls. setWatchType sizes
 * the gif group and, on refresh, makes the frame view copy WatchGif's measured geometry.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.obb.AppResourceManifest
import com.jalvifen.zenvafen3.utils.buildGifFrameSetWithDefault
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.getResourceMimeType
import com.jalvifen.zenvafen3.utils.hasVisibility
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import com.jalvifen.zenvafen3.utils.setVerticalPadding
import pl.droidsonroids.gif.GifDrawable

class GifLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attrs, defStyle) {

    var gifDrawable: GifDrawable? = null

    // 延迟初始化的动态容器
    private var multiScreenContainer: AdaptiveMultiScreenContainer? = null

    init {
        inflate(context, R.layout.widget_watch_gif_tips_item_v1, this)
        // Keeps the current top padding and passes 24dp, converted to pixels, as the second value.
        setVerticalPadding(
            paddingTop,
            AppContextHolder.Helper.dpToPx(24f)
        )
    }

    /** A view added without params, such as the tips fragment VerifyOnWatchActivity puts in it, covers the whole layout. */
    override fun generateDefaultLayoutParams(): LayoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

    // 安全初始化容器
    fun ensureMultiScreenContainer() {
        // The lookup or creation happens once; later calls do nothing while the field is set.
        if (multiScreenContainer == null) {
            // 检查是否已存在
            multiScreenContainer = findViewById(R.id.adaptive_container)
            // 如果还是 null，尝试创建
            if (multiScreenContainer == null) {
                multiScreenContainer = AdaptiveMultiScreenContainer(context).apply {
                    id = R.id.adaptive_container
                    // The view is 1 px wide and pinned to the parent's bottom. With both left and
                    // right constrained, ConstraintLayout centres it horizontally.
                    layoutParams = LayoutParams(
                        1,
                        LayoutParams.WRAP_CONTENT
                    ).apply {
                        bottomToBottom = LayoutParams.PARENT_ID
                        leftToLeft = LayoutParams.PARENT_ID
                        rightToRight = LayoutParams.PARENT_ID
                    }
                    // The container takes no clicks or focus, so input goes to the other views.
                    isClickable = false
                    isFocusable = false
                    isFocusableInTouchMode = false
                }
                addView(multiScreenContainer)
            }
        }
    }

    // 动态调整底部 padding
    override fun dispatchApplyWindowInsets(insets: WindowInsets): WindowInsets {
        // Super runs first so the container, as a child, has already received the insets before
        // its bottom padding is read.
        val result = super.dispatchApplyWindowInsets(insets)
        // Nothing changes until ensureMultiScreenContainer has run.
        multiScreenContainer?.let { container ->
            val bottomHeight = container.paddingBottom
            // The container's bottom padding replaces this layout's bottom padding, which
            // overrides the 24dp set in init.
            setPadding(paddingLeft, paddingTop, paddingRight, bottomHeight)
        }
        return result
    }

    fun pauseAnimation() {
        // getParentGroup()!! throws if the frame view has no parent group. Nothing happens when
        // that group is not visible.
        val parentVisible = findViewById<FrameAnimView>(R.id.mFrameAnimView)
            .getParentGroup()!!
            .hasVisibility(View.VISIBLE, true)
        if (parentVisible) {
            val viewVisible =
                findViewById<FrameAnimView>(R.id.mFrameAnimView).hasVisibility(View.VISIBLE, true)
            // A visible frame view means setParams chose frame animation, so that animation is
            // ended. Otherwise the GIF is paused, and nothing happens if no drawable exists.
            if (viewVisible)
                findViewById<FrameAnimView>(R.id.mFrameAnimView).endAnim()
            else
                gifDrawable?.let { gifDrawable ->
                    gifDrawable.pause()
                }
        }
    }

    fun toggleAnimation() {
        // Uses the same visibility checks as pauseAnimation. The frame animation is started, or
        // else the GIF is started when idle and reset() is called when it is already playing.
        val parentVisible = findViewById<FrameAnimView>(R.id.mFrameAnimView)
            .getParentGroup()!!
            .hasVisibility(View.VISIBLE, true)
        if (parentVisible) {
            val viewVisible =
                findViewById<FrameAnimView>(R.id.mFrameAnimView).hasVisibility(View.VISIBLE, true)
            if (viewVisible)
                findViewById<FrameAnimView>(R.id.mFrameAnimView).run { getCurrentFrame()?.let { startAnim(it) } }
            else
                gifDrawable?.let { gifDrawable ->
                    if (!gifDrawable.isPlaying)
                        gifDrawable.start()
                    else
                        gifDrawable.reset()
                }
        }
    }

    /**
     * These getters look the view up on every access and cache nothing.
     */
    val gifFrameView: FrameAnimView
        get() = findViewById(R.id.mFrameAnimView)

    val gifView: WatchGif
        get() = findViewById(R.id.watch_gif)

    val lineDivider: View
        get() = findViewById(R.id.line_divider)

    val tipsView: TextView
        get() = findViewById(R.id.tv_tips)

    fun setParams(resId: Int, tipsResId: Int, gravity: Int = Gravity.TOP or Gravity.CENTER_HORIZONTAL) {
        // The frame package takes precedence, so a resource file is used only when no frame
        // package exists for resId.
        val gifFramePackage = AppResourceManifest.getGifFramePackageById(resId, false)
        val resourceZip = AppResourceManifest.getResourceById(resId)
        if (gifFramePackage != null) {
            // Only one of the two animation views is shown at a time.
            findViewById<FrameAnimView>(R.id.mFrameAnimView).visibility =
                View.VISIBLE
            findViewById<WatchGif>(R.id.watch_gif).visibility = View.GONE
            findViewById<FrameAnimView>(R.id.mFrameAnimView).startAnim(
                FrameAnimView.buildGifFrameSetWithDefault(
                    context,
                    gifFramePackage
                )
            )
        } else {
            findViewById<FrameAnimView>(R.id.mFrameAnimView).visibility =
                View.GONE
            // The old frame animation is cleared before switching to the GIF view.
            findViewById<FrameAnimView>(R.id.mFrameAnimView).clearAnim()
            findViewById<WatchGif>(R.id.watch_gif).visibility = View.VISIBLE
            gifDrawable?.recycle()
            gifDrawable = null
            if (resourceZip != null) {
                // The file is found under the "Gifs" resource folder. The callback registered
                // through addAnimationListener runs onGifFrameLoop with the drawable.
                gifDrawable = GifDrawable(
                    AppResourceManifest.getResourceFile(context, "Gifs", resourceZip).absolutePath
                )
                    .also { gifDrawable ->
                        gifDrawable.addAnimationListener { onGifFrameLoop(gifDrawable, it) }
                    }
            } else if (getResourceMimeType(resources, resId) == "image/gif") {
                gifDrawable = GifDrawable(resources, resId)
                    .also { gifDrawable ->
                        gifDrawable.addAnimationListener { onGifResourceLoop(gifDrawable, it) }
                    }
            } else
                findViewById<WatchGif>(R.id.watch_gif)
                    .gifImageView
                    .setBackgroundResource(resId)
            // Whatever drawable gifDrawable holds at this point becomes the image view's
            // background.
            gifDrawable?.let {
                findViewById<WatchGif>(R.id.watch_gif)
                    .gifImageView
                    .setBackgroundCompat(it)
            }
        }
        // A tipsResId of 0 keeps the current text. The gravity is always applied and defaults to
        // top and horizontal centre.
        if (tipsResId != 0)
            findViewById<TextView>(R.id.tv_tips).setText(tipsResId)
        findViewById<TextView>(R.id.tv_tips).gravity = gravity
    }

    /**
     * Both loop handlers ignore the index and only call reset() on the drawable.
     */
    private fun onGifFrameLoop(gifDrawable: GifDrawable, i: Int) {
        gifDrawable.reset()
    }

    private fun onGifResourceLoop(gifDrawable: GifDrawable, i: Int) {
        gifDrawable.reset()
    }

    override fun setVisibility(visibility: Int) {
        // isShown also depends on ancestors, so the GIF reacts only when the overall shown state
        // flips. For example, if the parent is hidden, isShown stays false before and after and
        // nothing happens. The frame animation is not touched here.
        val flag = isShown
        super.setVisibility(visibility)
        if (flag != isShown) {
            if (!flag)
                gifDrawable?.let {
                    if (!it.isPlaying)
                        it.start()
                    else
                        it.reset()
                }
            else
                gifDrawable?.let { it.stop() }
        }
    }

    fun setWatchType(watchType: Int, style: Int = 0, refresh: Boolean = false) {
        // fs[0] and fs[1] are dp values, converted to pixels for the gif group's vertical padding.
        val fs = WatchGif.getOffsets(watchType, style)
        val gifGroup = findViewById<FrameLayout>(R.id.mGifGroup)
        gifGroup.setVerticalPadding(
            AppContextHolder.Helper.dpToPx(fs[0]),
            AppContextHolder.Helper.dpToPx(fs[1])
        )
        // Style and type are applied only while WatchGif is visible, unless refresh forces them.
        if (findViewById<WatchGif>(R.id.watch_gif)
                .hasVisibility(View.VISIBLE) || refresh
        ) {
            findViewById<WatchGif>(R.id.watch_gif).watchGifStyleWithType = style
            findViewById<WatchGif>(R.id.watch_gif).setWatchType(watchType)
        }
        if (refresh) {
            findViewById<WatchGif>(R.id.watch_gif).visibility = View.VISIBLE
            // On refresh, WatchGif is forced visible. Its measured size and margins are copied
            // onto the frame view so both animations cover the same area. The cast requires the
            // frame view's params to be MarginLayoutParams.
            findViewById<WatchGif>(R.id.watch_gif).onGifViewMeasureListener = object :
                WatchGif.OnGifViewMeasureListener {
                override fun onMeasured(
                    width: Int,
                    height: Int,
                    leftMargin: Int,
                    topMargin: Int
                ) {
                    (findViewById<FrameAnimView>(R.id.mFrameAnimView).layoutParams
                            as ViewGroup.MarginLayoutParams).apply {
                        this.width = width
                        this.height = height
                        this.leftMargin = leftMargin
                        this.topMargin = topMargin
                    }
                    // requestLayout makes the changed params take effect.
                    findViewById<FrameAnimView>(R.id.mFrameAnimView).requestLayout()
                }
            }
        }
    }
}
