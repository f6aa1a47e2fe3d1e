/*
 * Shows the screen telling the user that on-watch verification is unavailable. It recolours the
 * base view, realigns the title with the back button and fills the tips content. A font-handler
 * link in the fix-ways text opens a second tips screen about upgrading watchOS, carrying this
 * fragment's forced watch-type settings. The back button is always reported as blocked and is
 * routed to VerifyOnWatchActivity when that is the host.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.os.Bundle
import android.text.method.LinkMovementMethod
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.obb.AppResourceId
import com.jalvifen.zenvafen3.ui.TipsActivity
import com.jalvifen.zenvafen3.ui.VerifyOnWatchActivity
import com.jalvifen.zenvafen3.utils.AFontHandler
import com.jalvifen.zenvafen3.utils.setHtmlText
import kotlin.math.abs

class TipsVerifyOnWatchUnavailableFragment : BaseTipsFragment() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Set before super.onCreateView, so the flag is already in place while the base builds the
        // view.
        setEnableTitleMarquee(false)
        return super.onCreateView(inflater, container, savedInstanceState)?.also { view ->
            view.setBackgroundColor(AppContextHolder.ColorValues.primaryColor)
            // A clickable root consumes touches on empty areas instead of letting them fall
            // through to views underneath.
            view.isClickable = true
            view.findViewById<TextView>(R.id.view_toolbar_title).apply {
                setIncludeFontPadding(false)
                setLineSpacing(1f, 0.9f)
                val rectTextTitle = Rect()
                val mPaint: Paint = getPaint()
                // Measures a sample word to find the gap between the font's top metric and the
                // real glyph top.
                mPaint.getTextBounds("Title", 0, "Title".length, rectTextTitle)
                // Vertically align the title with the back button's icon
                (layoutParams as ConstraintLayout.LayoutParams).apply {
                    // The value -1 is ConstraintLayout's unset value, so the title loses its
                    // bottom constraint and is placed by its top margin alone.
                    bottomToBottom = -1
                    // Example: a button 48 high with a 24 high icon gives 12. Glyph top -20 and
                    // font top -28 give 8, so the margin is 4.
                    topMargin =
                        (backButton!!.layoutParams.height - (backButton as ImageButton).drawable.intrinsicHeight) / 2 - abs(
                            rectTextTitle.top - mPaint.fontMetricsInt.top
                        )
                }
            }
        }
    }

    /**
     * Ignores nextAnim and always uses the activity open/close animations, picked by enter.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        return AnimationUtils.loadAnimation(
            appActivity, if (enter) R.anim.activity_open_enter else R.anim.activity_close_exit
        )
    }

    override fun onContentInflated(container: ViewGroup) {
        container.findViewById<TextView>(R.id.tv_catch_proof_of_ownership_note).setText(R.string.main_note)

        container.findViewById<TextView>(R.id.tips_reason).setHtmlText(getString(R.string.watch_no_verify_flows_reason))

        container.findViewById<TextView>(R.id.tv_more_tips).setText(R.string.more_tips)

        // The handler is bound and given its click listener before the text is set, so links in
        // the string are live. Clicks reach them through LinkMovementMethod.
        container.findViewById<TextView>(R.id.tips_fix_ways).apply {
            val handler = AFontHandler(context)
            handler.attachTo(this)
            handler.setLinkListener { view, text ->
                showWatchOsUpgradeTip(this@TipsVerifyOnWatchUnavailableFragment, view, text)
            }
            movementMethod = LinkMovementMethod.getInstance()
            highlightColor = Color.TRANSPARENT
            setHtmlText(getString(R.string.watch_os_upgrade_fix_ways), null, handler)
        }
    }

    /**
     * Always returns true. The back action is forwarded only when the host is a
     * VerifyOnWatchActivity; otherwise nothing else happens here.
     */
    override fun isButtonBlocked(): Boolean {
        (appActivity as? VerifyOnWatchActivity)?.handleTipsBack()
        return true
    }

    private fun showWatchOsUpgradeTip(
        fragment: TipsVerifyOnWatchUnavailableFragment,
        view: View,
        text: String
    ) {
        // Started from the clicked view's context. The new fragment uses a START|TOP text gravity
        // and copies both forced watch-type values from the given fragment, with the third flag
        // set to true.
        TipsActivity.start(
            view.context, null, null, BaseTipsFragment.newInstance(
                R.string.title_update_watchOS,
                R.string.watch_os_upgrade_reason,
                R.string.watch_os_upgrade_tips,
                AppResourceId.GifFrame.gif_frame_watch_os_upgrade_tt4,
                Gravity.START or Gravity.TOP,
                R.string.reinstall_software_fix_ways_updated
            ).setForceWatchType(
                fragment.forceWatchType, fragment.forceWatchGifStyleWithType, true
            )
        )
    }

    private val viewCache2 = mutableMapOf<Int, View?>()

    override fun clearViewCache() {
        viewCache2.clear()
    }

    /**
     * Super runs first, and the cache is emptied after the view is destroyed.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        clearViewCache()
    }
}
