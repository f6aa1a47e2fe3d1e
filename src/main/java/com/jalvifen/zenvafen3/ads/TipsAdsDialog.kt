/*
 * Shows an advertising popup over an animated full-screen scrim, filled with one ad case's title,
 * HTML text and image, all taken from the AdsPlan in the arguments. showAds marks a new instance
 * as pending. showFor then inflates the layout early, and show() runs fillData before the fragment
 * is added. The real show happens in the image target's callback once Glide delivers the picture,
 * so the popup never appears half-filled. onCreateView reuses that prebuilt view, onViewCreated
 * skips refilling it, and every dismissal runs the shrink animation before the fragment is
 * removed.
 */
package com.jalvifen.zenvafen3.ads

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.app.Dialog
import android.graphics.BitmapFactory
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.animation.LinearInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.gif.GifDrawable
import com.lorrerel.java.memoryleakfixer.InnerClassHelper
import com.lorrerel.java.memoryleakfixer.JavaReflectUtils
import com.gyf.immersionbar.ImmersionBar
import com.zenvafen.timsdk.SystemTimeAdjuster
import com.zenvafen.timsdk.TimSdk
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppConfig
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.config.GlideProvider
import com.jalvifen.zenvafen3.config.GlideRequest
import com.jalvifen.zenvafen3.utils.AFontHandler
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.DisplayUtils
import com.jalvifen.zenvafen3.utils.LogUtil
import com.jalvifen.zenvafen3.utils.getParentGroup
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.openUrl
import com.jalvifen.zenvafen3.utils.setBackgroundCompat
import com.jalvifen.zenvafen3.utils.setRightMarginCompat
import com.jalvifen.zenvafen3.utils.setTextWithLineBreakSign
import com.jalvifen.zenvafen3.view.dialog.BaseDialogFragment
import com.jalvifen.zenvafen3.widgets.StatedButton
import kotlin.jvm.internal.Ref
import com.bumptech.glide.request.target.CustomViewTarget
import com.bumptech.glide.request.transition.Transition

class TipsAdsDialog : BaseDialogFragment() {
    private var adsPlan: AdsPlan? = null
    private var rootView: ViewGroup? = null
    /**
     * Set only by showAds. While true, content is filled before showing; onViewCreated clears it
     * so the prebuilt content is not filled twice.
     */
    private var isPending: Boolean = false

