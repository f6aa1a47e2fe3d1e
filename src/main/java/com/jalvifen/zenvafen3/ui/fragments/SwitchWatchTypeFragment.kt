/*
 * Builds the screen where the user picks a supported watch type from a one-column list of image
 * cards and passes the choice on. The fragment delegates all view building to
 * buildSwitchWatchTypeLayout, so the same layout can be built for any Activity. The current
 * selection lives in the root view's tag, which onSaveInstanceState reads and onCreateView feeds
 * back in as selectedType. A card click stores the type, pushes it to the later BaseTipsFragment
 * pages of a TipsActivity, then calls the listener. The fragment's listener writes the type into
 * the intent's NextNewActivityData bundle and either moves to the next page or launches the next
 * activity.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.gyf.immersionbar.ImmersionBar
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.ui.BaseActivity
import com.jalvifen.zenvafen3.ui.GuideActivity
import com.jalvifen.zenvafen3.ui.LoginActivity
import com.jalvifen.zenvafen3.ui.TipsActivity
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.GridDividerItemDecoration
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.createStateDrawableFromRes
import com.jalvifen.zenvafen3.utils.setPressedBackground
import com.jalvifen.zenvafen3.utils.setPressedTextColor
import com.jalvifen.zenvafen3.utils.setTypefaceFromPath
import com.jalvifen.zenvafen3.utils.setVerticalPadding
import com.jalvifen.zenvafen3.utils.setColorAlpha
import com.jalvifen.zenvafen3.view.dialog.ZenvafenStyleDialog
import com.jalvifen.zenvafen3.widgets.AdaptiveMultiScreenContainer

@Suppress("SetTextI18n", "ConstantConditionIf")
class SwitchWatchTypeFragment: BaseTipsFragment() {

    /**
     * Callback that receives the type value of the SupportDeviceType entry the user clicked.
     */
    interface OnWatchTypeSelectedListener {
        fun onWatchTypeSelected(watchType: Int)
    }

    /**
     * Read from the host activity's intent on each access; it is an empty string when the extra is
     * absent.
     */
    val previousPairedDev: String
        get() = appActivity.intent.getStringExtra("PreviousPairedDev")?:""

    /**
     * Kept in the fragment's arguments so the value is still there when the fragment is recreated;
     * the setter creates the arguments Bundle if there is none, and the getter returns false when
     * arguments are null.
     */
    var hasThanksTips: Boolean
    get() = arguments?.getBoolean("Key_HasThanksTips", false)?:false
    set(value){val a = arguments?:Bundle(); arguments=a; a.putBoolean("Key_HasThanksTips", value)}

    /**
     * The back button is always shown here, and the saved selection is restored from state or is
     * -1 on a first creation.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val result = buildSwitchWatchTypeLayout(
            appActivity, object: SwitchWatchTypeFragment.OnWatchTypeSelectedListener {
                override fun onWatchTypeSelected(watchType: Int) {
                    // Nothing happens unless the host is a TipsActivity; the two !! calls throw if
                    // the intent has no extras or no NextNewActivityData bundle.
                    var activity = appActivity as? TipsActivity
                    activity?.also { that ->
                        val fragment = this@SwitchWatchTypeFragment
                        val ttIntent = that.intent
                        var extras = ttIntent.extras!!
                        val nextNewActData = extras.getBundle("NextNewActivityData")!!
                        nextNewActData.putInt("Key_SuggestedWatchType", watchType)
                        // The last fragment in the activity's list ends the flow by launching the
                        // next activity, and any other position only advances the page.
                        that.fragments?.also { list ->
                            if(list.indexOf(fragment) == list.size-1) that.launchNextActivity()
                            else that.showNextPage()
                        }
                    }
                }
            }, true, savedInstanceState?.getInt("Key_SelectedType", -1)?:-1, hasThanksTips)
        // Kept so that onSaveInstanceState can read the selection from the root view's tag.
        rootView = result
        return result
    }

    /**
     * The tag holds an Int only after buildSwitchWatchTypeLayout has run, so nothing is saved if
     * the view was never created.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        (rootView?.tag as? Int)?.let { outState.putInt("Key_SelectedType", it) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {

        /**
         * Inflates fragment_switch_watch_type and sets it up; selectedType -1 means nothing is
         * chosen yet, and hasThanksTips switches between the plain title layout and the tips
         * container layout.
         */
        fun buildSwitchWatchTypeLayout(activity: Activity, mOnWatchTypeSelectedListener: OnWatchTypeSelectedListener,
        showBackButton: Boolean = false, selectedType: Int = -1, hasThanksTips: Boolean = false,
        withPaddingOnTopOfTheTitle: Boolean = false): View {
            val result = View.inflate(activity, R.layout.fragment_switch_watch_type, null)
            val vContainer = result as ViewGroup
            val vRecyclerView = vContainer.findViewById<RecyclerView>(R.id.mRecyclerView)
            if(showBackButton) {
                val vBack = vContainer.findViewById<ImageButton>(R.id.btn_return)
                val res = activity.resources
                val bitmapCache = BaseActivity.BitmapCache
                // Both back icon states are decoded once and shared through the cache
                if(bitmapCache.getBitmap(R.drawable.ic_back_02) == null) {
                    val iconSize = AppContextHolder.ToolbarDimens.iconSize
                    BitmapUtils.decodeSampledBitmap(res, R.drawable.ic_back_02, 0, iconSize)?.let {
                        bitmapCache.putBitmap(R.drawable.ic_back_02, it)
                    }
                    BitmapUtils.decodeSampledBitmap(res, R.drawable.ic_back_click_02, 0, iconSize)?.let {
                        bitmapCache.putBitmap(R.drawable.ic_back_click_02, it)
                    }
                }
                vBack.setImageDrawable(BitmapUtils.buildStateDrawable(
                    BitmapDrawable(res, bitmapCache.getBitmap(R.drawable.ic_back_02)),
                    BitmapDrawable(res, bitmapCache.getBitmap(R.drawable.ic_back_click_02))
                ))
                vBack.visibility = View.VISIBLE
                vBack.setOnClickListener {
                    // hasThanksTips is captured when the layout is built, so a later change to the
                    // fragment property does not affect this button.
                    onBackPressedClick(hasThanksTips, activity, it)
                }
            }
            // The layout's first child is taken as the subtitle, so its position in the XML must
            // not change.
            val vSubTitle = vContainer.getChildAt(0)
            val mpTitle = vSubTitle.layoutParams as ViewGroup.MarginLayoutParams
            val dp24_33 = DisplayUtils.spToPx(activity, 24.33f)
            // Half of what remains of contentWidth after the 24.33sp size; for example, a
            // contentWidth of 170px and 74px gives 48px.
            val spacingV = (AppContextHolder.ToolbarDimens.contentWidth-dp24_33)/2
            if(hasThanksTips) mpTitle.topMargin = spacingV - AppContextHolder.ToolbarDimens.dp2px(2f)
            // Under a transparent status bar the title starts below it.
            if(withPaddingOnTopOfTheTitle) mpTitle.topMargin += ImmersionBar.getStatusBarHeight(activity)
            val vContentGroup = vRecyclerView.getParentGroup()!!
            vContentGroup.setVerticalPadding(0, spacingV + ImmersionBar.getNavigationBarHeight(activity))
            // Without thanks tips, the title is shown and the list is pinned to the top with a
            // 24dp top padding reduced by contentInset; with thanks tips, only the tips container
            // is made visible.
            if(!hasThanksTips) {
                vRecyclerView.setPadding(
                    vRecyclerView.paddingLeft,
                    AppContextHolder.ToolbarDimens.dp2px(24f)-AppContextHolder.ToolbarDimens.contentInset,
                    vRecyclerView.paddingRight,
                    vRecyclerView.paddingBottom
                )
                (vRecyclerView.layoutParams as ConstraintLayout.LayoutParams).verticalBias = 0f
                vContainer.findViewById<TextView>(R.id.tv_title).also {
                    it.setText(R.string.title_choose_watch_name)
                    it.visibility = View.VISIBLE
                }
            } else {
                vContainer.findViewById<ViewGroup>(R.id.mTipsContainer).also {
                    it.visibility = View.VISIBLE
                }
            }
            val vScreen = result.findViewById<AdaptiveMultiScreenContainer>(R.id.mAdaptiveMultiScreenContainer)
            vScreen.setPaddingBottomConfig(true)
            val spanCount = 1
            val spacing = AppContextHolder.ToolbarDimens.dp2px(16f)
            val vBottom = vContainer.findViewById<Button>(R.id.btn_confirm)
            var mSelectedType = selectedType
            // The confirm button is enabled only for a positive type, so the default -1 leaves it
            // disabled with the unable background; item clicks below don't change it.
            if(mSelectedType > 0) {
                vBottom.isEnabled = true
                vBottom.createStateDrawableFromRes(R.drawable.bg_btn_green_unpress,R.drawable.bg_btn_green_pressed)
            } else {
                vBottom.isEnabled = false
                vBottom.setBackgroundResource(R.drawable.bg_btn_green_unable)
            }
            val _screenWidth = DisplayUtils.getScreenWidthMetrics(activity, true)
            val horizontalMargins = (vRecyclerView.layoutParams as ViewGroup.MarginLayoutParams).leftMargin*2
            // Each card is as wide as the screen less twice the list's left margin, but never
            // wider than 318.33dp; for example, a 1080px screen with a 48px margin at density 3
            // gives min(984, 955) = 955px.
            val screenWidth = Math.min(_screenWidth-horizontalMargins, DisplayUtils.dpToPx(activity, 318.33f))
            // The tag is the single record of the selection that onSaveInstanceState reads back.
            vContainer.tag = mSelectedType
            vRecyclerView.layoutManager = GridLayoutManager(activity, spanCount)
            vRecyclerView.addItemDecoration(GridDividerItemDecoration(spacing, 0))

            // Both card backgrounds share one colour and 5dp corners, and the pressed one is the
            // same colour at 80% alpha.
            val colorPressedStart = 0xFF00599B.toInt()
            val drawable = GradientDrawable().apply {
                setColor(colorPressedStart); shape = GradientDrawable.RECTANGLE
                cornerRadius = AppContextHolder.ToolbarDimens.dp2px(5f).toFloat()
            }
            val drawablePressed = GradientDrawable().apply {
                setColor(setColorAlpha(colorPressedStart, 0.8f)); shape = GradientDrawable.RECTANGLE
                cornerRadius = AppContextHolder.ToolbarDimens.dp2px(5f).toFloat()
            }
            // The image width scales with the clamped card width, so images shrink along with the
            // cards on narrow screens.
            val iWidth = (screenWidth*0.5842993f).toInt()
            // The layout id is 0 because createBaseViewHolder builds each item view in code.
            val adapter = object: BaseQuickAdapter<AppConfig.SupportDeviceType, BaseViewHolder>(0) {
                override fun createBaseViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
                    val outer = LinearLayout(parent.context)
                    // Each card is full width and as tall as the clamped card width, with its
                    // children centred vertically.
                    outer.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, screenWidth)
                    outer.gravity = Gravity.CENTER; outer.orientation = LinearLayout.VERTICAL
                    outer.setPressedBackground(drawable, drawablePressed)
                    val vAllImage = ImageView(outer.context)
                    vAllImage.scaleType = ImageView.ScaleType.CENTER_CROP
                    // The 219dp height is only a start value, because convert replaces it with a
                    // height matched to each image.
                    outer.addView(vAllImage, iWidth, AppContextHolder.ToolbarDimens.dp2px(219f))
                    val vTitle = TextView(outer.context)
                    vTitle.textSize = 26.67f
                    vTitle.setTypefaceFromPath(AppContextHolder.TextStyles.mediumFont)
                    vTitle.setPressedTextColor(
                        AppContextHolder.ColorValues.white,
                        setColorAlpha(AppContextHolder.ColorValues.white, 0.3f)
                    )
                    vTitle.layoutParams = FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT).apply { topMargin = AppContextHolder.ToolbarDimens.dp2px(31f) }
                    outer.addView(vTitle)
                    return createBaseViewHolder(outer)
                }

                // Children are looked up by index, so index 0 must stay the image and index 1 the
                // title, in the order createBaseViewHolder adds them.
                override fun convert(holder: BaseViewHolder, item: AppConfig.SupportDeviceType) {
                    val outer = holder.itemView as ViewGroup
                    val vAllImage = outer.getChildAt(0) as ImageView
                    // Scale the missing side of the target size from the image's own bounds
                    val size = intArrayOf(iWidth, 0)
                    val options = BitmapFactory.Options()
                    // A bounds-only decode gives the resource's pixel size without building a
                    // bitmap.
                    options.inJustDecodeBounds = true
                    BitmapFactory.decodeResource(vAllImage.resources, item.imageRes, options)
                    val bounds = arrayOf(options.outWidth, options.outHeight)
                    // Integer arithmetic keeps the aspect ratio; for example, a 600x450 image with
                    // iWidth 558 gets a height of 450*558/600 = 418.
                    if(size[0] == 0) size[0] = bounds[0] * size[1] / bounds[1]
                    else if(size[1] == 0) size[1] = bounds[1] * size[0] / bounds[0]
                    vAllImage.layoutParams.height = size[1]
                    vAllImage.setImageResource(item.imageRes)
                    val vTitle = outer.getChildAt(1) as TextView
                    vTitle.text = item.product
                }
            }
            vRecyclerView.adapter = adapter
            // Every SupportDeviceType is listed, in the enum's declaration order.
            adapter.setList(AppConfig.SupportDeviceType.values().toMutableList())
            adapter.setOnItemClickListener { _, view, position ->
                if(!view.releaseLock(1000)) {
                    mSelectedType = adapter.getItem(position).type
                    // Updating the tag here is what lets a recreated fragment restore this choice.
                    vContainer.tag = mSelectedType
                    if(activity is TipsActivity) {
                        mSelectedType.also { watchType ->
                            activity.fragments?.forEachIndexed { index, fragment ->
                                if(index>0) (fragment as? BaseTipsFragment)?.setForceWatchType(watchType)
                            }
                        }
                    }
                    mOnWatchTypeSelectedListener.onWatchTypeSelected(mSelectedType)
                }
            }
            return result
        }

        private fun onBackPressedClick(hasThanksTips: Boolean, activity: Activity, view: View) {
            // Without thanks tips, or inside a GuideActivity, back acts normally; otherwise the
            // activity must be a BaseActivity for the cast, and the login prompt is shown instead.
            if(!hasThanksTips || activity is GuideActivity) {
                activity.onBackPressed()
            } else {
                showLoginPrompt(activity as BaseActivity)
            }
        }

        /**
         * Two-button dialog in which only the right button is handled here; it starts
         * LoginActivity with NextNewActivityData, or all intent extras when that bundle is
         * missing, and finishes the current activity.
         */
        fun showLoginPrompt(activity: BaseActivity) {
            activity.showSimpleTwoButtonsDialog(R.string.not_login_tips_title, R.string.not_login_tips_describe,
                R.string.not_login_tips_result_0, R.string.not_login_tips_result_1, object : ZenvafenStyleDialog.DialogCallback() {
                    override fun onRightClick(dialog: ZenvafenStyleDialog?) {
                        super.onRightClick(dialog)
                        val loginIntent = Intent(activity, LoginActivity::class.java)
                        var mBundle = activity.intent.getBundleExtra("NextNewActivityData")
                        if (null == mBundle) mBundle = activity.intent.extras
                        if (null != mBundle) loginIntent.putExtras(mBundle)
                        // CLEAR_TOP with SINGLE_TOP reuses a LoginActivity already in the task and
                        // removes the activities above it, instead of stacking a new copy.
                        loginIntent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        activity.startActivity(loginIntent)
                        activity.finish()
                    }
                })
        }

    }

}
