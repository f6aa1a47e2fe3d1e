/*
 * Runs a first-launch guide in a ViewPager: page 0 is a watch type selection view, and pages 1 to
 * 3 are built for whichever type was picked, ending in the login flow.
 * loadViewAndDataAfterOnCreate builds the pager and the selection view, then calls setupTT4Page to
 * fill the pager by default. Picking a type calls setupTT3Page or setupTT4Page, which rebuild the
 * shared pages list and install a new adapter. Each GuidePageData keeps up to two FrameAnimViews
 * in frameViews, and the page-change listener, onPause, onResume and onDestroy stop, resume or
 * clear the animations of pages[pager.currentItem], so pages must stay index-aligned with the
 * adapter's views.
 */
package com.jalvifen.zenvafen3.ui

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Paint
import android.os.Bundle
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.TypedValue
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.gyf.immersionbar.ImmersionBar
import com.wcl.notchfit.NotchFit
import com.wcl.notchfit.args.NotchScreenType
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder.ColorValues
import com.jalvifen.zenvafen3.config.AppContextHolder.DimenValues
import com.jalvifen.zenvafen3.config.Constant
import com.jalvifen.zenvafen3.obb.AppResourceId.GifFrame
import com.jalvifen.zenvafen3.obb.AppResourceManifest
import com.jalvifen.zenvafen3.ui.fragments.SwitchWatchTypeFragment
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.setTypefaceFromPath
import com.jalvifen.zenvafen3.utils.applyMatchedLocale
import com.jalvifen.zenvafen3.utils.buildGifFrameSet
import com.jalvifen.zenvafen3.utils.getLocaleCompat
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.openUrl
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setPressedTextColor
import com.jalvifen.zenvafen3.utils.setVerticalPadding
import com.jalvifen.zenvafen3.utils.startActivityWith
import com.jalvifen.zenvafen3.widgets.AdaptiveMultiScreenContainer
import com.jalvifen.zenvafen3.widgets.FrameAnimView
import com.jalvifen.zenvafen3.widgets.TouchEventHelpfulContainer

@SuppressLint("RestrictedApi")
class GuideActivity : BaseActivity() {
    /**
     * Memoises findViewCached lookups by resource id. Only findViewCached writes it and nothing
     * removes entries, so a cached view is returned even after it leaves the hierarchy.
     */

    /**
     * Index i describes pager page i. Both setup methods put blankPage at index 0 as the entry for
     * the selection view, and its frameViews are never filled.
     */
    private val pages: ArrayList<GuidePageData> = arrayListOf()
    /**
     * Serves as page 0 of whichever adapter is installed. While page 0 is showing, it also gets
     * the root container's touch events.
     */
    private var watchTypeView: View? = null
    /**
     * Changed only when the user picks one of the two supported types. endGuide passes it to the
     * login screen as Key_SuggestedWatchType.
     */
    private var selectedWatchType: Int = AppConfig.SupportDeviceType.ZenvaFen_4G_Watch_4.type

    private var pager: ViewPager? = null

