/*
 * Builds a full-screen explanation page that slides in from the right. Its back button shows
 * normal and pressed images taken from a shared bitmap cache, and its marquee title is kept clear
 * of that icon. In the body text, the bracketed phrase becomes a tinted link that opens the
 * privacy policy. All setup happens in onViewCreated, because the synthetic view references it
 * uses only resolve once onCreateView has inflated the layout. Both the top back button and the
 * done button end in the host activity's onBackPressed.
 */
package com.jalvifen.zenvafen3.ui.fragments

import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import com.gyf.immersionbar.ImmersionBar
import com.jalvifen.zenvafen3.R
import com.jalvifen.zenvafen3.config.AppContextHolder
import com.jalvifen.zenvafen3.ui.BaseActivity
import com.jalvifen.zenvafen3.ui.PrivacyPolicyActivity
import com.jalvifen.zenvafen3.utils.BitmapUtils
import com.jalvifen.zenvafen3.utils.enableMarquee
import com.jalvifen.zenvafen3.utils.releaseLock
import com.jalvifen.zenvafen3.utils.setLeftMarginCompat
import com.jalvifen.zenvafen3.utils.setRightMarginCompat
import com.jalvifen.zenvafen3.utils.startActivityWith
import kotlinx.android.synthetic.main.fragment_child_info_usage_explain.*

class ChildInfoUsageExplainFragment : BaseFragment() {

    // Ignores transit and nextAnim, so every transaction uses the same slide pair, chosen only by
    // whether the fragment is entering.
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        return AnimationUtils.loadAnimation(
            appActivity,
            if (enter) R.anim.fragment_slide_in_from_right else R.anim.fragment_slide_out_to_right
        )
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_child_info_usage_explain, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val toolbarDimens = AppContextHolder.ToolbarDimens
        val iconWidth = toolbarDimens.marginSmall
        val iconHeight = 0
        val context = appActivity
        val bitmapHelper = BaseActivity.BitmapCache.helper

        // Both back images are decoded and cached only when the normal image is absent, so later
        // views of this page reuse the cached pair.
        if (bitmapHelper.getBitmapByResId(R.drawable.button_back_normal) == null) {
            BitmapUtils.decodeResourceKeepAspect(
                context.resources, R.drawable.button_back_normal, iconHeight, iconWidth
            )?.let {
                bitmapHelper.putBitmapByResId(R.drawable.button_back_normal, it)
            }
            BitmapUtils.decodeResourceKeepAspect(
                context.resources, R.drawable.button_back_pressed, iconHeight, iconWidth
            )?.let {
                bitmapHelper.putBitmapByResId(R.drawable.button_back_pressed, it)
            }
        }

        btn_return.setImageDrawable(
            BitmapUtils.buildStateDrawable(
                BitmapDrawable(resources, bitmapHelper.getBitmapByResId(R.drawable.button_back_normal)),
                BitmapDrawable(resources, bitmapHelper.getBitmapByResId(R.drawable.button_back_pressed))
            )
        )
        btn_return.setOnClickListener { onBackClicked(it) }

        // The title gets equal left and right margins of icon width plus twice the medium padding.
        // For example, a 48 px icon and 8 px padding give 64 px on each side, which keeps the
        // centred title clear of the button.
        val iconToTitleGap =
            bitmapHelper.getBitmapByResId(R.drawable.button_back_normal)!!.width + toolbarDimens.spacingMedium * 2
        val iconToTitleLayoutParams =
            fragment_title.layoutParams as ViewGroup.MarginLayoutParams
        iconToTitleLayoutParams.setLeftMarginCompat(iconToTitleGap)
        iconToTitleLayoutParams.setRightMarginCompat(iconToTitleGap)



        fragment_title.enableMarquee()



        // The layout text must contain a '[' before a ']'. Only the first pair marks the link,
        // while every bracket is stripped from the displayed text.
        val citation = tv_child_info_usage_detail.text.toString()
        val urlSet = citation

        val start = urlSet.indexOf('[')
        // the removed '[' shifts the closing position back by one
        val goingBack = 1
        // For "Read [policy] now", start is 5 and ']' sits at 12, so end is 11. After stripping,
        // "Read policy now" has "policy" at 5 until 11.
        val end = urlSet.indexOf(']') - goingBack
        val sequence = urlSet.replace("[","").replace("]","")
        val spanText = SpannableString(sequence)
        
        val highlightSpan: ClickableSpan = object : ClickableSpan() {
            override fun onClick(view: View) {
                // When releaseLock(1000) returns true the tap is dropped and no activity is
                // started.
                if (view.releaseLock(1000)) return

                appActivity.startActivityWith(PrivacyPolicyActivity::class.java) {
                    // Passes the Key_IsReadOnly flag as true to the started activity.
                    putExtra("Key_IsReadOnly", true)
                }
            }

            override fun updateDrawState(ds: TextPaint) {
                // Uses the paint's link colour and removes the default underline for the linked
                // range.
                ds.color = ds.linkColor
                ds.isUnderlineText = false
            }
        }
        spanText.setSpan(highlightSpan, start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        val lightPinkTextColor: Int = AppContextHolder.ColorValues.highlightColor
        spanText.setSpan(ForegroundColorSpan(lightPinkTextColor), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

        tv_child_info_usage_detail.isClickable = true
        
        // LinkMovementMethod is what routes taps on the text to the ClickableSpan; without it,
        // onClick never runs.
        tv_child_info_usage_detail.movementMethod = LinkMovementMethod.getInstance()
        tv_child_info_usage_detail.highlightColor = Color.TRANSPARENT // ignores highlighting
        tv_child_info_usage_detail.text = spanText

        // The done button's bottom margin is textPadding when the value handed to also is
        // positive, and borderWidth when it is zero or negative.
        ImmersionBar.getNavigationBarHeight(this)
            .also {
                (btn_done.layoutParams as ViewGroup.MarginLayoutParams).bottomMargin =
                    if (it > 0) {
                        toolbarDimens.textPadding
                    } else {
                        toolbarDimens.borderWidth
                    }
            }

        btn_done.setOnClickListener { onDebouncedBackClicked(it) }
    }

    // Drops the tap when releaseLock(1000) returns true; otherwise it closes the page the same way
    // as the top back button, which has no such check.
    private fun onDebouncedBackClicked(view: View) {
        if (view.releaseLock(1000)) return

        appActivity.onBackPressed()
    }

    private fun onBackClicked(view: View) {
        appActivity.onBackPressed()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
