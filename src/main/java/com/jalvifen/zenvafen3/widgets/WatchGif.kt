/*
 * Sizes a framed avatar animation to a per-watch-model design: a static table maps each watch type
 * to one or more style layouts, each with background and foreground drawables, a design-space size
 * and a GIF rectangle. setWatchType picks a layout, applies its drawables and its design size in
 * dp (scaled down on a small screen), and sets resetWatchType. onMeasure derives the height from the measured width at the design
 * aspect ratio and scales the GIF rectangle by the same factor. On the first measure after a type
 * change it reports that rectangle to the listener and measures the children again.
 */
package com.jalvifen.zenvafen3.widgets

import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.widget.FrameLayout
import androidx.annotation.DrawableRes
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import com.jalvifen.zenvafen3.utils.setLeftMarginCompat
import pl.droidsonroids.gif.GifImageView

class WatchGif @JvmOverloads constructor(
  context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {
  /**
   * Sizes and offsets are in design units and are only meaningful relative to designBgWidth;
   * topMargin and bottomMargin are read only by getOffsets.
   */
  private data class GifLayoutParams(
    @DrawableRes val watchGifBgResId: Int,
    @DrawableRes val watchGifForegroundResId: Int,
    val designBgWidth: Float,
    val designBgHeight: Float,
    val designGifWidth: Float,
    val designGifHeight: Float,
    val designGifX: Float,
    val designGifGifY: Float,
    val topMargin: Float,
    val bottomMargin: Float,
  )

  val gifImageView: GifImageView
  /**
   * Added after the GIF and filling the frame, so its drawable draws over the animation.
   */
  val foregroundView: View

  fun setWatchType(watchType: Int) {
    this.watchType = watchType
    // A type with no table entry yields null, and then only watchType changes.
    val layout = layoutsByType[watchType, watchGifStyleWithType]
    if (null != layout) {
      // Until the view is added to a parent, layoutParams is null and the dp size is not applied.
      layoutParams?.let { lp ->
        if (lp is MarginLayoutParams) {
          val helper = AppContextHolder.DimenValues.helper
          // On a small phone the design size is scaled down, at its ratio, to the screen's width
          // and to the height left by the page's toolbar, texts and button (300 dp), so the page
          // fits: 335x353 dp on a 320x470 dp screen becomes 161x170 dp.
          val dm = resources.displayMetrics
          val scale = minOf(1f, dm.widthPixels / helper.dpToPx(layout.designBgWidth).toFloat(),
            (dm.heightPixels - helper.dpToPx(300f)) / helper.dpToPx(layout.designBgHeight).toFloat())
          lp.width = (helper.dpToPx(layout.designBgWidth) * scale).toInt()
          lp.height = (helper.dpToPx(layout.designBgHeight) * scale).toInt()
        }
      }
      // A resource id of 0 means no drawable, so the background is cleared.
      if (0 != layout.watchGifBgResId) {
        setBackgroundResource(layout.watchGifBgResId)
      } else {
        setBackgroundCompat(null)
      }
      if (0 != layout.watchGifForegroundResId) {
        foregroundView.setBackgroundResource(layout.watchGifForegroundResId)
      } else {
        foregroundView.setBackgroundCompat(null)
      }
      resetWatchType = true
      invalidate()
    }
  }

  var watchType: Int
    private set

  /**
   * One-shot flag; it makes only the first measure after a type change notify the listener and
   * remeasure.
   */
  var resetWatchType = true

  var onGifViewMeasureListener: OnGifViewMeasureListener? = null

  init {
    watchType = AppConfig.SupportDeviceType.ZenvaFen_4G_Watch.type
    gifImageView = GifImageView(context).also { addView(it) }
    foregroundView = View(context).also { addView(it, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT) }
    setWatchType(watchType)
  }

  /**
   * Not added by this class; when its params are MarginLayoutParams, onMeasure gives it the GIF's
   * size and position.
   */
  var secondForegroundView: View? = null
  /**
   * Style index into the type's layout array; an index out of range falls back to the first style.
   */
  var watchGifStyleWithType: Int = 0

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)

    val layoutParams = lookup(watchType = watchType, style = watchGifStyleWithType)
    layoutParams ?: return

    var widthSize = measuredWidth
    if (widthSize <= 0)
      return
    // Keeps the design aspect ratio, e.g. the 300x400 design at a width of 600 px gives 400 * 600
    // / 300 = 800 px.
    val heightSize = (layoutParams.designBgHeight * widthSize / layoutParams.designBgWidth).toInt()

    if (heightSize != measuredHeight) {
      // The new size goes into layoutParams rather than the measured dimension, so it takes effect
      // on a later measure pass.
      this.layoutParams.width = widthSize
      this.layoutParams.height = heightSize
    }

    // Same factor as the height, e.g. 600 / 300 = 2, so a 94-unit GIF at (100, 139) becomes 188 px
    // at (200, 278).
    val gifScale = widthSize * 1f / layoutParams.designBgWidth
    val gifLp = gifImageView.layoutParams as MarginLayoutParams
    gifLp.run {
      width = (layoutParams.designGifWidth * gifScale).toInt()
      height = (layoutParams.designGifHeight * gifScale).toInt()
      setLeftMarginCompat((layoutParams.designGifX * gifScale).toInt())
      topMargin = (layoutParams.designGifGifY * gifScale).toInt()
    }

    // Params that are not MarginLayoutParams are left untouched.
    secondForegroundView?.layoutParams?.let {
      (it as? MarginLayoutParams)?.also { p ->
        p.width = gifLp.width
        p.height = gifLp.height
        p.setLeftMarginCompat(gifLp.leftMargin)
        p.topMargin = gifLp.topMargin
      }
    }

    if (resetWatchType) {
      resetWatchType = false
      onGifViewMeasureListener?.onMeasured(
        gifLp.width, gifLp.height, gifLp.leftMargin, gifLp.topMargin
      )
      // Measure again so the children pick up the updated layout params.
      super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }
  }

  interface OnGifViewMeasureListener {
    fun onMeasured(gifViewWidth: Int, gifViewHeight: Int, gifViewX: Int, gifViewY: Int)
  }

  companion object {
    /**
     * Keyed by watch type; the array index is the style.
     */
    private val layoutsByType: SparseArray<Array<GifLayoutParams>> = SparseArray()

    init {
      // Two styles; the second has no foreground (id 0).
      layoutsByType.put(
        AppConfig.SupportDeviceType.ZenvaFen_4G_Watch_4.type,
        arrayOf(
            GifLayoutParams(
                R.drawable.avatar_animate_bg_4_gps,
                R.drawable.avatar_animate_foreground_4_gps,
                335f,
                353f,
                94f,
                94f,
                117f,
                126f,
                22f,
                30f
            ),
            GifLayoutParams(
                R.drawable.avatar_animate_bg,
                0,
                224f,
                288f,
                126.72f,
                126.72f,
                48.64f,
                74.24f,
                22f,
                24f
            )
        )
      )

      layoutsByType.put(
        AppConfig.SupportDeviceType.ZenvaFen_4G_Watch.type,
        arrayOf(
            GifLayoutParams(
                R.drawable.avatar_animate_bg_small,
                R.drawable.avatar_animate_foreground_small,
                300f,
                400f,
                94f,
                94f,
                100f,
                139f,
                8f,
                0f
            )
        )
      )
    }

    @JvmStatic
    private fun lookup(watchType: Int, style: Int = 0): GifLayoutParams? {
      return layoutsByType[watchType, style]
    }

    /** Returns the top and bottom margin of the layout for the given watch type and style. */
    @JvmStatic
    fun getOffsets(watchType: Int, style: Int = 0): FloatArray {
      // Stays at zeros when the type has no layout.
      val ret = floatArrayOf(0f, 0f)
      layoutsByType[watchType, style]?.also {
        ret[0] = it.topMargin
        ret[1] = it.bottomMargin
      }
      return ret
    }

    // Falls back to the first layout when the style index is out of range.
    @JvmStatic
    private operator fun SparseArray<Array<GifLayoutParams>>.get(
      watchType: Int, style: Int = 0
    ): GifLayoutParams? {
      // A single argument resolves to SparseArray's member get, not this extension, because member
      // functions win over extensions; an empty array gives null.
      val layouts = get(watchType)
      return if (null != layouts && layouts.isNotEmpty()) {
        if (style < 0 || style >= layouts.size) layouts[0] else layouts[style]
      } else null
    }
  }
}