    /**
     * Builds the view tree and the selection view first, then installs the default page set and
     * finally the page-change listener. The listener reads pages, so it depends on pages being
     * filled by then.
     */
    override fun loadViewAndDataAfterOnCreate(savedInstanceState: Bundle?) {
        disableAppLockCheck()

        //init the guide pages
        pager = ViewPager(this)
        pager?.setBackgroundColor(ColorValues.primaryColor)
        // Wraps the pager so its touchEventHelper can see every touch event before the pager does.
        val rootContainer = TouchEventHelpfulContainer(this)
        rootContainer.addView(pager)
        rootContainer.touchEventHelper = object : TouchEventHelpfulContainer.TouchEventHelper() {
            override fun dispatchTouch(ev: MotionEvent?): Boolean {
                // Only page 0 forwards events, and the result is whatever watchTypeView's dispatch
                // returns. If there is no view, and on every other page, false is returned.
                if (pager?.currentItem == 0) {
                    //on the first page, forward the touch events to the watch type selection view
                    try {
                        return watchTypeView?.dispatchTouchEvent(ev) ?: false
                    } catch (e: IllegalArgumentException) {
                        e.printStackTrace()
                        return false
                    }
                }
                return false
            }
        }
        setContentView(rootContainer)


        //-------------------------------------------------------------------
        //to set the status bar to display above the content and with a
        //semi-transparent background
        immersionBar?.run {
            fitsSystemWindows(false).statusBarColorInt(6909812, 0.075f).transparentNavigationBar().statusBarDarkFont(true)
        }


        // The listener is the only path from page 0 to a guide page set. It runs when the user
        // taps a type inside the selection view.
        watchTypeView = SwitchWatchTypeFragment.buildSwitchWatchTypeLayout(
            this,
            object : SwitchWatchTypeFragment.OnWatchTypeSelectedListener {
                override fun onWatchTypeSelected(watchType: Int) {
                    //stop the animations of the current page
                    pager?.also { pager ->
                        pages[pager.currentItem].run {
                            // Runs while pages still holds the old set, so the old views'
                            // animations stop before setupTT3Page or setupTT4Page clears and
                            // replaces the list.
                            frameViews[0]?.endAnim()
                            frameViews[1]?.endAnim()
                        }
                    }

                    // A type other than these two only stops the current animations and leaves the
                    // pages and selectedWatchType unchanged.
                    if (watchType == AppConfig.SupportDeviceType.ZenvaFen_4G_Watch.type) {
                        selectedWatchType = watchType
                        setupTT3Page()
                        // Runs after the new adapter is installed, so it moves to the first page
                        // of the freshly built set.
                        pager?.setCurrentItem(1)

                    } else if (watchType == AppConfig.SupportDeviceType.ZenvaFen_4G_Watch_4.type) {
                        selectedWatchType = watchType
                        setupTT4Page()
                        pager?.setCurrentItem(1)
                    }
                }
            },
            withPaddingOnTopOfTheTitle = true
        )

        (watchTypeView as? ViewGroup)?.run {
            // Adds the value ImmersionBar.getStatusBarHeight returns for this activity to the top margin of the
            // first child. This happens once, when the view is built. The child's layoutParams
            // must be MarginLayoutParams or the cast throws.
            getChildAt(0)?.run {
                (layoutParams as ViewGroup.MarginLayoutParams).topMargin += ImmersionBar.getStatusBarHeight(thisActivity)
            }
        }

        // The default set shown until the user picks a type.
        setupTT4Page()

        pager?.run {
            // Keeps at most one page animating: the animations of the page being left stop, and
            // those of the page being entered resume.
            addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
                // Starts at 0 to match the pager's initial item. When position equals currentPage,
                // the old page is not stopped and its animations are only resumed.
                private var currentPage = 0
                override fun onPageSelected(position: Int) {
                    if (currentPage != position) {
                        pages[currentPage].run {
                            frameViews[0]?.endAnim()
                            frameViews[1]?.endAnim()
                        }
                    }

                    currentPage = position
                    pages[position].run {
                        frameViews[0]?.stopAtFrame()
                        frameViews[1]?.stopAtFrame()
                    }
                }
            })
        }


    }

    //the data and animation views of one guide page
    private data class GuidePageData(
        val context: Context?,
        val tipsGifResId: Int,
        val watchGifResId: Int,
        val pageBgResId: Int,
        val titleIds: IntArray? = null,
        val tipsIds: IntArray? = null
    ) {
        /**
         * Slot 0 holds the tips gif view in setupTT3Page and the watch gif view in setupTT4Page.
         * Slot 1 holds the TT3 watch gif view. Slots stay null until a setup method assigns them.
         */
        val frameViews = arrayOfNulls<FrameAnimView>(2)
        /**
         * Holds the [width, height] in pixels of the first tips frame, or an empty array when
         * tipsGifResId is 0. Callers may only index it when a tips gif exists.
         */
        val tipsGifSize: Array<Int>
        var tipsGifData: FrameAnimView.FrameAnim? = null

        var watchGifData: FrameAnimView.FrameAnim? = null
        val watchGifSize: Array<Int>

        /**
         * A resource id of 0 means that gif is absent. A nonzero id needs a non-null context, an
         * entry in AppResourceManifest, and a first frame that is a FileFrameData. Otherwise the
         * !! or the cast throws while the page is being built.
         */
        init {
            if (tipsGifResId != 0) {
                val agifp =
                    AppResourceManifest.getGifFramePackageById(tipsGifResId)!!
                tipsGifData =
                    FrameAnimView.buildGifFrameSet(context!!, agifp)
                val jpgPhotoPath = (tipsGifData!!.getFrames()[0] as FrameAnimView.FileFrame).getFilePath()

                //only read the size of the first frame
                val bitmapFactoryOptions: BitmapFactory.Options =
                    BitmapFactory.Options()
                // With inJustDecodeBounds set, decodeFile reads only the image header and fills
                // outWidth and outHeight without allocating pixels. This keeps sizing cheap for
                // large frames.
                bitmapFactoryOptions.inJustDecodeBounds = true
                BitmapFactory.decodeFile(jpgPhotoPath, bitmapFactoryOptions)
                tipsGifSize = arrayOf(bitmapFactoryOptions.outWidth, bitmapFactoryOptions.outHeight)

            } else {
                tipsGifSize = arrayOf()
            }

            // Sized the same way as the tips gif. The result feeds the dimensionRatio of the watch
            // gif view.
            if (watchGifResId != 0) {
                val agifp =
                    AppResourceManifest.getGifFramePackageById(watchGifResId)!!
                watchGifData =
                    FrameAnimView.buildGifFrameSet(context!!, agifp)
                val jpgPhotoPath = (watchGifData!!.getFrames()[0] as FrameAnimView.FileFrame).getFilePath()

                val bitmapFactoryOptions: BitmapFactory.Options =
                    BitmapFactory.Options()
                bitmapFactoryOptions.inJustDecodeBounds = true
                BitmapFactory.decodeFile(jpgPhotoPath, bitmapFactoryOptions)
                watchGifSize =
                    arrayOf(bitmapFactoryOptions.outWidth, bitmapFactoryOptions.outHeight)

            } else {
                watchGifSize = arrayOf()
            }
        }
    }


    /**
     * Context null and every id 0, so init loads nothing. The single instance is reused as entry 0
     * by both page sets.
     */
    private val blankPage = GuidePageData(null, 0, 0, 0)

    /**
     * Serves a fixed array of prebuilt views. instantiateItem attaches the stored view itself and
     * returns it as the key, so isViewFromObject compares by identity. destroyItem only detaches
     * the view. As a result, pages are never re-inflated when scrolled away and back. Every slot
     * must be non-null, or instantiateItem throws.
     */
    private class TT3PageAdapter(private val viewPagersViews: Array<View?>) : PagerAdapter() {
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view: View = viewPagersViews[position]!!
            container.addView(view)
            return viewPagersViews[position]!!
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(viewPagersViews[position])
        }

        override fun getCount(): Int {
            return viewPagersViews.size
        }
    }


    //setup the guide pages for the newer watch type
    private fun setupTT4Page() {
        // A view can have only one parent. watchTypeView is detached from the previous pager here
        // so the new adapter can add it again as page 0.
        watchTypeView?.getParentGroup()?.removeView(watchTypeView)

        // Used as the bottom padding of each page's container and as the top padding of the title
        // block.
        val statusBarHeight = DimenValues.helper.getStatusBarHeight(this)
        // Four slots: the selection view plus three guide pages. The array size is the adapter
        // count and also marks the last page for the next button.
        val viewPagersViews = arrayOfNulls<View>(4)
        // Cleared and refilled in the same order as viewPagersViews, so pages[i] always matches
        // view i.
        clearPages()

        pages.add(blankPage)
        // Two titles and four tips strings. Tips 0 and 1 fill the layout's text views, and tips 2
        // and 3 become text views added in code.
        pages.add(
            GuidePageData(
                this,
                0,
                0,
                R.drawable.guide_1_bg,
                intArrayOf(R.string.by_adding_optional_connected_home_services, R.string.children_with_a_zenvafen_watch),
                intArrayOf(R.string.protect_your_family_with_the_zenvafen_watch, R.string.the_zenvafen_watch_is_a_great_method_to, R.string.for_a_planning_a_lightweight_watch, R.string.find_out_more_text)
            )
        )
        // Has a watch gif but no tips gif, so frameViews[0] will hold the watch gif view.
        pages.add(
            GuidePageData(
                this,
                0,
                GifFrame.guide_gif_1_tt4,
                R.drawable.guide_2_bg, intArrayOf(R.string.tu_villa), intArrayOf(R.string.tu_villa_text)
            )
        )
        pages.add(
            GuidePageData(
                this,
                0,
                GifFrame.guide_gif_2_tt4,
                R.drawable.guide_3_bg,
                intArrayOf(R.string.mute_mode, R.string.switch_to_silent_now),
                intArrayOf(R.string.silent_mode_text, R.string.silent_mode_text_2)
            )
        )


        // Position 0 reuses watchTypeView. Every other position inflates a new page from
        // pages[position].
        for (position in viewPagersViews.indices) {
            if (position == 0) {
                viewPagersViews[position] = watchTypeView

            } else {
                val currentPageInfo = pages[position]
                val guidePageView = View.inflate(this, R.layout.guide_page_layout, null)
                val guidePager2 = guidePageView.findViewById<ImageView>(R.id.guide_bg_iv)
                guidePager2.setImageResource(currentPageInfo.pageBgResId)

                guidePageView.findViewById<AdaptiveMultiScreenContainer>(R.id.mAdaptiveMultiScreenContainer).run {
                    setPaddingBottomConfig(consumeUnusedPaddingBottom = true)
                    setSpecialPaddingBottom(navigatorBarHeight = statusBarHeight, paddingBottomForAllDevices = true)
                }


                val gifView = guidePageView.findViewById<FrameAnimView>(R.id.iv_gif_watch)
                val titleBitmap = guidePageView.findViewById<ImageView>(R.id.iv_image_watch)

                val titleView = guidePageView.findViewById<TextView>(R.id.guide_title_tv)
                val titleView2 = guidePageView.findViewById<TextView>(R.id.tv_guide_title_2)
                val descView = guidePageView.findViewById<TextView>(R.id.guide_desc_tv)
                val descView2 = guidePageView.findViewById<TextView>(R.id.tv_guide_tips_2)
                val titleLay = guidePageView.findViewById<LinearLayout>(R.id.title_lay)
                titleLay.setVerticalPadding(statusBarHeight, 0)
                // Every page built here must have non-null titleIds and tipsIds. When there are
                // two titles, tipsIds must also hold at least two entries.
                val titleIds = currentPageInfo.titleIds!!
                val tipsIds = currentPageInfo.tipsIds!!
                titleView.setText(titleIds[0])
                descView.setText(tipsIds[0])
                if (titleIds.size > 1) {
                    titleView2.setText(titleIds[1])
                    descView2.setText(tipsIds[1])
                    titleView2.visibility = View.VISIBLE
                    descView2.visibility = View.VISIBLE
                }

                // Page 1 shows a static title image instead of a gif and leaves frameViews empty,
                // so the lifecycle hooks do nothing for it.
                if (position == 1) {
                    gifView.setVisibility(View.GONE)
                    titleBitmap.setVisibility(View.VISIBLE)
                    titleBitmap.setImageResource(R.drawable.guide_title_1)

                    //to add the tips details under the content, styled like the second tips line
                    val margin = DimenValues.helper.dp2px(16f)
                    // textSize is in pixels, so it is set back with COMPLEX_UNIT_PX. Setting it as
                    // sp would scale it a second time.
                    val tipsTextSize = descView2.textSize
                    val tipsTypeface = descView2.typeface
                    val textColor = descView2.currentTextColor
                    val descView3 = TextView(this).apply {
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                            it.topMargin = margin
                        }

                        setTextSize(TypedValue.COMPLEX_UNIT_PX, tipsTextSize)
                        typeface = tipsTypeface
                        setTextColor(textColor)
                        setText(tipsIds[2])
                    }

                    titleLay.addView(descView3)
                    val descView4 = TextView(this).apply {
                        layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).also {
                            it.topMargin = margin
                        }

                        setTextSize(TypedValue.COMPLEX_UNIT_PX, tipsTextSize)
                        typeface = tipsTypeface
                        setTextColor(textColor)
                        isClickable = true
                        // LinkMovementMethod routes taps to the ClickableSpan. The transparent
                        // highlight stops a coloured background from flashing on press.
                        setMovementMethod(LinkMovementMethod.getInstance())
                        setHighlightColor(Color.TRANSPARENT)

                        //the text after '%' becomes the link
                        val fourthText = getString(tipsIds[3])
                        // The string must contain a '%'. Its index marks where the link starts,
                        // and removing it shifts the next character into that index. For example,
                        // "More at %help" gives percentIndex 8 and link "More at help", and the
                        // span 8..12 covers "help".
                        val percentIndex = fourthText.indexOf('%')
                        val link = fourthText.replace("%", "")
                        val ss = SpannableString(link)
                        ss.setSpan(object : ClickableSpan() {
                            override fun onClick(widget: View) {
                                // A true result from releaseLock makes the tap do nothing. The
                                // same guard appears before every click action in this class.
                                if (widget.releaseLock(1000)) return
                                this@GuideActivity.openUrl(
                                    "https://support.example/pages/watch-support"
                                )
                            }

                            override fun updateDrawState(ds: TextPaint) {
                                // Uses the paint's link colour without an underline. The
                                // ForegroundColorSpan below also sets a fixed colour on the same
                                // range.
                                ds.color = ds.linkColor //set link color
                                ds.isUnderlineText = false //no underline
                            }
                        }, percentIndex, ss.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                        ss.setSpan(
                            ForegroundColorSpan(-6623425),
                            percentIndex,
                            ss.length,
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        setText(ss)
                    }
                    titleLay.addView(descView4)

                } else {
                    gifView.setVisibility(View.VISIBLE)
                    titleBitmap.setVisibility(View.GONE)
                    // The view is registered in frameViews[0] right after, so the page-change
                    // listener and onPause/onResume can stop and resume it.
                    gifView.setAutoEndAnim(false)
                    currentPageInfo.frameViews[0] = gifView
                    currentPageInfo.watchGifData?.also { anim ->
                        val size = currentPageInfo.watchGifSize
                        val layoutParams = gifView.layoutParams
                        (layoutParams as ConstraintLayout.LayoutParams).run {
                            // An "H," ratio makes ConstraintLayout derive the height from the
                            // width. A 720×1280 first frame gives "H,720:1280", so the height is
                            // the width × 1280 / 720.
                            dimensionRatio = "H,${size[0]}:${size[1]}"
                        }
                        gifView.startAnim(anim, 0)

                    }
                }


                val backBtn = guidePageView.findViewById<Button>(R.id.guide_back_btn)
                // Position 1 goes back to the selection view, and each later page goes to the page
                // before it.
                if (position > 0) {
                    backBtn.visibility = View.VISIBLE

                    backBtn.setOnClickListener {
                        if (it.releaseLock(1000)) return@setOnClickListener
                        pager?.currentItem = position - 1
                    }
                }
                guidePageView.findViewById<Button>(R.id.next_guide_btn).setOnClickListener {
                    if (it.releaseLock(1000)) return@setOnClickListener
                    // Pages 1 and 2 advance to the next page. The last page (index 3) ends the
                    // guide.
                    if (position < viewPagersViews.size - 1) {
                        pager?.currentItem = position + 1
                    } else {
                        endGuide()
                    }
                }
                viewPagersViews[position] = guidePageView

            }
        }


        pager?.also {
            // Replacing the adapter drops the previous page set's views from the pager.
            it.adapter = TT4PageAdapter(viewPagersViews)
        }
    }

    private class TT4PageAdapter(private val viewPagersViews: Array<View?>) : PagerAdapter() {
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view === `object`
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val view: View = viewPagersViews[position]!!
            container.addView(view)
            return viewPagersViews[position]!!
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            container.removeView(viewPagersViews[position])
        }

        override fun getCount(): Int {
            return viewPagersViews.size
        }
    }

    /**
     * Opens the login screen with the chosen type. With no current user, the privacy policy screen
     * is started over it, in the mode that agrees on this phone (there is no account to post the
     * agreement for yet) and returns to the login screen. finish() then removes the guide from the
     * back stack.
     */
    private fun endGuide() {
        val intent = Intent(this, LoginActivity::class.java)
            .putExtra("Key_SuggestedWatchType", selectedWatchType)
        if (AppConfig.getCurrentUser() == null) {
            //the privacy policy has to be accepted before the login page
            startActivityWith(PrivacyPolicyActivity::class.java) {
                startActivity(intent)
                putExtra("Key_ResultType", 0)
            }
        } else {
            startActivity(intent)
        }
        finish()
    }

    /**
     * Swaps one of the three default TT3 tips gifs for its localized variant. matchedIndex follows
     * the order of the locale array, so 0 is ES and 1 is simplified Chinese. For example,
     * guide_gif_1_tips_tt3 under a Spanish locale becomes guide_gif_1_tips_tt3_es. Other locales
     * and other ids return the input unchanged.
     */
    private fun getGuideTipsGif(defaultGifResId: Int): Int {
        var tipsGifResId = defaultGifResId
        (getLocaleCompat()).applyMatchedLocale(arrayOf(Constant.Locale_ES, Constant.Locale_SIMPLIFIED_CHINESE)
        ) { matchedIndex ->
            when (matchedIndex) {
                Constant.Locale_ES -> {//ES
                    when (defaultGifResId) {
                        GifFrame.guide_gif_0_tips_tt3 -> tipsGifResId =
                            GifFrame.guide_gif_0_tips_es_tt3

                        GifFrame.guide_gif_1_tips_tt3 -> tipsGifResId =
                            GifFrame.guide_gif_1_tips_es_tt3

                        GifFrame.guide_gif_2_tips_tt3 -> tipsGifResId =
                            GifFrame.guide_gif_2_tips_es_tt3
                    }
                }
                Constant.Locale_SIMPLIFIED_CHINESE -> {//ZH
                    when (defaultGifResId) {
                        GifFrame.guide_gif_0_tips_tt3 -> tipsGifResId =
                            GifFrame.guide_gif_0_tips_zh_tt3
                        GifFrame.guide_gif_1_tips_tt3 -> tipsGifResId =
                            GifFrame.guide_gif_1_tips_zh_tt3
                        GifFrame.guide_gif_2_tips_tt3 -> tipsGifResId =
                            GifFrame.guide_gif_2_tips_zh_tt3
                    }
                }
                else -> {//default as english
                }
            }
        }

        return tipsGifResId

    }

    //setup the guide pages for the older watch type
    private fun setupTT3Page() {
        watchTypeView?.getParentGroup()?.removeView(watchTypeView)

        val viewPagersViews = arrayOfNulls<View>(4)
        // 16dp in pixels. Used for the link padding and the notch offset.
        val spacing = DisplayUtils.dpToPx(thisActivity, 16f)
        val screenWidth = resources.displayMetrics.widthPixels
        val statusBarHeight = DimenValues.helper.getStatusBarHeight(this)
        //the logo position, taken from the first inflated page
        var logoTopMargin = 0
        var logoLeftMargin = 0
        var logoWidth = 0

        clearPages()

        // Pages 1 and 3 have a tips gif and a watch gif. Page 2 has only a tips gif.
        pages.add(blankPage)
        pages.add(
            GuidePageData(
                this,
                getGuideTipsGif(GifFrame.guide_gif_0_tips_tt3),
                GifFrame.guide_gif_0_tt3, R.drawable.tt3_guide_1_bg
            )
        )
        pages.add(
            GuidePageData(
                this,
                getGuideTipsGif(GifFrame.guide_gif_1_tips_tt3),
                0, R.drawable.tt3_guide_2_bg
            )
        )
        pages.add(
            GuidePageData(
                this,
                getGuideTipsGif(GifFrame.guide_gif_2_tips_tt3),
                GifFrame.guide_gif_2_tt3, R.drawable.tt3_guide_3_bg
            )
        )

        // Skips index 0 because blankPage's tipsGifSize is an empty array and indexing it would
        // throw. All three TT3 pages carry a tips gif, so their sizes exist.
        var maxTipsGifWidth = 0
        pages.forEachIndexed { index, guidePageData ->
            if (index > 0) {
                if (guidePageData.tipsGifSize[0] > maxTipsGifWidth) {
                    maxTipsGifWidth = guidePageData.tipsGifSize[0]
                }
            }
        }


        // A value of 0 means the scale has not been computed yet. It is computed from the first
        // page's gif margins and reused for the rest, so all tips gifs shrink by the same factor.
        var scale = 0f
        for (position in viewPagersViews.indices) {
            if (position == 0) {
                viewPagersViews[position] = watchTypeView

            } else {
                val currentPageInfo = pages[position]
                val guidePageView = View.inflate(this, R.layout.tt3_guide_page_layout, null)
                val guidePager = guidePageView.findViewById<ImageView>(R.id.guide_bg_iv)
                guidePager.setImageResource(currentPageInfo.pageBgResId)

                guidePageView.findViewById<AdaptiveMultiScreenContainer>(R.id.mAdaptiveMultiScreenContainer).run {
                    setPaddingBottomConfig(consumeUnusedPaddingBottom = true)
                    setSpecialPaddingBottom(navigatorBarHeight = statusBarHeight, paddingBottomForAllDevices = true)
                }


                guidePageView.findViewById<ImageView>(R.id.iv_logo).also {
                    val layoutParams = it.layoutParams as ConstraintLayout.LayoutParams
                    // A topMargin of 0 means the logo has not been measured yet, so the first
                    // inflated page sets the values every page uses. The width is min(percent ×
                    // (screenWidth − left), maxWidth). For example, 0.4 × (1080 − 48) = 412,
                    // capped to 360 if the max width is 360.
                    if (logoTopMargin == 0) {
                        logoTopMargin = layoutParams.topMargin
                        logoLeftMargin = layoutParams.leftMargin
                        logoWidth = Math.min((layoutParams.matchConstraintPercentWidth * (screenWidth - logoLeftMargin)).toInt(),
                            layoutParams.matchConstraintMaxWidth)
                    }
                    layoutParams.width = logoWidth
                }


                guidePageView.findViewById<FrameAnimView>(R.id.guide_gif_view).also {
                    val layoutParams = it.layoutParams as ViewGroup.MarginLayoutParams
                    //scale the tips gifs down so that the widest one fits the screen
                    if (scale == 0f) {
                        // For example, with a screen width of 1080 and margins of 40 each, space
                        // is 1000. If the widest gif is 1250, the scale is 0.8.
                        val space = screenWidth - layoutParams.leftMargin - layoutParams.rightMargin
                        if (space < maxTipsGifWidth) {
                            scale = space * 1f / maxTipsGifWidth

                        } else {
                            scale = 1f
                        }
                    }

                    it.setAutoEndAnim(false)
                    currentPageInfo.frameViews[0] = it

                    currentPageInfo.tipsGifData?.also { anim ->
                        val size = currentPageInfo.tipsGifSize
                        // Adding 0.5 before toInt rounds to the nearest pixel. A 1250×500 gif at a
                        // scale of 0.8 becomes 1000×400.
                        layoutParams.width = (size[0] * scale + 0.5f).toInt()
                        layoutParams.height = (size[1] * scale + 0.5f).toInt()
                        it.also { gifView ->
                            gifView.startAnim(anim, 0)
                        }

                    }
                }


                guidePageView.findViewById<FrameAnimView>(R.id.iv_gif_watch).also {
                    it.setAutoEndAnim(false)
                    currentPageInfo.frameViews[1] = it
                    currentPageInfo.watchGifData?.also { anim ->
                        val size = currentPageInfo.watchGifSize
                        val layoutParams = it.layoutParams
                        (layoutParams as ConstraintLayout.LayoutParams).run {
                            dimensionRatio = "H,${size[0]}:${size[1]}"
                        }
                        it.startAnim(anim, 0)
                    }
                        ?: run {
                            it.visibility = View.GONE
                        }
                }

                val backBtn = guidePageView.findViewById<Button>(R.id.guide_back_btn)
                if (position > 0) {
                    backBtn.visibility = View.VISIBLE

                    backBtn.setOnClickListener {
                        if (it.releaseLock(1000)) return@setOnClickListener
                        pager?.currentItem = position - 1
                    }
                }
                guidePageView.findViewById<Button>(R.id.next_guide_btn).setOnClickListener {
                    if (it.releaseLock(1000)) return@setOnClickListener
                    if (position < viewPagersViews.size - 1) {
                        pager?.currentItem = position + 1
                    } else {
                        endGuide()
                    }
                }
                // Page 2 gets two underlined link lines appended to title_lay. Each turns to the
                // hint colour while pressed and opens a page in the browser.
                if (position == 2) {//show the web link for compatible watches and plan at the bottom
                    val rootLay = guidePageView.findViewById<LinearLayout>(R.id.title_lay)
                    TextView(thisActivity).also {
                        it.setTypefaceFromPath()
                        it.setText(R.string.please_check_red_pocket_plan)
                        val normalColor = ColorValues.white
                        val pressedColor = ColorValues.textHintColor
                        it.setPressedTextColor(normalColor, pressedColor)
                        it.setTextSize(14f)
                        it.paint.apply {
                            // Assigning flags replaces every paint flag, so anti-aliasing is
                            // switched back on right after.
                            flags = Paint.UNDERLINE_TEXT_FLAG
                            isAntiAlias = true
                        }
                        it.setOnClickListener { target ->
                            if (target.releaseLock(1000)) return@setOnClickListener
                            openUrl("https://www.redpocket.com/plan", true)
                        }
                        rootLay.addView(
                            it,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    }


                    TextView(thisActivity).also {
                        it.setTextSize(14f)
                        it.setTypefaceFromPath()
                        it.setText(R.string.compatibility)
                        // Half the spacing above the text and the full spacing below it.
                        val verticalSpacing = spacing / 2
                        it.setPadding(0, verticalSpacing, 0, spacing)
                        val normalColor = ColorValues.white
                        val pressedColor = ColorValues.textHintColor
                        it.setPressedTextColor(normalColor, pressedColor)
                        it.setTextSize(14f)
                        it.paint.apply {
                            flags = Paint.UNDERLINE_TEXT_FLAG
                            isAntiAlias = true
                        }
                        it.setOnClickListener { target ->
                            if (target.releaseLock(1000)) return@setOnClickListener
                            openUrl("https://mozilla.github.io/pdf.js/web/viewer.html?file=https://files.example/watch_compatibilities.pdf", true)
                        }
                        rootLay.addView(
                            it,
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT
                        )
                    }
                }


                viewPagersViews[position] = guidePageView

            }
        }

        //vertical screen adaption for logo position
        NotchFit.fit(
            this,
            NotchScreenType.TRANSLUCENT
        ) { notchScreenParam ->
            immersionBar?.run {
                reset().fitsSystemWindows(false).navigationBarColor(com.lorrerel.java_memory_leak_fixer_android_extension.R.color.colorPrimary)
                    .statusBarColorInt(6909812, 0.075f).transparentNavigationBar().statusBarDarkFont(true).keyboardEnable(true, 32).flymeOSStatusBarFontColorInt(ColorValues.barColor).init()
            }
            //if the logo top margin is less then current notch height, need adaption
            if (notchScreenParam.isNotchEnable()) {
                // Runs after the loop, so every page view exists and the logo values are set. If
                // notchHeight reaches the recorded logoTopMargin, the logo's parent gets
                // notchHeight + spacing − logoTopMargin as the first argument of
                // setVerticalPadding. For example, 100 + 48 − 60 = 88.
                val notchHeight = notchScreenParam.notchHeight
                //if the notch area overlap the logo area
                if (notchHeight >= logoTopMargin
                    && logoLeftMargin + logoWidth >= (screenWidth - notchScreenParam.notchWidth) / 2
                ) {
                    // Covers every slot, including page 0. Views without an iv_logo or its parent
                    // are skipped by the null checks.
                    viewPagersViews.forEach {
                        it?.run {
                            findViewById<View>(R.id.iv_logo)?.run {
                                getParentGroup()?.run {
                                    setVerticalPadding(notchHeight + spacing - logoTopMargin, 0)
                                }
                            }
                        }
                    }
                }
            }
        }


        pager?.also {
            it.adapter = TT3PageAdapter(viewPagersViews)
        }


    }


    /**
     * Stops only the current page's animations. The other pages were already stopped by the
     * page-change listener.
     */
    override fun onPause() {
        super.onPause()
        pager?.also { pager ->
            pages[pager.currentItem].run {
                frameViews[0]?.endAnim()
                frameViews[1]?.endAnim()
            }
        }
    }

    /**
     * Restarts the current page's animations that onPause stopped.
     */
    override fun onResume() {
        super.onResume()
        pager?.also { pager ->
            pages[pager.currentItem].run {
                frameViews[0]?.stopAtFrame()
                frameViews[1]?.stopAtFrame()
            }
        }
    }

    /**
     * Goes back one page instead of leaving. Only on page 0 does the default back behaviour run.
     */
    override fun onBackPressed() {
        pager?.also { pager ->
            if (pager.currentItem > 0) {
                pager.setCurrentItem(pager.currentItem - 1)
                return
            }
        }
        super.onBackPressed()
    }

    override fun onDestroy() {
        clearPages()

        super.onDestroy()
    }

    /**
     * Clears the animations of every page before the list is emptied. Once the entries are gone,
     * their views can no longer be reached.
     */
    private fun clearPages() {
        pages.forEach {
            it.frameViews[0]?.clearAnim()
            it.frameViews[1]?.clearAnim()
        }
        pages.clear()
    }

    /**
     * A miss is stored only when findViewById finds a view. A null result is not cached, so the
     * next call searches again.
     */
    override fun findViewCached(resId: Int): View? {
        return viewCache[resId] ?: findViewById<View>(resId)?.also {
            viewCache[resId] = it
        }
    }
}