    private val report = AdsReport()
    /**
     * Taken when the instance is constructed, not when it becomes visible, so the reported play
     * time also covers the pending image load.
     */
    private val openTimeMillis = SystemClock.elapsedRealtime()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        return dialog
    }

    /**
     * requireView() reads the view through this getter, which lets fillData reach the
     * early-inflated rootView before the fragment has created any view.
     */
    override fun getView(): View? = rootView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // A view can have only one parent, so a reused rootView is detached from its old parent
        // before being handed back; only when there is none is the layout inflated.
        rootView = this.rootView?.run {
            val parentGroup = getParentGroup()
            parentGroup?.removeView(this)
            this
        } ?: inflater.inflate(
            R.layout.dialog_tips_ads,
            null
        ) as ViewGroup
        return rootView
    }

    override fun onDestroyView() {
        // Clears the shared flag that showAds set, so isAdsVisible reports false once this
        // dialog's view is gone.
        adsShowing = false
        super.onDestroyView()
    }

    override fun onGetLayoutInflater(savedInstanceState: Bundle?): LayoutInflater {
        val inflater = super.onGetLayoutInflater(savedInstanceState)
        ImmersionBar.with(this).navigationBarColorInt(AppContextHolder.ColorValues.darkGray).statusBarColorInt(AppContextHolder.ColorValues.primaryColor).keyboardEnable(true).init()
        return inflater
    }

    /**
     * Both dismiss paths only start the exit animation; the fragment is actually removed in
     * dismissAfterAnimation, through the state-loss-allowing call.
     */
    override fun dismiss() {
        if (debug) TimSdk.debugLog("dismiss $tag")
        animateDialog(false)
    }

    override fun dismissAllowingStateLoss() {
        if (debug) TimSdk.debugLog("dismissAllowingStateLoss $tag")
        animateDialog(false)
    }

    /**
     * Entering scales the card from 0 to 1 over 250 ms while raising its alpha from 0.6 to 1.
     * Leaving runs from 1 to 0 and ends by dismissing. Both use getView()!!, so a view must exist.
     */
    private fun animateDialog(isEntering: Boolean) {
        if (isEntering) {
            val containerView = getView()!!.findViewById<FrameLayout>(R.id.dialogLayout)
            containerView.scaleX = 0.0f
            containerView.scaleY = 0.0f
            containerView.visibility = View.VISIBLE

            val animatorSet = AnimatorSet().apply {
                val scaleUpX = ValueAnimator.ofFloat(0f, 1f).apply {
                    addListener(object : AnimatorListenerAdapter() {
                        override fun onAnimationStart(animation: Animator) { }
                    })
                    addUpdateListener {
                        val scale = it.animatedValue as Float  // 获取动画进度
                        // The shifts clear the scrim color's alpha byte and OR in a new one,
                        // scrimStartAlpha plus 51 times the scale. At scale 0.5 this gives 25 +
                        // 25.5 = 50.
                        scrimDrawable.color = scrimDrawable.color shl 8 ushr 8 or ((scrimStartAlpha + (scrimEndAlpha - scrimStartAlpha) * scale).toInt() shl 24)
                        containerView.alpha = 0.6f + 0.4f * scale
                        containerView.scaleX = scale
                        containerView.scaleY = scale
                    }
                    duration = 250; interpolator = LinearInterpolator()
                }
                playSequentially(scaleUpX)
            }
            animatorSet.start()
        } else {
            val containerView = getView()!!.findViewById<FrameLayout>(R.id.dialogLayout)

            // Running the scale backwards also takes the scrim alpha from 76 back down to 25 as
            // the card fades.
            val scaleDownX = ValueAnimator.ofFloat(1f, 0f).apply {
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationStart(animation: Animator) { }
                    // Removal waits until the animation has finished, so the card is never torn
                    // down mid-frame.
                    override fun onAnimationEnd(animation: Animator) { dismissAfterAnimation() }
                })
                addUpdateListener {
                    val scale = it.animatedValue as Float  // 获取动画进度
                    containerView.alpha=scale
                    containerView.scaleX = scale
                    containerView.scaleY = scale
                    scrimDrawable.color = scrimDrawable.color shl 8 ushr 8 or ((scrimStartAlpha + (scrimEndAlpha - scrimStartAlpha) * scale).toInt() shl 24)
                }
                duration = 250; interpolator = LinearInterpolator()
            }

            scaleDownX.start()
        }
    }

    private fun dismissAfterAnimation() {
        if (debug) TimSdk.debugLog("dismiss $tag")
        try {
            // Skipped once the fragment is destroyed, and any exception from the removal is only
            // printed.
            if (!isFragmentDestroyed()) super.dismissAllowingStateLoss()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onResume() {
        super.onResume()
        // The window dim is turned off and the window made full screen with scrimDrawable as its
        // background, so the animated scrim is the only darkening.
        requireDialog().window!!.attributes!!.run {
            dimAmount = 0f
            width = WindowManager.LayoutParams.MATCH_PARENT
            height = WindowManager.LayoutParams.MATCH_PARENT
            requireDialog().window?.setBackgroundDrawable(scrimDrawable)
            requireDialog().window?.attributes = this
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back presses and outside taps cannot close the dialog; only the close button does.
        isCancelable = false
        adsPlan = arguments?.getParcelable<AdsPlan>("AdsPlan")

        val containerView = requireView().findViewById<FrameLayout>(R.id.dialogLayout)

        containerView.setBackgroundCompat(GradientDrawable().run {
            shape = GradientDrawable.RECTANGLE
            setColor(0xFFECF1F4.toInt())
            cornerRadius = AppContextHolder.ToolbarDimens.helper.dpToPx(20.09f).toFloat()
            this
        })
        (containerView.layoutParams as ViewGroup.MarginLayoutParams).run {
            // Choosing the right margin as leftMargin + paddingLeft - paddingRight centers the
            // padded content box. For example, left 20, paddingLeft 10 and paddingRight 30 give a
            // right margin of 0.
            setRightMarginCompat(leftMargin + containerView.paddingLeft-containerView.paddingRight)
            val activity = InnerClassHelper.getActivityFromContext(containerView.context)
            // The vertical margin is the larger of one ImmersionBar value and the sum of two
            // others, plus 16 dp, and it is applied to top and bottom alike.
            val verticalMargin = maxOf(ImmersionBar.getActionBarHeight(activity), ImmersionBar.getStatusBarHeight(activity) + ImmersionBar.getNavigationBarHeight(activity)) + DisplayUtils.dpToPx(activity, 16f)
            bottomMargin = verticalMargin
            topMargin = verticalMargin
        }

        val btnClose = requireView().findViewById<StatedButton>(R.id.btn_close)
        // Both offsets come from the button background's intrinsic size, and the Y offset also
        // subtracts the container's bottom padding.
        btnClose.translationX = btnClose.background.intrinsicWidth * 0.07058824f
        btnClose.translationY = (btnClose.background.intrinsicHeight + AppContextHolder.ToolbarDimens.helper.dpToPx(18f) - containerView.paddingBottom).toFloat()

        animateDialog(true)

        // Report ids come from the plan and its current case. When no current case exists, nothing
        // below runs and no content is filled.
        adsPlan?.run { report.APP_Advertisement_id = this._id }
        adsPlan?.run { this.getCurrentAdsCase() }?.run {
            report.APP_Advertisement_item_id = this._id

            AppAdsManager.markAdsPlanShowing(adsPlan!!)

            if (!isPending) fillData(this) else isPending = false
        }

        // Marks the report with setIsSkin(true), stores the synchronized time under key H and
        // records whole seconds shown (7,900 ms becomes 7). It then submits the report and
        // dismisses; any exception is printed.
        btnClose.setOnClickListener {
            try {
                report.IsSkin = true
                AppConfig.put(AppConfig.ConfigKey.lastTipsAdsShownTime, SystemTimeAdjuster.computeSynchronizedTime())
                AppAdsManager.markAdsPlanShown(adsPlan!!)
                report.PlayTimeSecond = ((SystemClock.elapsedRealtime() - openTimeMillis)/1000).toInt()
                AppAdsManager.tryPostAdsReport(report)
                if(!isFragmentDestroyed()) dismissAllowingStateLoss()
            } catch(e:Exception) { e.printStackTrace() }
        }
    }

    override fun show(manager: FragmentManager, tag: String?) {
        // In the pending case, fillData receives this runnable and runs it only when the image is
        // ready; otherwise the dialog is shown at once.
        val runnable = Runnable { showWhenReady(manager, tag) }
        if(isPending) {
            adsPlan = arguments?.getParcelable<AdsPlan>("AdsPlan")
            adsPlan?.run { this.getCurrentAdsCase() }?.run { fillData(this, runnable) }
        } else runnable.run()
    }

    private fun showWhenReady(manager: FragmentManager, tag: String?) {
        if (debug) LogUtil.facade.i("gyTest", "show $tag  ${manager.isStateSaved}")
        // After state is saved, a normal show would commit illegally. The private DialogFragment
        // flags that show() would set are written by reflection, then the add is committed
        // allowing state loss.
        if (manager.isStateSaved) {
            try {
                JavaReflectUtils.getField(DialogFragment::class.java, "mDismissed").set(this, false)
                JavaReflectUtils.getField(DialogFragment::class.java, "mShownByMe").set(this, true)
            } catch (e: Exception) {
                e.printStackTrace()
                // If reflection fails, a plain show is tried, and the remove/add transaction below
                // still runs.
                try { super.show(manager, tag) } catch (e: Exception) { e.printStackTrace() }
            }
            manager.beginTransaction().remove(this).add(this, tag).commitAllowingStateLoss()
        } else super.show(manager, tag)
    }

    fun showFor(activity: FragmentActivity, manager: FragmentManager, tag: String?) {
        if(isPending) {
            // Inflated before show() so that fillData, called from show(), has views to fill;
            // onCreateView later adopts this same view.
            this.rootView = View.inflate(activity, R.layout.dialog_tips_ads,null) as ViewGroup
        }

        show(manager, tag)
    }

    /**
     * Fills title, text and image from one ad case. runnable, when given, runs after the image is
     * ready. Needs adsPlan to be set.
     */
    private fun fillData(ac: AdsCase, runnable: Runnable? = null) {
        val log = LogUtil.facade
        log.i("gyTest", "fillData")
        this.requireView().findViewById<TextView>(R.id.tv_title).run { text = ac.Title }
        // Every line-break form becomes <br/>, and a null text becomes empty, before the content
        // is parsed as HTML.
        val contentOrg = ac.Context?.replace("\n\r","<br/>")?.replace("\r\n","<br/>")?.replace("\n","<br/>")?:""
        val content = StringBuilder(contentOrg)
        var lastPos = content.indexOf("<br/>")
        val contentBuild = SpannableStringBuilder()
        while(lastPos!=-1) {
            // 把换行处前面连续的空格全部替换成 &nbsp;
            var nonSpacePos = lastPos-1
            val sb = StringBuffer()
            var removedBegin = -1
            while (nonSpacePos>=0) {
                if(content[nonSpacePos] == ' ') {
                    removedBegin = nonSpacePos
                    nonSpacePos--
                    sb.append("&nbsp;")
                    continue
                } else nonSpacePos = -1
            }
            if(removedBegin>=0) content.replace(removedBegin, lastPos, sb.toString())
                else {
                    // When no spaces precede the break, spaces right after it are replaced
                    // instead. For example, "a<br/>  b" turns positions 6 and 7 into two &nbsp;.
                    nonSpacePos=lastPos+"<br/>".length//更向后看，有连续空格的话也替换
                    val indexOfSpaceAfter = nonSpacePos
                    while(indexOfSpaceAfter<=nonSpacePos && nonSpacePos<=content.lastIndex) {
                        if(content[nonSpacePos] == ' ') {
                            removedBegin = nonSpacePos
                            nonSpacePos++
                            sb.append("&nbsp;")
                            continue
                        } else nonSpacePos = -1
                    }
                    if (removedBegin > 0) content.replace(indexOfSpaceAfter, removedBegin+1, sb.toString())
                }
            lastPos = content.indexOf("<br/>",lastPos+"<br/>".length)
        }
        // Leading spaces are copied literally because the trim below removes them from the parsed
        // text. "  hi" keeps its two spaces.
        var i=0
        while(i < content.length && content[i] == ' ') {
            contentBuild.append(' ')
            i++
        }

        val responseFinal : String = "<div>" + content + "</div>"

        val source = AFontHandler(this.requireView().findViewById<TextView>(R.id.tv_title).context)

        // Both calls pass AFontHandler as the tag handler; the flags overload exists only from API
        // 24.
        val spanStr: Spanned = if ( (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
            Html.fromHtml(responseFinal, 0, null,source)
        } else {
            Html.fromHtml(responseFinal,null,source)
        }

        contentBuild.append(spanStr.trim())
        requireView().findViewById<TextView>(R.id.tv_ads_content).apply {
            // Extra spacing for the line markers is 1.5 times the TextView's line spacing plus 1
            // dp.
            val spaceMore = (lineSpacingExtra + DisplayUtils.dpToPx(context, 1f)) * 1.5f
            setTextWithLineBreakSign(contentBuild, spaceMore.toInt())
        }

        val deFileAll = adsPlan!!._id

        // img2 is preferred. A null or empty img2_id is swapped for a fixed name so getAdsFile
        // never gets an empty id, and the img1 file is used whenever the chosen file does not
        // exist.
        var file = AppAdsManager.getAdsFile(
            deFileAll, (ac.Img2_id?:"").ifEmpty { "NULLFILE" }
        )
        if (!file.exists())
                file = AppAdsManager.getAdsFile(deFileAll,ac.Img1_id)

        var boo = false
        var ijj =intArrayOf(0,0)

        try {
            val layoutParamsD = this.requireView().findViewById<FrameLayout>(R.id.dialogLayout)!!.layoutParams as ViewGroup.MarginLayoutParams
            val rootViewV = this.requireView().findViewById<FrameLayout>(R.id.dialogLayout)!!.getChildAt(0)
            // The available width is the screen width minus the card's side margins and its first
            // child's side paddings.
            val mww = DisplayUtils.getScreenWidth(requireView().findViewById<TextView>(R.id.tv_ads_content).context) - layoutParamsD.leftMargin - layoutParamsD.rightMargin - rootViewV.paddingLeft - rootViewV.paddingRight

            // 只读取图片尺寸，不解码像素
            val options = BitmapFactory.Options()
            // Only the bounds are read, so the size is known without decoding pixels.
            options.inJustDecodeBounds = true
            BitmapFactory.decodeFile(file.absolutePath, options)
            val array = arrayOf(options.outWidth, options.outHeight)
            // The height keeps the aspect ratio. For a 1000x500 image and a width of 900, the
            // target is 900x450, and the ratio becomes "H,1000:500".
            ijj = intArrayOf(mww, array[1] * mww / array[0])
            val layoutParams = this.requireView().findViewById<ImageView>(R.id.iv_ads_pic).layoutParams as ConstraintLayout.LayoutParams
            layoutParams.dimensionRatio = "H," + array[0] + ":" + array[1]
            // Any exception above leaves boo false, and the ratio is then taken from the loaded
            // drawable in AdsImageTarget.
            boo = true
        } catch(e:Exception) {e.printStackTrace()}

        val glideRequestManager  = GlideProvider.withContext(this.requireView().findViewById<TextView>(R.id.tv_ads_content).context)

        val mm = BitmapUtils.getFileMimeType(file.absolutePath)

        log.i(AppAdsManager.TAG,"AppStartAdsContainer showAd mimeType $mm  ${file.absolutePath}")

        // GIF files are loaded as animated drawables with their own disk cache strategy;
        // everything else loads as a plain drawable.
        val builder = if (!(mm == "image/gif"))
            glideRequestManager.asDrawable()
            else ((glideRequestManager.asGif() as GlideRequest<Drawable>)
            .diskCacheStrategy(DiskCacheStrategy.DATA))

        val builderAll = builder.load(file)
        // Glide is asked for the exact computed size only when the bounds were measured.
        if(boo)
        builderAll.override(ijj[0],ijj[1])
            val currentTime = System.currentTimeMillis()
        // The target also carries the runnable that performs a deferred show.
        builderAll.into(AdsImageTarget(Ref.BooleanRef().apply { element = boo },currentTime, runnable, requireView().findViewById<View>(R.id.iv_ads_pic)))

                // Taps on the image open the ad link through onAdClick.
                requireView().findViewById<View>(R.id.iv_ads_pic).setOnClickListener {v->onAdClick(ac,this,v)}
    }

    private fun onAdClick(adsCase: AdsCase, dlg: TipsAdsDialog, view: View) {
        // Rapid repeat taps and a null or empty link are ignored.
        if (view.releaseLock()) {
            return
        }
        val link = adsCase.Link
        if (link == null || link.isEmpty()) {
            return
        }
        // The whole link must match an http, https, ftp or file URL. Only then is the click
        // recorded in the report and the URL opened, with errors printed.
        if (Regex("(https?|HTTPS?|ftp|file)://[-A-Za-z0-9+&@#/%?=~_|!:,\\\\.;]+[-A-Za-z0-9+&@#/%=~_|]")
                .matches(link)
        ) {
            try {
                dlg.report.IsClick = true
                val context = view.context
                context.openUrl(link, true)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    companion object {
        /**
         * Shared by all instances; showAds sets it and onDestroyView clears it.
         */
        private var adsShowing: Boolean = false

        fun isAdsVisible() = adsShowing

        fun setAdsVisible(boolean: Boolean) {
            adsShowing = boolean
        }

        fun showAds(activity: FragmentActivity, adsPlan: AdsPlan) {
            val fragment = TipsAdsDialog()
            val args = Bundle()
            args.putParcelable("AdsPlan", adsPlan)
            fragment.arguments = args
            // Pending makes the content and image load before the dialog is added.
            fragment.isPending = true

            fragment.showFor(activity, activity.supportFragmentManager, "TipsAdsDialog")

            AppAdsManager.markAdsPlanShowing(adsPlan)
            adsShowing = true
        }
    }

    /**
     * Receives the Glide result for the ad image view. A deferred show runs from onResourceReady,
     * or from onLoadFailed when the image cannot be loaded.
     */
    private class AdsImageTarget(
        private val ref: Ref.BooleanRef,
        private val startTime: Long,
        private val runnable: Runnable?,
        view: View,
    ) : CustomViewTarget<View, Drawable>(view as ImageView) {
        override fun onLoadFailed(errorDrawable: Drawable?) { runnable?.run() }
        override fun onResourceReady(resource: Drawable, transition: Transition<in Drawable>?) {
            // When no ratio was measured earlier, the drawable's intrinsic size sets it instead.
            if(!ref.element) (view.layoutParams as ConstraintLayout.LayoutParams).dimensionRatio = "H," + resource.intrinsicWidth + ":" + resource.intrinsicHeight
            val endTime = System.currentTimeMillis()
            LogUtil.facade.i(
                "gyTest",
                "fillData 加载耗时 ${endTime - startTime}ms"
            )
            // The drawable is set as the view's background, and a GIF is started explicitly so
            // that it animates.
            view.setBackgroundCompat(resource)
            if(resource is GifDrawable) resource.start()
            runnable?.run()
        }

        override fun onResourceCleared(placeholder: Drawable?) { }
    }

    /**
     * Its alpha byte is rewritten on every animation frame; onResume installs it as the window
     * background.
     */
    private val scrimDrawable = ColorDrawable(0x99000000.toInt())
    private val scrimStartAlpha = 25
    private val scrimEndAlpha = 76
}
